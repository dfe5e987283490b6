/*
 * Drives periodic verification. The constructor schedules doProcess on the given executor, and
 * each run fetches input configs, verifies them, records the results and passes them to the
 * subclass's logResult. The processing flag starts false, so runs do nothing until startProcessing
 * sets it, and nothing here clears it again. A failed run is logged, and the next run starts over.
 */
package cern.nxcals.backport.migration.verifier.service;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;

@Slf4j
abstract class AbstractProcessor<I, R> implements Processor {
    /**
     * Set by callers of startProcessing and read on the executor thread, so updates must be
     * visible across threads.
     */
    private final AtomicBoolean processing = new AtomicBoolean(false);
    private final DataService<I, R> dataService;
    private final Verifier<I, R> verifier;
    private final int instanceId;
    private final String systemName;

    AbstractProcessor(DataService<I, R> dataService, String delay,
                      ScheduledExecutorService executor, Verifier<I, R> verifier, int instanceId, String systemName) {
        super();
        this.dataService = dataService;
        this.verifier = verifier;
        this.instanceId = instanceId;
        this.systemName = systemName;
        // Takes an ISO-8601 duration such as PT60S, and an unparsable string throws from the
        // constructor. Only whole seconds are kept, so PT1.5S runs every second, and anything
        // under one second gives 0, which scheduleWithFixedDelay rejects.
        Duration parsedDelay = Duration.parse(delay);
        // Initial delay 0, so a run can fire before the subclass constructor finishes; the flag
        // check keeps such runs idle. With a fixed delay, a run never overlaps the previous one.
        executor.scheduleWithFixedDelay(this::doProcess, 0, parsedDelay.getSeconds(), TimeUnit.SECONDS);
    }

    @Override
    public void startProcessing() {
        processing.set(true);
    }

    private void doProcess() {
        if (!processing.get()) {
            log.info("Processing not enabled, skipping");
            return;
        }
        try {
            log.debug("Checking input data for instance {}", instanceId);
            List<I> configs = dataService.getInputConfigs(instanceId, systemName);
            // A null or empty list ends the run without calling the verifier or recording
            // anything.
            if (CollectionUtils.isEmpty(configs)) {
                log.debug("No input data found for instance {}, skipping", instanceId);
                return;
            }
            log.debug("Found {} configs to be checked", configs.size());
            List<R> verified = verifier.verify(configs);
            // Results are recorded before logResult, so an error while logging does not lose them.
            dataService.recordVerificationResults(verified);
            log.info("Verification done of {} inputs", configs.size());
            logResult(verified);
        } catch (Exception e) {
            log.error("Error while doing verification", e);
        }

    }

    protected abstract void logResult(List<R> verified);
}
