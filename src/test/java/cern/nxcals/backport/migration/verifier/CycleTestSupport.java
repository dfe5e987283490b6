/*
 * Seeds verification checks and row data, starts the processor, waits for the cycle to finish and
 * reads its results back for the subclasses' assertions. Checks go into
 * mig_verifier_custom_checks. Old-store values go into winccoa_data, and new-store values go into
 * a JSON-lines file under STORE. Both tables and the folder are emptied before each test. A test
 * is expected to call check and row first, then runCycleUntilVerified, and only then counts or
 * error.
 */
package cern.nxcals.backport.migration.verifier;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cern.nxcals.backport.migration.verifier.service.Processor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.util.FileSystemUtils;

/**
 * Puts check rows and data into the database and data store stand-ins, runs the service's cycle and
 * reads back what it wrote.
 */
public abstract class CycleTestSupport {
    /**
     * Midnight UTC at the start of a day; every check window and row time in the tests is an
     * offset from this instant.
     */
    protected static final Instant DAY = Instant.parse("2026-12-01T00:00:00Z");
    /**
     * The system's folder of new-store rows; row appends its lines to rows.json inside it.
     */
    private static final Path STORE = Paths.get("target/test-store/WINCCOA");

    @Autowired
    @Qualifier("bpTemplate")
    protected NamedParameterJdbcTemplate repository;
    @Autowired
    private Processor processor;

    /**
     * Runs before each test so rows and checks left by an earlier test in a shared context are not
     * counted again. The folder is recreated after deletion because Files.writeString with CREATE
     * makes the file but not its missing parent folders.
     */
    @BeforeEach
    void clean() throws IOException {
        repository.getJdbcOperations().execute("delete from mig_verifier_custom_checks");
        repository.getJdbcOperations().execute("delete from winccoa_data");
        FileSystemUtils.deleteRecursively(STORE);
        Files.createDirectories(STORE);
    }

    /** A check of variable and element {@code id}, to verify between from and to. */
    protected void check(long id, String table, Instant from, Instant to) {
        // One id fills the check id, the logging variable id and the element id. This lets row(id,
        // ...) rows, keyed by element_id, and the JSON rows named "VAR" + id line up with this
        // check.
        repository.update("insert into mig_verifier_custom_checks (id, instance_id, variable_name, "
                + "logging_variable_id, element_id, rdb_source, verification_utc_start, verification_utc_end) "
                + "values (:id, 1, :name, :id, :id, :table, :from, :to)", Map.of("id", id, "name", "VAR" + id,
                "table", table, "from", Timestamp.from(from), "to", Timestamp.from(to)));
    }

    /** A value of variable {@code id} in the old store, and in the new one when asked. */
    protected void row(long id, Instant at, double value, boolean inNewStore) throws IOException {
        repository.update("insert into winccoa_data (element_id, ts, value_number) values (:id, :at, :value)",
                Map.of("id", id, "at", Timestamp.from(at), "value", value));
        if (inNewStore) {
            // Converts the instant to epoch nanoseconds, the unit the new-store rows use. For
            // example, one second after the epoch plus 500 ns gives 1_000_000_500.
            long nanos = TimeUnit.SECONDS.toNanos(at.getEpochSecond()) + at.getNano();
            // Each call appends one JSON object terminated by a line separator, so several rows
            // form a valid JSON-lines file.
            Files.writeString(STORE.resolve("rows.json"), String.format(
                    "{\"nxcals_variable_name\": \"VAR%d\", \"nxcals_timestamp\": %d, \"nxcals_value\": %s}%n",
                    id, nanos, value), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    /**
     * Waits for processing whether or not startProcessing returns before the work is done. It
     * polls up to 120 times, 500 ms apart, which is about 60 seconds. The final assertion turns a
     * timeout into a test failure instead of a hang.
     */
    protected void runCycleUntilVerified() throws InterruptedException {
        processor.startProcessing();
        for (int i = 0; i < 120 && unverified() > 0; i++) {
            Thread.sleep(500);
        }
        assertEquals(0, unverified());
    }

    private int unverified() {
        return repository.getJdbcOperations().queryForObject(
                "select count(*) from mig_verifier_custom_checks where is_verified = 'N'", Integer.class);
    }

    /** cals_records, nxcals_records and not_equal_records of a check. */
    protected List<Long> counts(long id) {
        // The three columns are returned in that order, matching the List.of(old, new, unequal)
        // form the tests compare against. An unknown id makes queryForObject throw.
        return repository.queryForObject("select cals_records, nxcals_records, not_equal_records "
                + "from mig_verifier_custom_checks where id = :id", Map.of("id", id),
                (rs, row) -> List.of(rs.getLong(1), rs.getLong(2), rs.getLong(3)));
    }

    /**
     * Returns null when the cycle recorded no error for the check.
     */
    protected String error(long id) {
        return repository.queryForObject("select error_message from mig_verifier_custom_checks where id = :id",
                Map.of("id", id), String.class);
    }
}
