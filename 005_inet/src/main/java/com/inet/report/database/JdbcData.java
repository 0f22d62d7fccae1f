package com.inet.report.database;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportHelpers;
import com.inet.report.TableSource;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.i18n.ReportErrorCode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Data factory that uses JDBC for the data access. Calls need to be implemented to get metadata from the JDBC driver.
 */
@PublicApi
public abstract class JdbcData extends BaseDataFactory
{
    /**
     * Creates a TableData from a ResultSet that was created in the table source in
     * {@link TableSource#getResultSet()}.
     *
     * @see BaseDataFactory#getTableSourceData(TableSource)
     */
    @Override
    @Nonnull
    public TableData getTableSourceData( TableSource ts ) throws ReportException
    {
        try
        {
            // The statement is taken from this result set, so closing the TableData also closes
            // it.
            return new TableData( ts.getResultSet() );
        }
        catch( SQLException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getReportDataPerInstance()
    {
        // Per the DataFactory contract, true means the records are loaded through fetchData.
        return true;
    }

    /**
     * Gets information for all tables in a database.
     */
    @Override
    @Nonnull
    public Map<String, TableSourceInfo> getTableSourceInfos( Datasource datasource,
                                                             String catalog ) throws ReportException
    {
        // Keyed by qualified name, so a later entry with the same name replaces an earlier one.
        HashMap<String, TableSourceInfo> list = new HashMap<String, TableSourceInfo>();
        try
        {
            ResultSet rs = queryTableSources( datasource, catalog );
            // If nothing is found for the given catalog, the query runs once more without a
            // catalog. The first result set is closed before it is replaced.
            boolean next = rs.next();
            if( !next )
            {
                rs.close();
                rs = queryTableSources( datasource, null ); // try again without catalog
                next = rs.next();
            }

            if( next )
            {
                // A do-while loop is used because the rs.next() above already moved to the first
                // row.
                do
                {
                    String cat = rs.getString( 1 );
                    String sch = rs.getString( 2 );
                    String name = rs.getString( 3 );
                    String type = rs.getString( 4 );
                    int typei;
                    // Only views, tables and system tables are kept. In a do-while, continue still
                    // evaluates rs.next() in the condition, so a skipped row moves on to the next
                    // one.
                    if( "VIEW".equals( type ) )
                    {
                        typei = TableSourceInfo.TYPE_VIEW;
                    }
                    else if( "TABLE".equals( type ) )
                    {
                        typei = TableSourceInfo.TYPE_TABLE;
                    }
                    else if( "SYSTEM TABLE".equals( type ) )
                    {
                        typei = TableSourceInfo.TYPE_SYSTEM_TABLE;
                    }
                    else
                    {
                        // we handle only tables and views
                        continue;
                    }
                    TableSourceInfo tsi = new TableSourceInfo( cat, sch, name, typei );
                    list.put( tsi.getName(), tsi );
                }
                while( rs.next() );
            }
            rs.close();

            try
            {
                // Procedures are queried with the original catalog, not the fallback without a
                // catalog.
                rs = queryProcedures( datasource, catalog );
                while( rs.next() )
                {
                    String cat = rs.getString( 1 );
                    String sch = rs.getString( 2 );
                    String name = rs.getString( 3 );
                    TableSourceInfo tsi = new TableSourceInfo( cat, sch, name, TableSourceInfo.TYPE_SPROC );
                    // A procedure never replaces a table or view that has the same qualified name.
                    if( list.get( tsi.getName() ) == null )
                    {
                        list.put( tsi.getName(), tsi );
                    }
                }
                rs.close();
            }
            catch( Exception e )
            {
                // Any failure while reading procedures is only logged, so the tables and views
                // found so far are still returned.
                BaseUtils.info( "procedures not supported by this datasource: " + e );
            }
        }
        catch( SQLException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        return list;
    }

    /**
     * Gets all columns in the table source.
     */
    @Override
    public List<ColumnInfo> getColumns( TableSource ts ) throws ReportException
    {
        // The connection is closed on every exit, including exceptions. The driver major version
        // is passed on to resolveColumnName.
        try( Connection con = ts.getDatasource().getConnection() )
        {
            int driverMajorVersion = con.getMetaData().getDriverMajorVersion();

            int type = ts.getType();
            List<ColumnInfo> list;
            switch( type )
            {
                case 2:
                    // Only one row is requested. Columns come first from the call, and then the
                    // executed result set adds its own.
                    try( StoredProcedureCall call = new StoredProcedureCall( this, con, ts ) )
                    {
                        call.setPromptFields( ReportHelpers.getParameterValues( ReportHelpers.getReportContext( ts ) ) );
                        call.setMaxRows( 1 );
                        list = call.getColumns();
                        try
                        {
                            addColumns( call.execute(), list, driverMajorVersion, ts );
                        }
                        catch( ReportException ex )
                        {
                            // ignore missing prompt values at this stage because a StoredProcedureCall can detect the
                            // columns even when some prompt values are missing
                            if( ex.getErrorCode() != ReportErrorCode.UnknownPrompt.getErrorCodeNumber() )
                            {
                                throw ex;
                            }
                        }
                    }
                    break;
                case 1:
                case 3:
                    list = new ArrayList<ColumnInfo>();
                    String sql;
                    // For type 3 the source SQL with prompt values is rewritten to return no rows.
                    // Otherwise WHERE 1=0 reads only the table's metadata.
                    if( type == 3 )
                    {
                        sql = DatabaseTables.changeWhereToNoRows( ts.getSqlWithPromptFieldValues() );
                    }
                    else
                    {
                        String tableSql = buildTableSql( ts, getConfiguration().isUseEscapeEverything() );
                        sql = "SELECT * FROM " + tableSql + " WHERE 1=0";
                    }
                    try( Statement statement = con.createStatement() )
                    {
                        try
                        {
                            // A driver that rejects setMaxRows is only logged in debug mode, and
                            // the query still runs.
                            statement.setMaxRows( 1 );
                        }
                        catch( SQLException e )
                        {
                            if( BaseUtils.isDebug() )
                            {
                                BaseUtils.debug( e );
                            }
                        }
                        try( ResultSet rs = DataFactoryUtils.executeQuery2( statement, sql, null ) )
                        {
                            addColumns( rs, list, driverMajorVersion, ts );
                        }
                    }
                    break;
                default:
                    // Any other source type is rejected.
                    throw new IllegalStateException( "Not supported source type: " + type );
            }
            return list;
        }
        catch( SQLException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    private void addColumns( ResultSet set, List<ColumnInfo> list, int driverMajorVersion, TableSource tableSource )
                    throws SQLException
    {
        ResultSetMetaData metaData = set.getMetaData();
        int count = metaData.getColumnCount();
        // JDBC columns are 1-based, while resolveColumnName gets a 0-based position. The first
        // column is i = 1, which is position 0.
        for( int i = 1; i <= count; i++ )
        {
            String colName = metaData.getColumnName( i );
            String name = resolveColumnName( colName, metaData.getColumnLabel( i ), driverMajorVersion, tableSource, i - 1 );
            // Only the name and mapped type are kept, so sql type and scale stay 0.
            int type = DatabaseTables.mapSqlTypeToCCType( metaData.getColumnType( i ) );
            list.add( new ColumnInfo( name, type ) );
        }
    }

    /**
     * Query all table sources in a database. This may return views and/or tables.
     *
     * @param datasource the datasource to query (may be shared between threads)
     * @param schema the database schema to use
     * @return a {@link ResultSet} with the columns catalog, schema, name and type
     * @throws SQLException in case of problems.
     * @see #getTableSourceInfos(Datasource, String)
     */
    protected abstract ResultSet queryTableSources( Datasource datasource, String schema )
                    throws SQLException, ReportException;

    /**
     * Query all stored procedures in a database.
     *
     * @param datasource the datasource to query (may be shared between threads)
     * @param schema the database schema to use
     * @return a {@link ResultSet} with the columns catalog, schema and name
     * @throws SQLException in case of problems.
     * @see #getTableSourceInfos(Datasource, String)
     */
    protected abstract ResultSet queryProcedures( Datasource datasource, String schema )
                    throws SQLException, ReportException;

    /**
     * @param datasource the datasource to query (may be shared between threads)
     * @param schema the db schema
     * @param table the table or view
     * @param procedure the name of the procedure
     * @return a {@link ResultSet} to all columns
     * @throws SQLException in case of problems.
     */
    protected abstract ResultSet queryColumns( Datasource datasource, String schema, String table, String procedure )
                    throws SQLException, ReportException;

    /**
     * Some {@link DataFactory} may place some different value for a column name than the JDBC driver reports.
     * <p>
     * The default implementation return always the original columnName.
     *
     * @param columnName from {@link ResultSetMetaData#getColumnName(int)}.
     * @param label the label or alias from {@link ResultSetMetaData#getColumnLabel(int)}.
     * @param driverMajorVersion the {@link DatabaseMetaData#getDriverMajorVersion()}.
     * @param tableSource the table source for which the table is read
     * @param columnPosition the zero based column position
     * @return the column name to use
     */
    protected String resolveColumnName( String columnName,
                                        String label,
                                        int driverMajorVersion,
                                        TableSource tableSource,
                                        int columnPosition )
    {
        // The default keeps the driver's column name and ignores the label.
        return columnName;
    }

    /**
     * Provides the table name part of the SQL for the {@link TableSource}.
     *
     * @param tableSource the table source
     * @param useEscapeEverything if table and column names are escaped
     * @return the table part of the SQL
     */
    protected abstract String buildTableSql( TableSource tableSource, boolean useEscapeEverything );

    /**
     * Subclasses supply the database specific {@link SqlSyntax}.
     *
     * @return the database specific {@link SqlSyntax}
     */
    public abstract SqlSyntax getSqlSyntax();
}
