/*
 * Adapts SQL generation and JDBC metadata lookup to Oracle. Unless the configuration asks for
 * lower-case quoting, names are upper-cased through toUpperCaseSafe. splitIdentifier,
 * quoteIdentifier and convertIdentifier all apply that same rule, so split parts and quoted names
 * agree. loadParameters queries DatabaseMetaData in a fixed order to decide whether a table source
 * is a table, a view or a stored procedure, and shares the outcome through the static parameter
 * cache. The convertTo* methods build Oracle expressions from SQL operands that are already
 * rendered, joining them with the || operator.
 */
package com.inet.report;

import com.inet.report.database.metadata.ParameterCacheEntry;
import com.inet.report.database.metadata.ParameterCacheKey;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Oracle specific adjustments.
 */
public class OracleDatabase extends Database {

    /**
     * When lower-case quoting is off, the identifier is upper-cased before the base class quotes
     * it, the same change splitIdentifier applies, so emp is passed on as EMP.
     */
    @Override
    protected String quoteIdentifier(Datasource aDatasource, String aIdentifier, boolean aSQLContext) {
        // Oracle all case sensitive words MUST be put in ""
        // and the data in the catalog is in big letters
        if (getConfiguration().isUseQuoteLowerCase()) {
            return super.quoteIdentifier(aDatasource, aIdentifier, aSQLContext);
        }
        return super.quoteIdentifier(aDatasource, toUpperCaseSafe(aIdentifier), aSQLContext);
    }

    /**
     * @inheritedDoc
     * @noinspection SpellCheckingInspection
     */
    @Override
    public String convertIdentifier( Datasource aDS, String aIdentifer ) {
        // Oracle all case sensitive words MUST be put in ""
        // and the data in the catalog is in big letters
        if (getConfiguration().isUseQuoteLowerCase()) {
            return super.convertIdentifier( aDS, aIdentifer );
        }
        // Mirrors quoteIdentifier so that both paths produce the same casing for the same name.
        return super.convertIdentifier( aDS, toUpperCaseSafe(aIdentifer) );
    }

    /**
     * {@inheritDoc}
     * 
     * @noinspection SpellCheckingInspection
     */
    @Override
    public String getAddOp() {
        // Oracle concatenates text with || instead of +, so this is what string addition renders
        // as.
        return "||";
    }

