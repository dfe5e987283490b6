/*
 * Supplies shared infrastructure: metrics configuration, a conversion service, a scheduled thread
 * pool for the processor, and a ForkJoinPool. Both pool sizes come from nxcals.migration.verifier
 * properties, with defaults of 1 and 10.
 */
package cern.nxcals.backport.migration.verifier.config;

import cern.nxcals.common.metrics.MetricsConfig;

import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.convert.ApplicationConversionService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.convert.ConversionService;

@Import(MetricsConfig.class)
@Configuration
public class VerifierConfig {
    
    /**
     * The scheduled executor gets one core thread unless data_reader.core_pool_size is set.
     */
    @Value("${nxcals.migration.verifier.data_reader.core_pool_size:1}")
    private int corePoolSize;
    
    @Value("${nxcals.migration.verifier.pool_size:10}")
    private int forkJoinSize;
    
    /**
     * The method is static, so Spring can create the ConversionService without first creating this
     * configuration class and its injected fields.
     */
    @Bean
    public static ConversionService conversionService() {
        return new ApplicationConversionService();
    }
    
    @Bean
    public ScheduledExecutorService processorExecutor() {
        return Executors.newScheduledThreadPool(corePoolSize);
    }
    
    @Bean
    public ForkJoinPool forkJoinPool() {
        // The pool size value becomes the ForkJoinPool's parallelism, which is 10 by default.
        return new ForkJoinPool(forkJoinSize);
    }
}
