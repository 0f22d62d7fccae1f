package com.inet.report;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import com.inet.report.database.DataFactoryUtils;
import com.inet.report.database.ResultSetWrapper;

/**
 * SqlAnywhere
 */
public class SqlAnywhereDatabase extends Database {
    
    /**
     * Identifiers are used as they are, without quoting.
     */
    @Override
    protected String quoteIdentifier(Datasource datasource, String in, boolean isProcedure) {
    	// Identifiers are returned unchanged, for procedures as well.
    	return in;
    }
    
    /**
     * Read all parameters of the procedure from the database.
     *
     * @param procCols the parameter result set
     * @param params   the empty param list wher to add all found parameter
     * @return true, if at least one parameter was found
     * @throws SQLException id database error occur
     */
    @Override
    protected boolean fillProcedureColumns(ResultSet procCols, ParameterList params) throws SQLException {
        // The list is cleared first, so no earlier parameters remain when the result set is empty.
        params.clear();
        boolean foundColum = false;
        while (procCols.next()) {
            foundColum = true;
            // Indices follow DatabaseMetaData.getProcedureColumns: 4 COLUMN_NAME, 5 COLUMN_TYPE, 6
            // DATA_TYPE, 10 SCALE.
            String pName = procCols.getString(4);
            int columnType = procCols.getInt(5);
            int dataType = procCols.getInt(6);
            int scale = procCols.getInt(10);
            // an unknown column type is the return value for RETURN_VALUE, else an input parameter
            if (columnType == DatabaseMetaData.procedureColumnUnknown) {
                // This match is case-sensitive, unlike the equalsIgnoreCase check in
                // getProcedureColumns.
                if (pName.equals("RETURN_VALUE"))
                    columnType = DatabaseMetaData.procedureColumnReturn;
                else
                    columnType = DatabaseMetaData.procedureColumnIn;
            }
            params.addParameter(pName, columnType, dataType, scale, isCursor(dataType));
        }
        return foundColum;
    }
    
    @Override
    public int getMaxAliasNameLength() {
    	return 200;
    }
    
    /**
     * return the list of tables of the given catalog.
     *
     * @throws ReportException if cannot get a connection
     * @throws SQLException    if an exception is thrown from the driver
     */
    @Override
    protected ResultSet queryTables(final Datasource datasource, String hint) throws SQLException, ReportException {
        try(Connection conn = datasource.getConnection()){
            DatabaseMetaData meta = conn.getMetaData(); 
            // A null schema means the schema is not used to narrow the search; the hint is the
            // catalog.
            return new ResultSetWrapper(meta.getTables(hint, null, "%", null));
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet getProcedureColumns( final Datasource datasource, String catalog, String schema, String procedure) throws SQLException, ReportException
    {
        ResultSet rs = super.getProcedureColumns(datasource, catalog, schema, procedure);
        if(rs == null){
            return null;
        }
        ResultSetWrapper rsWrapper = new ResultSetWrapper(rs);
        // The rows are rewritten in place, so the returned wrapper yields the corrected column
        // types.
        List rows = rsWrapper.getRows();
        
        // an unknown column type becomes RETURN for RETURN_VALUE, else IN
        for (int i = 0; i < rows.size(); i++)
        {
            Object row[] = (Object[])rows.get(i);
            
            // The row array is zero-based, so row[4] is COLUMN_TYPE and row[3] is COLUMN_NAME,
            // i.e. result set columns 5 and 4.
            Object colType = row[4];
            // A null column type is treated as 0, the procedureColumnUnknown value. Going through
            // toString accepts any numeric type the driver returns; a non-numeric value throws
            // NumberFormatException.
            int columnType = colType != null ? Integer.parseInt(colType.toString()) : 0;
            
            if (columnType == 0)	// unknown
            {
                String name = (String)row[3];
                if (name != null && name.equalsIgnoreCase("RETURN_VALUE"))
                {
                    row[4] = DatabaseMetaData.procedureColumnReturn;
                }
                else
                {
                    row[4] = DatabaseMetaData.procedureColumnIn;
                }
            }
        }
        return rsWrapper;
    }
    
    @Override
    protected boolean needsQuoting(String DatabaseIdentifier) {
        // Only the exact lowercase "message" is forced to be quoted; every other name goes to the
        // base rule.
        if("message".equals(DatabaseIdentifier)) {
            return true;
        } else {
        	return super.needsQuoting(DatabaseIdentifier);
        }
    }

    /**
     * read column descriptions from sybase database.
     *
     * @param table the TableSource
     */
    @Override
    protected void loadColumnLabels(TableSource table) {
    	try (Connection conn = table.getDatasource().getConnection()){
            if (table.getType() == 1) {
                String sTableName = table.getDatabaseIdentifier();
                if (sTableName.indexOf('.') != -1) {
                    // Only the part after the last dot is kept, because table_name holds the bare
                    // name.
                    sTableName = sTableName.substring(sTableName.lastIndexOf('.') + 1, sTableName.length());
                }
                // escape quotes for the SQL string literal
                sTableName = sTableName.replace("'", "''");
                Statement stmt = conn.createStatement();
                String sqlStatement = "SELECT column_name,table_name, C.remarks FROM SYS.SYSCOLUMN C,SYS.SYSTABLE T WHERE C.table_id=t.table_id AND NOT c.remarks is null and table_name ='" + sTableName + "'";
                ResultSet rs = DataFactoryUtils.executeQuery2(stmt, sqlStatement, null);
                ResultSetWrapper rsWrapper = new ResultSetWrapper(rs);
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("search column labels COLUMN_NAME" + '\t' + '\t' + "TABLE_NAME" + '\t' + '\t' + "COMMENTS");
                }
                while (rsWrapper.next()) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug(rsWrapper.getString(1) + '\t' + '\t' + rsWrapper.getString(2) + '\t' + '\t' + rsWrapper.getString(3));
                    }
                    DatabaseField field = table.getDatabaseField(rsWrapper.getString(1));
                    if (field != null) {
                        field.setColumnLabel(rsWrapper.getString(3));
                    }
                }
            }
        } catch (Exception e) {
            // Failures only leave the labels unset and are logged in debug mode.
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(e);
            }
        }
    }
}
