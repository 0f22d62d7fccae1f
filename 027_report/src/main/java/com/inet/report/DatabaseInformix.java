package com.inet.report;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *  All special SQL syntax necessary to support Informix.
 *
 */
public class DatabaseInformix extends Database {

    /**
     * Replaced on every parseIdentifier call on this instance.
     */
    String[] parts = null;

    /**
     * parses Informix identifiers and reads the given parts
     * e.g. server, owner and table.
     *
     * [node-or-dbname@]db-serv-name:][owner.]table
     *
     *
     * @param tabs the DatabaseTables
     * @param identifier the identifier to parse
     * @return an Array of the given parts
     */
    final String[] parseIdentifier(DatabaseTables tabs, String identifier) {
        // set default values
        parts = new String[3];
        parts[0] = null; // db-serv

        int markerAt = 0;
        int markerServer = 0;
        int markerOwner = 0;

        markerAt = identifier.indexOf("@");
        if (markerAt != -1) {
            parts[0] = identifier.substring(0, markerAt);
        }

        markerServer = identifier.indexOf(":");
        if (markerServer != -1 && parts[0] == null) {
            parts[0] = identifier.substring(0, markerServer);
        }

        // Without a server part, the owner starts at index 0.
        if (parts[0] == null) { // set start of owner
            markerServer = 0;   //  or set start of owner start of identifier
        }

        parts[1] = null; // no owner given

        markerOwner = identifier.indexOf(".");

        if (markerOwner != -1 && markerOwner > markerServer) {
            // The ':' is skipped only when a server part was found.
            int markerRecalc = ((markerServer == 0) ? markerServer : markerServer + 1);
            parts[1] = identifier.substring(markerRecalc, markerOwner);
        }

        parts[2] = null; // no table given
        // markerOwner is at most length-1, so this always holds. Without an owner part, parts[2]
        // starts after the server part, if any.
        if (identifier.length() > markerOwner) {
            int markerTable = markerOwner + 1;
            if (parts[0] != null && markerServer != -1 && markerOwner < markerServer) {
                markerTable = markerServer + 1;
            }
            parts[2] = identifier.substring(markerTable);
        }

        return parts;
    }

 
    /**
     *  Patch the ResultSet: the column name of a stored procedure column
     *  will be filled with (expression):row_number if the column name is null.
     */
    @Override
    public ResultSet getProcedureColumns(Datasource dm, String catalog, String schemaPattern,
            String procedureNamePattern) throws SQLException, ReportException  {

        ResultSet rs = super.getProcedureColumns(dm, catalog, schemaPattern, procedureNamePattern);
        DatabaseMetaDataFactory.SimpleResultSet srs = new DatabaseMetaDataFactory.SimpleResultSet( rs );                

        if (ReportLogger.isDebug()) {
            ReportLogger.debug("patch ResultSet of getProcedureColumns.");
        }
        while (srs.next()) {
            // Column 4 of getProcedureColumns is COLUMN_NAME. Row 3 with a null name becomes
            // "(expression):3".
            byte c = 4 ; // COLUMN_NAME
            String columnName = srs.getString(c);

            if (columnName == null) {
                columnName = "(expression):"+srs.getRow();
                srs.setValueAt(columnName, c);
                if (ReportLogger.isDebug()) {
                    ReportLogger.debug("row " + srs.getRow() + "  -> " + columnName);
                }
            }
        }
        srs.beforeFirst();
        return srs;
    }

    /* (non-Javadoc)
     * @see com.inet.report.Database#initMetaData(com.inet.report.Datasource)
     */
    @Override
    void initMetaData(Datasource dm) throws SQLException, ReportException {
        Connection con = dm.getConnection();
        DatabaseMetaData meta = con.getMetaData();

        // the identifier quote strings are read but not used at the moment
        configuration.getIdentifierQuoteString();
        String quoteString = meta.getIdentifierQuoteString();
        if (quoteString != null) {
            quoteString.trim().length();
        }
        readMetaData(meta, true, true);
    }

    /* (non-Javadoc)
     * @see com.inet.report.Database#resolveColumnName(java.lang.String, com.inet.report.TableSource, int)
     */
    @Override
    final String resolveColumnName(String uniqueName, TableSource tableSource, int columnIndex) {
        // Falls back to the column name by index for a null or empty name, or "(expression)" in
        // any case. Patched names like "(expression):3" are kept.
        if (uniqueName != null && uniqueName.length() != 0 && !uniqueName.equalsIgnoreCase("(expression)")) {
            return uniqueName;
        }
        String columnName = tableSource.getColumnName(columnIndex);
        if (com.inet.report.ReportLogger.isDebug()) {
            com.inet.report.ReportLogger.debug("Stored Procedure column \"" + uniqueName + "\" -> " + columnName);
        }
        return columnName;
    }

    /* (non-Javadoc)
     * @see com.inet.report.Database#getAddOp()
     */
    @Override
    public String getAddOp() {
        // Informix concatenates Strings with ||
        return "||";
    }

    /* (non-Javadoc)
     * @see com.inet.report.Database#sqlConcat(java.lang.Object, java.lang.Object)
     */
    @Override
    public String sqlConcat(Object a, Object b) {
        // if a or b is a String, we use the concat operator
        // we don't want to change string to number by the normal plus
        if (a instanceof String || b instanceof String) {
            return a + "||" + b;
        }
        return super.sqlConcat(a, b);
    }

    
    @Override
    public int getMaxAliasNameLength() {
        // Aliases longer than 18 characters are not accepted by Informix here.
        return 18;  // 18 characters
    }
}
