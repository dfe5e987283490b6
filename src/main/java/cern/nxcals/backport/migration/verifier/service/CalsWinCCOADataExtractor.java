/*
 * Reads numeric samples of one variable over a time window from a relational store through a
 * named-parameter JDBC template, active only under the "winccoa" profile. extract maps each row to
 * a millisecond timestamp and double value and returns them as a set, while count runs the
 * matching count query over the same window. Both methods bind the variable id and the two window
 * bounds to named placeholders.
 */
package cern.nxcals.backport.migration.verifier.service;

import avro.shaded.com.google.common.collect.ImmutableMap;

import cern.accsoft.cals.extr.client.service.MetaDataService;
import cern.accsoft.cals.extr.client.service.TimeseriesDataService;
import cern.nxcals.backport.migration.verifier.domain.DataContainer;
import cern.nxcals.backport.migration.verifier.domain.Metadata;
import cern.nxcals.backport.migration.verifier.domain.Variable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Repository;

/**
 * The bean is only created when the "winccoa" profile is on, and it is registered under the name
 * calsDataExtractor.
 */
@Profile("winccoa")
@Repository("calsDataExtractor")
public class CalsWinCCOADataExtractor implements DataExtractor {
    private static final Logger log = LoggerFactory.getLogger(CalsWinCCOADataExtractor.class);

    /**
     * BETWEEN includes both ends, so a sample stamped exactly at from or to is counted, matching
     * the range used by GET_VARIABLE_DATA.
     */
    private static final String GET_VARIABLE_COUNT =
            "select count(variable_id) "
                    + " from data_numeric where variable_id = :variableId "
                    + "  and utc_stamp between :from and :to";

    private static final String GET_VARIABLE_DATA =
            "select utc_stamp, value from data_numeric "
                    + " where variable_id = :variableId "
                    + "   and utc_stamp between :from and :to";

    /**
     * Holds no state, so one instance is shared by all calls.
     */
    private static final DataMapper DATA_MAPPER = new DataMapper();

    private final NamedParameterJdbcTemplate template;

    @Autowired
    public CalsWinCCOADataExtractor(@Qualifier("ldbTemplate") NamedParameterJdbcTemplate template,
            MetaDataService metaDataService, TimeseriesDataService dataService) {

        // Only the template is kept; requireNonNull fails at construction rather than at the first
        // query.
        this.template = Objects.requireNonNull(template);
    }

    @Override
    public Set<DataContainer> extract(Metadata metadata, Variable variable) {
        // Keys must match the :variableId, :from and :to placeholders, and Guava's builder rejects
        // null values.
        ImmutableMap<String, Object> p = new ImmutableMap.Builder<String, Object>()
                .put("variableId", variable.getVariableId())
                .put("from", Timestamp.from(metadata.getFrom()))
                .put("to", Timestamp.from(metadata.getTo()))
                .build();

        // Rows equal under DataContainer's equality collapse into one element, so the set can hold
        // fewer entries than count reports.
        return template.query(GET_VARIABLE_DATA, p, DATA_MAPPER).stream()
                .collect(Collectors.toSet());
    }

    @Override
    public long count(Metadata metadata, Variable variable) {
        QueryInput input = new QueryInput(variable.getVariableId(), Timestamp.from(metadata.getFrom()),
                Timestamp.from(metadata.getTo()));

        // Binding reads the getters that @Data generates, so a field name must match its
        // placeholder.
        SqlParameterSource param = new BeanPropertySqlParameterSource(input);
        // An aggregate count always yields one row, so an empty window returns 0 rather than
        // throwing.
        return template.queryForObject(GET_VARIABLE_COUNT, param, Long.class);
    }

    @Data
    private static class QueryInput {
        private final long variableId;
        private final Timestamp from;
        private final Timestamp to;
    }

    @Override
    public String toString() {
        return "CALSDataExtractor[WinCCOA]";
    }

    private static class DataMapper implements RowMapper<DataContainer> {
        @Override
        public DataContainer mapRow(ResultSet rs, int rowNum) throws SQLException {
            // getTime gives epoch milliseconds, so one second after the epoch maps to 1000. JDBC
            // getDouble turns a SQL NULL into 0.0.
            return new DataContainer(rs.getTimestamp("utc_stamp").getTime(), rs.getDouble("value"));
        }
    }
}
