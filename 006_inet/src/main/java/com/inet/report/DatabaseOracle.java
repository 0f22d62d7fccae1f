/*
 * Adapts the generic database layer to Oracle by changing SQL text generation and metadata
 * lookups. Unquoted identifiers and the catalog, schema and name parts of a source name are
 * upper-cased unless the configuration asks for lower-case quoting. scanSourceType decides whether
 * a source name exists as a table, view or stored procedure and fills its parameter list, keeping
 * the result in the shared metadata cache. The date, time, string and modulo conversion methods
 * return Oracle SQL fragments built around to_date, to_char and mod.
 */
package com.inet.report;

import com.inet.report.database.metadata.MetaDataEntry;
import com.inet.report.database.metadata.MetaDataKey;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

public class DatabaseOracle extends Database {
    /**
     * Use this constant if a statement return a column with type TIMESTAMP WITH TIME ZONE.
     * This type is not defined inside SQL.
     */
    public static final int TYPE_TIMESTAMP_WITH_TIME_ZONE = -101;
    /**
     * Use this constant if a statement return a column with type TIMESTAMP WITH LOCAL TIME ZONE.
     * This type is not defined inside SQL.
     */
    public static final int TYPE_TIMESTAMP_WITH_LOCAL_TIME_ZONE = -102;

    /**
     * Names are upper-cased first unless lower-case quoting is configured, so the base class sees
     * the same case-folded form that parseSourceName produces.
     */
    @Override
    protected String getSqlIdentifier( Datasource cn, String name, boolean ignoreQuotes ) {
        if( getConfiguration().isUseQuoteLowerCase() ) {
            return super.getSqlIdentifier( cn, name, ignoreQuotes );
        }
        return super.getSqlIdentifier( cn, toUpperIdentifier( name ), ignoreQuotes );
    }

    /**
     * Follows the same case rule as getSqlIdentifier so converted identifiers and generated SQL
     * match.
     */
    @Override
    public String convertIdentifier( Datasource cn, String value ) {
        if( getConfiguration().isUseQuoteLowerCase() ) {
            return super.convertIdentifier( cn, value );
        }
        return super.convertIdentifier( cn, toUpperIdentifier( value ) );
    }

    @Override
    public String getAddOp() {
        return "||";
    }

    /**
     * Some databases have extra concat, some need cast to string.
     */
    @Override
    public String sqlConcat( Object s1, Object s2 ) {
        // The operands are inserted as they are, without quoting. Only when neither operand is a
        // String does the base class handle the concatenation.
        if( !( s1 instanceof String ) && !( s2 instanceof String ) ) {
            return super.sqlConcat( s1, s2 );
        }
        // Joining with the || operator: operands a and b give a||b.
        return "" + s1 + "||" + s2;
    }

    /**
     * Datasource-level schema and catalog override those parsed from the identifier. Non-blank
     * parts are joined as schema, then catalog, then the name; for example parts {null, "HR",
     * "EMP"} give HR.EMP. The joined text is then passed through getSqlIdentifier with removeDots.
     */
    @Override
    protected String getSourceNameWithChange( TableSource ts, boolean removeDots ) {
        final Datasource cn = ts.getDatasource();
        String[] parts = parseSourceName( ts.getDatabaseIdentifier() );
        final StringBuilder sb = new StringBuilder();
        if( cn.isSchemaSet() ) {
            parts[1] = cn.getSchema();
        }
        if( cn.isCatalogSet() ) {
            parts[0] = cn.getCatalog();
        }
        // Blank or null parts are dropped so that no empty segment or leading dot reaches the
        // identifier.
        if( parts[1] != null && parts[1].trim().length() != 0 ) {
            sb.append( parts[1] );
            if( sb.length() > 0 ) {
                sb.append( '.' );
            }
        }
        if( parts[0] != null && parts[0].trim().length() != 0 ) {
            sb.append( parts[0] );
            if( sb.length() > 0 ) {
                sb.append( '.' );
            }
        }
        sb.append( parts[2] );
        return getSqlIdentifier( cn, sb.toString(), removeDots );
    }

