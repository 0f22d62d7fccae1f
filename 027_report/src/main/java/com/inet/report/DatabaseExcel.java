package com.inet.report;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DatabaseExcel extends Database {
    
    /**
     *  Patch the ResultSet so that the table type column contains
     *  TABLE for every table.
     */
    @Override
    public ResultSet getTables(Datasource dm, String table_name_pattern) throws SQLException, ReportException {
        // Column 4 of a JDBC getTables result is TABLE_TYPE.
        ResultSet rs = super.getTables(dm, table_name_pattern);
        DatabaseMetaDataFactory.SimpleResultSet srs = new DatabaseMetaDataFactory.SimpleResultSet( rs );
        while (srs.next()) {
            srs.setValueAt("TABLE", 4);
        }
        // Rewind so the caller reads from the first row.
        srs.beforeFirst();
        return srs;
    }
}
