/*
 * Variable-level version of the verification DAO, active only under the variables Spring profile.
 * It reads pending rows from mig_verifier_custom_checks, joined to the entity variables and
 * entities, using the repository template. It writes the results back to the same table, marking
 * each row as verified.
 */
package cern.nxcals.backport.migration.verifier.dao;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * DAO for writing the results of the variables data verification into the database.
 */
@Repository
@Profile("variables")
public class VariableVerificatorDao extends AbstractVerificatorDao {

    /**
     * The aliases system_name, migration_start and migration_end match the column names that
     * getMetadata reads. Oracle applies the rownum filter before order by, so at most
     * periods_per_run unverified rows for the instance are picked and then sorted by variable
     * name.
     */
    private static final String GET_CONFIGS_SQL = "select vv.id, v.entity_id, v.variable_name, " +
            "v.logging_variable_id, " +
            "      me.system as system_name, v.datatype, v.nxcals_field_type, " +
            "       me.mig_type, vv.verification_utc_start migration_start, " +
            "       vv.verification_utc_end migration_end, me.schema_id, " +
            "       me.partition_id " +
            " from mig_entity_variables v " +
            " join mig_verifier_custom_checks vv on (v.variable_name = vv.variable_name) " +
            " join mig_entities me on (me.entity_id = v.entity_id) where vv.is_verified = :verified " +
            "  and vv.instance_id = :instanceId " +
            "  and rownum <= :periods_per_run order by variable_name";

    /**
     * is_verified is set to 'Y'. The select only takes rows that are still 'N', so a row updated
     * here is not picked up again.
     */
    private static final String UPDATE_CONFIGS_SQL = "update mig_verifier_custom_checks " +
            "      set cals_records = :calsRecords, " +
            "          nxcals_records = :nxcalsRecords, " +
            "          not_equal_records = :notEqualRecords, " +
            "          error_message = :errorMessage, " +
            "          is_verified = 'Y', " +
            "          started_at_utc = :startedAt, " +
            "          ended_at_utc = :endedAt " +
            "    where id = :id";

    /**
     * Uses the repository template. Reads are capped at 1000 rows unless
     * data_reader.periods_per_run is set.
     */
    public VariableVerificatorDao(@Qualifier("bpTemplate") NamedParameterJdbcTemplate jdbcTemplate,
                                  @Value("${nxcals.migration.verifier.data_reader.periods_per_run:1000}") int periodsPerRun) {
        super(jdbcTemplate, periodsPerRun);
    }

    @Override
    protected String getInputSql() {
        return GET_CONFIGS_SQL;
    }

    @Override
    protected String getUpdateStatement() {
        return UPDATE_CONFIGS_SQL;
    }
}
