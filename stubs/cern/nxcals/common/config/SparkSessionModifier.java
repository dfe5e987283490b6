// Stand-in for the new store's hook that adjusts a Spark session after it is made.
package cern.nxcals.common.config;

import org.apache.spark.sql.SparkSession;

public interface SparkSessionModifier {
    void modify(SparkSession session);
}
