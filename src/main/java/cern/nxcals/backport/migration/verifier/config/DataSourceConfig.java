/*
 * Builds two separate Oracle connection setups, one for the repository schema (prefixed bp) and
 * one for the LDB schema. Each DataSource is created by a DataSourceManager from a tnsnames file
 * path and a schema identifier, both read from a DBProperties bean. Pool settings come from a
 * separate DataSourceProperties bean for each database. Each DataSource is wrapped in its own
 * NamedParameterJdbcTemplate. Other beans pick between these by name through @Qualifier, because
 * there are two beans of each type.
 */
package cern.nxcals.backport.migration.verifier.config;

import cern.accsoft.commons.dbaccess.jdbc.DataSourceManager;
import cern.accsoft.commons.dbaccess.jdbc.DataSourceProperties;
import cern.accsoft.commons.dbaccess.jdbc.DefaultDataSourceProperties;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ResourceLoader;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

@Configuration
public class DataSourceConfig {
    
    private static final Logger log = LoggerFactory.getLogger(DataSourceConfig.class);
    
    @Autowired
    private ResourceLoader resourceLoader;

    @Bean
    public DataSource bpDataSource(@Qualifier("bpProperties") DBProperties props) throws SQLException {
        // The tnsnames path goes through the ResourceLoader, so it can use any location syntax
        // Spring accepts, such as classpath: or file:.
        DataSourceManager manager = new DataSourceManager(resourceLoader.getResource(props.getTnsnamesOraPath()));
        // Inside a @Configuration class, calling a @Bean method returns the container-managed
        // bean. These are therefore the properties already bound from
        // spring.datasource.repo-data-source-properties, not a fresh, empty instance.
        DataSourceProperties dsProperties = bpDsProperties();
        // The schema property must be a name that DataSourceIdentifier.valueOf accepts. Otherwise
        // creating the bean fails when the context starts.
        return manager.getDataSourceFor(DataSourceManager.DataSourceIdentifier.valueOf(props.getSchema()), dsProperties);
    }

    /**
     * Only the repository DataSource gets a transaction manager. Work on the LDB template is not
     * enlisted in transactions managed here.
     */
    @Bean
    public PlatformTransactionManager transactionManager(@Qualifier("bpDataSource") DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    public NamedParameterJdbcTemplate bpTemplate(@Qualifier("bpDataSource") DataSource dataSource) {
        return new NamedParameterJdbcTemplate(dataSource);
    }

    @Bean
    public DataSource ldbDataSource(@Qualifier("ldbProperties") DBProperties props) throws SQLException {
        DataSourceManager manager = new DataSourceManager(resourceLoader.getResource(props.getTnsnamesOraPath()));
        return manager.getDataSourceFor(DataSourceManager.DataSourceIdentifier.valueOf(props.getSchema()), ldbDsProperties());
    }

    @Bean
    public NamedParameterJdbcTemplate ldbTemplate(@Qualifier("ldbDataSource") DataSource dataSource) {
        return new NamedParameterJdbcTemplate(dataSource);
    }

    /**
     * Spring binds the keys under this prefix onto the returned instance after the method returns.
     */
    @ConfigurationProperties(prefix = "spring.datasource.ldb-data-source-properties")
    @Bean
    public DataSourceProperties ldbDsProperties() {
        return new DefaultDataSourceProperties();
    }

    @ConfigurationProperties(prefix = "spring.datasource.ldb-db-properties")
    @Bean
    public DBProperties ldbProperties() {
        return new DBProperties();
    }

    @ConfigurationProperties(prefix = "spring.datasource.repo-data-source-properties")
    @Bean
    public DataSourceProperties bpDsProperties() {
        return new DefaultDataSourceProperties();
    }

    @ConfigurationProperties(prefix = "spring.datasource.repo-db-properties")
    @Bean
    public DBProperties bpProperties() {
        return new DBProperties();
    }

    /**
     * Holds the settings needed to locate one database. It has one instance for the repository and
     * one for LDB, and each is filled by a different property prefix.
     */
    static class DBProperties {

        private String tnsnamesOraPath;
        private String schema;

        public String getTnsnamesOraPath() {
            return tnsnamesOraPath;
        }

        public void setTnsnamesOraPath(String tnsnamesOraPath) {
            this.tnsnamesOraPath = tnsnamesOraPath;
        }

        public String getSchema() {
            return schema;
        }

        public void setSchema(String schema) {
            this.schema = schema;
        }
    }

}
