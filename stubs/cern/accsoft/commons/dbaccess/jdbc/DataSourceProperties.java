// Stand-in for the Oracle access library's connection properties: the user and password that
// DataSourceManager signs in with.
package cern.accsoft.commons.dbaccess.jdbc;

public interface DataSourceProperties {
    String getUser();

    String getPassword();
}
