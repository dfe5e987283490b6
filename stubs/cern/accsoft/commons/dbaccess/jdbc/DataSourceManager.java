// Stand-in for the Oracle access library: the databases are H2 in Oracle mode. The tnsnames file
// holds one "IDENTIFIER = jdbc-url" line per database; the given SQL runs as it is written, but for
// the one Oracle form H2 lacks, "cast(X as binary_double) is not infinite", which the data source
// rewrites into an H2 condition of the same meaning. As in Oracle, an empty string parameter is stored as NULL.
package cern.accsoft.commons.dbaccess.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.datasource.DelegatingDataSource;

public class DataSourceManager {
    private static final Pattern NOT_INFINITE =
            Pattern.compile("cast\\((\\w+) as binary_double\\) is not infinite", Pattern.CASE_INSENSITIVE);
    private static final String FINITE_OR_NAN = "cast($1 as double precision) not in "
            + "(cast('Infinity' as double precision), cast('-Infinity' as double precision))";

    public enum DataSourceIdentifier {
        REPOSITORY, LOGGING_DB
    }

    private final Properties urls = new Properties();

    public DataSourceManager(Resource tnsnames) {
        try (InputStream in = tnsnames.getInputStream()) {
            urls.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + tnsnames, e);
        }
    }

    public DataSource getDataSourceFor(DataSourceIdentifier identifier, DataSourceProperties properties) {
        String url = urls.getProperty(identifier.name());
        if (url == null) {
            throw new IllegalArgumentException("No database named " + identifier + " in the tnsnames file");
        }
        return new DelegatingDataSource(JdbcConnectionPool.create(url, properties.getUser(), properties.getPassword())) {
            @Override
            public Connection getConnection() throws SQLException {
                return rewriting(super.getConnection());
            }
        };
    }

    static String toH2(String sql) {
        return NOT_INFINITE.matcher(sql).replaceAll(FINITE_OR_NAN);
    }

    private static Connection rewriting(Connection connection) {
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    if (method.getName().startsWith("prepare") && args != null && args[0] instanceof String) {
                        args[0] = toH2((String) args[0]);
                    }
                    Object result = forward(connection, method, args);
                    return method.getName().equals("prepareStatement")
                            ? emptyStringsAsNull((PreparedStatement) result) : result;
                });
    }

    /** Oracle keeps an empty string as NULL; H2 1.4 does so for literals only, so parameters are mended here. */
    private static PreparedStatement emptyStringsAsNull(PreparedStatement statement) {
        return (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(),
                new Class<?>[] {PreparedStatement.class}, (proxy, method, args) -> {
                    if (method.getName().startsWith("set") && args != null && args.length > 1 && "".equals(args[1])) {
                        args[1] = null;
                    }
                    return forward(statement, method, args);
                });
    }

    private static Object forward(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
