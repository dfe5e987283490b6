/*
 * Reads pending verification work from a relational database and writes the verification outcomes
 * back. getInputsFor runs the subclass's select query and groups the rows into one
 * VerificationInput for each distinct Metadata, each holding a de-duplicated set of Variables.
 * recordVerificationResults first merges results that share a Metadata. It then sums each merged
 * result's per-variable counts into one VerificationBean and runs the subclass's update statement
 * as a single batch. Subclasses supply only the two SQL strings.
 */
package cern.nxcals.backport.migration.verifier.dao;

import avro.shaded.com.google.common.collect.ImmutableMap;

import cern.accsoft.cals.extr.domain.core.constants.VariableDataType;
import cern.nxcals.backport.common.model.NxcalsFieldType;
import cern.nxcals.backport.migration.verifier.domain.Metadata;
import cern.nxcals.backport.migration.verifier.domain.Variable;
import cern.nxcals.backport.migration.verifier.domain.VerificationInput;
import cern.nxcals.backport.migration.verifier.domain.VerificationResult;
import cern.nxcals.backport.migration.verifier.domain.VerifiedVariable;

import com.google.common.annotations.VisibleForTesting;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;

/**
 * Generic DAO for writing the results of the Nxcals data verification into a relational database.
 */
abstract class AbstractVerificatorDao implements VerificatorDao<VerificationInput, VerificationResult> {

    private static final Logger log = LoggerFactory.getLogger(AbstractVerificatorDao.class);

    /**
     * The template is shared by the read and the write. Subclasses choose which database it points
     * to.
     */
    private final NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * This value is passed to the input query as :periods_per_run, to cap how many rows one call
     * reads.
     */
    private final int periodsPerRun;

    @Override
    public List<VerificationInput> getInputsFor(int instanceId, String systemName) {
        // Guava's ImmutableMap does not accept null values, so a null systemName fails here before
        // any query runs.
        Map<String, Object> params = new ImmutableMap.Builder()
                .put("verified", "N").put("instanceId", instanceId)
                .put("periods_per_run", periodsPerRun).put("systemName", systemName)
                .build();
        // The extractor gets the whole ResultSet at once, so createInputsFrom has to advance it
        // and collect every row itself.
        return jdbcTemplate.query(getInputSql(), params,
                (ResultSetExtractor<List<VerificationInput>>) this::createInputsFrom);
    }

    @Override
    public void recordVerificationResults(Collection<VerificationResult> results) {
        // A null or empty collection returns early and never touches the database.
        if (CollectionUtils.isEmpty(results)) {
            log.info("No results to record found");
            return;
        }

        // Results are merged before conversion, so each Metadata id gets one bean and one update
        // row. It does not get one row per partial result.
        List<VerificationBean> data = mergeAndConvert(results);
        // Each bean's getters supply the named parameters :id, :calsRecords, :nxcalsRecords,
        // :notEqualRecords, :errorMessage, :startedAt and :endedAt.
        SqlParameterSource[] params = SqlParameterSourceUtils.createBatch(data.toArray());
        jdbcTemplate.batchUpdate(getUpdateStatement(), params);
    }

    protected abstract String getInputSql();

    protected abstract String getUpdateStatement();

    /**
     * All rows share a single now timestamp, so obtainedAt never makes otherwise equal Metadata
     * keys differ. For example, two rows with id 7 and one row with id 9 produce two inputs. The
     * one for id 7 holds two variables, unless Variable equality treats them as the same. The
     * output order follows the HashMap, not the SQL order.
     */
    private List<VerificationInput> createInputsFrom(ResultSet rs) throws SQLException {
        Map<Metadata, Set<Variable>> entityVariables = new HashMap<>();
        Instant now = Instant.now();
        while (rs.next()) {
            Metadata key = getMetadata(rs, now);
            // A null field type defaults to FLOATING_POINT. Any other value must be accepted by
            // NxcalsFieldType.valueOf.
            String fieldType = rs.getString("nxcals_field_type");
            // A HashSet is used, so a variable that appears in several rows for the same key is
            // kept only once.
            entityVariables.computeIfAbsent(key, k -> new HashSet<>())
                    .add(new Variable(rs.getLong("logging_variable_id"), rs.getString("variable_name"),
                            rs.getLong("element_id"), 
                            rs.getString("rdb_source"),
                            VariableDataType.getDataType(rs.getString("datatype")),
                            fieldType == null ? NxcalsFieldType.FLOATING_POINT : NxcalsFieldType.valueOf(fieldType)));
        }
        return entityVariables.entrySet().stream()
                .map(e -> new VerificationInput(e.getKey(), new ArrayList<>(e.getValue())))
                .collect(Collectors.toList());
    }

