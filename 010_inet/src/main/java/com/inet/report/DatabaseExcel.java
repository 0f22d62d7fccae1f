/*
 * Adjusts table metadata for Excel sources so that every entry returned by the generic table
 * lookup is reported with the type TABLE.
 */
package com.inet.report;

import com.inet.report.database.CachedResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Concrete class which implements Excel-specific behavior.
 */

public class DatabaseExcel extends Database {

    /**
     * The rows are copied into a CachedResultSet so that index 3, the TABLE_TYPE column of JDBC
     * table metadata, can be overwritten before the wrapper is returned.
     */
    @Override
    protected ResultSet getTables(Datasource ds, String catalog) throws SQLException, ReportException {
        ResultSet rs = super.getTables(ds, catalog);
        CachedResultSet resultSetWrapper = new CachedResultSet(rs);
        List<Object[]> rows = resultSetWrapper.getRows();
        for (int i = 0; i < rows.size(); i++) {
            // Override type because they are always tables.
            Object[] row = rows.get(i);
            row[3] = "TABLE";
        }
        return resultSetWrapper;
    }
}
