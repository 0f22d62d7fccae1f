/*
 * Adapts the generic database layer to Informix. Identifiers of the form catalog:schema.table or
 * catalog@server:schema.table are split and rebuilt, string concatenation uses ||, and the alias
 * length limit is 18. Unnamed stored procedure columns get names of the form "(expression):N" in
 * getProcedureColumns and getColumnName, and scanSourceType treats any table source with such a
 * column name as query-like. getSourceNameWithChange applies the datasource's forced catalog and
 * schema before the name goes through getSqlIdentifier.
 */
package com.inet.report;

import com.inet.report.database.CachedResultSet;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Informix specific behavior.
 */
public class DatabaseInformix extends Database {

    /**
     * {@inheritDoc}
     */
    @Override
    protected String[] parseSourceName(String parserStr) {
        // site holds catalog, schema and table, and a slot stays null when that part is absent;
        // "mydb:owner.orders" gives mydb, owner, orders, "owner.orders" gives null, owner, orders,
        // and "orders" gives null, null, orders.
        String[] site = new String[3];
        site[0] = null;
        int catStart = 0;

        // first check: informix odbc connection
        int posOfATSign = parserStr.indexOf('@');
        // In the form with '@', the catalog ends at the '@', so "db@server:owner.t" yields catalog
        // db, and the ':' check below does not overwrite it.
        if (posOfATSign != -1) {
            site[0] = parserStr.substring(0, posOfATSign);
        }

        // second check: informix jdbc connection
        int posOfPointSign = parserStr.indexOf(':');
        if (posOfPointSign != -1 && site[0] == null) {
            site[0] = parserStr.substring(0, posOfPointSign);
        }

        // if there is catalog info set catStart behind the info

        if (site[0] != null) {
            // Schema parsing starts after the ':', so in "db@server:owner.t" the schema is owner
            // and the server part is skipped.
            catStart = posOfPointSign;
        }

        // if no catalog info is set, but a valid point
        // start parsing from first char

        site[1] = null;
        posOfPointSign = parserStr.indexOf('.');
        if (posOfPointSign != -1 && posOfPointSign > catStart) {
            // The schema runs from the start of the string, or from just past the ':', up to the
            // first dot; a first dot that does not lie after the ':' sets no schema.
            site[1] = parserStr.substring(catStart == 0 ? catStart : catStart + 1, posOfPointSign);
        }

        site[2] = null;
        // With no dot, the table name is the rest after the catalog colon, if any.
        if (parserStr.length() > posOfPointSign) {
            // Without a dot but with a catalog, the table follows the ':', so "mydb:orders" yields
            // orders; with neither, the whole string is the table.
            site[2] = parserStr.substring((posOfPointSign == -1 && site[0] != null ? catStart : posOfPointSign) + 1);
        }

        return site;
    }

    @Override
    public ResultSet getProcedureColumns(Datasource ds, String catalog, String schema, String proc) throws SQLException,
            ReportException {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("[DB] getProcedureColumns "+catalog+" "+schema+" "+proc);
        }
        ResultSet sp = null;
        
        sp = super.getProcedureColumns(ds, catalog, schema, proc);
        // a cached result set signals an exception, retry without catalog and schema
        if( sp instanceof CachedResultSet){
            BaseUtils.error( "[DB] getProcedureColumns exception occurs");
            sp = super.getProcedureColumns(ds, null, null, proc);
        }

        // if necessary patch resultset
        CachedResultSet rs = new CachedResultSet(sp);

