/*
 * Builds and runs a JDBC callable statement for the stored procedure named by a TableSource.
 * Parameter metadata comes either lazily from jdbcData.queryColumns through getColumns, or up
 * front from setParameters. execute then builds the call escape string, prepares the statement,
 * binds prompt values, registers out parameters and runs it. For an OracleDatabase it takes the
 * result set from a cursor parameter. The columns list and hasOutCursor are shared by buildSql and
 * bindParameters, which must agree on placeholder positions; close releases the result set and
 * statement afterwards.
 */
package com.inet.report.database;

import com.inet.report.BaseUtils;
import com.inet.report.Database;
import com.inet.report.DatabaseTables;
import com.inet.report.OracleDatabase;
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
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A stored procedure call
 */
public class StoredProcedureCall implements AutoCloseable
{
    private final JdbcData jdbcData;
    private final Connection connection;
    private final TableSource tableSource;
    /**
     * Null until getColumns or setParameters fills it; its order is the procedure's parameter
     * order and decides every placeholder position.
     */
    private List<ColumnInfo> columns;
    private PromptField[] promptFields;
    /**
     * When true, buildSql emits a leading "?=" and bindParameters reserves position 1, shifting
     * every other parameter by one.
     */
    private boolean hasOutCursor;
    private String sql;
    private CallableStatement callStatement;
    private ResultSet resultSet;
    /**
     * Only a positive value is passed to the statement; zero, the default, leaves the driver's
     * limit untouched.
     */
    private int maxRows;
    private boolean isOracle;

    /**
     * @param jdbcData dataFactory
     * @param con Connection
     * @param tableSource TableSource
     * @throws SQLException SQLException
     */
    public StoredProcedureCall( JdbcData jdbcData, Connection con, TableSource tableSource )
        throws SQLException
    {
        this.jdbcData = jdbcData;
        this.connection = con;
        this.tableSource = tableSource;
        // Cursor handling in isCursorType is only enabled when the driver's product name contains
        // "oracle", compared case-insensitively.
        this.isOracle = con.getMetaData().getDatabaseProductName().toLowerCase().contains( "oracle" ); //$NON-NLS-1$
    }

    /**
     * Gets the columns/parameters.
     *
     * @return the column data
     * @throws SQLException SQLException
     * @throws ReportException ReportException
     */
    public List<ColumnInfo> getColumns()
        throws SQLException, ReportException
    {
        // Skipped when setParameters has already assigned the columns, so no metadata query is
        // made in that case.
        if( columns == null )
        {
            loadColumns();
        }
        return columns;
    }

    /**
     * Sets the prompt fields for parametrizing the stored procedure.
     *
     * @param promptFields the prompt fields
     * @return the StoredProcedureCall
     */
    public StoredProcedureCall setPromptFields( PromptField[] promptFields )
    {
        this.promptFields = promptFields;
        return this;
    }

    private void loadColumns()
        throws SQLException, ReportException
    {
        // Get metadata for called parameter only once
        columns = new ArrayList<ColumnInfo>();
        // Splits at dots unless escape-everything is on: "CAT.SCH.PROC" gives [CAT, SCH, PROC],
        // "SCH.PROC" gives [null, SCH, PROC], "PROC" gives [null, null, PROC].
        String[] names = DataFactoryUtils.splitQualifiedName( jdbcData.getConfiguration(),
            tableSource.getDatabaseIdentifier() );
        String procName = names[2];

        ResultSet rs = jdbcData.queryColumns( tableSource.getDatasource(), names[0], names[1], procName );

        // Metadata rows are read by position as name (4), parameter kind (5), SQL type (6) and
        // scale (10), so queryColumns must return that column layout.
        while( rs.next() )
        {
            final String columnName = rs.getString( 4 );
            int type = rs.getInt( 5 );
            final int sqlType = rs.getInt( 6 );
            final int scale = rs.getInt( 10 );
            int columnTypeCR = DatabaseTables.mapSqlTypeToCCType( sqlType );

            // Check for CURSOR type
            if( isCursorType( sqlType ) )
            {
                // A returned cursor stays in the list as a return column, which needsBinding
                // skips, while any other cursor parameter is forced to OUT so it gets a
                // placeholder and is registered.
                if( type == DatabaseMetaData.procedureColumnReturn )
                {
                    // Stored Procedure returns a cursor type.
                    hasOutCursor = true;
                }
                else
                {
                    type = DatabaseMetaData.procedureColumnOut;
                }
            }
            columns.add( new ColumnInfo( columnName, columnTypeCR, type, sqlType, scale ) );
        }
        rs.close();
    }

    private boolean isCursorType( final int sqlType )
    {
        // The cast to Database is only evaluated when isOracle is true, because of the
        // short-circuit.
        return isOracle && ((Database)jdbcData).isCursor( sqlType ); // cursor parameters are only handled for Oracle
    }