    /**
     * {@inheritDoc}
     * 
     * @noinspection SpellCheckingInspection
     */
    @Override
    public String sqlConcat(Object p1, Object p2) {
        // If either operand is a String, both are joined with || through their string forms; for
        // example "name" and the Integer 5 give name||5. The base class decides only when neither
        // operand is a String.
        if (p1 instanceof String || p2 instanceof String) {
            return (p1 + "||" + p2);
        }

        return super.sqlConcat(p1, p2);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected String getSqlTableName(TableSource aTSrc, boolean aSQLContext) {
        // Index 0 of the parts is the catalog, 1 the schema and 2 the object name, as
        // loadParameters also reads them; schema and catalog set on the datasource replace those
        // carried by the identifier.
        Datasource dSrc = aTSrc.getDatasource();
        String[] csp = splitIdentifier(aTSrc.getDatabaseIdentifier());
        StringBuilder sqlId = new StringBuilder();

        if (dSrc.hasSchema()) {
            csp[1] = dSrc.getSchema();
        }
        if (dSrc.hasCatalog()) {
            csp[0] = dSrc.getCatalog();
        }
        // Non-blank parts are appended with a trailing dot, schema before catalog; with schema HR,
        // no catalog and name EMP the text is HR.EMP before quoting.
        if (csp[1] != null && csp[1].trim().length() != 0) {
            sqlId.append(csp[1]);
            if (sqlId.length() > 0) {
                sqlId.append('.');
            }
        }
        if (csp[0] != null && csp[0].trim().length() != 0) {
            sqlId.append( csp[0] );
            if (sqlId.length() > 0) {
                sqlId.append('.');
            }
        }
        sqlId.append(csp[2]);
        // The whole dotted text is handed to quoteIdentifier in one piece, which upper-cases it
        // again unless lower-case quoting is on.
        return quoteIdentifier(dSrc, sqlId.toString(), aSQLContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String[] splitIdentifier(String aDbId) {
        String[] ret = super.splitIdentifier(aDbId);
        // All three parts are upper-cased only when lower-case quoting is off; toUpperCaseSafe
        // passes null through, so an absent catalog or schema stays null.
        if (!getConfiguration().isUseQuoteLowerCase()) {
            ret[0] = toUpperCaseSafe((ret[0]));
            ret[1] = toUpperCaseSafe((ret[1]));
            ret[2] = toUpperCaseSafe((ret[2]));
        }
        return ret;
    }

    /**
     * Retrieves the parameters for this abstract data view. Catalog,Schema,Proc Input-Parameters: String for Catalog,
     * Schema and Procedure-Name Output-Parameters: ParameterList Return: iIsProc = true, falls es sich um eine
     * stored-proc handelt
     */
    @Override
    protected boolean loadParameters(TableSource aTSrc, ParameterList aParamList, boolean aUseCache) throws SQLException,
            ReportException {
        // The result is true when the source is to be called as a stored procedure; aParamList
        // receives its parameters either from the cache or from the procedure columns.
        boolean iIsProc = false; //defaultwert
        Datasource dSrc = aTSrc.getDatasource();
        DatabaseTables dBTraits = dSrc.getEngine().getDatabaseTables();
        ParameterCacheKey info = null;
        ParameterCacheEntry item = null;

        // Only the schema is taken from the datasource here; a datasource catalog is not applied,
        // unlike in getSqlTableName.
        String parts[] = splitIdentifier(aTSrc.getDatabaseIdentifier());
        if (dSrc.hasSchema()) {
            parts[1] = dSrc.getSchema();
        }

        // Null parts become empty strings for the metadata calls, while the cache key below is
        // built from the raw parts, which may still be null.
        String catalog = (parts[0] == null) ? "" : parts[0];
        String schema = (parts[1] == null) ? "" : parts[1];
        String iProc = parts[2];

        if (BaseUtils.isInfo()) {
            BaseUtils.info("catalog, schema, proc:" + catalog + ", " + schema + ", " + iProc + "  " + getClass());
        }
        if (PARAMETER_CACHE_ENABLED.get()) {
            info = ParameterCacheKey.create(aTSrc.getDatasource(), parts[0], parts[1], parts[2]);
            item = PARAMETER_CACHE.get(info);
            // A cached entry is used only when aUseCache is set; otherwise metadata is read again,
            // and an existing entry stays as it is because the store at the end requires item to
            // be null.
            if (item != null && aUseCache) {
                aParamList.load(item.getParameters());
                return (iIsProc = item.isProcedure());
            }
        }
        // Cleared before any lookup so that parameters from an earlier load do not mix with the
        // new ones.
        aParamList.clear();
        // The try block closes the connection; the result sets opened inside are closed
        // explicitly.
        try (Connection conn = dSrc.getConnection()) {
            DatabaseMetaData meta = conn.getMetaData();
            // iTableType starts at 4 and keeps that value when the catalog is non-empty or
            // getTables returns no row; a row sets it to 2 for a VIEW and to 1 for every other
            // type, a null type included.
            int iTableType = 4;

            if (catalog.isEmpty()) {
                try {
                    ResultSet qr1;
                    qr1 = meta.getTables(catalog, schema, iProc, null);
                    if (qr1.next()) {
                        String tType = qr1.getString(4);
                        if (tType == null)
                            iTableType = 1;
                        else if (tType.equals("TABLE"))
                            iTableType = 1;
                        else if (tType.equals("VIEW"))
                            iTableType = 2;
                        else if (tType.equals("SYSTEM TABLE"))
                            iTableType = 1;
                        else
                            iTableType = 1;
                    }
                    qr1.close();
                } catch (SQLException ex1) {
                    dBTraits.getDatasource().getEngine().setErrorMsg(ex1.getMessage());
                    BaseUtils.printStackTrace(ex1);
                }
            }
            // Tables (1) skip the procedure checks and return false; views (2) and names still at
            // 4 go on.
            if (iTableType > 1) {
                final ResultSet qr2;
                try {
                    qr2 = meta.getProcedureColumns(catalog, schema, iProc, null);
                    iIsProc = readProcedureColumns(qr2, aParamList);
                    qr2.close();
                    // A name is a procedure if it was still at 4 and readProcedureColumns reported
                    // one, or if it is a view with input parameters. iTableType is then raised to
                    // 5 or 3, which also keeps the fallback below from running.
                    if (iTableType == 4 && iIsProc || iTableType == 2 && aParamList.getInputCount() > 0) {
                        //Es ist eine Procedure
                        iIsProc = true;
                        iTableType++;
                    } else if (!iIsProc && iTableType == 4) {
                        // there is not a fault, search proc with same name
                        try {
                            ResultSet qr3;
                            qr3 = meta.getProcedures(catalog, schema, iProc);
                            if (!qr3.next()) {
                                iIsProc = false;
                            }
                            qr3.close();
                        } catch (Throwable ex3) {
                            // Failures of this lookup are only printed, not recorded on the
                            // engine.
                            BaseUtils.printStackTrace(ex3);
                        }
                    }
                } catch (final Throwable ex) {
                    // Any failure while reading procedure columns marks a name still at 4 as not a
                    // procedure and records the message on the engine.
                    if (iTableType == 4) {
                        iIsProc = false;
                    }
                    dBTraits.getDatasource().getEngine().setErrorMsg(ex.getMessage());
                    BaseUtils.printStackTrace(ex);
                }

                /*
                 * A fully qualified name or a given catalog is treated as a procedure.
                 */
                if (iTableType == 4 && iIsProc == false) {
                    boolean only = true;
                    // only stays true when every part is non-null and non-empty, so an identifier
                    // without a schema fails this test and then depends on the catalog check.
                    for (int ii = 0; ii < parts.length; ii++) {
                        String s = parts[ii];
                        if (s == null || s.length() == 0) {
                            only = false;
                            break;
                        }
                    }
                    if (only) {
                        iIsProc = true;
                    } else if (catalog.trim().length() > 0) {
                        iIsProc = true;
                    }
                }
            }
        }
        // A new entry is stored only when none was found, and it holds aParamList.clone() instead
        // of the caller's own list object.
        if (PARAMETER_CACHE_ENABLED.get() && item == null) {
            item = new ParameterCacheEntry(iIsProc, aParamList.clone());
            PARAMETER_CACHE.put( info, item );
        }
        return iIsProc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet getTableList(Datasource aDsrc, String aScope) throws SQLException, ReportException {
        Connection conn = aDsrc.getConnection();
        DatabaseMetaData meta = conn.getMetaData();
        // aScope is ignored; the null catalog and the % patterns list tables of every schema. The
        // connection is left open because under JDBC closing it would close the returned result
        // set.
        return meta.getTables(null, "%", "%", null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet getProcedureList(Datasource aDsrc, String aScope) throws SQLException, ReportException {
        Connection conn = aDsrc.getConnection();
        DatabaseMetaData meta = conn.getMetaData();
        // Lists procedures of every schema the same way, also ignoring aScope and leaving the
        // connection open.
        return meta.getProcedures(null, "%", "%");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet getProcedureColumnList(Datasource aDsrc, String aCatalog, String aSchema, String aProcedure) throws SQLException,
            ReportException {
        Connection conn = aDsrc.getConnection();
        DatabaseMetaData meta = conn.getMetaData();
        // In JDBC metadata an empty catalog means objects without a catalog, whereas null would
        // not filter by catalog at all.
        if (aCatalog == null) {
            aCatalog = "";
        }
        // Null schema and procedure names become %, and the column pattern is always %, so every
        // parameter column is returned.
        String schema = nullToWildcard(aSchema);
        String proc = nullToWildcard(aProcedure);
        return meta.getProcedureColumns(aCatalog, schema, proc, "%");
    }

    private String nullToWildcard(String value) {
        // null matches all names
        if (value == null) {
            return "%";
        }
        return value;
    }

    /**
     * Returns true for column types that may contain a cursor.
     *
     * @return true for the types -10 and 1111 (Types.OTHER)
     */
    @Override
    public boolean isCursor(int aColType) {
        return aColType == -10 || aColType == 1111;
    }

    /*
     * Upper case in Locale.US, but keeps 'ß' unless the text contains '='.
     */
    private String toUpperCaseSafe(String s) {
        // Upper-casing in Locale.US turns ß into SS, so ß is parked as = during the conversion and
        // restored afterwards; straße becomes STRAßE. If the text already contains =, that
        // placeholder would be ambiguous, so the text is upper-cased plainly and ß becomes SS.
        if (s != null) {
            if (s.indexOf('=') < 0) {
                s = s.replace('ß', '=').toUpperCase(Locale.US).replace('=', 'ß');
            } else {
                s = s.toUpperCase(Locale.US);
            }
        }
        return s;
    }

    /** @noinspection SpellCheckingInspection*/
    @Override
    public int getMaxAliasNameLength() {
        return 30;
    }

    @Override
    public String convertToDate(String ls_year, String ls_month, String ls_day) {
        // The operands are SQL expressions, not values; with y, m and d the result is
        // to_date(y||'/'||m||'/'||d,'YYYY/mm/dd').
        return "to_date(" + ls_year + "||'/'||" + ls_month + "||'/'||" + ls_day + ",'YYYY/mm/dd')";
    }

    @Override
    public String convertToDate(String ls_date) throws ReportException {
        // No single-argument date conversion is generated for Oracle; callers get a
        // ReportException instead.
        throw new ReportException("Not Executable on Database.", -150);
    }

    @Override
    public String convertToTime(String ls_hour, String ls_minute, String ls_sec) {
        // Oracle's to_date needs a full date, so a fixed day is put in front and the time parts
        // are joined with slashes to match the HH24/MI/SS format. The result is a DATE on that
        // fixed day.
        return "to_date('1970-01-01 '||" + ls_hour + "||'/'||" + ls_minute + "||'/'||" + ls_sec + ",'yyyy-mm-dd HH24/MI/SS')" ;
    }

    @Override
    public String convertToTime(String ls_date_and_time) throws ReportException {
        // The operand must already yield hour, minute and second text separated by slashes,
        // because it is parsed with the same HH24/MI/SS pattern.
        return "to_date('1970-01-01 '||" + ls_date_and_time + ",'yyyy-mm-dd HH24/MI/SS')" ;
    }

    @Override
    public String convertToTimeStamp(String ls_year, String ls_month, String ls_day, String ls_hour,
            String ls_minute, String ls_sec) {
        // Uses to_date and not a timestamp function, so the result is an Oracle DATE that carries
        // seconds; a space joins the date and time halves to match the space in the format.
        return "to_date(" + ls_year + "||'/'||" + ls_month + "||'/'||" + ls_day + "|| ' ' || " + ls_hour + "||'/'||" + ls_minute
                + "||'/'||" + ls_sec + ",'YYYY/mm/dd HH24/MI/SS')";
    }

    @Override
    public String convertToString(String ls_field) throws ReportException {
        return "to_char(" + ls_field + ")";
    }

    @Override
    public String convertModOperation(String ls_op1, String ls_op2) {
        // Oracle writes modulo as the mod function instead of an operator.
        return "mod(" + ls_op1 + "," + ls_op2 + ")";
    }

    @Override
    public String addRangeClause(String aSQLCommand, String aRangeCmd, int aPageMax, TableSource aTSrc, int anOffset) {
        return super.addRangeClause(aSQLCommand, aRangeCmd, aPageMax, aTSrc, anOffset);
    }

    @Override
    protected void prepareTableSource(TableSource aTSrc) {
        // nothing to prepare
    }
}
