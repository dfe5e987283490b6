/*
 * Runs a full cycle in shallow mode, which counts each check's rows in the old table and the new
 * store and writes the counts and any error back. The cases cover an infinite old-store value, a
 * missing new-store row, a nonexistent table and a check spanning several windows. A second test
 * reads the old logging database directly through the extractor bean. It checks both the count and
 * the extracted values for an inclusive one-hour window.
 */
package cern.nxcals.backport.migration.verifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.nxcals.backport.migration.verifier.domain.DataContainer;
import cern.nxcals.backport.migration.verifier.domain.Metadata;
import cern.nxcals.backport.migration.verifier.domain.Variable;
import cern.nxcals.backport.migration.verifier.service.DataExtractor;

import io.micrometer.core.instrument.MeterRegistry;

import java.sql.Timestamp;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest
@ActiveProfiles({"winccoa-variables", "winccoa", "shallowVerification"})
@DirtiesContext
class ShallowVerificationTest extends CycleTestSupport {
    @Autowired
    private MeterRegistry meters;
    @Autowired
    @Qualifier("ldbTemplate")
    private NamedParameterJdbcTemplate loggingDb;
    @Autowired
    @Qualifier("calsDataExtractor")
    private DataExtractor loggingDbExtractor;

    @Test
    void countsBothStoresAndWritesTheResultsBack() throws Exception {
        check(1, "winccoa_data", DAY, DAY.plus(Duration.ofDays(1)));
        // The infinite value stored next is left out of the old-store count. That is why check 1
        // ends with 1 and 1 and nothing unequal, even though that row is absent from the new
        // store.
        row(1, DAY.plus(Duration.ofHours(10)), 1.5, true);
        row(1, DAY.plus(Duration.ofHours(11)), Double.POSITIVE_INFINITY, false);
        check(2, "winccoa_data", DAY, DAY.plus(Duration.ofDays(1)));
        // Check 2 has its 11:00 row only in the old store, giving 2 old, 1 new and 1 unequal.
        row(2, DAY.plus(Duration.ofHours(10)), 3.0, true);
        row(2, DAY.plus(Duration.ofHours(11)), 4.0, false);
        // The table name does not exist, so the cycle stores an error for check 3. H2 reports
        // unknown names in upper case, hence the upper-case match.
        check(3, "no_such_table", DAY, DAY.plus(Duration.ofDays(1)));
        row(3, DAY.plus(Duration.ofHours(10)), 5.0, true);
        // three windows of one day each, one row in each and one after them
        check(4, "winccoa_data", DAY, DAY.plus(Duration.ofDays(3)));
        // Days 0 to 2 get a 6:00 row in both stores, with the day index as the value. Day 3's row,
        // after the three-day check ends, goes only to the old store, so the counts stay at 3, 3
        // and 0.
        for (int day = 0; day < 4; day++) {
            row(4, DAY.plus(Duration.ofDays(day)).plus(Duration.ofHours(6)), day, day < 3);
        }

        runCycleUntilVerified();

        assertEquals(List.of(1L, 1L, 0L), counts(1));
        assertNull(error(1));
        assertEquals(List.of(2L, 1L, 1L), counts(2));
        assertTrue(error(3).contains("NO_SUCH_TABLE"), error(3));
        assertEquals(List.of(3L, 3L, 0L), counts(4));
        // Shows that the cycle incremented the verification counter at least once.
        assertTrue(meters.counter("verified.entity.count").count() > 0);
    }

    @Test
    void readsTheOldLoggingDatabase() {
        // Three rows for variable id 7 at 0:00, 1:00 and 2:00, with values 0.5, 1.5 and 2.5.
        for (int hour = 0; hour < 3; hour++) {
            loggingDb.update("insert into data_numeric (variable_id, utc_stamp, value) values (7, :at, :value)",
                    Map.of("at", Timestamp.from(DAY.plus(Duration.ofHours(hour))), "value", hour + 0.5));
        }
        // The 1:00 to 2:00 window holds both end rows, so count gives 2 and extract returns the
        // 1.5 and 2.5 rows.
        Metadata window = Metadata.builder().from(DAY.plus(Duration.ofHours(1))).to(DAY.plus(Duration.ofHours(2)))
                .systemName("WINCCOA").build();
        // The first argument, 7, matches the variable_id of the inserted rows.
        Variable variable = new Variable(7, "VAR7", 0, null, null, null);

        assertEquals(2, loggingDbExtractor.count(window, variable));
        // Each extracted row carries its time in epoch milliseconds and its value as a double.
        assertEquals(Set.of(new DataContainer(DAY.plus(Duration.ofHours(1)).toEpochMilli(), 1.5),
                new DataContainer(DAY.plus(Duration.ofHours(2)).toEpochMilli(), 2.5)),
                loggingDbExtractor.extract(window, variable));
    }
}
