// Stand-in for the old extraction client's variable types, named as the check rows name them.
package cern.accsoft.cals.extr.domain.core.constants;

public enum VariableDataType {
    NUMERIC, TEXT, FUNDAMENTAL, VECTOR_NUMERIC, VECTOR_STRING;

    public static VariableDataType getDataType(String name) {
        return valueOf(name);
    }
}
