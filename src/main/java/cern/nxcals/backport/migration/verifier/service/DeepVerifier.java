/*
 * Compares one variable's records between the NXCALS and CALS extractors, active only under the
 * deepVerification profile. verify can cut the window into sub-windows of a configured length. For
 * each sub-window it extracts both sides, adds the set sizes to running totals and checks that
 * every CALS record appears in the NXCALS set. The first sub-window that fails is logged, sends an
 * email and ends the loop, so the returned counts cover only the windows read up to that point.
 */
package cern.nxcals.backport.migration.verifier.service;

import cern.nxcals.backport.migration.verifier.domain.DataContainer;
import cern.nxcals.backport.migration.verifier.domain.Metadata;
import cern.nxcals.backport.migration.verifier.domain.Variable;
import cern.nxcals.backport.migration.verifier.domain.VerifiedVariable;
import cern.nxcals.backport.migration.verifier.notifications.EmailService;

import com.google.common.collect.Sets;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@Profile("deepVerification")
public class DeepVerifier extends AbstractVerifier {

    /**
     * Length of each sub-window. It is null when the property is unset, and then the whole window
     * is checked in one pass.
     */
    private final Duration splitWindow;

    private EmailService email;

    public DeepVerifier(@Qualifier("nxcalsDataExtractor") DataExtractor nxcalsExtractor,
            @Qualifier("stlDataExtractor") DataExtractor calsExtractor,
            ForkJoinPool pool,
            @Value("${nxcals.migration.verifier.verification.window.split:#{null}}") Duration splitWindow, @Autowired EmailService email) {
        super(nxcalsExtractor, calsExtractor, pool);
        this.splitWindow = splitWindow;
        this.email = email;
    }

    @Override
    protected VerifiedVariable verify(Metadata md, Variable variable) {

        List<Metadata> splitMetadata = splitMetadataIfNeeded(md);

        long calsRecords = 0;
        long nxcalsRecords = 0;
        // Always overwritten, because the split yields at least one window.
        boolean isEqual = false;

        for (Metadata subMetadata : splitMetadata) {

            Pair<Set<DataContainer>, Set<DataContainer>> data = getData(subMetadata, variable);

            Set<DataContainer> nxcalsData = data.getKey();
            Set<DataContainer> calsData = data.getValue();

            calsRecords += calsData.size();
            nxcalsRecords += nxcalsData.size();
            // Replaced on each pass; since the loop breaks on the first false, a final true means
            // every window passed.
            isEqual = isDataEqual(nxcalsData, calsData);

            if (!isEqual) {
                // The counts here are running totals through this window, not this window's own
                // sizes.
                String message = String
                        .format("Found differences (may be in content) for %s in %s; number of records in cals: %d, nxcals: %d",
                                variable.getVariableName(),
                                subMetadata,
                                calsRecords, nxcalsRecords);
                log.warn(message);
                email.notify("Found differences between CALS and NXCALS", message);
                break;
            }
        }

        // The not-equal figure is the gap between the totals. For example, 10 CALS and 8 NXCALS
        // records give 2, while a content mismatch with equal totals gives 0.
        return new VerifiedVariable(variable, calsRecords, nxcalsRecords, Math.abs(calsRecords - nxcalsRecords),
                isEqual);
    }

    /**
     * Extra NXCALS records are allowed. CALS {a, b} against NXCALS {a, b, c} is equal, but against
     * {a, c} it is not. The size check returns false early, since a smaller NXCALS set must be
     * missing some CALS record.
     */
    private boolean isDataEqual(Set<DataContainer> nxcalsData, Set<DataContainer> calsData) {
        if (nxcalsData.size() < calsData.size()) {
            return false;
        }

        return Sets.difference(calsData, nxcalsData).isEmpty();
    }

    /**
     * The split always yields at least one window. For example, from 00:00 to 02:30 with PT1H
     * gives 00:00 to 00:59:59.999999999, 01:00 to 01:59:59.999999999, and 02:00 to 02:30. The next
     * start, 02:30 plus one nanosecond, is not before to, so the loop stops.
     */
    private List<Metadata> splitMetadataIfNeeded(Metadata md) {
        if (splitWindow == null) {
            return Collections.singletonList(md);
        }

        log.trace("Split window of [{}] detected, further splitting {}", splitWindow, md);
        List<Metadata> ret = new LinkedList<>();

        Instant start = md.getFrom();
        Instant end = getEndInstant(start, md.getTo());

        do {
            ret.add(md.toBuilder().from(start).to(end).build());
            start = end.plusNanos(1);
            end = getEndInstant(start, md.getTo());
        } while (start.isBefore(md.getTo()));

        return ret;
    }

    /**
     * Ends one nanosecond before from plus the window, so the next start (end plus one nanosecond)
     * lands exactly on the window boundary; the last window is clamped to to.
     */
    private Instant getEndInstant(Instant from, Instant to) {
        Instant end = from.plus(splitWindow).minusNanos(1);
        return end.isBefore(to) ? end : to;
    }

    /**
     * Reads NXCALS first and then CALS, one after the other on the calling thread.
     */
    private Pair<Set<DataContainer>, Set<DataContainer>> getData(Metadata md, Variable variable) {
        return Pair.of(getNxcalsExtractor().extract(md, variable), getCalsExtractor().extract(md, variable));
    }
}
