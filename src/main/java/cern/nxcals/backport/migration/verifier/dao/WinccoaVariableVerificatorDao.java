/*
 * Active only under the winccoa-variables profile, this supplies VariableVerificatorDao with a
 * query that reads WinCC OA periods from mig_verifier_custom_checks as variable configurations.
 * Datatype, field type and migration type are fixed literals in the SQL. The system name and the
 * period limit come from configuration.
 */
package cern.nxcals.backport.migration.verifier.dao;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@Profile("winccoa-variables")
public class WinccoaVariableVerificatorDao extends VariableVerificatorDao {

    @SuppressWarnings("squid:S1068") //Injected by Spring through @Value
    @Value("${nxcals.system.name}")
    private String systemName;

    /**
     * Oracle applies rownum before order by, so at most periods_per_run matching rows are picked
     * first and then sorted by id. The query expects the named parameters systemName, verified,
     * instanceId and periods_per_run.
     */
    private static final String GET_CONFIGS_SQL = " select id, variable_name, logging_variable_id, " +
            "element_id, rdb_source, " +
            "     'NUMERIC' as datatype, 'FLOATING_POINT' as nxcals_field_type, 'WINCCOA' as mig_type, " +
            "    verification_utc_start migration_start, verification_utc_end migration_end, " +
            "     :systemName as system_name " +
            " from mig_verifier_custom_checks " +
            "  where is_verified = :verified " +
            "   and instance_id = :instanceId " +
            "   and rownum <= :periods_per_run " +
            " order by id asc";

    @Override
    protected String getInputSql() {
        return GET_CONFIGS_SQL;
    }

    /**
     * The periods_per_run property defaults to 10 when it is not set.
     */
    public WinccoaVariableVerificatorDao(@Qualifier("bpTemplate") NamedParameterJdbcTemplate jdbcTemplate,
                                         @Value("${nxcals.migration.verifier.data_reader.periods_per_run:10}") int periodsPerRun) {
        super(jdbcTemplate, periodsPerRun);
    }
}
