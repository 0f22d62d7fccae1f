package com.inet.report;

import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DataFactory;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.SimpleResultSet;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.report.database.fetch.DataCollector;
import com.inet.report.database.fetch.FetchTables;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.ToSQLResult;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.FieldList;
import com.inet.report.list.JoinList;
import com.inet.report.rowsource.RowSource;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;

/**
 * The Database class contains all database dependent functions and identifiers. It is the default dialect for every
 * JDBC data source: it reads tables, columns and stored procedures through the {@link DatabaseMetaData} of the
 * connection, builds the SELECT statement of a report with the quoting rules of its {@link DatabaseConfiguration}
 * and fetches the rows. The subclasses (DatabaseAccess, DatabaseDB2, DatabaseSqlServer, ...) change single hooks for
 * their database: quoting, alias length, SQL conversion functions and metadata quirks.
 */
public class Database implements DataFactory, SqlSyntax, Serializable {

    private static final long serialVersionUID = 2286094457233620263L;

    /**
     * Name of a stored procedure parameter for which the JDBC driver returned no name. Callers compare it by identity.
     */
    static final String NO_PARAMETER_NAME = "der Treiber hat keinen Namen geliefert";

    /**
     * The reserved words of SQL-92. They are quoted in identifiers and never used as alias. The keywords of the
     * connected driver are added by {@link #loadKeywords(DatabaseTables)}.
     */
    private static final String SQL92_KEYWORDS = "ABSOLUTE,ACTION,ADD,ALL,ALLOCATE,ALTER,AND,ANY,ARE,AS,ASC,ASSERTION,AT,"
        + "AUTHORIZATION,AVG,BEGIN,BETWEEN,BIT,BIT_LENGTH,BOTH,BY,CASCADE,CASCADED,CASE,CAST,CATALOG,CHAR,CHARACTER,"
        + "CHAR_LENGTH,CHARACTER_LENGTH,CHECK,CLOSE,COALESCE,COLLATE,COLLATION,COLUMN,COMMIT,CONNECT,CONNECTION,"
        + "CONSTRAINT,CONSTRAINTS,CONTINUE,CONVERT,CORRESPONDING,COUNT,CREATE,CROSS,CURRENT,CURRENT_DATE,CURRENT_TIME,"
        + "CURRENT_TIMESTAMP,CURRENT_USER,CURSOR,DATE,DAY,DEALLOCATE,DEC,DECIMAL,DECLARE,DEFAULT,DEFERRABLE,DEFERRED,"
        + "DELETE,DESC,DESCRIBE,DESCRIPTOR,DIAGNOSTICS,DISCONNECT,DISTINCT,DOMAIN,DOUBLE,DROP,ELSE,END,END-EXEC,ESCAPE,"
        + "EXCEPT,EXCEPTION,EXEC,EXECUTE,EXISTS,EXTERNAL,EXTRACT,FALSE,FETCH,FIRST,FLOAT,FOR,FOREIGN,FOUND,FROM,FULL,"
        + "GET,GLOBAL,GO,GOTO,GRANT,GROUP,HAVING,HOUR,IDENTITY,IMMEDIATE,IN,INDICATOR,INITIALLY,INNER,INPUT,INSENSITIVE,"
        + "INSERT,INT,INTEGER,INTERSECT,INTERVAL,INTO,IS,ISOLATION,JOIN,KEY,LANGUAGE,LAST,LEADING,LEFT,LEVEL,LIKE,LOCAL,"
        + "LOWER,MATCH,MAX,MIN,MINUTE,MODULE,MONTH,NAMES,NATIONAL,NATURAL,NCHAR,NEXT,NO,NOT,NULL,NULLIF,NUMERIC,"
        + "OCTET_LENGTH,OF,ON,ONLY,OPEN,OPTION,OR,ORDER,OUTER,OUTPUT,OVERLAPS,PAD,PARTIAL,POSITION,PRECISION,PREPARE,"
        + "PRESERVE,PRIMARY,PRIOR,PRIVILEGES,PROCEDURE,PUBLIC,READ,REAL,REFERENCES,RELATIVE,RESTRICT,REVOKE,RIGHT,"
        + "ROLLBACK,ROWS,SCHEMA,SCROLL,SECOND,SECTION,SELECT,SESSION,SESSION_USER,SET,SIZE,SMALLINT,SOME,SPACE,SQL,"
        + "SQLCODE,SQLERROR,SQLSTATE,SUBSTRING,SUM,SYSTEM_USER,TABLE,TEMPORARY,THEN,TIME,TIMESTAMP,TIMEZONE_HOUR,"
        + "TIMEZONE_MINUTE,TO,TRAILING,TRANSACTION,TRANSLATE,TRANSLATION,TRIM,TRUE,UNION,UNIQUE,UNKNOWN,UPDATE,UPPER,"
        + "USAGE,USER,USING,VALUE,VALUES,VARCHAR,VARYING,VIEW,WHEN,WHENEVER,WHERE,WITH,WORK,WRITE,YEAR,ZONE";

    /**
     * The SQL compatibility settings of this database: quoting, alias token, SQL-92 joins, WHERE and ORDER BY.
     */
    protected DatabaseConfiguration configuration = DatabaseConfiguration.getDefault();

    /**
     * A failed record selection is logged in detail only once per database.
     */
    boolean filterSelectionErrorNotShownYet = true;

    /**
     * The aliases of the table sources reached by the last {@link #addJoinsToFrom}.
     */
    transient Set<String> usedTables = new HashSet<String>();

    /**
     * Set by the last {@link #addJoinsToFrom} if a join links two tables that were already joined.
     */
    boolean cycleDetected;

    /**
     * The upper case keywords that must be quoted, null until loaded.
     */
    private transient Set<String> keywords;

    /**
     * Describes one parameter of a stored procedure as reported by {@link DatabaseMetaData#getProcedureColumns}.
     */
    public static class Parameter implements Serializable {

        private static final long serialVersionUID = -3424497935187839121L;

        /** The name of the parameter. */
        String  columnName;

        /** The kind of the parameter, one of the DatabaseMetaData.procedureColumn* constants. */
        int     columnType;

        /** The SQL type of the parameter, see {@link Types}. */
        int     dataType;

        /** The scale of the parameter. */
        int     scale;

        /** True if a value is passed to the procedure. */
        boolean isInput;

        /** True if the procedure returns a value in this parameter. */
        boolean isOutput;

        /** True if the parameter holds a cursor with the result rows. */
        boolean isCursor;

        /** The value to pass for an input parameter. */
        Object  value;

        /**
         * Creates a parameter.
         * @param columnName the name, if null a placeholder name is used
         * @param columnType the kind of the parameter, one of the DatabaseMetaData.procedureColumn* constants
         * @param dataType the SQL type
         * @param scale the scale
         * @param isCursor true if the parameter holds a cursor
         */
        public Parameter( String columnName, int columnType, int dataType, int scale, boolean isCursor ) {
            this.columnName = columnName == null ? NO_PARAMETER_NAME : columnName;
            this.columnType = columnType;
            this.dataType = dataType;
            this.scale = scale;
            this.isCursor = isCursor;
            this.isInput = columnType == DatabaseMetaData.procedureColumnIn || columnType == DatabaseMetaData.procedureColumnInOut;
            this.isOutput = columnType == DatabaseMetaData.procedureColumnOut || columnType == DatabaseMetaData.procedureColumnInOut
                || columnType == DatabaseMetaData.procedureColumnReturn;
        }

        /**
         * Returns the name of the parameter.
         * @return the name
         */
        public String getName() {
            return columnName;
        }