    private void buildSql()
        throws SQLException
    {
        StringBuilder b = new StringBuilder();
        // Example: a returned cursor plus one IN and one OUT parameter yields "{?=call
        // NAME(?,?)}"; with no columns at all it yields "{call NAME}", and with columns but none
        // bindable "{call NAME()}".
        b.append( '{' );
        try
        {
            // a returned cursor is bound as first parameter
            if( hasOutCursor )
            {
                b.append( "?=" ); //$NON-NLS-1$
            }
        }
        catch( Exception e )
        {
            if( BaseUtils.isDebug() )
                BaseUtils.debug( e );
        }

        // The name is requalified here rather than reusing the split parts, honouring the
        // escape-everything setting.
        String storedProcName = jdbcData.getQualifiedName( tableSource, jdbcData.getConfiguration().isUseEscapeEverything() );
        b.append( "call " ) //$NON-NLS-1$
            .append( storedProcName );

        if( !columns.isEmpty() )
        {
            b.append( '(' );
            boolean firstColumn = true;
            for( ColumnInfo column : columns )
            {
                // Just deal with IN/OUT/INOUT.
                if( needsBinding( column ) )
                {
                    if( !firstColumn )
                    {
                        b.append( ',' );
                    }
                    b.append( '?' );
                    firstColumn = false;
                }
            }
            b.append( ')' );
        }
        b.append( '}' );
        sql = b.toString();
    }