    /**
     * Index 0 holds the catalog, 1 the schema and 2 the name, as scanSourceType reads them. Each
     * part is upper-cased, which keeps null parts null, unless lower-case quoting is configured.
     */
    @Override
    protected String[] parseSourceName( String sqlText ) {
        String[] parts = super.parseSourceName( sqlText );
        if( !getConfiguration().isUseQuoteLowerCase() ) {
            parts[0] = toUpperIdentifier( parts[0] );
            parts[1] = toUpperIdentifier( parts[1] );
            parts[2] = toUpperIdentifier( parts[2] );
        }
        return parts;
    }

    /**
     * Scans the source type, means flags procedures.
     * Scan ResultSet types of stored procedures and database tables and views.
     *
     * @param ts               the TableSource
     * @param caseParams       the names and types of the parameters
     * @param useMetaDataCache use a cache for the source type and parameter data
     * @return true if the sourceName is a valid entry, otherwise false
     * @throws SQLException    when a metadata request fails
     * @throws ReportException if getting the connection fails
     */
    @Override
    protected boolean scanSourceType( final TableSource ts, final ParameterList caseParams, boolean useMetaDataCache )
        throws SQLException, ReportException {
        // The type starts at 4 when no table or view is found. A "VIEW" row gives 2, and any other
        // row, including a null table type, gives 1. A procedure match below adds one.
        int type;
        boolean exists = false;
        final Datasource cn = ts.getDatasource();
        final DatabaseTables tables = cn.getEngine().getDatabaseTables();

        // get parameter
        String catalog;
        String schema;
        String procedure;

        String[] parts = parseSourceName( ts.getDatabaseIdentifier() );
        // Only the schema is overridden by the datasource here; the catalog always comes from the
        // parsed name.
        if( cn.isSchemaSet() ) {
            parts[1] = cn.getSchema();
        }
        // Null catalog and schema become empty strings because they are passed as metadata filter
        // values.
        catalog = parts[0] == null ? "" : parts[0];
        schema = parts[1] == null ? "" : parts[1];
        procedure = parts[2];
        if( BaseUtils.isInfo() ) {
            BaseUtils.info( "catalog, schema, proc:" + catalog + ", " + schema + ", " + procedure + "  " + getClass() );
        }
        // check cache
        MetaDataKey metaDataKey = null;
        MetaDataEntry entry = null;
        // The cache is keyed on the datasource and the three raw name parts. A cached entry is
        // only used when the caller allows it. Otherwise the sources are scanned again, and the
        // entry that already exists is left in place at the end.
        if( metaDataCacheEnabled.get() ) {
            metaDataKey = MetaDataKey.create( ts.getDatasource(), parts[0], parts[1], parts[2] );
            entry = metaDataCache.get( metaDataKey );
            if( entry != null && useMetaDataCache ) {
                caseParams.load( entry.getParameters() );
                return entry.isExisting();
            }
        }
        // The parameter list is cleared before scanning so that parameters from an earlier call
        // are not mixed in.
        caseParams.clear();

        // scan database tables and views from java.sql.DatabaseMetaData
        try( final Connection pooledConnection = cn.getConnection() ) {
            final DatabaseMetaData dmd = pooledConnection.getMetaData();
            type = 4;
            // The table and view lookup runs only without a catalog. With a catalog the type stays
            // 4 and the procedure checks below decide.
            if( catalog.isEmpty() ) {
                try {
                    ResultSet rs = dmd.getTables( catalog, schema, procedure, null );
                    // Only the first matching row is examined; further matches are ignored.
                    if( rs.next() ) {
                        String tableType = rs.getString( 4 );
                        if( tableType == null ) {
                            type = 1;
                        } else {
                            if( tableType.equals( "TABLE" ) ) {
                                type = 1;
                            } else if( tableType.equals( "VIEW" ) ) {
                                type = 2;
                            } else if( tableType.equals( "SYSTEM TABLE" ) ) {
                                type = 1;
                            } else {
                                type = 1;
                            }
                        }
                    }
                    // A failed table query is reported to the engine and logged, but the procedure
                    // scan still runs.
                    rs.close();
                } catch( final SQLException e ) {
                    tables.getOwner().getEngine().setErrorMsg( e.getMessage() );
                    BaseUtils.printStackTrace( e );
                }
            }

            // scan stored procedure parameter from java.sql.DatabaseMetaData
            if( type > 1 ) {
                // This branch handles views and names not found as tables. A view counts as
                // existing only if it has input parameters.
                ResultSet rs = null;
                try {
                    rs = dmd.getProcedureColumns( catalog, schema, procedure, null );
                    // Scan parameter and set field type
                    boolean hasParam = scanSourceTypeParameter( rs, caseParams );
                    rs.close();
                    // Example: a name not found as a table (4) that has procedure columns becomes
                    // 5 and exists. A view (2) with input parameters becomes 3.
                    if( ( type == 4 && hasParam ) || ( type == 2 && caseParams.getInputCount() > 0 ) ) {
                        exists = true;
                        type++;
                    } else if( !hasParam && type == 4 ) {
                        // With no parameter columns, the name still exists if getProcedures
                        // returns at least one row for it.
                        try {
                            rs = dmd.getProcedures( catalog, schema, procedure );
                            if( rs.next() ) {
                                exists = true;
                            }
                            rs.close();
                        } catch( Throwable t ) {
                            BaseUtils.printStackTrace( t );
                        }
                    }
                } catch( Throwable t ) {
                    // Any failure while scanning parameters marks an unresolved name as missing,
                    // reports the message to the engine and logs it.
                    if( type == 4 ) {
                        exists = false;
                    }
                    tables.getOwner().getEngine().setErrorMsg( t.getMessage() );
                    BaseUtils.printStackTrace( t );
                }
                // Fallback: an unresolved name counts as existing if all three parts are non-empty
                // or the catalog is not blank.
                if( type == 4 && !exists ) {
                    boolean hasParts = true;
                    for( int i = 0; i < parts.length; i++ ) {
                        String string = parts[i];
                        if( string == null || string.length() == 0 ) {
                            hasParts = false;
                            break;
                        }
                    }
                    if( hasParts ) {
                        exists = true;
                    } else if( catalog.trim().length() > 0 ) {
                        exists = true;
                    }
                }
            }
        }

        // A new entry is stored only when the cache is enabled and none existed. The stored
        // parameter list is a clone, so later edits to caseParams do not change it.
        if( metaDataCacheEnabled.get() && entry == null ) {
            entry = new MetaDataEntry( exists, caseParams.clone() );
            metaDataCache.put( metaDataKey, entry );
        }
        return exists;
    }

