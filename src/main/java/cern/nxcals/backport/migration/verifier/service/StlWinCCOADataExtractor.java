/*
 * Reads WinCC OA records from relational tables through NamedParameterJdbcTemplate. The bean
 * exists only under the winccoa profile and is registered as stlDataExtractor, the name
 * ShallowVerifier injects as its CALS extractor. Both queries splice the variable's table name
 * into #tableName#, then bind the element id and the timestamp range. Both queries skip values
 * that are infinite as binary_double, and the data query also skips null values. Data rows become
 * a millisecond timestamp paired with a double value.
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

@Profile("winccoa")
@Repository("stlDataExtractor")
public class StlWinCCOADataExtractor implements DataExtractor {
    private static final Logger log = LoggerFactory.getLogger(StlWinCCOADataExtractor.class);
    /**
     * BETWEEN includes both ends of the range, so a record stamped exactly at from or at to is
     * counted.
     */
    private static final String GET_VARIABLE_COUNT = "select count(element_id) "
                    + " from #tableName# where element_id = :elementId "
                    + "  and ts between :from and :to "
                    + " and cast(value_number as binary_double) is not infinite";

    private static final String GET_VARIABLE_DATA = "select ts, value_number from #tableName# "
                    + " where element_id = :elementId "
                    + "   and ts between :from and :to "
                    + "   and value_number is not null "
                    + "  and cast(value_number as binary_double) is not infinite";
    private static final DataMapper DATA_MAPPER = new DataMapper();
    private final NamedParameterJdbcTemplate template;

    @Autowired
    public StlWinCCOADataExtractor(@Qualifier("bpTemplate") NamedParameterJdbcTemplate template,
            MetaDataService metaDataService, TimeseriesDataService dataService) {
        this.template = Objects.requireNonNull(template);
    }

    @Override
    public Set<DataContainer> extract(Metadata metadata, Variable variable) {
        // The named parameters elementId, from and to must match the placeholders in
        // GET_VARIABLE_DATA.
        ImmutableMap<String, Object> params = new ImmutableMap.Builder<String, Object>()
                .put("elementId", variable.getElementId())
                .put("from", Timestamp.from(metadata.getFrom()))
                .put("to", Timestamp.from(metadata.getTo())).build();
        // The table name is substituted as text because a JDBC parameter can bind only values, not
        // identifiers.
        String query = GET_VARIABLE_DATA.replace("#tableName#", variable.getRdbSource());
        // Collecting into a set merges rows that map to equal containers.
        return this.template.query(query, params, DATA_MAPPER)
                .stream().collect(Collectors.toSet());
    }

    @Override
    public long count(Metadata metadata, Variable variable) {
        QueryInput input = new QueryInput(variable.getElementId(),
                Timestamp.from(metadata.getFrom()), Timestamp.from(metadata.getTo()));
        // BeanPropertySqlParameterSource resolves elementId, from and to through the getters that
        // Lombok generates on QueryInput.
        SqlParameterSource param = new BeanPropertySqlParameterSource(input);
        String query = GET_VARIABLE_COUNT.replace("#tableName#", variable.getRdbSource());
        // queryForObject requires exactly one row, and a count query always returns one.
        return template.queryForObject(query, param, Long.class);
    }

    @Data
    private static class QueryInput {
        private final long elementId;
        private final Timestamp from;
        private final Timestamp to;
    }

    @Override
    public String toString() {
        // Used as the extractor label in the verifiers' debug logs.
        return "CALSDataExtractor[WinCCOA]";
    }

    private static class DataMapper implements RowMapper<DataContainer> {
        private DataMapper() {
        }

        @Override
        public DataContainer mapRow(ResultSet rs, int rowNum) throws SQLException {
            // getTime gives epoch milliseconds; the null filter in the query means getDouble never
            // sees SQL NULL, which would read as 0.
            return new DataContainer(rs.getTimestamp("ts").getTime(), rs.getDouble("value_number"));
        }
    }
}