        if (BaseUtils.isDebug()) {
            BaseUtils.debug("patch ResultSet of getProcedureColumns.");
        }
        // Index 3 is COLUMN_NAME in JDBC procedure column metadata; a null or literal "null" name
        // is replaced by a 1-based position name, so the third row becomes "(expression):3", the
        // prefix that scanSourceType looks for.
        List<Object[]> rows = rs.getRows();
        for (int i = 0; i < rows.size(); i++) {
            Object o[] = rows.get(i);
            String columnName = (String)o[3];
            if (BaseUtils.isDebug()) {
                if (columnName == null)
                    BaseUtils.debug("[DB] row name is null");
                else
                    BaseUtils.debug("[DB] row name:"+columnName);
            }
            // the name can also be the literal null
            if (columnName == null || columnName.equals("null")) {
                // set row number as some kind of name
                String tmpName = "(expression):" + (i + 1);
                o[3] = tmpName;
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("row " + rs.getRow() + "  -> " + tmpName);
                }
            }
        }
        return rs;
    }


    @Override
    protected void scanIdentifierQuoteString(Datasource ds) throws SQLException, ReportException {
        // The connection is used only to read its metadata and is closed when the block ends.
        try (Connection con = ds.getConnection()) {
            DatabaseMetaData dmd = con.getMetaData();
            
            String identifierQuoteString = this.getConfiguration().getIdentifierQuoteString();

            identifierQuoteString = dmd.getIdentifierQuoteString();
            if (identifierQuoteString == null || identifierQuoteString.trim().length() == 0) {
                identifierQuoteString = "\"";
            }
            applyIdentifierQuoteString(dmd, true, true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getColumnName(String columnName, String label,
            int columnCountOfRS, TableSource tableSource, int jdbcColumnIndex) {
        if (columnName == null || columnName.length() == 0 || columnName.equalsIgnoreCase("(expression)")) { //$NON-NLS-1$
            // An unnamed or "(expression)" column needs a name: if the index is past the known
            // columns, e.g. index 2 with 2 known columns, it becomes "(expression):2"; otherwise
            // the name already stored at that index of the table source is reused.
            String tmpName = null;
            // we need a real column name
            if (tableSource.getColumnCount() <= jdbcColumnIndex ) {
                // we asume that all names are "(expression):X" like in
                // getProcedureColumns
                tmpName = "(expression):" + jdbcColumnIndex;
                if( BaseUtils.isDebug() ){
                        BaseUtils.debug("New Stored Procedure column \"" + columnName + "\" -> " + tmpName);
                }
            } else {
                tmpName = tableSource.getColumnName(jdbcColumnIndex);
                if( BaseUtils.isDebug() ){
                    BaseUtils.debug("Stored Procedure column \"" + columnName + "\" -> " + tmpName);
                }
            }
            return tmpName;
        }
        return columnName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAddOp() {
        return "||";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String sqlConcat(Object element1, Object element2) {
        // With at least one String operand, the || operator is written directly, e.g. ("'a'",
        // "'b'") gives "'a'||'b'"; other operands are left to the generic implementation.
        if (element1 instanceof String || element2 instanceof String) {
            return element1 + "||" + element2;
        }
        return super.sqlConcat(element1, element2);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxAliasNameLength() {
        // The alias name length limit reported for Informix is 18 characters.
        return 18;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean scanSourceType(TableSource tableSource, ParameterList paraList, boolean dbSearch)
            throws SQLException, ReportException {
        // The generic check runs first; only when it fails are the column names searched for the
        // "(expression):" prefix assigned by getProcedureColumns and getColumnName.
        boolean queryLook = super.scanSourceType(tableSource, paraList, dbSearch);
        if (!queryLook) {
            String source = "(expression):";
            for (int i = 0; i < tableSource.getColumnCount(); i++) {
                if (tableSource.getColumnName(i).indexOf(source) > -1) {
                    queryLook = true;
                    break;
                }
            }
        }
        if (queryLook && BaseUtils.isDebug()) {
            BaseUtils.debug("[DB] is a Informix SP");
        }
        return queryLook;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSourceNameWithChange(TableSource tableSource, boolean blankQuote) {
        Datasource dataS = tableSource.getDatasource();
        String idSource = tableSource.getDatabaseIdentifier();
        String[] siteStr = parseSourceName(idSource);

        if (BaseUtils.isDebug()) {
            BaseUtils.debug("[DB] getSourceNameWithChange catalog "+siteStr[0]+" schema "+siteStr[1]+" table "+siteStr[2]);
        }

        boolean forceCatalog = dataS.isForceCatalog();
        boolean forceSchema = dataS.isForceSchema();

        if (forceCatalog || forceSchema) {
            StringBuilder source = new StringBuilder();

            // A forced catalog replaces only a catalog that the identifier already names, while a
            // forced schema always replaces the schema, even with null.
            if (forceCatalog) {
                if (siteStr[0] != null) {
                    siteStr[0] = dataS.getCatalog();
                }
            }
            if (forceSchema) {
                siteStr[1] = dataS.getSchema();
            }

            if (siteStr[0] != null) {
                source.append(siteStr[0]);
            }
            // The ':' is written only after a catalog, and the dot only after a non-empty schema:
            // forcing schema sales on "mydb:owner.orders" gives "mydb:sales.orders", and on
            // "orders" gives "sales.orders".
            if (source.length() > 0) {
                source.append(':');
            }
            if (siteStr[1] != null) {
                source.append(siteStr[1]);
            }
            if (siteStr[1] != null && siteStr[1].length() > 0) {
                source.append('.');
            }
            source.append(siteStr[2]);

            idSource = source.toString();
        } else {
            // Without forcing, the identifier is cut down to the bare table name unless its schema
            // is informix in any letter case, so "owner.orders" becomes "orders" while
            // "informix.systables" is kept whole.
            if (!"informix".equalsIgnoreCase(siteStr[1])) {
                idSource = siteStr[2];
            }
        }
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("[DB] getSourceNameWithChange result: "+idSource);
        }
        return getSqlIdentifier(dataS, idSource, blankQuote);

    }

}
