/*
 * Concrete processor for verification inputs and results, registered unless the remigration
 * profile is active; it passes the delay, instance id and system name from properties into
 * AbstractProcessor. After a batch is verified and recorded, logResult sums each result's
 * per-variable counts into a Stats value and logs one line per result with any error message. It
 * then increments a metrics counter by the number of distinct entity ids in the batch.
 */
package cern.nxcals.backport.migration.verifier.service;

import cern.nxcals.backport.migration.verifier.domain.Metadata;
import cern.nxcals.backport.migration.verifier.domain.VerificationInput;
import cern.nxcals.backport.migration.verifier.domain.VerificationResult;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@Profile("!remigration")
public class DefaultProcessor extends AbstractProcessor<VerificationInput, VerificationResult> {
    private static final String VERIFIED_ENTITY_COUNT_METRIC = "verified.entity.count";
    private final StatsCollector statsReporter;

    /**
     * Defaults are PT60S between runs and instance id -1; nxcals.system.name has no default, so it
     * must be set.
     */
    @Autowired
    public DefaultProcessor(DataService<VerificationInput, VerificationResult> dataService,
                            @Value("${nxcals.migration.verifier.data_reader.delay:PT60S}") String delay,
                            ScheduledExecutorService executor, Verifier<VerificationInput, VerificationResult> verifier,
                            @Value("${nxcals.migration.verifier.instance_id:-1}") int instanceId,
                            @Value("${nxcals.system.name}") String systemName, StatsCollector statsReporter) {
        super(dataService, delay, executor, verifier, instanceId, systemName);
        this.statsReporter = statsReporter;
    }

    @Override
    protected void logResult(List<VerificationResult> verified) {
        for (VerificationResult result : verified) {
            Metadata md = result.getMetadata();
            // Sums per variable starting from zero; the last argument merges partial sums. For
            // example, variables with (cals 10, nxcals 8, not equal 2) and (5, 5, 0) give (15, 13,
            // 2).
            Stats stats = result.getVerifiedVariables().stream()
                    .reduce(new Stats(0, 0, 0),
                            (previous, verifiedVariable) -> previous.combine(new Stats(verifiedVariable.getCalsRecords(),
                                    verifiedVariable.getNxcalsRecords(),
                                    verifiedVariable.getNotEqualRecords())),
                            Stats::combine);

            log.info(
                    "Verification of {} resulted in {} records in nxcals and {} records in cals out of which {} are not equal, errors: {}",
                    md,
                    stats.getNxcalsRecords(), stats.getCalsRecords(), stats.getNotEqualRecords(),
                    result.getErrorMessage());
        }
        // Counts distinct entity ids, so several windows of one entity count once; results with
        // entity ids 7, 7 and 9 add 2.
        statsReporter.incrementCounter(VERIFIED_ENTITY_COUNT_METRIC,
                verified.stream().mapToLong(x -> x.getMetadata().getEntityId()).distinct().count());
     }

    /**
     * Immutable totals: combine returns a new instance, which lets it serve as both the reduce
     * step and the combiner.
     */
    @Data
    private static class Stats {
        private final long calsRecords;
        private final long nxcalsRecords;
        private final long notEqualRecords;

        Stats combine(Stats other) {
            return new Stats(calsRecords + other.calsRecords, nxcalsRecords + other.nxcalsRecords,
                    notEqualRecords + other.notEqualRecords);
        }
    }
}