        /**
         * Returns the value that is passed to the procedure.
         * @return the value, can be null
         */
        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            return columnName + "(type " + columnType + ", sql type " + dataType + ( isCursor ? ", cursor" : "" ) + ") = " + value;
        }
    }

    /**
     * The parameters of a stored procedure in the order of the call. A return value is kept apart, because it is
     * written as "{?=call ...}" in front of the parameter list. Result columns are not parameters and are dropped.
     */
    public static class ParameterList implements Serializable {

        private static final long serialVersionUID = 6342474290581716211L;

        private final ArrayList<Parameter> params = new ArrayList<Parameter>();

        private Parameter                  returnParameter;

        /**
         * Adds a parameter. A return value replaces an earlier return value, result columns are ignored.
         * @param param the parameter
         */
        public void addElement( Parameter param ) {
            if( param.columnType == DatabaseMetaData.procedureColumnReturn ) {
                returnParameter = param;
            } else if( param.columnType != DatabaseMetaData.procedureColumnResult ) {
                params.add( param );
            }
        }

        /**
         * Returns the parameter at the given position of the call.
         * @param index 0 based position
         * @return the parameter
         */
        public Parameter elementAt( int index ) {
            return params.get( index );
        }

        /**
         * Returns the count of the parameters inside the brackets of the call.
         * @return the count
         */
        public int paramCount() {
            return params.size();
        }

        /**
         * Removes all parameters.
         */
        public void clear() {
            params.clear();
            returnParameter = null;
        }

        /**
         * Returns the return value of the procedure if there is one.
         * @return the return value or null
         */
        public Parameter getReturnParameter() {
            return returnParameter;
        }

        /**
         * Returns whether the procedure returns its rows in a cursor as return value.
         * @return true for a returned cursor
         */
        public boolean hasReturnCursor() {
            return returnParameter != null && returnParameter.isCursor;
        }

        /**
         * Returns whether a parameter with this name exists; the case is ignored.
         * @param name the name
         * @return true if found
         */
        public boolean containsParameter( String name ) {
            return find( name ) != null;
        }

        /**
         * Sets the value of the parameter with this name; the case is ignored.
         * @param name the name
         * @param value the new value
         * @throws ReportException if no parameter has this name
         */
        public void setParameterValue( String name, Object value ) throws ReportException {
            Parameter param = find( name );
            if( param == null ) {
                throw new ReportException( "Unknown stored procedure parameter: " + name, 0 );
            }
            param.value = value;
        }

        /**
         * Gives every input parameter without a value a neutral value of its type, so that the procedure can be
         * called to learn its result columns.
         */
        public void fillWithDummyValues() {
            for( Parameter param : params ) {
                if( param.isInput && !param.isCursor && param.value == null ) {
                    param.value = dummyValue( param.dataType );
                }
            }
        }

        private Parameter find( String name ) {
            if( name == null ) {
                return null;
            }
            for( Parameter param : params ) {
                if( name.equalsIgnoreCase( param.columnName ) ) {
                    return param;
                }
            }
            return null;
        }

        private static Object dummyValue( int sqlType ) {
            switch( sqlType ) {
                case Types.BIT:
                case Types.BOOLEAN:
                    return Boolean.FALSE;
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                    return Integer.valueOf( 0 );
                case Types.BIGINT:
                    return Long.valueOf( 0 );
                case Types.REAL:
                case Types.FLOAT:
                case Types.DOUBLE:
                    return Double.valueOf( 0 );
                case Types.NUMERIC:
                case Types.DECIMAL:
                    return BigDecimal.ZERO;
                case Types.DATE:
                    return new java.sql.Date( 0 );
                case Types.TIME:
                    return new java.sql.Time( 0 );
                case Types.TIMESTAMP:
                    return new java.sql.Timestamp( 0 );
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.LONGNVARCHAR:
                case Types.CLOB:
                    return "";
                default:
                    return null;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // configuration and DataFactory
    // ---------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabaseConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setConfiguration( @Nonnull DatabaseConfiguration configuration ) {
        this.configuration = configuration;
    }

    /**
     * Returns whether this database reads its data with a JDBC driver. Data factories without JDBC return false.
     * @return true for JDBC
     */
    public boolean useJdbcDriver() {
        return true;
    }

    /**
     * {@inheritDoc}
     * <p>
     * A JDBC database fetches the rows of a subreport together with the main report and filters them per instance.
     */
    @Override
    public boolean getReportDataPerInstance() {
        return false;
    }

    /**
     * Returns whether ORDER BY clauses are passed to the database.
     * @return the ORDER BY setting of the configuration
     */
    public boolean isUseOrderBy() {
        return getConfiguration().isUseOrderBy();
    }

    /**
     * Returns the string that quotes identifiers, as found by {@link #scanIdentifierQuoteString(Datasource)}.
     * @return the quote string, null if not known yet
     */
    public String getIdentifierQuoteString() {
        return getConfiguration().getIdentifierQuoteString();
    }

    /**
     * Loads the data of the report of the engine. Data factories with their own data source override this method.
     * @param engine the engine
     * @param dataSourceConfigurationName the name of the data source configuration
     * @throws ReportException if fetching fails
     */
    public void getReportData( Engine engine, String dataSourceConfigurationName ) throws ReportException {
        getReportDataImpl( engine );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TableData getTableSourceData( @Nonnull TableSource ts ) throws ReportException {
        try {
            ResultSet rs = ts.getResultSet();
            try {
                return new TableData( new SimpleResultSet( rs ) );
            } finally {
                closeResultSet( rs );
            }
        } catch( SQLException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fetchData( @Nonnull Engine engine, @Nonnull FetchTables fetchTables, @Nonnull DataCollector dataCollector ) throws ReportException {
        for( TableSource tableSource : fetchTables.getTableSources() ) {
            dataCollector.addUnjoinedData( tableSource, getTableSourceData( tableSource ) );
        }
    }

    /**
     * Lists the tables, views and stored procedures of the data source.
     * @param datasource the data source with the connection
     * @param catalog the catalog to list, null for the current one
     * @return the found table sources, the key is the qualified name
     * @throws ReportException if the metadata can not be read
     */
    @Override
    public Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource datasource, String catalog ) throws ReportException {
        Map<String, TableSourceInfo> result = new LinkedHashMap<String, TableSourceInfo>();
        try {
            ResultSet rs = getTables( datasource, catalog );
            if( rs != null ) {
                try {
                    while( rs.next() ) {
                        String name = rs.getString( 3 );
                        if( name == null ) {
                            continue;
                        }
                        TableSourceInfo info = new TableSourceInfo( rs.getString( 1 ), rs.getString( 2 ), name, tableType( rs.getString( 4 ) ) );
                        result.put( info.getName(), info );
                    }
                } finally {
                    closeResultSet( rs );
                }
            }
            ResultSet procs = getProcedures( datasource, catalog );
            if( procs != null ) {
                try {
                    while( procs.next() ) {
                        String name = procs.getString( 3 );
                        if( name == null ) {
                            continue;
                        }
                        int procType = procs.getInt( 8 );
                        TableSourceInfo info = new TableSourceInfo( procs.getString( 1 ), procs.getString( 2 ), name, TableSourceInfo.TYPE_SPROC, procType );
                        result.put( info.getName(), info );
                    }
                } finally {
                    closeResultSet( procs );
                }
            }
        } catch( SQLException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        return result;
    }

    /**
     * Maps the TABLE_TYPE of {@link DatabaseMetaData#getTables} to the type of {@link TableSourceInfo}.
     */
    private static int tableType( String type ) {
        if( type == null ) {
            return TableSourceInfo.TYPE_TABLE;
        }
        type = type.toUpperCase( Locale.ROOT );
        if( type.contains( "VIEW" ) ) {
            return TableSourceInfo.TYPE_VIEW;
        }
        if( type.startsWith( "SYSTEM" ) ) {
            return TableSourceInfo.TYPE_SYSTEM_TABLE;
        }
        return TableSourceInfo.TYPE_TABLE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public List<ColumnInfo> getColumns( @Nonnull TableSource ts ) throws ReportException {
        String[] parts = parseSourceName( ts.getDatabaseIdentifier() );
        try {
            return getColumns( ts.getDatasource(), parts[0], parts[1], parts[2], ts.getType() );
        } catch( SQLException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Returns the columns of a table or the parameters and result columns of a stored procedure.
     * @param ds the data source with the connection
     * @param catalog the catalog or null
     * @param schema the schema or null
     * @param tableName the name of the table or procedure
     * @param type the type of the table source, {@link TableSource#TYPE_PROCEDURE} for a procedure
     * @return the columns
     * @throws ReportException if the metadata can not be read
     */
    public List<ColumnInfo> getColumns( Datasource ds, String catalog, String schema, String tableName, int type ) throws ReportException {
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        try {
            if( type == TableSource.TYPE_PROCEDURE ) {
                ResultSet rs = getProcedureColumns( ds, catalog, schema, tableName );
                if( rs != null ) {
                    try {
                        while( rs.next() ) {
                            String name = rs.getString( 4 );
                            int sqlType = rs.getInt( 6 );
                            columns.add( new ColumnInfo( name == null ? NO_PARAMETER_NAME : name, DatabaseTables.mapSqlTypeToCCType( sqlType ), rs.getInt( 5 ), sqlType, rs.getInt( 10 ) ) );
                        }
                    } finally {
                        closeResultSet( rs );
                    }
                }
            } else {
                ResultSet rs = getColumns( ds, catalog, schema, tableName );
                if( rs != null ) {
                    try {
                        while( rs.next() ) {
                            int sqlType = rs.getInt( 5 );
                            columns.add( new ColumnInfo( rs.getString( 4 ), DatabaseTables.mapSqlTypeToCCType( sqlType ), DatabaseMetaData.procedureColumnResult, sqlType, rs.getInt( 9 ) ) );
                        }
                    } finally {
                        closeResultSet( rs );
                    }
                }
            }
        } catch( SQLException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        return columns;
    }

    // ---------------------------------------------------------------------------------------------
    // metadata
    // ---------------------------------------------------------------------------------------------

    /**
     * Returns the metadata of the connection of the data source.
     */
    private static DatabaseMetaData getMetaData( Datasource ds ) throws SQLException, ReportException {
        Connection con = ds == null ? null : ds.getConnection();
        if( con == null ) {
            throw new ReportException( "No connection to the data source.", 0 );
        }
        return con.getMetaData();
    }

    /**
     * Returns the schema that the data source selects, or null for no restriction.
     */
    private static String schemaOf( Datasource ds ) {
        String schema = ds.getSchema();
        return schema == null || schema.trim().length() == 0 ? null : schema.trim();
    }

    /**
     * Lists the tables and views, see {@link DatabaseMetaData#getTables}. The schema of the data source restricts the
     * list if it is set.
     * @param ds the data source with the connection
     * @param catalog the catalog or null
     * @return the JDBC result with TABLE_CAT, TABLE_SCHEM, TABLE_NAME and TABLE_TYPE in the columns 1 to 4
     * @throws SQLException if the driver fails
     * @throws ReportException if there is no connection
     */
    protected ResultSet getTables( Datasource ds, String catalog ) throws SQLException, ReportException {
        return getMetaData( ds ).getTables( catalog, schemaOf( ds ), "%", null );
    }

    /**
     * Lists the stored procedures, see {@link DatabaseMetaData#getProcedures}.
     * @param ds the data source with the connection
     * @param catalog the catalog or null
     * @return the JDBC result
     * @throws SQLException if the driver fails
     * @throws ReportException if there is no connection
     */
    public ResultSet getProcedures( Datasource ds, String catalog ) throws SQLException, ReportException {
        return getMetaData( ds ).getProcedures( catalog, schemaOf( ds ), "%" );
    }

    /**
     * Lists the parameters and result columns of a stored procedure, see {@link DatabaseMetaData#getProcedureColumns}.
     * If the driver fails, an empty {@link SimpleResultSet} is returned.
     * @param ds the data source with the connection
     * @param catalog the catalog or null
     * @param schema the schema or null
     * @param procedureName the name of the procedure
     * @return the JDBC result
     * @throws SQLException if the connection fails
     * @throws ReportException if there is no connection
     */
    protected ResultSet getProcedureColumns( Datasource ds, String catalog, String schema, String procedureName ) throws SQLException, ReportException {
        DatabaseMetaData md = getMetaData( ds );
        try {
            return md.getProcedureColumns( catalog, schema, procedureName, "%" );
        } catch( SQLException | UnsupportedOperationException e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[DB] getProcedureColumns failed: " + e );
            }
            return new SimpleResultSet( new String[] { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE",
                "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS" } );
        }
    }

    /**
     * Lists the columns of a table, see {@link DatabaseMetaData#getColumns}.
     * @param ds the data source with the connection
     * @param catalog the catalog or null
     * @param schema the schema or null
     * @param tableName the name of the table
     * @return the JDBC result
     * @throws ReportException if the metadata can not be read
     */
    protected ResultSet getColumns( Datasource ds, String catalog, String schema, String tableName ) throws ReportException {
        try {
            return getMetaData( ds ).getColumns( catalog, schema, tableName, "%" );
        } catch( SQLException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Builds the qualified name of a table from its parts, leaving out what the database does not accept in
     * statements.
     * @param con the connection
     * @param catalog the catalog or null
     * @param owner the schema or null
     * @param tableName the table
     * @return the name like "catalog.owner.table"
     * @throws SQLException if the metadata fails
     */
    public String createTableName( Connection con, String catalog, String owner, String tableName ) throws SQLException {
        DatabaseMetaData md = con.getMetaData();
        StringBuilder sb = new StringBuilder();
        if( catalog != null && catalog.length() != 0 && md.supportsCatalogsInDataManipulation() ) {
            String separator = md.getCatalogSeparator();
            sb.append( catalog ).append( separator == null || separator.length() == 0 ? "." : separator );
        }
        if( owner != null && owner.length() != 0 && md.supportsSchemasInDataManipulation() ) {
            sb.append( owner ).append( '.' );
        }
        sb.append( tableName );
        return sb.toString();
    }

    /**
     * Returns whether table names may carry a catalog.
     * @return true by default
     */
    public boolean returnsMultipleCatalogs() {
        return true;
    }

    /**
     * Returns whether table names may carry a schema.
     * @return true by default
     */
    public boolean returnsMultipleSchemes() {
        return true;
    }

    /**
     * Returns whether a parameter of this SQL type holds a cursor.
     * @param dataType the SQL type
     * @return true for REF_CURSOR, the Oracle cursor (-10) and OTHER (1111) which drivers use for cursors
     */
    protected boolean isCursor( int dataType ) {
        return dataType == -10 || dataType == Types.OTHER || dataType == Types.REF_CURSOR;
    }

    /**
     * Checks whether the table source is a stored procedure and reads its parameters.
     * @param ts the table source
     * @param pl the list that receives the parameters
     * @param isOnlyFirst true if only the type is needed (the parameters are read anyway)
     * @return true for a stored procedure
     * @throws SQLException if the driver fails
     * @throws ReportException if there is no connection
     */
    protected boolean scanSourceType( TableSource ts, ParameterList pl, boolean isOnlyFirst ) throws SQLException, ReportException {
        if( ts.getSql() != null || !useJdbcDriver() ) {
            return false;
        }
        Datasource ds = ts.getDatasource();
        if( ds == null || ds.getConnection() == null ) {
            return false;
        }
        String identifier = ts.getDatabaseIdentifierForMetaDataSearch();
        if( identifier == null ) {
            return false;
        }
        String[] parts = parseSourceName( identifier );
        boolean isProcedure;
        ResultSet rs = getProcedureColumns( ds, parts[0], parts[1], parts[2] );
        if( rs == null ) {
            isProcedure = false;
        } else {
            try {
                isProcedure = scanSourceTypeParameter( rs, pl );
            } finally {
                closeResultSet( rs );
            }
        }
        if( !isProcedure ) {
            // a procedure without parameters has no procedure columns
            ResultSet procs = getMetaData( ds ).getProcedures( parts[0], parts[1], parts[2] );
            try {
                isProcedure = procs.next();
            } finally {
                closeResultSet( procs );
            }
        }
        if( isProcedure && BaseUtils.isDebug() ) {
            BaseUtils.debug( "[DB] " + identifier + " is a stored procedure with " + pl.paramCount() + " parameters" );
        }
        return isProcedure;
    }

    /**
     * Reads the parameters of a procedure from the result of {@link DatabaseMetaData#getProcedureColumns}.
     * @param rs the JDBC result
     * @param paramList the list to fill, it is cleared first
     * @return true if at least one row was read
     * @throws SQLException if reading fails
     */
    protected boolean scanSourceTypeParameter( ResultSet rs, ParameterList paramList ) throws SQLException {
        paramList.clear();
        boolean found = false;
        while( rs.next() ) {
            found = true;
            String name = rs.getString( 4 );
            int columnType = rs.getInt( 5 );
            int type = rs.getInt( 6 );
            int scale = rs.getInt( 10 );
            paramList.addElement( new Parameter( name, columnType, type, scale, isCursor( type ) ) );
        }
        return found;
    }

    /**
     * Reads the quote string for identifiers from the driver and stores it in the configuration unless the user
     * has set one.
     * @param ds the data source with the connection
     * @throws SQLException if the driver fails
     * @throws ReportException if there is no connection
     */
    protected void scanIdentifierQuoteString( Datasource ds ) throws SQLException, ReportException {
        DatabaseMetaData md = getMetaData( ds );
        String quote = md.getIdentifierQuoteString();
        if( quote == null ) {
            quote = "\"";
        }
        getConfiguration().setIdentifierQuoteString( quote, false );
        printMetaInfo( md, true, true );
    }

    /**
     * Logs the product, the driver and the quoting of a database.
     * @param md the metadata of the connection
     * @param withDriver log the driver name and version
     * @param withDetails log the quote string and the SQL keywords
     * @throws SQLException if the driver fails
     */
    public static void printMetaInfo( DatabaseMetaData md, boolean withDriver, boolean withDetails ) throws SQLException {
        if( !BaseUtils.isInfo() || md == null ) {
            return;
        }
        BaseUtils.info( "Database: " + md.getDatabaseProductName() + " " + md.getDatabaseProductVersion() );
        if( withDriver ) {
            BaseUtils.info( "JDBC driver: " + md.getDriverName() + " " + md.getDriverVersion() );
        }
        if( withDetails ) {
            BaseUtils.info( "IdentifierQuoteString: >" + md.getIdentifierQuoteString() + "<" );
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "SQL keywords: " + md.getSQLKeywords() );
            }
        }
    }

    /**
     * Logs which data sources and database classes the report uses.
     * @param renderer the report
     */
    protected void printDbInformation( RendererBase<?> renderer ) {
        if( !BaseUtils.isInfo() || renderer == null ) {
            return;
        }
        DatabaseTables tables = renderer.getDbTables();
        for( int i = 0; i < tables.getDatasourceCount(); i++ ) {
            Datasource ds = tables.getDatasource( i );
            BaseUtils.info( "Datasource " + i + ": " + ds.getDataSourceConfigurationName() + " with " + getClass().getName() );
        }
    }

    /**
     * Sets the column labels of the table source from the column remarks of the database.
     * @param ts the table source
     */
    protected void findColumnLabels( TableSource ts ) {
        try {
            if( ts.getType() != TableSource.TYPE_TABLE_OR_VIEW ) {
                return;
            }
            String[] parts = parseSourceName( ts.getDatabaseIdentifier() );
            ResultSet rs = getColumns( ts.getDatasource(), parts[0], parts[1], parts[2] );
            if( rs == null ) {
                return;
            }
            try {
                while( rs.next() ) {
                    String remarks = rs.getString( 12 );
                    if( remarks == null || remarks.trim().length() == 0 ) {
                        continue;
                    }
                    DatabaseField field = ts.getDatabaseField( rs.getString( 4 ) );
                    if( field != null ) {
                        field.setColumnLabel( remarks );
                    }
                }
            } finally {
                closeResultSet( rs );
            }
        } catch( Exception e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
        }
    }

    /**
     * Returns the name of a result column.
     * @param columnName the name from the driver
     * @param label the label from the driver
     * @param driverVersion the major version of the driver, -1 if unknown
     * @param ts the table source
     * @param colid the 0 based position of the column
     * @return the name, the label if the name is empty, or "Column" with the position
     */
    protected String getColumnName( String columnName, String label, int driverVersion, TableSource ts, int colid ) {
        if( columnName != null && columnName.length() > 0 ) {
            return columnName;
        }
        if( label != null && label.length() > 0 ) {
            return label;
        }
        return "Column" + ( colid + 1 );
    }

    /**
     * Returns the SQL type of an SQL expression as field type of the report, found by a query without rows.
     * @param tables the tables of the report
     * @param ds the data source of the expression
     * @param expression the SQL expression
     * @param con the connection
     * @return the value type, see {@link Field}
     * @throws SQLException if the expression is not valid
     * @throws ReportException if the table names can not be built
     */
    int getSqlExpressionType( DatabaseTables tables, Datasource ds, String expression, Connection con ) throws SQLException, ReportException {
        StringBuilder sql = new StringBuilder( "SELECT " ).append( expression );
        StringBuilder from = new StringBuilder();
        for( int i = 0; i < ds.getTableSourceCount(); i++ ) {
            TableSource ts = ds.getTableSource( i );
            if( ts.getType() != TableSource.TYPE_TABLE_OR_VIEW ) {
                continue;
            }
            if( from.length() > 0 ) {
                from.append( ", " );
            }
            appendTable( from, ts );
        }
        if( from.length() > 0 ) {
            sql.append( " FROM " ).append( from );
        }
        Statement st = con.createStatement();
        try {
            st.setMaxRows( 1 );
            ResultSet rs = DatabaseUtils.executeQuery( st, DatabaseTables.changeWhereToNoRows( sql.toString() ), null );
            return DatabaseTables.mapSqlTypeToCCType( rs.getMetaData().getColumnType( 1 ) );
        } finally {
            st.close();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // identifiers
    // ---------------------------------------------------------------------------------------------

    /**
     * Splits a table name into catalog, schema and table.
     * @param name the name
     * @return an array of 3 with catalog, schema and table; missing parts are null
     */
    protected String[] parseSourceName( String name ) {
        return DatabaseUtils.parseSourceName( getConfiguration(), name );
    }

    /**
     * Loads the SQL keywords of the database of the tables, which are quoted and not used as alias.
     * @param tables the tables of the report
     */
    void loadKeywords( DatabaseTables tables ) {
        if( keywords != null ) {
            return;
        }
        Set<String> words = new HashSet<String>();
        for( StringTokenizer tok = new StringTokenizer( SQL92_KEYWORDS, "," ); tok.hasMoreTokens(); ) {
            words.add( tok.nextToken() );
        }
        if( tables != null ) {
            for( int i = 0; i < tables.getDatasourceCount(); i++ ) {
                Datasource ds = tables.getDatasource( i );
                if( ds.getDatabase() != this || !ds.hasValidConnection() ) {
                    continue;
                }
                try {
                    String driverWords = ds.getConnection().getMetaData().getSQLKeywords();
                    if( driverWords != null ) {
                        for( StringTokenizer tok = new StringTokenizer( driverWords, ", " ); tok.hasMoreTokens(); ) {
                            words.add( tok.nextToken().toUpperCase( Locale.ROOT ) );
                        }
                    }
                } catch( Exception e ) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( e );
                    }
                }
                break;
            }
        }
        keywords = words;
    }

    /**
     * Returns whether the identifier must be quoted: if everything is escaped, if it has other characters than
     * letters, digits, '_', '$' and '#', if it starts with a digit, if it is lower case and lower case names are
     * quoted, or if it is a keyword. An identifier in quotes is never quoted again.
     * @param name a single identifier without dots
     * @return true if it must be quoted
     */
    protected boolean needQuote( String name ) {
        if( name == null || name.length() == 0 ) {
            return false;
        }
        String quote = getIdentifierQuoteString();
        if( quote != null && quote.trim().length() > 0 && name.length() >= 2 * quote.length() && name.startsWith( quote ) && name.endsWith( quote ) ) {
            return false;
        }
        DatabaseConfiguration config = getConfiguration();
        if( config.isUseEscapeEverything() ) {
            return true;
        }
        char first = name.charAt( 0 );
        if( !Character.isLetter( first ) && first != '_' ) {
            return true;
        }
        for( int i = 1; i < name.length(); i++ ) {
            char c = name.charAt( i );
            if( !Character.isLetterOrDigit( c ) && c != '_' && c != '$' && c != '#' ) {
                return true;
            }
        }
        if( config.isUseQuoteLowerCase() && !name.equals( name.toUpperCase( Locale.ROOT ) ) ) {
            return true;
        }
        if( keywords == null ) {
            loadKeywords( null );
        }
        return keywords.contains( name.toUpperCase( Locale.ROOT ) );
    }

    /**
     * Quotes an identifier for a statement where needed.
     * @param tables the tables of the report, can be null
     * @param dbIdentifier the identifier, can have dots between catalog, schema and name
     * @param wholeStatement true to quote the identifier as one name; false to quote every part between the dots
     * @return the identifier for the SQL statement
     */
    protected String getSqlIdentifier( DatabaseTables tables, String dbIdentifier, boolean wholeStatement ) {
        String quote = getIdentifierQuoteString();
        if( dbIdentifier == null || quote == null || quote.length() == 0 || quote.equals( " " ) ) {
            return dbIdentifier;
        }
        if( wholeStatement ) {
            return needQuote( dbIdentifier ) ? quote( dbIdentifier, quote ) : dbIdentifier;
        }
        StringBuilder sb = new StringBuilder( dbIdentifier.length() + 8 );
        int start = 0;
        while( true ) {
            int dot = dbIdentifier.indexOf( '.', start );
            String part = dot < 0 ? dbIdentifier.substring( start ) : dbIdentifier.substring( start, dot );
            sb.append( needQuote( part ) ? quote( part, quote ) : part );
            if( dot < 0 ) {
                break;
            }
            // keep a double dot (catalog..table) as it is
            if( dot + 1 < dbIdentifier.length() && dbIdentifier.charAt( dot + 1 ) == '.' ) {
                sb.append( ".." );
                start = dot + 2;
            } else {
                sb.append( '.' );
                start = dot + 1;
            }
        }
        return sb.toString();
    }

    private static String quote( String name, String quote ) {
        return quote + name.replace( quote, quote + quote ) + quote;
    }

    /**
     * Returns a column reference "alias.column" for a statement; the column is quoted where needed.
     * @param tables the tables of the report, can be null
     * @param name the name of the field, "alias.column" or a single name
     * @return the reference
     */
    public String getSqlIdentifier_Alias( DatabaseTables tables, String name ) {
        int dot = name.indexOf( '.' );
        if( dot < 0 ) {
            return getSqlIdentifier( tables, name, true );
        }
        return name.substring( 0, dot + 1 ) + getSqlIdentifier( tables, name.substring( dot + 1 ), true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertIdentifier( DatabaseTables tables, String identifier ) {
        return getSqlIdentifier_Alias( tables, identifier );
    }

    /**
     * Converts a field name of the report into a column reference of a statement.
     * @param ds the data source of the field
     * @param identifier the name, "alias.column"
     * @return the reference
     */
    public String convertIdentifier( Datasource ds, String identifier ) {
        Engine engine = ds == null ? null : ds.getEngine();
        return getSqlIdentifier_Alias( engine == null || engine.renderer == null ? null : engine.renderer.getDbTables(), identifier );
    }

    /**
     * Returns the table name of a table source for statements, with the catalog and schema that the data source
     * selects instead of those saved in the report.
     * @param ts the table source
     * @param wholeStatement true to quote the name as one identifier
     * @return the name for the statement
     */
    String getSourceNameWithChange( TableSource ts, boolean wholeStatement ) {
        Datasource ds = ts.getDatasource();
        String name = ts.getDatabaseIdentifier();
        if( ds.useOtherCatalog() || ds.useOtherSchema() ) {
            String[] parts = parseSourceName( name );
            if( ds.useOtherCatalog() && parts[0] != null ) {
                parts[0] = ds.getCatalog();
            }
            if( ds.useOtherSchema() ) {
                parts[1] = ds.getSchema();
            }
            StringBuilder sb = new StringBuilder();
            for( String part : parts ) {
                if( part != null && part.length() > 0 ) {
                    if( sb.length() > 0 ) {
                        sb.append( '.' );
                    }
                    sb.append( part );
                }
            }
            name = sb.toString();
        }
        Engine engine = ds.getEngine();
        return getSqlIdentifier( engine == null || engine.renderer == null ? null : engine.renderer.getDbTables(), name, wholeStatement );
    }

    /**
     * Returns the maximum length of a table alias.
     * @return the length
     */
    public int getMaxAliasNameLength() {
        return 64;
    }

    // ---------------------------------------------------------------------------------------------
    // SQL syntax of formulas
    // ---------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToString( String value ) throws ReportException {
        return "{fn CONVERT(" + value + ", SQL_VARCHAR)}";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToInt( String value ) throws ReportException {
        return "{fn CONVERT(" + value + ", SQL_INTEGER)}";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToDouble( String value ) throws ReportException {
        return "{fn CONVERT(" + value + ", SQL_DOUBLE)}";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToTime( String value ) throws ReportException {
        return "{fn CONVERT(" + value + ", SQL_TIME)}";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToDate( String value ) throws ReportException {
        return "{fn CONVERT(" + value + ", SQL_DATE)}";
    }

    /**
     * {@inheritDoc}
     * <p>
     * The parts are joined to "year-month-day" and converted to a date.
     */
    @Override
    public String convertToDate( String year, String month, String day ) throws ReportException {
        return "{fn CONVERT(" + join( "'-'", year, month, day ) + ", SQL_DATE)}";
    }

    /**
     * {@inheritDoc}
     * <p>
     * The parts are joined to "hour:minute:second" and converted to a time.
     */
    @Override
    public String convertToTime( String hour, String minute, String second ) throws ReportException {
        return "{fn CONVERT(" + join( "':'", hour, minute, second ) + ", SQL_TIME)}";
    }

    /**
     * {@inheritDoc}
     * <p>
     * The parts are joined to "year-month-day hour:minute:second" and converted to a timestamp.
     */
    @Override
    public String convertToTimeStamp( String year, String month, String day, String hour, String minute, String second ) throws ReportException {
        String date = join( "'-'", year, month, day );
        String time = join( "':'", hour, minute, second );
        return "{fn CONVERT(" + sqlConcat( sqlConcat( date, "' '" ), time ) + ", SQL_TIMESTAMP)}";
    }

    /**
     * Joins the string conversions of the parts with the separator literal.
     */
    private String join( String separator, String... parts ) throws ReportException {
        String result = convertToString( parts[0] );
        for( int i = 1; i < parts.length; i++ ) {
            result = sqlConcat( sqlConcat( result, separator ), convertToString( parts[i] ) );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertModOperation( String value1, String value2 ) throws ReportException {
        return "{fn MOD(" + value1 + "," + value2 + ")}";
    }

    /**
     * Returns a string literal of the value: in single quotes, with single quotes doubled.
     * @param value the text
     * @param escapeForFreeCrystalSyntax true if the literal is written into a formula and not into SQL
     * @return the literal
     */
    @Override
    public String convertStringToSQLSyntax( String value, boolean escapeForFreeCrystalSyntax ) {
        return "'" + value.replace( "'", "''" ) + "'";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToBoolean( boolean value ) {
        return value ? "1" : "0";
    }

    /**
     * Returns a condition of a boolean column.
     * @param column the column
     * @param negate true for the condition "column is false"
     * @return the condition
     */
    @Override
    public String convertToBoolean( String column, boolean negate ) {
        return negate ? "(" + column + " = 0)" : "(" + column + " <> 0)";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String sqlConcat( Object value1, Object value2 ) {
        return "{fn CONCAT(" + value1 + "," + value2 + ")}";
    }

    /**
     * Returns the operator that adds (concatenates) strings.
     * @return "+"
     */
    public String getAddOp() {
        return "+";
    }

    /**
     * Translates a date part function of the formula to SQL-92 for the given field.
     * @param functionName the name of the SQL function, e.g. YEAR or DAYOFMONTH
     * @param actual the field
     * @return the SQL expression
     * @throws ReportException if the field has no name
     */
    protected String toSQL92( String functionName, Field actual ) throws ReportException {
        if( actual == null || actual.getName() == null ) {
            throw new ReportException( "Not Executable on Database.", 150 );
        }
        return functionName + "(" + getSqlIdentifier_Alias( null, actual.getName() ) + ")";
    }

    // ---------------------------------------------------------------------------------------------
    // statements
    // ---------------------------------------------------------------------------------------------

    /**
     * Appends "table alias" for the FROM clause.
     */
    private void appendTable( StringBuilder sb, TableSource ts ) {
        sb.append( ts.getDatabaseIdentifierForSQL() );
        String token = getConfiguration().getAliasToken();
        if( token == null || token.trim().length() == 0 ) {
            sb.append( ' ' );
        } else {
            sb.append( ' ' ).append( token.trim() ).append( ' ' );
        }
        sb.append( ts.getAlias() );
    }

    /**
     * Appends the conditions of a join "a.x = b.y AND ...".
     */
    private void appendJoinConditions( StringBuilder sb, Join join, DatabaseTables tables ) throws ReportException {
        for( int c = 0; c < join.getConditionCount(); c++ ) {
            if( c > 0 ) {
                sb.append( " AND " );
            }
            sb.append( join.getSourceAlias() ).append( '.' ).append( getSqlIdentifier( tables, join.getConditionSourceColumn( c ), false ) );
            sb.append( linkOperator( join, join.getConditionLinkType( c ) ) );
            sb.append( join.getTargetAlias() ).append( '.' ).append( getSqlIdentifier( tables, join.getConditionTargetColumn( c ), false ) );
        }
    }

    private static String linkOperator( Join join, int linkType ) throws ReportException {
        switch( linkType ) {
            case DatabaseTables.JOINLINK_EQUALS:
                return " = ";
            case DatabaseTables.JOINLINK_GREATER_THAN:
                return " > ";
            case DatabaseTables.JOINLINK_GREATER_EQUALS_THAN:
                return " >= ";
            case DatabaseTables.JOINLINK_LESS_THAN:
                return " < ";
            case DatabaseTables.JOINLINK_LESS_EQUALS_THAN:
                return " <= ";
            case DatabaseTables.JOINLINK_NOT_EQUALS:
                return " <> ";
            default:
                Object[] details = new Object[] { String.valueOf( linkType ), join.getSourceAlias(), join.getTargetAlias() };
                throw ReportExceptionFactory.createReportException( com.inet.report.i18n.ErrorCode.UnknownJoin, details );
        }
    }

    /**
     * Walks the joins from the first table and writes them in SQL-92 syntax "a INNER JOIN b ON ..." into the FROM
     * clause. Afterwards {@link #usedTables} holds the aliases of the reached tables, and {@link #cycleDetected} tells
     * whether a join linked two tables that were already joined; such a join is not written.
     * @param joins the joins
     * @param tables the tables of the report
     * @param onlyOwnTables true to walk only the joins between tables of data sources of this database
     * @param parenthesis true to put every join in parenthesis
     * @param from receives the FROM clause, can be null if only the walk is needed
     * @throws ReportException if a join has an unknown type
     */
    void addJoinsToFrom( JoinList joins, DatabaseTables tables, boolean onlyOwnTables, boolean parenthesis, StringBuilder from ) throws ReportException {
        usedTables = new HashSet<String>();
        cycleDetected = false;
        List<Join> open = new ArrayList<Join>();
        for( int i = 0; i < joins.size(); i++ ) {
            Join join = joins.elementAt( i );
            if( !onlyOwnTables || ( isOwnTable( join.getSourceTableSource() ) && isOwnTable( join.getTargetTableSource() ) ) ) {
                open.add( join );
            }
        }
        StringBuilder sb = from == null ? new StringBuilder() : from;
        while( !open.isEmpty() ) {
            // start a new group of joined tables
            Join first = open.get( 0 );
            if( sb.length() > 0 ) {
                sb.append( ", " );
            }
            appendTable( sb, first.getSourceTableSource() );
            usedTables.add( first.getSourceAlias() );
            boolean progress = true;
            while( progress ) {
                progress = false;
                for( int i = 0; i < open.size(); i++ ) {
                    Join join = open.get( i );
                    boolean sourceUsed = usedTables.contains( join.getSourceAlias() );
                    boolean targetUsed = usedTables.contains( join.getTargetAlias() );
                    if( !sourceUsed && !targetUsed ) {
                        continue;
                    }
                    open.remove( i-- );
                    progress = true;
                    if( sourceUsed && targetUsed ) {
                        // the tables are already joined, this join closes a cycle
                        cycleDetected = true;
                        continue;
                    }
                    int joinType = join.getJoinType();
                    TableSource newTable;
                    if( sourceUsed ) {
                        newTable = join.getTargetTableSource();
                        usedTables.add( join.getTargetAlias() );
                    } else {
                        newTable = join.getSourceTableSource();
                        usedTables.add( join.getSourceAlias() );
                        // the new table stands on the right side, so left and right change
                        if( joinType == DatabaseTables.JOINTYPE_LEFT_OUTER ) {
                            joinType = DatabaseTables.JOINTYPE_RIGHT_OUTER;
                        } else if( joinType == DatabaseTables.JOINTYPE_RIGHT_OUTER ) {
                            joinType = DatabaseTables.JOINTYPE_LEFT_OUTER;
                        }
                    }
                    if( parenthesis ) {
                        sb.insert( sb.lastIndexOf( ", " ) < 0 ? 0 : sb.lastIndexOf( ", " ) + 2, '(' );
                    }
                    sb.append( ' ' ).append( joinKeyword( join, joinType ) ).append( ' ' );
                    appendTable( sb, newTable );
                    sb.append( " ON " );
                    appendJoinConditions( sb, join, tables );
                    if( parenthesis ) {
                        sb.append( ')' );
                    }
                }
            }
        }
    }

    private static String joinKeyword( Join join, int joinType ) throws ReportException {
        switch( joinType ) {
            case DatabaseTables.JOINTYPE_INNER:
                return "INNER JOIN";
            case DatabaseTables.JOINTYPE_LEFT_OUTER:
                return "LEFT OUTER JOIN";
            case DatabaseTables.JOINTYPE_RIGHT_OUTER:
                return "RIGHT OUTER JOIN";
            case DatabaseTables.JOINTYPE_FULL_OUTER:
                return "FULL OUTER JOIN";
            default:
                Object[] details = new Object[] { String.valueOf( joinType ), join.getSourceAlias(), join.getTargetAlias() };
                throw ReportExceptionFactory.createReportException( com.inet.report.i18n.ErrorCode.UnknownJoin, details );
        }
    }

    /**
     * Returns whether the table source belongs to a data source of this database.
     */
    private boolean isOwnTable( TableSource ts ) {
        return ts != null && ts.getDatasource() != null && ts.getDatasource().getDataFactory( false ) == this;
    }

    /**
     * Writes the join conditions in front of the WHERE clause, for databases without SQL-92 joins. Only inner joins
     * can be written so; an outer join throws an exception.
     * @param where the WHERE clause without the keyword, changed in place
     * @param allJoins the joins
     * @param tables the tables of the report
     * @throws ReportException for an outer join or an unknown link type
     */
    protected void addJoinsToWhere( StringBuilder where, JoinList allJoins, DatabaseTables tables ) throws ReportException {
        if( getConfiguration().isUseSQL92syntax() ) {
            return;
        }
        StringBuilder buffer = new StringBuilder();
        for( int i = 0; i < allJoins.size(); i++ ) {
            Join join = allJoins.elementAt( i );
            if( join.getJoinType() == DatabaseTables.JOINTYPE_FULL_OUTER ) {
                throw ReportExceptionFactory.createReportException( com.inet.report.i18n.ErrorCode.DisabledFOJ );
            }
            if( join.getJoinType() != DatabaseTables.JOINTYPE_INNER ) {
                throw new ReportException( "The outer join between " + join.getSourceAlias() + " and " + join.getTargetAlias()
                    + " needs the SQL-92 syntax, which is switched off for this data source.", 0 );
            }
            if( buffer.length() > 0 ) {
                buffer.append( " and " );
            }
            appendJoinConditions( buffer, join, tables );
        }
        if( where.length() > 0 && buffer.length() > 0 ) {
            buffer.append( " and (" ).append( where ).append( ')' );
        } else {
            buffer.append( where );
        }
        where.setLength( 0 );
        where.append( buffer );
    }

    /**
     * Builds the SELECT statement that fetches the rows of the report from the tables of this database. The record
     * selection is written as WHERE clause if {@link DatabaseTables#isWhereExecutedOnDB()} is set and the database
     * supports it; the groups and sort fields as ORDER BY clause if {@link DatabaseTables#isSortExecutedOnDB()} is set.
     * The flags of the tables are updated to what the statement really does.
     * @param renderer the report
     * @param tables the tables of the report
     * @param columns receives the fields in the order of the selected columns
     * @param simple true for the plain statement without WHERE and ORDER BY
     * @return the statement
     * @throws ReportException if the statement can not be built
     */
    String createSelectStatement( RendererBase<?> renderer, DatabaseTables tables, FieldList columns, boolean simple ) throws ReportException {
        loadKeywords( tables );
        DatabaseConfiguration config = getConfiguration();
        List<TableSource> own = new ArrayList<TableSource>();
        TablesourceList all = tables.getAllTablesources();
        for( int i = 0; i < all.size(); i++ ) {
            if( isOwnTable( all.get( i ) ) ) {
                own.add( all.get( i ) );
            }
        }
        if( own.isEmpty() ) {
            for( int i = 0; i < all.size(); i++ ) {
                own.add( all.get( i ) );
            }
        }

        // SELECT list
        columns.clear();
        StringBuilder select = new StringBuilder( "SELECT " );
        boolean first = true;
        for( TableSource ts : own ) {
            DatabaseFieldList required = ts.getRequiredColumns( tables.getJoins(), false );
            for( int i = 0; i < required.size(); i++ ) {
                DatabaseField field = required.elementAt( i );
                if( columns.contains( field ) ) {
                    continue;
                }
                if( !first ) {
                    select.append( ", " );
                }
                first = false;
                select.append( getSqlIdentifier_Alias( tables, field.getName() ) );
                columns.addElement( field );
            }
        }
        SQLField[] sqlFields = renderer.sqlFields;
        if( sqlFields != null ) {
            for( SQLField field : sqlFields ) {
                if( field == null || !field.isUsed() || field.getSQLExpression() == null ) {
                    continue;
                }
                if( !first ) {
                    select.append( ", " );
                }
                first = false;
                select.append( field.getSQLExpression() ).append( ' ' );
                String token = config.getAliasToken();
                if( token != null && token.trim().length() > 0 ) {
                    select.append( token.trim() ).append( ' ' );
                }
                select.append( getSqlIdentifier( tables, field.getName(), true ) );
                columns.addElement( field );
            }
        }
        if( first ) {
            select.append( '1' );
        }

        // FROM
        StringBuilder from = new StringBuilder();
        StringBuilder where = new StringBuilder();
        JoinList joins = tables.getJoins();
        if( config.isUseSQL92syntax() ) {
            addJoinsToFrom( joins, tables, true, config.isUseParenthesiseForJoin(), from );
        } else {
            usedTables = new HashSet<String>();
            addJoinsToWhere( where, joins, tables );
        }
        for( TableSource ts : own ) {
            if( usedTables.contains( ts.getAlias() ) ) {
                continue;
            }
            if( from.length() > 0 ) {
                from.append( ", " );
            }
            appendTable( from, ts );
        }
        tables.setDistinctExecutedOnDB( false );

        // WHERE with the record selection
        if( !simple && tables.isWhereExecutedOnDB() && config.isUseWhereClause() ) {
            DatabaseTables.WhereOnDB whereType = DatabaseTables.WhereOnDB.cannot;
            FormulaField selection = renderer.getRecordSelectionFormula();
            if( selection == null || selection.isEmpty() ) {
                whereType = DatabaseTables.WhereOnDB.empty;
            } else {
                ToSQLResult result = selection.toSql( this, null, false );
                if( result != null && result.hasDBpart() && result.getSqlResult() != null && result.getSqlResult().trim().length() > 0 ) {
                    if( where.length() > 0 ) {
                        where.insert( 0, '(' ).append( ") AND " );
                    }
                    where.append( '(' ).append( result.getSqlResult() ).append( ')' );
                    whereType = result.hasNonDBPart() ? DatabaseTables.WhereOnDB.partial : DatabaseTables.WhereOnDB.full;
                }
            }
            tables.setWhereExecutionType( whereType );
        } else {
            tables.setWhereExecutedOnDB( false );
        }

        // ORDER BY with the groups and sort fields
        String orderBy = null;
        if( !simple && tables.isSortExecutedOnDB() && config.isUseOrderBy() ) {
            orderBy = createOrderBy( renderer, tables, columns );
            if( orderBy == null ) {
                tables.setSortExecutedOnDB( false );
            }
        } else {
            tables.setSortExecutedOnDB( false );
        }

        StringBuilder sql = select.append( " FROM " ).append( from );
        if( where.length() > 0 ) {
            sql.append( " WHERE " ).append( where );
        }
        if( orderBy != null && orderBy.length() > 0 ) {
            sql.append( " ORDER BY " ).append( orderBy );
        }
        return sql.toString();
    }

    /**
     * Builds the ORDER BY list from the groups and the sort fields.
     * @return the list, "" if nothing is sorted, null if the sorting can not be done by the database
     */
    private String createOrderBy( RendererBase<?> renderer, DatabaseTables tables, FieldList columns ) {
        StringBuilder order = new StringBuilder();
        try {
            for( int g = 0; g < renderer.getGroupCount(); g++ ) {
                Group group = renderer.getGroup( g );
                if( !appendOrder( order, tables, columns, group.getField(), group.getSort() ) ) {
                    return null;
                }
            }
            SortField[] sorts = renderer.sorts;
            if( sorts != null ) {
                for( SortField sort : sorts ) {
                    if( sort != null && !appendOrder( order, tables, columns, sort.getField(), sort.getSort() ) ) {
                        return null;
                    }
                }
            }
        } catch( RuntimeException e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
            return null;
        }
        return order.toString();
    }

    private boolean appendOrder( StringBuilder order, DatabaseTables tables, FieldList columns, Field field, int sort ) {
        if( sort != SortField.ASCENDING_ORDER && sort != SortField.DESCENDING_ORDER ) {
            // original, specified, summary and alpha numeric orders are sorted by the engine
            return false;
        }
        if( !( field instanceof DatabaseField ) || !columns.contains( field ) ) {
            return false;
        }
        if( order.length() > 0 ) {
            order.append( ", " );
        }
        order.append( getSqlIdentifier_Alias( tables, field.getName() ) );
        if( sort == SortField.DESCENDING_ORDER ) {
            order.append( " DESC" );
        }
        return true;
    }

    /**
     * Replaces the prompt placeholders "{?name}" of an SQL command by the values of the prompts. Strings are written
     * as SQL literals; a missing value is written as NULL.
     * @param sql the SQL command of the report
     * @param renderer the report with the prompts
     * @param useDummyValues true to write NULL for prompts without value instead of failing
     * @param quoteStringPrompts true to write string values as quoted literals, false to insert them as they are
     * @return the SQL with values
     * @throws ReportException if a prompt has no value
     */
    String replacePlaceholdersWithValues( String sql, RendererBase<?> renderer, boolean useDummyValues, boolean quoteStringPrompts ) throws ReportException {
        if( sql == null || sql.indexOf( "{?" ) < 0 ) {
            return sql;
        }
        PromptField[] prompts = renderer == null ? null : renderer.getPrompts();
        StringBuilder result = new StringBuilder( sql.length() + 32 );
        int pos = 0;
        while( true ) {
            int start = sql.indexOf( "{?", pos );
            int end = start < 0 ? -1 : sql.indexOf( '}', start );
            if( start < 0 || end < 0 ) {
                result.append( sql.substring( pos ) );
                break;
            }
            result.append( sql, pos, start );
            String name = sql.substring( start + 2, end );
            PromptField prompt = null;
            for( int i = 0; prompts != null && i < prompts.length; i++ ) {
                if( prompts[i] != null && name.equalsIgnoreCase( prompts[i].getName() ) ) {
                    prompt = prompts[i];
                    break;
                }
            }
            if( prompt == null ) {
                // not a prompt, keep the text
                result.append( sql, start, end + 1 );
            } else {
                Object value = prompt.getValue();
                if( value == null && !useDummyValues ) {
                    throw new ReportException( "The prompt " + name + " has no value.", 0 );
                }
                result.append( toSqlLiteral( value, quoteStringPrompts ) );
            }
            pos = end + 1;
        }
        return result.toString();
    }

    /**
     * Writes a prompt value as SQL literal.
     */
    private String toSqlLiteral( Object value, boolean quoteStrings ) {
        if( value == null ) {
            return "NULL";
        }
        if( value instanceof Number ) {
            return value.toString();
        }
        if( value instanceof Boolean ) {
            return convertToBoolean( ( (Boolean)value ).booleanValue() );
        }
        if( value instanceof java.sql.Time ) {
            return "{t '" + value + "'}";
        }
        if( value instanceof java.sql.Date ) {
            return "{d '" + value + "'}";
        }
        if( value instanceof java.util.Date ) {
            return "{ts '" + new java.sql.Timestamp( ( (java.util.Date)value ).getTime() ) + "'}";
        }
        if( value instanceof Object[] ) {
            StringBuilder sb = new StringBuilder();
            for( Object item : (Object[])value ) {
                if( sb.length() > 0 ) {
                    sb.append( ',' );
                }
                sb.append( toSqlLiteral( item, quoteStrings ) );
            }
            return sb.toString();
        }
        return quoteStrings ? convertStringToSQLSyntax( value.toString(), false ) : value.toString();
    }

    /**
     * Calls the stored procedure of the table source with the values of its parameters, bound as statement
     * parameters, and returns its rows. The statement is kept in the renderer to be closed with the result.
     * @param eng the engine
     * @param ts the table source of the procedure
     * @return the rows
     * @throws ReportException if the procedure returns no rows
     * @throws SQLException if the call fails
     */
    ResultSet executeStoredProcedure( Engine eng, TableSource ts ) throws ReportException, SQLException {
        ParameterList pl = ts.getParameterList();
        Parameter returnParam = pl.getReturnParameter();
        StringBuilder call = new StringBuilder( returnParam != null ? "{?=call " : "{call " );
        call.append( getSourceNameWithChange( ts, getConfiguration().isUseEscapeEverything() ) );
        call.append( '(' );
        for( int i = 0; i < pl.paramCount(); i++ ) {
            call.append( i == 0 ? "?" : ",?" );
        }
        call.append( ")}" );
        if( BaseUtils.isInfo() ) {
            BaseUtils.info( call );
        }
        Connection con = ts.getDatasource().getConnection();
        CallableStatement cs = con.prepareCall( call.toString() );
        eng.renderer.st = cs;
        int index = 1;
        if( returnParam != null ) {
            cs.registerOutParameter( index++, returnParam.dataType );
        }
        int firstParam = index;
        for( int i = 0; i < pl.paramCount(); i++, index++ ) {
            Parameter param = pl.elementAt( i );
            if( param.isInput && !param.isCursor ) {
                bindValue( cs, index, param );
            }
            if( param.isOutput ) {
                cs.registerOutParameter( index, param.dataType );
            }
        }
        boolean isResultSet = cs.execute();
        if( returnParam != null && returnParam.isCursor ) {
            return (ResultSet)cs.getObject( 1 );
        }
        // the first result set of the call
        while( true ) {
            if( isResultSet ) {
                return cs.getResultSet();
            }
            if( cs.getUpdateCount() == -1 ) {
                break;
            }
            isResultSet = cs.getMoreResults();
        }
        // a cursor in an output parameter
        for( int i = 0; i < pl.paramCount(); i++ ) {
            Parameter param = pl.elementAt( i );
            if( param.isOutput && param.isCursor ) {
                return (ResultSet)cs.getObject( firstParam + i );
            }
        }
        throw new ReportException( "The stored procedure " + ts.getDatabaseIdentifier() + " returned no rows.", 0 );
    }

    private static void bindValue( CallableStatement cs, int index, Parameter param ) throws SQLException {
        Object value = param.value;
        if( value == null ) {
            cs.setNull( index, param.dataType );
        } else if( value instanceof java.util.Date && !( value instanceof java.sql.Date || value instanceof java.sql.Time || value instanceof java.sql.Timestamp ) ) {
            cs.setTimestamp( index, new java.sql.Timestamp( ( (java.util.Date)value ).getTime() ) );
        } else if( value instanceof Object[] ) {
            Object[] values = (Object[])value;
            cs.setObject( index, values.length == 0 ? null : values[0] );
        } else {
            cs.setObject( index, value );
        }
    }

    // ---------------------------------------------------------------------------------------------
    // fetching
    // ---------------------------------------------------------------------------------------------

    /**
     * Fetches the rows of the report of the engine from its first data source and hands them to the data handler
     * of the report. While the tables only collect the default SQL, the statement is stored there instead of
     * executed.
     * @param engine the engine
     * @throws ReportException if fetching fails
     */
    void getReportDataImpl( Engine engine ) throws ReportException {
        RendererBase<?> renderer = engine.renderer;
        DatabaseTables tables = renderer.getDbTables();
        ReportDataHandler dataHandler = renderer.getDataProvider();
        if( tables.getDatasourceCount() == 0 ) {
            dataHandler.setOriginalRowSource( new com.inet.report.rowsource.ArrayRowSource( new Object[0][], dataHandler ) );
            dataHandler.setRowSource( dataHandler.getOriginalRowSource() );
            return;
        }
        Datasource ds = tables.getDatasource( 0 );
        DataFactory factory = ds.getDataFactory();
        Database db = factory instanceof Database ? (Database)factory : this;
        if( tables.getDatasourceCount() > 1 ) {
            BaseUtils.warning( "Only the rows of the first data source are fetched with one statement." );
        }
        try {
            ResultSet rs;
            TableSource single = ds.getTableSourceCount() == 1 ? ds.getTableSource( 0 ) : null;
            boolean jdbc = DatabaseUtils.useJdbcDriver( factory );
            if( single != null && ( !jdbc || single.getType() != TableSource.TYPE_TABLE_OR_VIEW ) ) {
                // an SQL command or a stored procedure brings its own statement, a factory without JDBC (XML, JSON)
                // delivers the rows of its table itself
                if( tables.isExecuteOnlyForGetDefaultSql() ) {
                    tables.getDefaultSqlList().addElement( single.getSql() != null ? single.getSql() : single.getDatabaseIdentifier() );
                    return;
                }
                tables.setWhereExecutedOnDB( false );
                tables.setSortExecutedOnDB( false );
                rs = jdbc ? single.getResultSet() : factory.getTableSourceData( single ).getData();
                ResultSetMetaData md = rs.getMetaData();
                String[] names = new String[md.getColumnCount()];
                for( int i = 0; i < names.length; i++ ) {
                    names[i] = single.getAlias() + '.' + single.getColumnName( md.getColumnName( i + 1 ), md.getColumnLabel( i + 1 ), i );
                }
                dataHandler.setColumns( names );
            } else {
                FieldList columns = new FieldList();
                DatabaseConfiguration config = db.getConfiguration();
                tables.setWhereExecutedOnDB( config.isUseWhereClause() );
                tables.setSortExecutedOnDB( config.isUseOrderBy() && !renderer.getReportProperties().isIgnoreSorting() );
                String sql = db.createSelectStatement( renderer, tables, columns, false );
                if( tables.isExecuteOnlyForGetDefaultSql() ) {
                    tables.getDefaultSqlList().addElement( sql );
                    return;
                }
                tables.setDatabaseColumns( columns );
                Connection con = ds.getConnection();
                if( con == null ) {
                    throw new ReportException( "No connection to the data source " + ds.getDataSourceConfigurationName() + ".", 0 );
                }
                Statement st = con.createStatement();
                renderer.st = st;
                RowSourceFactory.setFetchSize( renderer, st );
                rs = DatabaseUtils.executeQuery( st, sql, null );
            }
            RowSource rowSource = RowSourceFactory.getRowSource( rs, renderer, null );
            dataHandler.setOriginalRowSource( rowSource );
            dataHandler.setRowSource( rowSource );
        } catch( SQLException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Reads the rows of a result set that the caller sets as data of the report.
     * @param rs the result set, its column names are the names of the fields
     * @param renderer the report
     * @throws SQLException if reading fails
     * @throws ReportException if the rows can not be taken
     */
    void readSetResultSet( ResultSet rs, RendererBase<?> renderer ) throws SQLException, ReportException {
        ReportDataHandler dataHandler = renderer.getDataProvider();
        ResultSetMetaData md = rs.getMetaData();
        String[] names = new String[md.getColumnCount()];
        for( int i = 0; i < names.length; i++ ) {
            String label = md.getColumnLabel( i + 1 );
            names[i] = label == null || label.length() == 0 ? md.getColumnName( i + 1 ) : label;
        }
        DatabaseTables tables = renderer.getDbTables();
        tables.setSortExecutedOnDB( false );
        dataHandler.setColumns( names );
        RowSource rowSource = RowSourceFactory.getTableRowSource( rs, renderer, null );
        dataHandler.setOriginalRowSource( rowSource );
        dataHandler.setRowSource( rowSource );
    }

    // ---------------------------------------------------------------------------------------------
    // static helpers
    // ---------------------------------------------------------------------------------------------

    /**
     * Closes the connections of all data sources of the tables.
     * @param tables the tables, can be null
     */
    static void freeDbConnection( DatabaseTables tables ) {
        if( tables == null ) {
            return;
        }
        for( int i = 0; i < tables.getDatasourceCount(); i++ ) {
            try {
                tables.getDatasource( i ).closeConnection();
            } catch( Throwable e ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( e );
                }
            }
        }
    }

    /**
     * Closes the connections of all data sources of the tables.
     * @param tables the tables, can be null
     */
    static void closeConnections( DatabaseTables tables ) {
        freeDbConnection( tables );
    }

    /**
     * Releases the tables after a report run: the connections are closed.
     * @param tables the tables, can be null
     */
    static void releaseTables( DatabaseTables tables ) {
        freeDbConnection( tables );
    }

    /**
     * Closes the connections of the tables.
     * @param tables the tables, can be null
     */
    static void close( DatabaseTables tables ) {
        freeDbConnection( tables );
    }

    private static void closeResultSet( ResultSet rs ) {
        try {
            rs.close();
        } catch( Throwable e ) {
            // the result is read completely
        }
    }

    /**
     * Returns whether the field is the field of a group or a sort field of the report.
     * @param field the database field
     * @param renderer the report
     * @return true if the report sorts by the field
     */
    static boolean isUsedBySort( DatabaseField field, RendererBase<?> renderer ) {
        if( renderer == null ) {
            return false;
        }
        if( renderer.sorts != null ) {
            for( SortField sort : renderer.sorts ) {
                if( sort != null && sort.getField() == field ) {
                    return true;
                }
            }
        }
        for( int g = 0; g < renderer.getGroupCount(); g++ ) {
            if( renderer.getGroup( g ).getField() == field ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether the field is referenced by the formula and by nothing else.
     * @param field the database field
     * @param formula the formula, can be null
     * @return true if the formula is the only holder of the field
     */
    static boolean referencedOnlyInThisFormula( DatabaseField field, FormulaField formula ) {
        if( formula == null ) {
            return false;
        }
        ReferenceHolder[] holders = field.getReferenceHolders();
        if( holders == null || holders.length == 0 ) {
            return false;
        }
        for( ReferenceHolder holder : holders ) {
            if( holder != formula ) {
                return false;
            }
        }
        return true;
    }
}
