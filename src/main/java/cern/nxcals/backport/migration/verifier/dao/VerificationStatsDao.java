/*
 * Reads verification progress figures from the migration verifier tables through the injected
 * named-parameter JDBC template. getVerificationStats runs one aggregate query over entity checks,
 * grouped by system and verification start, and maps each row to a Statistics. getErrorsBetween
 * counts custom checks inside a time window that found unequal records. The two methods share
 * nothing but the template, so they can be called in any order.
 */
package cern.nxcals.backport.migration.verifier.dao;

import cern.nxcals.backport.migration.verifier.domain.Statistics;

import com.google.common.collect.ImmutableMap;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class VerificationStatsDao {
    private final NamedParameterJdbcTemplate jdbcTemplate;

    private static final String YEAR = "year";
    private static final String SYSTEM = "system";
    private static final String PERC_VERIFIED_RECORDS = "perc_verified_records";
    private static final String PERC_ENTITIES_IN_ERROR = "perc_entities_in_error";

    /**
     * One row per system and verification start that has at least one passed check, since passed
     * is the left side of the join. For example, with 30 passed checks, 10 checks in error and 50
     * checks in all, perc_verified_records is 30*100/50 = 60 and perc_entities_in_error is
     * 10*100/(30+10) = 25, both rounded to 4 decimals.
     */
    private static final String GET_STATS_SQL = "select lower(passed.system) system " +
            "   , extract(year from passed.verification_utc_start) year " +
            "   ,decode(passed.verified_years, 0, 0, round(passed.verified_years * 100 / " +
            "       (select count(*) " +
            "       from mig_verifier_entity_checks c, mig_entities e " +
            "       where c.entity_id = e.entity_id " +
            "         and e.system = passed.system " +
            "         and verification_utc_start = passed.verification_utc_start), 4)) perc_verified_records " +
            "    ,round(nvl(inerror.verified_years,0)*100 / (passed.verified_years + nvl(inerror.verified_years,0) ), 4) perc_entities_in_error " +
            " from (select system, count(*) verified_years, verification_utc_start " +
            "       from mig_verifier_entity_checks c, mig_entities e " +
            "       where c.entity_id = e.entity_id " +
            "         and c.is_verified='Y' and c.error_message is null " +
            "       group by system, verification_utc_start) passed " +
            "   left join " +
            "      (select system, count(*) verified_years, verification_utc_start " +
            "       from mig_verifier_entity_checks c, mig_entities e " +
            "       where c.entity_id = e.entity_id " +
            "         and c.is_verified='Y' and c.error_message is not null " +
            "       group by system, verification_utc_start) inerror " +
            "   on (passed.system = inerror.system " +
            "       and passed.verification_utc_start = inerror.verification_utc_start)";

    /**
     * A check counts only if its whole period lies inside the window (start at or after from, end
     * at or before to), and a null not_equal_records counts as zero.
     */
    private static final String GET_ERRORS_SQL = "      select count(*) " +
            "  from mig_verifier_custom_checks " +
            " where verification_utc_start >= :from " +
            "   and verification_utc_end <= :to " +
            "   and is_verified = :verified " +
            "   and instance_id = :instanceId " +
            "   and nvl(not_equal_records, 0) > 0";

    @Autowired
    public VerificationStatsDao(@Qualifier("bpTemplate") NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public Collection<Statistics> getVerificationStats() {
        // The error percentage fills the fourth Statistics argument, and the column labels match
        // the aliases in GET_STATS_SQL.
        return jdbcTemplate.query(GET_STATS_SQL,
                (rs, rowNum) -> new Statistics(
                        rs.getInt(YEAR),
                        rs.getString(SYSTEM),
                        rs.getBigDecimal(PERC_VERIFIED_RECORDS).doubleValue(),
                        rs.getBigDecimal(PERC_ENTITIES_IN_ERROR).doubleValue()));
    }

    public long getErrorsBetween(int instanceId, Instant from, Instant to) {
        // Instants become java.sql.Timestamp for JDBC binding, so from and to must not be null;
        // the verified flag is always bound as "Y".
        Map<String, Object> params = ImmutableMap.of(
                "instanceId", instanceId,
                "from", Timestamp.from(from),
                "to", Timestamp.from(to),
                "verified", "Y");

        // count(*) always yields exactly one row, so the single-row lookup always finds a value.
        return jdbcTemplate.queryForObject(GET_ERRORS_SQL, params, Long.class);
    }
}
