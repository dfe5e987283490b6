/*
 * Drives the statistics collector directly, with statistics switched on, and reads the meters it
 * publishes. The first test seeds five entities and their checks, then asserts two percentage
 * gauges. The second seeds checks relative to the current day and asserts the counter of
 * yesterday's checks that have unequal records.
 */
package cern.nxcals.backport.migration.verifier;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cern.nxcals.backport.migration.verifier.service.StatsCollector;

import io.micrometer.core.instrument.MeterRegistry;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest(properties = "nxcals.migration.verifier.stats.active=true")
@ActiveProfiles({"variables", "winccoa", "shallowVerification"})
@DirtiesContext
class StatisticsTest extends CycleTestSupport {
    @Autowired
    private StatsCollector stats;
    @Autowired
    private MeterRegistry meters;

    @Test
    void publishesTheShareOfVerifiedChecksAndOfChecksInError() {
        // These entity tables are not emptied by the shared cleanup, so this test clears them
        // itself.
        repository.getJdbcOperations().execute("delete from mig_verifier_entity_checks");
        repository.getJdbcOperations().execute("delete from mig_entities");
        // entities 1-3 passed, 4 is in error, 5 is not verified yet
        for (int entity = 1; entity <= 5; entity++) {
            // A HashMap is used because Map.of rejects null values, and non-erroring entities need
            // a null error.
            Map<String, Object> params = new HashMap<>(Map.of("id", entity, "at", Timestamp.from(DAY),
                    "verified", entity < 5 ? "Y" : "N"));
            params.put("error", entity == 4 ? "failed" : null);
            repository.update("insert into mig_entities (entity_id, system) values (:id, 'WINCCOA')", params);
            repository.update("insert into mig_verifier_entity_checks (entity_id, verification_utc_start, "
                    + "verification_utc_end, is_verified, error_message) values (:id, :at, :at, :verified, :error)",
                    params);
        }

        stats.getVerificationStats();

        // 60 matches three error-free verified entities out of five. 25 matches one entity in
        // error among the four marked verified.
        assertEquals(60.0, meters.get("perc_verified_records.winccoa.2026.gauge").gauge().value());
        assertEquals(25.0, meters.get("perc_entities_in_error.winccoa.2026.gauge").gauge().value());
    }

    @Test
    void countsYesterdaysChecksWithUnequalRecords() {
        // Yesterday's midnight UTC, taken from the clock so the test holds on whatever day it
        // runs.
        Instant yesterday = Instant.now().truncatedTo(ChronoUnit.DAYS).minus(Duration.ofDays(1));
        // Checks 1 and 2 start yesterday with unequal records. Check 3 has none, and check 4
        // starts the day before, so the counter should reach 2.
        verifiedCheck(1, yesterday, 3);
        verifiedCheck(2, yesterday.plus(Duration.ofHours(12)), 1);
        verifiedCheck(3, yesterday, 0);
        verifiedCheck(4, yesterday.minus(Duration.ofDays(1)), 5);

        stats.getErrorStats();

        assertEquals(2.0, meters.counter("winccoa.variable.errors.counter").count());
    }

    // Inserts a twelve-hour check, then marks it verified with the given unequal-record count.
    private void verifiedCheck(long id, Instant from, long notEqual) {
        check(id, "winccoa_data", from, from.plus(Duration.ofHours(12)));
        repository.update("update mig_verifier_custom_checks set is_verified = 'Y', not_equal_records = :notEqual "
                + "where id = :id", Map.of("id", id, "notEqual", notEqual));
    }
}
