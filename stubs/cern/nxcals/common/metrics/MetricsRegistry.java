// Stand-in for the metrics publisher: counters keep their running total and gauges their last
// value in a Micrometer registry, and each new value is logged with its name.
package cern.nxcals.common.metrics;

import com.google.common.util.concurrent.AtomicDouble;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsRegistry {
    private static final Logger log = LoggerFactory.getLogger(MetricsRegistry.class);

    private final MeterRegistry registry;
    private final Map<String, AtomicDouble> gauges = new ConcurrentHashMap<>();

    public MetricsRegistry(MeterRegistry registry) {
        this.registry = registry;
    }

    public void incrementCounterBy(String name, double amount) {
        io.micrometer.core.instrument.Counter counter = registry.counter(name);
        counter.increment(amount);
        log.info("Metric counter {} = {}", name, counter.count());
    }

    public void updateGaugeTo(String name, double value) {
        gauges.computeIfAbsent(name, n -> registry.gauge(n, new AtomicDouble())).set(value);
        log.info("Metric gauge {} = {}", name, value);
    }
}
