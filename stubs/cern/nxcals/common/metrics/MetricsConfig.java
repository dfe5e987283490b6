// Stand-in for the metrics set-up: the registry keeps the values in memory (no metrics server).
package cern.nxcals.common.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MetricsConfig {
    @Bean
    public MeterRegistry meterRegistry() {
        return new SimpleMeterRegistry();
    }

    @Bean
    public MetricsRegistry metricsRegistry(MeterRegistry meterRegistry) {
        return new MetricsRegistry(meterRegistry);
    }
}