    /**
     * Only IN, INOUT and OUT columns get a placeholder; return, result and unknown kinds are
     * skipped both here and in bindParameters.
     */
    private static boolean needsBinding( ColumnInfo column )
    {
        //we proceed only procedure parameters, which must be bound, other ignored
        switch( column.getColumnType() )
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
     * Binds the parameters.
     *
     * @throws SQLException SQLException
     * @throws ReportException ReportException
     */
    private void bindParameters()
        throws SQLException, ReportException
    {
        // cols comes in SProc definition order
        int paramNumber = 1;
        if( hasOutCursor )
        {
            if( BaseUtils.isInfo() )
            {
                BaseUtils.info( "output parameter ( " + paramNumber + "," + -10 + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // The returned cursor is registered as type -10 at position 1, matching the "?=" that
            // buildSql placed first.
            callStatement.registerOutParameter( paramNumber++, -10 );
        }

        for( ColumnInfo column : columns )
        {
            if( !needsBinding( column ) )
            {
                continue;
            }
            // Stays null if no prompt matches, which later leads to setNull or to an error,
            // depending on type and kind.
            Object value = null;
            boolean isSet = false;

            // prompting or fixed parameter
            if( promptFields != null )
            {
                // The first prompt with a table source that is this same object and whose
                // parameter name at that position equals the column name supplies the value.
                // That value may be null.
                for( int i = 0; i < promptFields.length; i++ )
                {
                    PromptField field = promptFields[i];
                    TableSource[] tableSources = field.getTableSources();
                    if( tableSources != null )
                    {
                        // get stored procedure parameter name
                        final String[] paramNames = field.getStoredProceduresParameterNames();
                        if( paramNames != null )
                        {
                            // Table sources are compared by identity, and the scan stops at the
                            // shorter of the two parallel arrays or at the first match.
                            for( int j = 0; j < tableSources.length && j < paramNames.length && !isSet; j++ )
                            {
                                if( tableSources[j] == tableSource && column.getName().equals( paramNames[j] ) )
                                {
                                    value = field.getValue();
                                    isSet = true;
                                }
                            }
                            if( isSet )
                            {
                                break;
                            }
                        }
                    }
                }
            }

            // OTHER and -10 are bound as type -10 and need no prompt value
            final int dataType;
            // Columns of type OTHER or -10 count as set even without a prompt, so an IN parameter
            // of that type is bound as null rather than failing.
            int fixedType = column.getSqlType();
            if( fixedType == Types.OTHER || fixedType == -10 )
            {
                dataType = -10;
                isSet = true;
            }
            else
            {
                dataType = fixedType;
            }
            switch( column.getColumnType() )
            {
                case DatabaseMetaData.procedureColumnIn:
                case DatabaseMetaData.procedureColumnInOut:
                    if( !isSet )
                    {
                        // An IN or INOUT parameter with no matching prompt, and not of type OTHER
                        // or -10, aborts the call with UnknownPrompt naming the column.
                        throw ReportExceptionFactory.createReportException( ReportErrorCode.UnknownPrompt,
                            column.getName() );
                    }
                    setParameter( paramNumber, value, dataType, column.getScale() );
                    break;
                default:
                    break;
            }
            // INOUT parameters pass through both switches: they get a value above and are
            // registered as output here.
            switch( column.getColumnType() )
            {
                case DatabaseMetaData.procedureColumnOut:
                case DatabaseMetaData.procedureColumnInOut:
                    callStatement.registerOutParameter( paramNumber, dataType );
                    break;
                default:
                    break;
            }
            // Incremented only for columns that got a placeholder, so positions stay in step with
            // the question marks from buildSql.
            paramNumber++;
        }
    }

    private void setParameter( final int paramNumber, final Object value, final int dataType, final int scale )
        throws SQLException, ReportException
    {
        if( BaseUtils.isInfo() )
        {
            BaseUtils.info( "set SP Parameter( No. " + paramNumber + ", Value: " //$NON-NLS-1$ //$NON-NLS-2$
                + value + ", DataType: " + dataType + ", Scale: " + scale + ")" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        // A null value is bound with setNull using the resolved SQL type; every other branch
        // converts by type.
        if( value != null )
        {
            switch( dataType )
            {
                case Types.BIGINT:
                    // String values are parsed, and text that is not a number surfaces as a
                    // NumberFormatException from the parse call.
                    if( value instanceof String )
                    {
                        callStatement.setLong( paramNumber, Long.parseLong( (String)value ) );
                    }
                    else
                    {
                        callStatement.setLong( paramNumber, ((Number)value).longValue() );
                    }
                    break;
                case Types.DECIMAL:
                case Types.NUMERIC:
                    if( value instanceof String )
                    {
                        callStatement.setBigDecimal( paramNumber, new BigDecimal( (String)value ) );
                    }
                    else
                    {
                        // Numbers go through double and are rounded half-up to the column scale,
                        // e.g. 3.14159 with scale 2 binds 3.14.
                        callStatement.setBigDecimal( paramNumber, new BigDecimal( ((Number)value).doubleValue() )
                            .setScale( scale, BigDecimal.ROUND_HALF_UP ) );
                    }
                    break;
                case Types.INTEGER:
                    if( value instanceof String )
                    {
                        callStatement.setInt( paramNumber, Integer.parseInt( (String)value ) );
                    }
                    else
                    {
                        callStatement.setInt( paramNumber, ((Number)value).intValue() );
                    }
                    break;
                case Types.BIT:
                    if( value instanceof String )
                    {
                        callStatement.setBoolean( paramNumber, Boolean.valueOf( (String)value ).booleanValue() );
                    }
                    else
                    {
                        // Non-string values must be Boolean here; any other object fails the cast.
                        callStatement.setBoolean( paramNumber, ((Boolean)value).booleanValue() );
                    }
                    break;
                case Types.TINYINT:
                    if( value instanceof String )
                    {
                        callStatement.setByte( paramNumber, Byte.parseByte( (String)value ) );
                    }
                    else
                    {
                        callStatement.setByte( paramNumber, ((Number)value).byteValue() );
                    }
                    break;
                case Types.SMALLINT:
                    if( value instanceof String )
                    {
                        callStatement.setShort( paramNumber, Short.parseShort( (String)value ) );
                    }
                    else
                    {
                        callStatement.setShort( paramNumber, ((Number)value).shortValue() );
                    }
                    break;
                case Types.FLOAT:
                case Types.REAL:
                    if( value instanceof String )
                    {
                        callStatement.setFloat( paramNumber, Float.valueOf( (String)value ).floatValue() );
                    }
                    else
                    {
                        callStatement.setFloat( paramNumber, ((Number)value).floatValue() );
                    }
                    break;

                case Types.DOUBLE:
                    if( value instanceof String )
                    {
                        callStatement.setDouble( paramNumber, Double.valueOf( (String)value ).doubleValue() );
                    }
                    else
                    {
                        callStatement.setDouble( paramNumber, ((Number)value).doubleValue() );
                    }
                    break;

                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                case -101: // Oracle TIMESTAMP WITH TIME ZONE
                case -102: // Oracle TIMESTAMP LOCAL TIME ZONE
                {
                    // Timestamp, java.sql.Date and Time are subclasses of java.util.Date, so they
                    // are tested first; any remaining java.util.Date is bound as a SQL date built
                    // from its milliseconds.
                    if( value instanceof Timestamp )
                    {
                        callStatement.setTimestamp( paramNumber, (Timestamp)value );
                    }
                    else if( value instanceof java.sql.Date )
                    {
                        callStatement.setDate( paramNumber, (java.sql.Date)value );
                    }
                    else if( value instanceof Time )
                    {
                        callStatement.setTime( paramNumber, (Time)value );
                    }
                    else if( value instanceof java.util.Date )
                    {
                        callStatement.setDate( paramNumber, new java.sql.Date( ((java.util.Date)value).getTime() ) );
                    }
                    else
                    {
                        // The message labels TIMESTAMP and TIME types by name; DATE and the two
                        // Oracle zone types all read as DATE.
                        throw ReportExceptionFactory.createReportException( ReportErrorCode.IllegalSprocType,
                            dataType == Types.TIMESTAMP
                                ? " TIMESTAMP "
                                : dataType == Types.TIME ? " TIME " : " DATE ", value + "/" + value.getClass() ); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    break;
                }
                default:
                    // Any type without its own case, such as character types, is bound as the
                    // value's string form.
                    callStatement.setString( paramNumber, value.toString() );
                    break;
            }
        }
        else
        {
            callStatement.setNull( paramNumber, dataType );
        }
    }

    /**
     * Executes the stored procedure call.
     *
     * @return a ResultSet returned from the procedure call
     * @throws SQLException SQLException
     * @throws ReportException ReportException
     */
    @Nonnull
    public ResultSet execute()
        throws SQLException, ReportException
    {
        // Columns must be loaded before buildSql and bindParameters, which both iterate them.
        List<ColumnInfo> cols = getColumns();

        buildSql();

        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( sql );
        }
        // A new statement is prepared on every execute and stored in the field, so close releases
        // only the latest one.
        callStatement = connection.prepareCall( sql );
        if( maxRows > 0 )
        {
            try
            {
                // Drivers that reject the row limit only log the error; the call still runs
                // without the limit.
                callStatement.setMaxRows( maxRows );
            }
            catch( SQLException ex )
            {
                // setting the max rows is optional
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( ex );
                }
            }
        }
        // Binding must follow prepareCall, since it writes into callStatement.
        bindParameters();
        // For Oracle this result set may be replaced below by a cursor read from a parameter.
        resultSet = callStatement.executeQuery();

        // for Oracle a returned cursor is read from the parameter values
        if( jdbcData instanceof OracleDatabase )
        {
            OracleDatabase oracleDB = (OracleDatabase)jdbcData;
            // Without a returned cursor, the first column whose SQL type is a cursor and whose
            // value at position i+1 is a ResultSet supplies the rows.
            if( !hasOutCursor )
            {
                for( int i = 0; i < cols.size(); i++ )
                {
                    if( oracleDB.isCursor( cols.get( i ).getSqlType() )
                        && callStatement.getObject( i + 1 ) instanceof ResultSet )
                    {
                        resultSet = (ResultSet)callStatement.getObject( i + 1 );
                        break;
                    }
                }
            }
            else
            {
                // With a returned cursor, its rows come from position 1, where bindParameters
                // registered it.
                resultSet = (ResultSet)callStatement.getObject( 1 );
            }
        }
        return resultSet;
    }

    /**
     * Closes the resultSet and callStatement.
     */
    @Override
    public void close()
    {
        // The result set is closed before its statement, and both fields are nulled so a second
        // close does nothing.
        if( resultSet != null )
        {
            try
            {
                resultSet.close();
            }
            catch( SQLException e )
            {
                if( BaseUtils.isDebug() )
                    BaseUtils.debug( e );
            }
            resultSet = null;
        }
        if( callStatement != null )
        {
            try
            {
                callStatement.close();
            }
            catch( SQLException e )
            {
                if( BaseUtils.isDebug() )
                    BaseUtils.debug( e );
            }
            callStatement = null;
        }
    }

    /**
     * sets maximum numbers of rows, which be returned
     * 
     * @param maxRows the max rows
     */
    public void setMaxRows( int maxRows )
    {
        this.maxRows = maxRows;
    }

    /**
     * Sets the parameters for the query.
     * 
     * @param params parameters
     * @return the StoredProcedureCall
     */
    public StoredProcedureCall setParameters( ParameterList params )
    {
        // Replaces any loaded metadata, so getColumns will not query the database; entries are
        // taken in list order.
        ArrayList<ColumnInfo> cols = new ArrayList<ColumnInfo>( params.paramCount() );
        for( int i = 0; i < params.paramCount(); i++ )
        {
            ParameterList.Parameter param = params.elementAt( i );
            int sqlType = param.getDataType();
            int paramType = param.getParamType();

            // Check for CURSOR type
            if( isCursorType( sqlType ) )
            {
                // Non-return cursor parameters become OUT of type -10, matching the way
                // bindParameters registers that type.
                if( paramType != DatabaseMetaData.procedureColumnReturn )
                {
                    paramType = DatabaseMetaData.procedureColumnOut;
                    sqlType = -10;
                }
            }
            int crxType = DatabaseTables.mapSqlTypeToCCType( sqlType );
            cols.add( new ColumnInfo( param.getParamName(), crxType, paramType, sqlType, param.getScale() ) );
        }
        columns = cols;
        // The return-cursor flag comes from the list itself, not from any return-kind entry, so
        // the two must agree for positions to line up.
        hasOutCursor = params.hasReturnCursor();
        return this;
    }
}
