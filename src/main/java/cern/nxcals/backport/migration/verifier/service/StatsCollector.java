/*
 * Publishes verification metrics to MetricsRegistry. A helper increments a named counter directly.
 * A job every ten minutes turns each Statistics row from the DAO into two gauges keyed by system
 * and year, but only when global stats are enabled. A daily job adds the previous day's error
 * count for this instance, but only when both the variables and the winccoa profiles are active.
 */
package cern.nxcals.backport.migration.verifier.service;

import cern.nxcals.backport.migration.verifier.dao.VerificationStatsDao;
import cern.nxcals.backport.migration.verifier.domain.Statistics;
import cern.nxcals.common.metrics.MetricsRegistry;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class StatsCollector {
    private static final Logger log = LoggerFactory.getLogger(StatsCollector.class);

    private final MetricsRegistry metricsRegistry;



    private final VerificationStatsDao statsDao;
    private final int instanceId;
    private final Environment env;
    private final boolean globalStatsActive;

    @Autowired
    public StatsCollector(MetricsRegistry metricsRegistry, VerificationStatsDao statsDao,
            @Value("${nxcals.migration.verifier.instance_id:-1}") int instanceId,
            Environment env, @Value("${nxcals.migration.verifier.stats.active:false}") boolean globalStatsActive) {
        this.metricsRegistry = metricsRegistry;
        this.statsDao = statsDao;
        this.instanceId = instanceId;
        this.env = env;
        this.globalStatsActive = globalStatsActive;
    }

    void incrementCounter(String metricName, double amountToIncrement) {
        metricsRegistry.incrementCounterBy(metricName, amountToIncrement);
    }

    /**
     * With fixedDelay, each run starts 600000 ms after the previous run has finished, so runs
     * never overlap.
     */
    @Scheduled(fixedDelay = 600_000L)//10 min
    public void getVerificationStats() {
        if (!globalStatsActive) {
            return;
        }

        log.debug("Getting verification statistics");
        statsDao.getVerificationStats().forEach(this::publish);
    }

    /**
     * In the hour field, 1/24 means start at hour 1 and repeat every 24 hours, so the job fires
     * only at 01:00:00.
     */
    @Scheduled(cron="0 0 1/24 * * ?")//every day at 1 am
    public void getErrorStats() {
        Set<String> profiles = Arrays.stream(env.getActiveProfiles()).collect(Collectors.toSet());
        if (profiles.contains("variables") && profiles.contains("winccoa")) {
            // Truncating an Instant to days gives UTC midnight, so a run at 01:00 UTC covers 00:00
            // of the previous day up to 00:00 of the run day.
            Instant midnight = Instant.now().truncatedTo(ChronoUnit.DAYS);
            Instant yesterdayMidnight = midnight.minus(1, ChronoUnit.DAYS);
            long errors = statsDao.getErrorsBetween(instanceId, yesterdayMidnight, midnight);
            log.debug("Found {} errors between CALS and NXCALS for WinnCC OA DS between {} and {}", errors, yesterdayMidnight, midnight);
            // The counter is incremented by each day's errors, so it accumulates across runs.
            metricsRegistry.incrementCounterBy("winccoa.variable.errors.counter", errors);
        }
    }

    /**
     * Gauge names embed the system and year, e.g. perc_verified_records.<system>.<year>.gauge; the
     * second gauge takes its value from getPercNotEqualsRecords.
     */
    private void publish(Statistics e) {
        metricsRegistry
                .updateGaugeTo("perc_verified_records." + e.getSystem() + "." + e.getYear() + ".gauge",
                        e.getPercVerifiedRecords());
        metricsRegistry
                .updateGaugeTo("perc_entities_in_error." + e.getSystem() + "." + e.getYear() + ".gauge",
                        e.getPercNotEqualsRecords());
    }
}
