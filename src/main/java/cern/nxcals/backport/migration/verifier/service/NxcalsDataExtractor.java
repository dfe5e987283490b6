/*
 * Turns NXCALS data for one variable into a set of DataContainer objects through SparkSelector,
 * choosing a scalar or a vector path from the variable's data type. Scalar rows become a
 * timestamp, converted from nanoseconds to milliseconds, plus the raw value column. Vector rows
 * read the nested elements array into a boxed array whose type follows the Spark schema, then
 * widen Integer to long[] and Float to double[]. Counting is passed straight to the selector.
 */
package cern.nxcals.backport.migration.verifier.service;

import cern.nxcals.backport.migration.verifier.domain.DataContainer;
import cern.nxcals.backport.migration.verifier.domain.Metadata;
import cern.nxcals.backport.migration.verifier.domain.Variable;
import cern.nxcals.common.SystemFields;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.apache.commons.lang3.ClassUtils;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.ArrayType;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import scala.collection.JavaConversions;

@Service
public class NxcalsDataExtractor implements DataExtractor {
    private static final Logger log = LoggerFactory.getLogger(NxcalsDataExtractor.class);
    private static final String TIMESTAMP_COLUMN = SystemFields.NXC_EXTR_TIMESTAMP.getValue();
    /**
     * Nested elements field of the value struct; the vector path selects this instead of the whole
     * value.
     */
    private static final String VALUE_ELEMENTS_COLUMN =
            SystemFields.NXC_EXTR_VALUE.getValue() + ".elements";
    private static final String VALUE_DIMENSIONS_COLUMN =
            SystemFields.NXC_EXTR_VALUE.getValue() + ".dimensions";
    /**
     * Zero-length templates passed to List.toArray to fix the runtime component type of the
     * result; having no slots, one shared instance per type is enough.
     */
    private static final Double[] DOUBLES = new Double[0];
    private static final Long[] LONGS = new Long[0];
    private static final Integer[] INTEGERS = new Integer[0];
    private static final Float[] FLOATS = new Float[0];
    private static final String[] STRINGS = new String[0];


    @NonNull
    private final SparkSelector sparkSelector;

    @Override
    public Set<DataContainer> extract(Metadata metadata, Variable variable) {
        // There is no default branch, so any other enum constant falls through to the exception
        // below, and a null type makes the enum switch throw NullPointerException.
        switch (variable.getVariableDataType()) {
            case NUMERIC:
            case TEXT:
            case FUNDAMENTAL:
                return extractScalarsFromNxcals(metadata, variable);
            case VECTOR_NUMERIC:
            case VECTOR_STRING:
                return extractVectorsFromNxcals(metadata, variable);
        }

        throw new IllegalArgumentException("Unknown variable type: " + variable.getVariableDataType());
    }

    @Override
    public long count(Metadata metadata, Variable variable) {
        return sparkSelector.count(metadata, variable);
    }

    private Set<DataContainer> extractScalarsFromNxcals(Metadata metadata, Variable variable) {
        // Column 0 is the timestamp in nanoseconds and is truncated to milliseconds, e.g.
        // 1_500_000_000_123_456_789 ns becomes 1_500_000_000_123 ms; column 1 is passed through
        // unchanged.
        return sparkSelector.getData(metadata, variable,
                (row) -> new DataContainer(TimeUnit.NANOSECONDS.toMillis((Long) row.get(0)), row.get(1)),
                TIMESTAMP_COLUMN, SystemFields.NXC_EXTR_VALUE.getValue());
    }

    private Set<DataContainer> extractVectorsFromNxcals(Metadata metadata, Variable variable) {
        return sparkSelector.getData(metadata, variable, this::containerFrom,
                TIMESTAMP_COLUMN, VALUE_ELEMENTS_COLUMN);
    }

    private DataContainer containerFrom(Row row) {
        Object[] array =
                JavaConversions.seqAsJavaList(row.getSeq(1)).toArray(getArrayElementType(row.schema()));
        return new DataContainer(TimeUnit.NANOSECONDS.toMillis((Long) row.get(0)),
                convertToCalsSupportedTypeIfNeeded(array));
    }

    /**
     * Looks up the field named elements in the row schema and accepts only arrays of int, long,
     * float, double or string; any other element type, or a non-array field, throws.
     */
    private Object[] getArrayElementType(StructType schema) {
        DataType elements = schema.apply("elements").dataType();
        if (elements instanceof ArrayType) {
            ArrayType element = (ArrayType) elements;

            if (element.elementType() == DataTypes.IntegerType) {
                return INTEGERS;
            }

            if (element.elementType() == DataTypes.LongType) {
                return LONGS;
            }

            if (element.elementType() == DataTypes.FloatType) {
                return FLOATS;
            }

            if (element.elementType() == DataTypes.DoubleType) {
                return DOUBLES;
            }

            if (element.elementType() == DataTypes.StringType) {
                return STRINGS;
            }
        }
        throw new IllegalArgumentException("Unknown elements data type: " + elements);
    }

    /**
     * Widens Integer[] to long[] and Float[] to double[], e.g. Integer[]{1, 2} becomes long[]{1L,
     * 2L}; Long[], Double[] and String[] are returned as the same boxed array. A null element in a
     * widened array throws on unboxing.
     */
    private Object convertToCalsSupportedTypeIfNeeded(Object[] array) {
        Class<?> ct = array.getClass().getComponentType();
        // wrapperToPrimitive returns null for String, so string arrays match neither branch.
        Class<?> pt = ClassUtils.wrapperToPrimitive(ct);
        if (int.class.equals(pt)) {
            Integer[] data = (Integer[]) array;
            long[] ret = new long[array.length];

            for (int i = 0; i < data.length; i++) {
                ret[i] = data[i].longValue();
            }

            return ret;
        }

        if (float.class.equals(pt)) {
            Float[] data = (Float[]) array;
            double[] ret = new double[array.length];

            for (int i = 0; i < data.length; i++) {
                ret[i] = data[i].doubleValue();
            }

            return ret;
        }

        return array;
    }

    @Override
    public String toString() {
        // Used as the extractor label in the verifiers' debug logs.
        return "NXCALSDataExtractor";
    }

    public NxcalsDataExtractor(@NonNull SparkSelector sparkSelector) {
        this.sparkSelector = sparkSelector;
    }
}