    /**
     * The source name is ignored; all tables in every schema are listed.
     */
    @Override
    protected ResultSet getTables( final Datasource cn, final String sourceName ) throws SQLException, ReportException {
        Connection c = cn.getConnection();
        return c.getMetaData().getTables( null, "%", "%", null );
    }

    @Override
    protected ResultSet getProcedures( final Datasource cn, final String sourceName ) throws SQLException, ReportException {
        Connection c = cn.getConnection();
        return c.getMetaData().getProcedures( null, "%", "%" );
    }

    /**
     * A null source name becomes an empty catalog, and null schema or column filters become the %
     * wildcard.
     */
    @Override
    protected ResultSet getProcedureColumns( final Datasource cn, final String sourceName, final String schemaName, final String columnName )
        throws SQLException, ReportException {
        Connection c = cn.getConnection();
        return c.getMetaData().getProcedureColumns( sourceName == null ? "" : sourceName, nullToWildcard( schemaName ), nullToWildcard( columnName ), "%" );
    }

    private String nullToWildcard( final String string ) {
        if( string == null ) {
            return "%";
        }
        return string;
    }

    /**
     * Types.OTHER is also accepted as a cursor.
     */
    @Override
    public boolean isCursor( final int sqlType ) {
        // -10 is the Oracle cursor type
        return sqlType == -10 || sqlType == Types.OTHER;
    }

