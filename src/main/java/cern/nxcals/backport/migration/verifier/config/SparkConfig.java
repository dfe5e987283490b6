/*
 * Sets up Spark for the verifier. Properties under the spark prefix are bound into
 * SparkProperties, turned into a SparkConf, and used to build a SparkSession. The session is
 * created lazily, only after the kerberos bean, and is then adjusted by every SparkSessionModifier
 * in the context. A Lazy wrapper bean gives other code a way to get the session without forcing it
 * to be created at startup.
 */
package cern.nxcals.backport.migration.verifier.config;

import cern.nxcals.api.config.SparkProperties;
import cern.nxcals.common.config.AuthenticationContext;
import cern.nxcals.common.config.SparkSessionModifier;
import cern.nxcals.common.utils.SparkUtils;

import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;

@Configuration
@Import(AuthenticationContext.class)
public class SparkConfig {

    
    private static final Logger log = LoggerFactory.getLogger(SparkConfig.class);
    
    @Bean
    public SparkConf createSparkConf(SparkProperties config) {
        return SparkUtils.createSparkConf(config);
    }

    @Lazy
    @Bean
    @DependsOn("kerberos")
    SparkSession sparkSession(SparkConf conf, List<SparkSessionModifier> modifiers) {
        log.info("Creating spark session");
        SparkSession session = SparkUtils.createSparkSession(conf);
        // The new session goes to all the modifiers collected from the context before it is logged
        // and returned.
        SparkUtils.modifySparkSession(session, modifiers);
        log.info("Session created {}", session);
        return session;
    }
    
    /**
     * The supplier does not call sparkSession until the wrapper invokes it. Injecting this bean
     * therefore does not create a Spark session.
     */
    @Bean
    public cern.nxcals.common.utils.Lazy<SparkSession> sparkSessionLazy(SparkConf conf, 
            List<SparkSessionModifier> modifiers) {
        return new cern.nxcals.common.utils.Lazy<>(() -> sparkSession(conf, modifiers));
    }

    /**
     * The settings bound here feed createSparkConf.
     */
    @Bean
    @ConfigurationProperties(prefix = "spark")
    public SparkProperties createSparkPropertiesConfig() {
        return new SparkProperties();
    }
}
