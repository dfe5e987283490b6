// Stand-in for the new store's Spark settings, bound from "spark.*": the application name, the
// master (local[N] here) and any Spark properties, among them the store folder that DataQuery reads.
package cern.nxcals.api.config;

import java.util.HashMap;
import java.util.Map;

public class SparkProperties {
    private String appName;
    private String masterType;
    private Map<String, String> properties = new HashMap<>();

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getMasterType() {
        return masterType;
    }

    public void setMasterType(String masterType) {
        this.masterType = masterType;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
