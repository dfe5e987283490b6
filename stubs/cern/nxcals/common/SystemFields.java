// Stand-in for the new store's system columns, as the store folder's JSON rows name them.
package cern.nxcals.common;

public enum SystemFields {
    NXC_EXTR_TIMESTAMP("nxcals_timestamp"),
    NXC_EXTR_VALUE("nxcals_value");

    private final String value;

    SystemFields(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
