package com.inet.report;

import com.inet.report.database.SimpleResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * The Database class contains all database dependent functions and identifiers for the Excel data source.
 */
public class DatabaseExcel extends Database {

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet getTables( Datasource ds, String tableNamePattern ) throws SQLException, ReportException {
        ResultSet rsOrig = super.getTables( ds, tableNamePattern );

        // patch the type information
        SimpleResultSet rs = new SimpleResultSet( rsOrig );
        // The rows are changed in place, so the returned wrapper shows the patched values.
        List<Object[]> allRows = rs.getAllRows();
        for( int i = 0; i < allRows.size(); i++ ) {
            Object[] oRow = allRows.get( i );
            // Index 3 is the TABLE_TYPE column of the JDBC getTables result. Every entry is
            // reported as a plain table.
            oRow[3] = "TABLE";
        }

        return rs;
    }

}
