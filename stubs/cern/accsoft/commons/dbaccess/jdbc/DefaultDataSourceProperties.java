// Stand-in for the Oracle access library's properties bean, bound by Spring from the settings.
package cern.accsoft.commons.dbaccess.jdbc;

public class DefaultDataSourceProperties implements DataSourceProperties {
    private String user;
    private String password;

    @Override
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