    /**
     * migration_start and migration_end must not be null. toInstant is called on them directly.
     */
    private Metadata getMetadata(ResultSet rs, Instant now) throws SQLException {
        long id = rs.getLong("id");
        Instant start = rs.getTimestamp("migration_start").toInstant();
        Instant end = rs.getTimestamp("migration_end").toInstant();
        String system = rs.getString("system_name");
        String migType = rs.getString("mig_type");
        return Metadata.builder().id(id).systemName(system).migType(migType)
                .from(start).to(end).obtainedAt(now).build();
    }

    @VisibleForTesting
    List<VerificationBean> mergeAndConvert(Collection<VerificationResult> results) {
        return convert(merge(results));
    }
    
    /**
     * Results that share a Metadata become one result. Their verified variables are concatenated,
     * and their non-null error messages are joined with commas. For example, errors "a", null and
     * "b" become "a,b".
     */
    private List<VerificationResult> merge(Collection<VerificationResult> results) {
        return groupByMetadata(results).entrySet().stream()
                .map(e ->
                        new VerificationResult(e.getKey(),
                                e.getValue().stream()
                                        .flatMap(r -> r.getVerifiedVariables().stream())
                                        .collect(Collectors.toList()),
                                e.getValue().stream()
                                        .map(VerificationResult::getErrorMessage)
                                        .filter(Objects::nonNull)
                                        .collect(Collectors.joining(","))))
                .collect(Collectors.toList());
    }

    private Map<Metadata, List<VerificationResult>> groupByMetadata(Collection<VerificationResult> results) {
        return results.stream()
                .collect(Collectors.groupingBy(VerificationResult::getMetadata));
    }

    /**
     * Every bean in one batch gets the same endedAt. startedAt is the time the input was read,
     * taken from obtainedAt. The reduce starts from a bean that carries the id, error and
     * timestamps with zero counts, and adds each variable's counts to it. For example, cals 10 and
     * 5, nxcals 10 and 4, and not-equal 0 and 1 give 15, 14 and 1.
     */
    private List<VerificationBean> convert(Collection<VerificationResult> results) {
        Timestamp endedAt = Timestamp.from(Instant.now());
        return results.stream()
                .map(r -> r.getVerifiedVariables().stream()
                    .reduce(VerificationBean.builder()
                        .id(r.getMetadata().getId())
                        .errorMessage(r.getErrorMessage())
                        .startedAt(Timestamp.from(r.getMetadata().getObtainedAt()))
                        .endedAt(endedAt)
                        .build(),
                        VerificationBean::combineWith,
                        VerificationBean::combine))
                .collect(Collectors.toList());
    }

    public AbstractVerificatorDao(NamedParameterJdbcTemplate jdbcTemplate, int periodsPerRun) {
        this.jdbcTemplate = jdbcTemplate;
        this.periodsPerRun = periodsPerRun;
    }

    /**
     * Lombok generates the private final fields and the getters that createBatch reads, plus an
     * all-args constructor. The two combine methods use that constructor.
     */
    @Value
    @NonFinal
    @Builder(toBuilder = true)
    static class VerificationBean {
        long id;
        long calsRecords;
        long nxcalsRecords;
        long notEqualRecords;
        String errorMessage;
        Timestamp startedAt;
        Timestamp endedAt;
        
        /**
         * Returns a new bean with this variable's three counts added. All other fields are copied
         * from this bean unchanged.
         */
        VerificationBean combineWith(VerifiedVariable variable) {
            return new VerificationBean(id, calsRecords + variable.getCalsRecords(),
                    nxcalsRecords + variable.getNxcalsRecords(), notEqualRecords + variable.getNotEqualRecords(),
                    errorMessage, startedAt, endedAt);
        }
        
        /**
         * Combiner for the reduce. It adds the other bean's counts and keeps this bean's id, error
         * message and timestamps.
         */
        VerificationBean combine(VerificationBean other) {
            return new VerificationBean(id, calsRecords + other.calsRecords,
                    nxcalsRecords + other.nxcalsRecords, notEqualRecords + other.notEqualRecords,
                    errorMessage, startedAt, endedAt);
        }
    }
}
