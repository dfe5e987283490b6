/*
 * Checks how VariableDataService cuts each check into windows of at most one day. A DAO built in
 * the test returns a single input for the given range and discards any results. The windows it
 * produces are flattened into a list of start and end instants, in turn.
 */
package cern.nxcals.backport.migration.verifier.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cern.nxcals.backport.migration.verifier.dao.VerificatorDao;
import cern.nxcals.backport.migration.verifier.domain.Metadata;
import cern.nxcals.backport.migration.verifier.domain.VerificationInput;
import cern.nxcals.backport.migration.verifier.domain.VerificationResult;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class VariableDataServiceTest {
    private static final Instant DAY = Instant.parse("2026-12-01T00:00:00Z");

    @Test
    void cutsEachCheckIntoWindowsThatMeetWithoutOverlap() {
        // A 36-hour check gives two windows. The first runs from 0:00 to one nanosecond before
        // 24:00, and the second from 24:00 to 36:00, so the windows meet without sharing an
        // instant.
        assertEquals(List.of(DAY, DAY.plus(Duration.ofDays(1)).minusNanos(1),
                DAY.plus(Duration.ofDays(1)), DAY.plus(Duration.ofHours(36))),
                slices(DAY, DAY.plus(Duration.ofHours(36))));
    }

    @Test
    void keepsAShortCheckWholeAndDropsAnInvertedOne() {
        // A one-second check stays a single window, and a check whose end precedes its start
        // produces no windows.
        assertEquals(List.of(DAY, DAY.plusSeconds(1)), slices(DAY, DAY.plusSeconds(1)));
        assertEquals(List.of(), slices(DAY, DAY.minusSeconds(1)));
    }

    /** The start and end of each window the check from..to is cut into, in turn. */
    private static List<Instant> slices(Instant from, Instant to) {
        Metadata md = Metadata.builder().from(from).to(to).systemName("S").build();
        // It returns one input with no variables, and its recordVerificationResults does nothing.
        VerificatorDao<VerificationInput, VerificationResult> dao =
                new VerificatorDao<VerificationInput, VerificationResult>() {
                    @Override
                    public List<VerificationInput> getInputsFor(int instanceId, String system) {
                        return List.of(new VerificationInput(md, List.of()));
                    }

                    @Override
                    public void recordVerificationResults(Collection<VerificationResult> results) {
                    }
                };
        // The one-day split is the longest window allowed; each window contributes its start and
        // end to the list, in turn.
        return new VariableDataService(dao, Duration.ofDays(1)).getInputConfigs(1, "S").stream()
                .flatMap(input -> List.of(input.getMetadata().getFrom(), input.getMetadata().getTo()).stream())
                .collect(Collectors.toList());
    }
}
