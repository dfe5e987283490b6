// Stand-in for the new store's query stage by entity key values: the rows whose key columns equal
// the given values, in the window.
package cern.nxcals.api.extraction.data.builders.fluent;

import static org.apache.spark.sql.functions.col;

import cern.nxcals.api.extraction.data.builders.DataQuery;

import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class KeyValueStage {
    private final DataQuery query;
    private Map<String, Object> keyValues;

    public KeyValueStage(DataQuery query) {
        this.query = query;
    }

    public KeyValueStage keyValues(Map<String, Object> keyValues) {
        this.keyValues = keyValues;
        return this;
    }

    public Dataset<Row> buildDataset() {
        Dataset<Row> rows = query.getSession().read().json(query.lines());
        for (Map.Entry<String, Object> key : keyValues.entrySet()) {
            rows = rows.where(col(key.getKey()).equalTo(key.getValue()));
        }
        return query.inWindow(rows);
    }
}
