package com.inet.report.database;

import com.inet.report.BaseUtils;
import com.inet.report.Database;
import com.inet.report.DatabaseOracle;
import com.inet.report.DatabaseTables;
import com.inet.report.ParameterList;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.TableSource;
import com.inet.report.i18n.ReportErrorCode;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * This class executes a stored procedure with supplied parameter values. The
 * return type of the procedure must be a result set.
 */
public class ProcedureReader implements AutoCloseable
{

    /**
     * The jdbc wrapper containing the database specific code.
     */
    private final JdbcData jdbcData;

    /**
     * The jdbc connection used to read the procedure.
     */
    private final Connection connection;

    /**
     * The table source that identifies the procedure
     */
    private final TableSource tableSource;

    /**
     * The meta information on the procedures parameters
     */
    private List<ColumnInfo> columns;

    /**
     * Prompt fields to fill procedure parameters
     */
    private PromptField[] promptFields;

    /**
     * Is set to true if the procedure return value is a cursor.
     */
    private boolean hasReturnCursor;

    /**
     * The call string that is sent to the server. Created on demand by
     * buildSqlCall().
     */
    private String callSql;

    /**
     * The callable statement used to call the procedure.
     */
    private CallableStatement callableStatement;

    /**
     * The result set containing the procedure cursor loaded after an execute.
     */
    private ResultSet resultSet;

    /**
     * The maximum amount of rows read from the result set after execution. Call
     * setMaxRows() to set this value
     */
    private int maxRows;

    /**
     * True if the current database is an Oracle database
     */
    private boolean isOracle;

    /**
     * Create a new ProcedureReader.
     * 
     * @param jdbcData
     *            The JdbcData instance used for executing the
     *            DatabaseMetaData.getProcedureColumns() method.
     * @param con
     *            The JDBC connection used to execute the stored Procedure
     * @param source
     *            the TableSource for the stored procedure
     * @throws SQLException
     */
    public ProcedureReader( JdbcData jdbcData, Connection con, TableSource source ) throws SQLException
    {
        this.jdbcData = jdbcData;
        this.connection = con;
        this.tableSource = source;

        // The product name is matched case-insensitively. Only this flag lets isCursorType report
        // cursors, so on other products every parameter keeps its reported column type.
        isOracle = con.getMetaData().getDatabaseProductName().toLowerCase().contains( "oracle" );
    }

    /**
     * Returns the column info of the procedure. On the first call the
     * information is read from the DatabaseMetaData.
     * 
     * @return the parameter info of the procedure
     * @throws SQLException
     *             if a problem with the database occurs
     * @throws ReportException
     *             if a report specific problem occurs.
     */
    public List<ColumnInfo> getColumns() throws SQLException, ReportException
    {
        // Columns are read once and then cached. setParameters replaces this cache, and the
        // metadata is not read after that.
        if( columns == null )
        {
            readProcedureColumns();
        }
        return columns;
    }

    /**
     * Set the Prompt fields to fill the procedure parameters
     * 
     * @param promptFields
     * @return this ProcedureReader
     */
    public ProcedureReader setPromptFields( PromptField[] promptFields )
    {
        this.promptFields = promptFields;
        return this;
    }

    /**
     * Read the columns from the Meta data.
     * 
     * @throws SQLException
     */
    private void readProcedureColumns() throws SQLException, ReportException
    {
        columns = new ArrayList<ColumnInfo>();

        // The third identifier is the procedure name. The first two are passed on as qualifiers
        // for the metadata lookup.
        String[] identifiers = DatabaseUtils.parseSourceName( jdbcData.getConfiguration(), tableSource.getDatabaseIdentifier() );
        String procedureName = identifiers[2];
        ResultSet rs = jdbcData.getProcedureColumns( tableSource.getDatasource(), identifiers[0], identifiers[1], procedureName );
        while( rs.next() )
        {
            // These indexes follow the result layout of DatabaseMetaData.getProcedureColumns: 4
            // COLUMN_NAME, 5 COLUMN_TYPE, 6 DATA_TYPE, 10 SCALE.
            String name = rs.getString( 4 );
            int columnType = rs.getInt( 5 );
            int sqlType = rs.getInt( 6 );
            // getInt returns 0 for SQL NULL, so a parameter without a reported scale gets scale 0.
            int scale = rs.getInt( 10 );
            int type = DatabaseTables.mapSqlTypeToCCType( sqlType );

            // A cursor is the return cursor if it is the return value,
            // otherwise it is treated as output parameter
            if( isCursorType( sqlType ) )
            {
                if( columnType == DatabaseMetaData.procedureColumnReturn )
                {
                    // The return cursor stays in the list with the return column type, which
                    // isBindable skips. Its "?=" and out registration come from hasReturnCursor
                    // instead.
                    hasReturnCursor = true;
                }
                else
                {
                    // A cursor that is not the return value, even an in or in/out one, gets a
                    // placeholder and an out registration but is never looked up among the prompt
                    // values.
                    columnType = DatabaseMetaData.procedureColumnOut;
                }
            }

            // The list keeps the metadata row order, which is the placeholder and binding order.
            columns.add( new ColumnInfo( name, type, columnType, sqlType, scale ) );
        }
        rs.close();
    }