    @Override
    protected int getCursorType( final int sqlTypeFromResultSetMetaData ) {
        // Oracle cursor type
        return -10;
    }

    /**
     * Locale.US keeps upper-casing independent of the default locale. A name that already contains
     * '=' cannot use the placeholder, so it takes the plain branch.
     */
    private String toUpperIdentifier( final String name ) {
        final int sharpSChar = (int)'\u00df';
        final int equalsChar = (int)'=';
        if( name != null ) {
            if( name.indexOf( equalsChar ) < 0 ) {
                // protect the sharp s from becoming "SS" by using '=' as placeholder while converting
                return name.replace( (char)sharpSChar, (char)equalsChar ).toUpperCase( Locale.US ).replace( (char)equalsChar, (char)sharpSChar );
            } else {
                // Here the sharp s is not protected, so it is expanded to "SS" like any other
                // character.
                return name.toUpperCase( Locale.US );
            }
        }
        return name;
    }

    /**
     * Aliases are limited to 30 characters.
     */
    @Override
    public int getMaxAliasNameLength() {
        return 30;
    }

    /**
     * The fields are joined with '/' and parsed with a matching mask. Fields y, m and d give
     * to_date(y||'/'||m||'/'||d,'YYYY/mm/dd').
     */
    @Override
    public String convertToDate( String year, String month, String day ) {
        return "to_date(" + year + "||'/'||" + month + "||'/'||" + day + ",'YYYY/mm/dd')";
    }

    /**
     * This conversion always fails with a ReportException.
     */
    @Override
    public String convertToDate( String date ) throws ReportException {
        throw new ReportException( "Not Executable on Database.", -150 );
    }

    /**
     * A fixed date literal is put in front so that to_date can parse a value that holds only the
     * time fields.
     */
    @Override
    public String convertToTime( String hours, String minutes, String seconds ) {
        return "to_date('1970-01-01 '||" + hours + "||'/'||" + minutes + "||'/'||" + seconds + ",'yyyy-mm-dd HH24/MI/SS')";
    }

    @Override
    public String convertToTime( String date ) throws ReportException {
        // The date argument is expected to match the 'HH24/MI/SS' part of the mask after the fixed
        // date prefix.
        return "to_date('1970-01-01 '||" + date + ",'yyyy-mm-dd HH24/MI/SS')";
    }

    /**
     * The date and time parts are joined by a space to match the 'YYYY/mm/dd HH24/MI/SS' mask.
     */
    @Override
    public String convertToTimeStamp( String year, String month, String day, String hours, String minutes, String seconds ) {
        return "to_date(" + year + "||'/'||" + month + "||'/'||" + day + "|| ' ' || " + hours + "||'/'||" + minutes + "||'/'||" + seconds
            + ",'YYYY/mm/dd HH24/MI/SS')";
    }

    @Override
    public String convertToString( String message ) throws ReportException {
        return "to_char(" + message + ")";
    }

    /**
     * Produces the SQL modulo function call, for example mod(a,b).
     */
    @Override
    public String convertModOperation( String v1, String v2 ) {
        return "mod(" + v1 + "," + v2 + ")";
    }

    /**
     * Finds the column label for all fields of the table. Does nothing for Oracle.
     *
     * @param ts the TableSource which owns the fields
     */
    @Override
    protected void findColumnLabels( final TableSource ts ) {
        // no column comments
    }

    @Override
    public String getColumnName( String colName, String columnLabel, int driverVersion, TableSource ts, int index ) {
        return super.getColumnName( colName, columnLabel, driverVersion, ts, index );
    }

}
