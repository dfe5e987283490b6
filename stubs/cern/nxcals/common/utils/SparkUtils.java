// Stand-in for the new store's Spark helpers: a plain local Spark session from the settings.
package cern.nxcals.common.utils;

import cern.nxcals.api.config.SparkProperties;
import cern.nxcals.common.config.SparkSessionModifier;

import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.sql.SparkSession;

/**
 * Builds a Spark session from the bound settings, then lets each modifier change it in list order.
 */
public final class SparkUtils {
    private SparkUtils() {
    }

    public static SparkConf createSparkConf(SparkProperties properties) {
        SparkConf conf = new SparkConf().setAppName(properties.getAppName()).setMaster(properties.getMasterType());
        properties.getProperties().forEach(conf::set);
        return conf;
    }

    public static SparkSession createSparkSession(SparkConf conf) {
        return SparkSession.builder().config(conf).getOrCreate();
    }

    public static void modifySparkSession(SparkSession session, List<SparkSessionModifier> modifiers) {
        modifiers.forEach(modifier -> modifier.modify(session));
    }
}
