/*
 * Verifies a batch of inputs in parallel and leaves the per-variable comparison to subclasses.
 * verify submits a parallel stream into the dedicated ForkJoinPool, so the work runs on that
 * pool's threads, then waits for the result list, which keeps the input order. Each input's
 * variables are checked one after another. An exception stops that input's remaining variables but
 * becomes an error message on its result, so one bad input does not fail the batch.
 */
package cern.nxcals.backport.migration.verifier.service;

import cern.nxcals.backport.migration.verifier.domain.Metadata;
import cern.nxcals.backport.migration.verifier.domain.Variable;
import cern.nxcals.backport.migration.verifier.domain.VerificationInput;
import cern.nxcals.backport.migration.verifier.domain.VerificationResult;
import cern.nxcals.backport.migration.verifier.domain.VerifiedVariable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
abstract class AbstractVerifier implements Verifier<VerificationInput, VerificationResult> {
    /**
     * Exposed to subclasses, which read both data stores through these two extractors.
     */
    @Getter(AccessLevel.PROTECTED)
    private final DataExtractor nxcalsExtractor;
    @Getter(AccessLevel.PROTECTED)
    private final DataExtractor calsExtractor;
    private final ForkJoinPool pool;

    @Override
    public List<VerificationResult> verify(List<VerificationInput> inputs) {
        // Shared across pool threads to number the progress lines; the numbers follow completion
        // order, not input order.
        AtomicInteger finished = new AtomicInteger();
        try {
            return pool.submit(() -> inputs
                    .parallelStream()
                    .map(this::getVerificationResult)
                    .peek(result -> log.debug("Finished {} out of {} for {}", finished.incrementAndGet(), inputs.size(),
                            result.getMetadata()))
                    .collect(Collectors.toList()))
                    .get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            log.error("Thread interrupted ", e);
            throw new IllegalThreadStateException(e.getMessage() + ':' + e); //NOSONAR
        } catch (ExecutionException e) {
            // Wraps any failure thrown inside the pooled task, such as a null variable collection,
            // which getVerificationResult reads before its try block.
            log.error("Error while verifying ", e);
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private VerificationResult getVerificationResult(VerificationInput input) {
        Collection<Variable> variables = input.getVariables();
        Metadata md = input.getMetadata();
        List<VerifiedVariable> results = new ArrayList<>(variables.size());
        // Stays null on success; on failure it holds the exception message, which may itself be
        // null.
        String errorMsg = null;
        try {
            for (Variable variable : variables) {
                String variableName = variable.getVariableName();
                log.debug("Start processing variable {} of entity {} between {} and {}", variableName,
                        md.getEntityId(),
                        md.getFrom(),
                        md.getTo());
                long start = System.currentTimeMillis();
                VerifiedVariable verified = verify(md, variable);
                log.debug("Finished processing variable {} with non equals records {}, verification took {} ms",
                        variableName,
                        verified.getNotEqualRecords(),
                        System.currentTimeMillis() - start);
                results.add(verified);
            }
        } catch (Exception e) {
            // Variables finished before the failure are kept. With variables A, B and C and an
            // exception on B, the result holds A's entry and B's message, and C is never checked.
            log.error("Error while verifying {}", input, e);
            errorMsg = e.getMessage();
        }
        return new VerificationResult(md, results, errorMsg);
    }

    /**
     * Called once per variable from pool threads, possibly for several inputs at the same time, so
     * implementations must tolerate concurrent calls.
     */
    protected abstract VerifiedVariable verify(Metadata md, Variable variable);

    public AbstractVerifier(DataExtractor nxcalsExtractor, DataExtractor calsExtractor, ForkJoinPool pool) {
        this.nxcalsExtractor = nxcalsExtractor;
        this.calsExtractor = calsExtractor;
        this.pool = pool;
    }
}
