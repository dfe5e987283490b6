/*
 * Supplies the windowing hooks for verification inputs: it exposes an input's metadata, rebuilds
 * an input with new metadata while keeping the same variables, and computes where each time window
 * ends. The bean is active under the winccoa-variables or the variables profile.
 */
package cern.nxcals.backport.migration.verifier.service;

import cern.nxcals.backport.migration.verifier.dao.VerificatorDao;
import cern.nxcals.backport.migration.verifier.domain.Metadata;
import cern.nxcals.backport.migration.verifier.domain.VerificationInput;
import cern.nxcals.backport.migration.verifier.domain.VerificationResult;

import java.time.Duration;
import java.time.Instant;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile({"winccoa-variables", "variables"})
public class VariableDataService extends AbstractDataService<VerificationInput, VerificationResult> {
    private final Duration window;

    public VariableDataService(VerificatorDao<VerificationInput, VerificationResult> configDao,
                               @Value("${nxcals.migration.verifier.verification.window}") Duration window) {
        super(configDao);
        this.window = window;
    }

    @Override
    protected Metadata toMetadata(VerificationInput input) {
        return input.getMetadata();
    }

    @Override
    protected VerificationInput createFrom(Metadata md, VerificationInput input) {
        return new VerificationInput(md, input.getVariables());
    }

    @Override
    protected Instant nextEnd(Instant from, Instant to) {
        // Ends each window one nanosecond before from plus window, so consecutive windows do not
        // overlap, and clamps the end to to. With a one-hour window starting at 00:00, to = 05:00
        // gives 00:59:59.999999999, and to = 00:30 gives 00:30.
        Instant end = from.plus(window).minusNanos(1);
        return end.isBefore(to) ? end : to;
    }
}
