/*
 * Lists tables for an Excel data source by reading the base class result into a ResultSetReader,
 * overwriting each row's type column, and returning that reader.
 */
package com.inet.report;

import com.inet.report.database.ResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * handle database connection for excel database.  
 */
public class DatabaseExcel extends Database {

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet getTables(Datasource ds, String nameFilter) throws SQLException, ReportException {
        ResultSet rs = super.getTables(ds, nameFilter);

        ResultSetReader reader = new ResultSetReader(rs);
        List<Object[]> rows = reader.getRows();

        // Index 3 is set to TABLE for every row, whatever type the base lookup gave.
        for (int i = 0; i < rows.size(); i++) {
            Object[] tupel = rows.get(i);
            tupel[3] = "TABLE"; // changes sheet to table
        }
        return reader;
    }

}