    /**
     * Returns true if the sqlType is a cursor type.
     * 
     * @param sqlType
     *            the type to check
     * @return true if the sql type is a cursor type.
     */
    private boolean isCursorType(int sqlType)
    {
        // The && short-circuits, so the cast to Database runs only for Oracle products.
        return isOracle && ((Database)jdbcData).isCursor( sqlType );
    }

    /**
     * Compiles the parameter metadata and the option settings into a
     * SQL statement.
     * 
     * @throws SQLException
     *             if a database problem occurs.
     */
    private void buildSqlCall() throws SQLException
    {
        // Requires columns to be set, which executeQuery ensures through getColumns. For a return
        // cursor and one in plus one out parameter the result has the form "{?=call name(?,?)}" in
        // JDBC escape syntax.
        StringBuilder builder = new StringBuilder();
        builder.append( '{' );

        // at first add return value to callString
        try
        {
            if( hasReturnCursor )
            {
                builder.append( "?=" );
            }
        }
        catch( Exception ex )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( ex );
            }
        }

        // add callPrefix
        String callPrefix = "call";
        // Whether the name is escaped follows the configuration's escape-everything setting.
        String sourceName = jdbcData.getSourceNameWithChange( tableSource, jdbcData.getConfiguration().isUseEscapeEverything() );
        builder.append( callPrefix ).append( ' ' ).append( sourceName );

        // add the parameter
        if( !columns.isEmpty() )
        {
            // Parentheses are written whenever the list is non-empty, so a procedure with only
            // non-bindable entries gets "name()". With no entries at all, no parentheses are
            // written.
            boolean comma = false;
            builder.append( '(' );
            for( ColumnInfo parameter : columns )
            {
                // This must skip exactly the parameters that bindParameters skips, or the
                // placeholder count and the bind indexes no longer match.
                if( !isBindable( parameter ) )
                {
                    continue;
                }
                if( comma )
                {
                    builder.append( ',' );
                }
                builder.append( '?' );
                comma = true;
            }
            builder.append( ')' );
        }

        builder.append( '}' );

        callSql = builder.toString();
    }

    /**
     * Returns true if the parameter gets a placeholder in the call string.
     * 
     * @param info
     *            the parameter info
     * @return true for in, in/out and out parameters
     */
    private static boolean isBindable( ColumnInfo info )
    {
        // Return and result columns, and any other column type, get no placeholder.
        switch( info.getColumnType() )
        {
            case DatabaseMetaData.procedureColumnIn:
            case DatabaseMetaData.procedureColumnInOut:
            case DatabaseMetaData.procedureColumnOut:
                return true;
            default:
                return false;
        }
    }

    /**
     * Binds the parameter values and registers the output parameters. This
     * method searches all parameter values in the prompt fields.
     * 
     * @exception SQLException
     *                if a database problem occurs
     * @exception ReportException
     *                if no value was found for an input parameter
     */
    private void bindParameters() throws SQLException, ReportException
    {
        // JDBC parameter indexes start at 1. A return cursor takes index 1, which shifts every
        // bindable parameter up by one.
        int index = 1;

        if( hasReturnCursor )
        {
            // Oracle cursor type
            int cursorReturnCode = -10;

            if( BaseUtils.isInfo() )
            {
                BaseUtils.info( "output parameter ( " + index + "," + cursorReturnCode + ")" );
            }

            // The return cursor is registered as an out parameter of the Oracle cursor type.
            callableStatement.registerOutParameter( index++, cursorReturnCode );
        }

        // The index advances only for bindable parameters, in list order, mirroring the
        // placeholders written by buildSqlCall.
        for( ColumnInfo parameter : columns )
        {
            if( !isBindable( parameter ) )
            {
                continue;
            }
            boolean found = false;
            Object value = null;

            // Without prompt fields no value is found, so any non-cursor in or in/out parameter
            // fails.
            if( promptFields != null )
            {
                for( int j = 0; j < promptFields.length; j++ )
                {
                    PromptField promptField = promptFields[j];
                    TableSource[] srcs = promptField.getTableSources();
                    if( srcs != null )
                    {
                        String[] parameterNames = promptField.getStoredProceduresParameterNames();
                        // A prompt matches only when its first table source is this very instance
                        // (identity, not equals) and its first parameter name equals the parameter
                        // name exactly, case included. The first match wins.
                        if( parameterNames != null && srcs[0] == tableSource && parameter.getName().equals( parameterNames[0] ) )
                        {
                            // The value may be null, and a found null is bound as SQL NULL.
                            value = promptField.getValue();
                            found = true;
                            break;
                        }
                    }
                }
            }

            int dataType = parameter.getSqlType();

            // OTHER and the Oracle cursor type are bound as cursor
            if( dataType == java.sql.Types.OTHER || dataType == -10 )
            {
                dataType = -10;
                found = true;
            }
            // There are two separate switches so an in/out parameter is both bound and registered
            // at the same index.
            switch( parameter.getColumnType() )
            {
                case DatabaseMetaData.procedureColumnIn:
                case DatabaseMetaData.procedureColumnInOut:
                    if( found )
                    {
                        bindParameter( index, value, dataType, parameter.getScale() );
                    }
                    else
                    {
                        // An unmatched in or in/out parameter aborts before the statement runs.
                        throw ReportExceptionFactory.createReportException( ReportErrorCode.UnknownPrompt, parameter.getName() );
                    }
                    break;
            }
            switch( parameter.getColumnType() )
            {
                case DatabaseMetaData.procedureColumnInOut:
                case DatabaseMetaData.procedureColumnOut:
                    callableStatement.registerOutParameter( index, dataType );
                    break;
            }
            index++;
        }
    }

    /**
     * Set a parameter value and binds a parameter to the callable statement.
     * 
     * @param parameterIndex
     *            The index of the parameter {start with 1}.
     * @param value
     *            the value to set
     * @param dataType
     *            the data type of the parameter
     * @param precision
     *            the scale for decimal values.
     * @throws SQLException
     *             if a SQL problem occurred.
     * @throws ReportException
     *             if the value does not fit a date or time parameter.
     */
    private void bindParameter( int parameterIndex, Object value, int dataType, int precision ) throws SQLException, ReportException
    {
        if( BaseUtils.isInfo() )
        {
            BaseUtils.info( "set SP Parameter( No. " + parameterIndex + ", Value: " + value + ", DataType: " + dataType + ", Scale: " + precision + ")" );

        }

        // A null value is sent as setNull with the target type, including the cursor type.
        if( value != null )
        {
            switch( dataType )
            {
                case java.sql.Types.DATE:
                case java.sql.Types.TIME:
                case java.sql.Types.TIMESTAMP:
                // Oracle TIMESTAMPTZ / TIMESTAMPLTZ
                case -101:
                case -102:
                    // Timestamp, Date and Time all extend java.util.Date, so the specific checks
                    // must come before the generic one. A plain java.util.Date is sent as a
                    // java.sql.Date.
                    if( value instanceof java.sql.Timestamp )
                    {
                        callableStatement.setTimestamp( parameterIndex, (java.sql.Timestamp)value );
                    }
                    else if( value instanceof java.sql.Date )
                    {
                        callableStatement.setDate( parameterIndex, (java.sql.Date)value );
                    }
                    else if( value instanceof java.sql.Time )
                    {
                        callableStatement.setTime( parameterIndex, (java.sql.Time)value );
                    }
                    else if( value instanceof java.util.Date )
                    {
                        callableStatement.setDate( parameterIndex, new java.sql.Date( ((java.util.Date)value).getTime() ) );
                    }
                    else
                    {
                        // the value can not be converted to a date or time type
                        throw ReportExceptionFactory.createReportException( ReportErrorCode.IllegalSprocType, dataType == java.sql.Types.TIMESTAMP ? " TIMESTAMP "
                                : dataType == java.sql.Types.TIME ? " TIME " : " DATE ", value + "/" + value.getClass() );
                    }
                    break;

                case Types.INTEGER:
                    // String values are parsed, and text that cannot be parsed throws
                    // NumberFormatException. Other values must be Numbers.
                    if( value instanceof String )
                    {
                        callableStatement.setInt( parameterIndex, Integer.parseInt( (String)value ) );
                    }
                    else
                    {
                        // intValue truncates, so 3.9 becomes 3.
                        callableStatement.setInt( parameterIndex, ((Number)value).intValue() );
                    }
                    break;

                case Types.BIGINT:
                    if( value instanceof String )
                    {
                        callableStatement.setLong( parameterIndex, Long.parseLong( (String)value ) );
                    }
                    else
                    {
                        callableStatement.setLong( parameterIndex, ((Number)value).longValue() );
                    }
                    break;

                case Types.DECIMAL:
                case Types.NUMERIC:
                    if( value instanceof String )
                    {
                        // Text keeps its own scale; only numeric values are rounded to the
                        // parameter scale.
                        callableStatement.setBigDecimal( parameterIndex, new BigDecimal( (String)value ) );
                    }
                    else
                    {
                        // Numbers are rounded half-up to the parameter scale. For example, 12.5
                        // with scale 0 becomes 13, 1.25 with scale 1 becomes 1.3, and -1.25 with
                        // scale 1 becomes -1.3.
                        BigDecimal bigDecimal = new BigDecimal( ((Number)value).doubleValue() ).setScale( precision, BigDecimal.ROUND_HALF_UP );
                        callableStatement.setBigDecimal( parameterIndex, bigDecimal );

                    }
                    break;

                case Types.SMALLINT:
                    if( value instanceof String )
                    {
                        callableStatement.setShort( parameterIndex, Short.parseShort( (String)value ) );
                    }
                    else
                    {
                        // shortValue keeps the low 16 bits, so 40000 becomes -25536.
                        callableStatement.setShort( parameterIndex, ((Number)value).shortValue() );
                    }
                    break;

                case Types.DOUBLE:
                    if( value instanceof String )
                    {
                        callableStatement.setDouble( parameterIndex, Double.valueOf( (String)value ).doubleValue() );
                    }
                    else
                    {
                        callableStatement.setDouble( parameterIndex, ((Number)value).doubleValue() );
                    }
                    break;

                case Types.REAL:
                case Types.FLOAT:
                    if( value instanceof String )
                    {
                        callableStatement.setFloat( parameterIndex, Float.valueOf( (String)value ).floatValue() );
                    }
                    else
                    {
                        callableStatement.setFloat( parameterIndex, ((Number)value).floatValue() );
                    }
                    break;

                case Types.TINYINT:
                    if( value instanceof String )
                    {
                        callableStatement.setByte( parameterIndex, Byte.parseByte( (String)value ) );
                    }
                    else
                    {
                        // byteValue keeps the low 8 bits, so 200 becomes -56.
                        callableStatement.setByte( parameterIndex, ((Number)value).byteValue() );
                    }
                    break;

                case Types.BIT:
                    if( value instanceof String )
                    {
                        // Only "true", in any case, gives true. Text such as "1" or "yes" binds
                        // false. Non-String values must be Booleans.
                        callableStatement.setBoolean( parameterIndex, Boolean.valueOf( (String)value ).booleanValue() );
                    }
                    else
                    {
                        callableStatement.setBoolean( parameterIndex, ((Boolean)value).booleanValue() );
                    }
                    break;
                default:
                    // All other types, including a cursor type with a non-null value, are sent as
                    // text.
                    callableStatement.setString( parameterIndex, value.toString() );
                    break;
            }
        }
        else
        {
            callableStatement.setNull( parameterIndex, dataType );
        }
    }

    /**
     * Execute the Procedure with supplied parameter and returns a result set
     * with the result cursor. This method sets the Variables callableStatement,
     * and resultSet used by close.
     * 
     * @return the result set for the Result cursor.
     * 
     * @throws SQLException
     *             if the driver has a problem with the SQL
     * @throws ReportException
     *             if a report specific problem occurs.
     */
    public @Nonnull ResultSet executeQuery() throws SQLException, ReportException
    {
        // This loads or reuses the parameter list and sets hasReturnCursor, and buildSqlCall
        // depends on both.
        List<ColumnInfo> columns = getColumns();

        // Build the procedure callString
        buildSqlCall();

        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( callSql );
        }

        // The statement and result set are owned by this reader and released by close(), so the
        // returned result set is unusable after close.
        callableStatement = connection.prepareCall( callSql );

        // limit the rows returned by the server
        if( maxRows > 0 )
        {
            // A rejected limit is ignored and the rows are then not limited. A maxRows of 0 or
            // less leaves the driver default.
            try
            {
                callableStatement.setMaxRows( maxRows );
            }
            catch( SQLException e )
            {
                // not every callable statement supports the setMaxRows() method
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( e );
                }
            }
        }

        // Binding must come after prepareCall and before execution.
        bindParameters();

        resultSet = callableStatement.executeQuery();

        if( jdbcData instanceof DatabaseOracle )
        {
            // without a return cursor the first cursor parameter that
            // returns a result set holds the result
            DatabaseOracle dbOracle = (DatabaseOracle)jdbcData;

            if( !hasReturnCursor )
            {
                // The first cursor parameter whose value is a ResultSet replaces the result. If
                // there is none, the result of executeQuery is kept.
                for( int i = 0; i < columns.size(); i++ )
                {
                    ColumnInfo pi = columns.get( i );
                    if( dbOracle.isCursor( pi.getSqlType() ) )
                    {
                        Object o = callableStatement.getObject( i + 1 );
                        if( o instanceof ResultSet )
                        {
                            resultSet = (ResultSet)o;
                            break;
                        }
                    }
                }
            }
            else
            {
                // the return cursor is the first parameter
                resultSet = (ResultSet)callableStatement.getObject( 1 );
            }

        }

        return resultSet;
    }

    /**
     * Closes the result set and the callable statement.
     */
    @Override
    public void close()
    {
        // The result set is closed before its statement. Errors are only logged, and the fields
        // are cleared so repeated calls do nothing.
        if( resultSet != null )
        {
            try
            {
                resultSet.close();
            }
            catch( SQLException e )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( e );
                }
            }
            resultSet = null;
        }
        if( callableStatement != null )
        {
            try
            {
                callableStatement.close();
            }
            catch( SQLException e )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( e );
                }
            }
            callableStatement = null;
        }
    }

    /**
     * The maximum rows to read
     * 
     * @param maxRows
     */
    public void setMaxRows( int maxRows )
    {
        // A value of 0 or less applies no row limit.
        this.maxRows = maxRows;
    }

    /**
     * Sets the procedure parameters from the given parameter list.
     * 
     * @param parameterList
     *            the parameters of the procedure
     * @return this ProcedureReader
     */
    public ProcedureReader setParameters( ParameterList parameterList )
    {
        // create new columns and modify cursor parameters
        List<ColumnInfo> columns = new ArrayList<>( parameterList.paramCount() );

        // The list built here replaces any metadata-read columns. Non-return cursors become out
        // parameters of the Oracle cursor type, but only on Oracle, since isCursorType is false
        // elsewhere.
        for( int i = 0; i < parameterList.paramCount(); i++ )
        {
            ParameterList.Parameter parameter = parameterList.elementAt( i );
            int sqlType = parameter.getDataType();
            int columnType = parameter.getColumnType();

            // A cursor that is not the return value is treated as output
            // parameter of the Oracle cursor type
            if( isCursorType( sqlType ) )
            {
                if( columnType != DatabaseMetaData.procedureColumnReturn )
                {
                    columnType = DatabaseMetaData.procedureColumnOut;
                    sqlType = -10;
                }
            }

            int type = DatabaseTables.mapSqlTypeToCCType( sqlType );
            columns.add( new ColumnInfo( parameter.getName(), type, columnType, sqlType, parameter.getScale() ) );
        }
        this.columns = columns;
        // The return cursor flag comes from the list itself, not from a return column within it.
        this.hasReturnCursor = parameterList.hasReturnCursor();

        return this;
    }
}
