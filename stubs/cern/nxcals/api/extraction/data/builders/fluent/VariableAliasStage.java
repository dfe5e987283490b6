// Stand-in for the new store's query stage by variable: the variable's rows in the window, their
// schema read from that variable's rows alone.
package cern.nxcals.api.extraction.data.builders.fluent;

import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.get_json_object;

import cern.nxcals.api.extraction.data.builders.DataQuery;
import cern.nxcals.common.SystemFields;

import java.util.Arrays;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Keeps only the JSON lines naming the variable before Spark infers their schema, so a variable
 * with no rows, lacking the value column, throws.
 */
public class VariableAliasStage {
    private final DataQuery query;
    private String variable;

    public VariableAliasStage(DataQuery query) {
        this.query = query;
    }

    public VariableAliasStage variable(String variable) {
        this.variable = variable;
        return this;
    }

    public Dataset<Row> buildDataset() {
        Dataset<String> lines = query.lines()
                .filter(get_json_object(col("value"), "$." + DataQuery.VARIABLE_COLUMN).equalTo(variable));
        Dataset<Row> rows = query.getSession().read().json(lines);
        if (!Arrays.asList(rows.columns()).contains(SystemFields.NXC_EXTR_VALUE.getValue())) {
            throw new IllegalArgumentException("No variable " + variable + " in the store");
        }
        return query.inWindow(rows);
    }
}
