/*
 * Feeds real Spark rows, each with a nanosecond timestamp and an array column, through
 * NxcalsDataExtractor. The selector here skips any query and maps the prepared rows directly. The
 * test checks that integer arrays come out as long[], float arrays as double[] and string arrays
 * unchanged. It also checks that the 2_000_000 ns timestamp becomes stamp 2, in milliseconds.
 */
package cern.nxcals.backport.migration.verifier.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cern.accsoft.cals.extr.domain.core.constants.VariableDataType;
import cern.nxcals.backport.migration.verifier.domain.DataContainer;
import cern.nxcals.backport.migration.verifier.domain.Metadata;
import cern.nxcals.backport.migration.verifier.domain.Variable;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class NxcalsDataExtractorTest {
    /**
     * One vector-typed variable serves every case, including the string one.
     */
    private static final Variable VECTOR = new Variable(1, "V", 1, null, VariableDataType.VECTOR_NUMERIC, null);

    /**
     * extract obtains its session with getOrCreate, so all cases share one session, which is
     * stopped here once they have all run.
     */
    @AfterAll
    static void stopSpark() {
        SparkSession.active().stop();
    }

    @Test
    void turnsIntVectorsIntoLongsAndFloatVectorsIntoDoubles() {
        assertEquals(Set.of(new DataContainer(2, new long[] {1, 2})),
                extract(DataTypes.IntegerType, new Integer[] {1, 2}));
        assertEquals(Set.of(new DataContainer(2, new double[] {1.5})),
                extract(DataTypes.FloatType, new Float[] {1.5f}));
        assertEquals(Set.of(new DataContainer(2, new String[] {"a"})),
                extract(DataTypes.StringType, new String[] {"a"}));
    }

    /** Reads one vector, stamped 2 ms (in nanoseconds), through a Spark data set of the given element type. */
    private static Set<DataContainer> extract(DataType elementType, Object[] elements) {
        // A single local thread, with no UI and the driver bound to the loopback address.
        SparkSession spark = SparkSession.builder().master("local[1]").config("spark.ui.enabled", "false")
                .config("spark.driver.host", "127.0.0.1").config("spark.driver.bindAddress", "127.0.0.1")
                .getOrCreate();
        StructType schema = new StructType().add("nxcals_timestamp", DataTypes.LongType)
                .add("elements", DataTypes.createArrayType(elementType));
        // Rows are collected to the driver so the selector can stream them without any further
        // Spark work.
        List<Row> rows = spark.createDataFrame(List.of(RowFactory.create(2_000_000L, elements)), schema)
                .collectAsList();
        // It ignores the metadata, variable and column names, and both count methods return the
        // number of rows.
        SparkSelector selector = new SparkSelector() {
            @Override
            public Set<DataContainer> getData(Metadata metadata, Variable variable,
                    Function<Row, DataContainer> mapper, String column, String... columns) {
                return rows.stream().map(mapper).collect(Collectors.toSet());
            }

            @Override
            public long count(Metadata metadata, Variable variable) {
                return rows.size();
            }

            @Override
            public long count(Metadata md) {
                return rows.size();
            }
        };
        // Null metadata is passed, which works because the selector never reads it.
        return new NxcalsDataExtractor(selector).extract(null, VECTOR);
    }
}
