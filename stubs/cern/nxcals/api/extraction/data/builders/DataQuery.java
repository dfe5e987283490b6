// Stand-in for the new store's query builder: real Spark, local, over a folder of JSON-lines files
// (the Spark property spark.nxcals.store), one sub-folder per system. Each row carries
// nxcals_timestamp (nanoseconds, UTC), nxcals_value, nxcals_variable_name, nxcals_entity_id and the
// entity's key columns. Start and end times are both inclusive.
package cern.nxcals.api.extraction.data.builders;

import static org.apache.spark.sql.functions.col;

import cern.nxcals.api.extraction.data.builders.fluent.EntityAliasStage;
import cern.nxcals.api.extraction.data.builders.fluent.TimeStartStage;
import cern.nxcals.api.extraction.data.builders.fluent.VariableAliasStage;
import cern.nxcals.common.SystemFields;

import java.nio.file.Paths;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

public class DataQuery {
    public static final String STORE_PROPERTY = "spark.nxcals.store";
    public static final String VARIABLE_COLUMN = "nxcals_variable_name";

    private final SparkSession session;
    private String system;
    private Instant start;
    private Instant end;

    private DataQuery(SparkSession session) {
        this.session = session;
    }

    public static DataQuery builder(SparkSession session) {
        return new DataQuery(session);
    }

    public TimeStartStage<VariableAliasStage> byVariables() {
        return new TimeStartStage<>(this, new VariableAliasStage(this));
    }

    public TimeStartStage<EntityAliasStage> byEntities() {
        return new TimeStartStage<>(this, new EntityAliasStage(this));
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public void setStart(Instant start) {
        this.start = start;
    }

    public void setEnd(Instant end) {
        this.end = end;
    }

    public SparkSession getSession() {
        return session;
    }

    /** The rows of the system's folder, one JSON text a row. */
    public Dataset<String> lines() {
        return session.read().textFile(Paths.get(session.conf().get(STORE_PROPERTY), system).toString());
    }

    /** Keeps the rows from start to end, both inclusive. */
    public Dataset<Row> inWindow(Dataset<Row> rows) {
        return rows.where(col(SystemFields.NXC_EXTR_TIMESTAMP.getValue()).between(nanos(start), nanos(end)));
    }

    private static long nanos(Instant instant) {
        return TimeUnit.SECONDS.toNanos(instant.getEpochSecond()) + instant.getNano();
    }
}
