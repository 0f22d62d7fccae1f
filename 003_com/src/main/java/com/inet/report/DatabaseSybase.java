package com.inet.report;

import com.inet.report.DatabaseMetaDataFactory.ResultSetReader;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database engine implementation for the SYBASE database.
 */
public class DatabaseSybase  extends Database {

    private static final long serialVersionUID = 5415039309636663872L;

    /**
     * Modifies a SQL identifier.
     *
     * @param identifier The identifier to modify.
     * @param addQuotesToAll <code>true</code> to add quotation characters, <code>false</code> to not add quotation characters.
     * @return The modified identifier.
     * @see com.inet.report.Database#getSqlIdentifier(DatabaseTables, String, boolean)
     */
    @Override
    protected String getSqlIdentifier(DatabaseTables tables, String identifier, boolean addQuotesToAll) {
        // Identifiers are never quoted for this engine.
        return identifier;
    }

    /**
     * Compose the complete Table name from the database meta data information.
     * Use the object owner as prefix.
     *
     * @see com.inet.report.Database#createTableName(java.sql.Connection, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public String createTableName(Connection con, String catalog, String schema, String tablename) throws SQLException {
        StringBuffer sb = new StringBuffer();
        // A catalog is prefixed only when the driver supports it, several catalogs exist and one
        // was given; the schema follows the same rule.
        if (con.getMetaData().supportsCatalogsInDataManipulation()
                && returnsMultipleCatalogs() && catalog != null
                && catalog.length() != 0) {
            sb.append(catalog).append('.');
        }
        if (con.getMetaData().supportsSchemasInDataManipulation()
                && returnsMultipleSchemes() && schema != null
                && schema.length() != 0) {
            sb.append(schema).append('.');
        }
        sb.append(tablename);
        return sb.toString();
    }

    /**
     * Scans a procedure columns result set and adds an argument for each row.
     * Arguments of unknown type become a return value if named RETURN_VALUE,
     * otherwise an input parameter.
     *
     * @param procedureArgs The object representation of a results set.
     * @param argumentInfo A list of arguments the new object should be added to.
     * @return <code>true</code> If at least one column was scanned.
     * @exception SQLException An Exception occurred while retrieving information.
     */
    @Override
    protected boolean scanSourceTypeParameter(ResultSet procedureArgs, ProcedureInfo argumentInfo) throws SQLException {
        int count = 0;
        String argName;
        int argumentType;
        int dataType, argPrec;
        argumentInfo.clear();

        // Columns used: 4 is the name, 5 the column type, 6 the data type and 10 the precision.
        while (procedureArgs.next()) {
            count++;
            argName = procedureArgs.getString(4);
            argumentType = procedureArgs.getInt(5);
            dataType = procedureArgs.getInt(6);
            argPrec = procedureArgs.getInt(10);
            if (argumentType == 0) {
                // This throws if a column of type 0 has a null name; the override further below
                // checks for null.
                if (argName.equals("RETURN_VALUE")) { //$NON-NLS$
                    // the return value is reported with an unknown type; fix this to RETURN.
                    argumentType = 5;
                } else {
                    argumentType = 1;
                }
            }
            argumentInfo.add(new ProcedureParameter(argName, argumentType, dataType, argPrec, isCursor(dataType)));
        }
        // False when the procedure reports no columns.
        return count != 0;
    }

    /**
     * Gets the maximum number of characters in an alias name.
     *
     * @return The maximum length of the alias column names.
     * @see com.inet.report.Database#getMaxAliasNameLength()
     */
    @Override
    public int getMaxAliasNameLength() {
        return 200;
    }

    /**
     * Get the list of tables.
     *
     * @see com.inet.report.Database#getTables(com.inet.report.Datasource, java.lang.String)
     */
    @Override
    public ResultSet getTables(Datasource ds, String schemaPattern) throws SQLException, ReportException {
        // The schema pattern is passed as the catalog argument and the schema is left null.
        return ds.getConnection().getMetaData().getTables(schemaPattern, null, "%", null);
    }

    /**
     * {@inheritDoc}
     * Arguments of unknown type are changed to a return value if named RETURN_VALUE, otherwise to an input parameter.
     *
     * @see com.inet.report.Database#getProcedureColumns(com.inet.report.Datasource, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public ResultSet getProcedureColumns(Datasource datasource, String catalog, String schemaPattern, String procedurePattern) throws SQLException, ReportException {
        ResultSet result = super.getProcedureColumns(datasource, catalog, schemaPattern, procedurePattern);
        if (result == null) {
            return null;
        }
        ResultSetReader rs = new ResultSetReader(result);
        // Rewrites unknown types in the reader's copy, so callers see the corrected types.
        while (rs.next()) {
            int argumentType = rs.getInt(5);
            String argName = rs.getString(4);
            if (argumentType == 0) {
                if (argName != null && argName.equalsIgnoreCase("RETURN_VALUE")) { //$NON-NLS$
                    // the return value is reported with an unknown type; fix this to RETURN.
                    rs.setColumnValue(new Integer(5), 5);
                } else {
                    rs.setColumnValue(new Integer(1), 5);
                }
            }
        }
        // Rewinds the reader so the caller reads from the first row again.
        rs.beforeFirst();
        return rs;
    }
    
    /**
     * @param name the name to query
     * @return true if the identifier needs quoting
     * @see com.inet.report.Database#needQuote(java.lang.String)
     */
    @Override
    protected boolean needQuote(String name) {
        // The name message is always quoted, whatever the base rules say.
        if ("message".equals(name)) {// $NON-NLS$
            return true;
        }
        return super.needQuote(name);
    }
   
    /**
     * Get all the column labels from a datasource.
     * This information is used to provide tooltips, like Oracle COMMENTs.
     *
     * SYSCOLUMN    The table that describes all the columns. Some interesting columns are:
     *      COLUMN_NAME    The name of the column, and the table it lies in.
     * SYSTABLE    The table that describes all the tables. Some interesting columns are:
     *      TABLE_NAME    The name of the table.
     *
     * @param source The datasource - should be of type TABLE
     * @see com.inet.report.Database#findColumnLabels(TableSource)
     */
    @Override
    protected void findColumnLabels(TableSource source) {

         try {
            if (source.getType() != 1) {
                 return;
            }

            Connection con = source.getDatasource().getConnection();

            String tableName = source.getDatabaseIdentifier();
            if (tableName.indexOf('.') != -1) {
              tableName = tableName.substring(tableName.lastIndexOf('.') + 1, tableName.length());
            }

            Statement stat = con.createStatement();

             // Reads only columns that have remarks; single quotes in the table name are doubled.
             ResultSet res = CrossTabColorUtil.executeQuery(
                     stat, "SELECT column_name,table_name, C.remarks FROM SYS.SYSCOLUMN C,SYS.SYSTABLE T WHERE C.table_id=t.table_id AND NOT c.remarks is null and table_name ='"
                      + tableName.replace("'", "''") + "'",// $NON-NLS$
                      null);

            ResultSetReader reader = new ResultSetReader(res);
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("search column labels " +
                       "COLUMN_NAME\t\tTABLE_NAME\t\tCOMMENTS");// $NON-NLS$
            }

            while (reader.next()) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug(reader.getString(1) + "\t\t"
                            + reader.getString(2) + "\t\t" + reader.getString(3));
                 }

                 DatabaseField field = source.getDatabaseField(reader.getString(1));
                 if (field != null) {
                     field.setColumnLabel(reader.getString(3));
                 }
             }
          } catch (Exception e) {
              if (BaseUtils.isDebug()) {
                  BaseUtils.debug(e);
            }
         }
     }

}
