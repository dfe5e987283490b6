// Stand-in for the old extraction client's choice of database.
package cern.accsoft.cals.extr.domain.core.datasource;

public enum DataLocationPreferences {
    LDB_PRO
}
