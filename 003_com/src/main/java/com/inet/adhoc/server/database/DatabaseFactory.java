package com.inet.adhoc.server.database;

import com.inet.adhoc.base.model.DatabaseEntryPath;
import com.inet.adhoc.base.model.DatabaseVO;
import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.JoinVO;
import com.inet.adhoc.base.model.Parameter;
import com.inet.adhoc.base.model.PasswordData;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.io.RequiresPasswordException;
import com.inet.adhoc.server.handler.DatasourcePageHandler;
import com.inet.adhoc.server.handler.PageHandlerUtilities;
import com.inet.adhoc.server.handler.PageSettings;
import com.inet.adhoc.server.handler.ReportState;
import com.inet.adhoc.server.handler.TablePageHandler;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.Section;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.c;
import com.inet.report.ee;
import com.inet.report.ef;
import com.inet.report.i18n.ErrorCode;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A factory to read fields of table sources.
 */
public class DatabaseFactory
{

    /**
     * Liest aus den Datenbankfeldern des Uebergebenen Tablesources die Felder
     * aus und packt die Definitionen in eine List von FiledVO.
     * 
     * @param tables
     *            Liste von TableSourceVO.
     * @return Liste von FieldVO.
     * @throws ReportException
     */
    public List<FieldVO> getTableSourceFields( List<TableSourceVO> tables, PasswordData session )
        throws ReportException
    {
        // Both arguments are required. An empty table list returns an empty field list.
        if( session == null )
        {
            throw new IllegalArgumentException( "Parameter 'session' is null." );
        }
        if( tables == null )
        {
            throw new IllegalArgumentException( "Parameter 'tables' is null." );
        }
        List<FieldVO> fields = new ArrayList<FieldVO>();
        // One engine is shared by all tables, so tables that name the same datasource reuse a
        // single Datasource and its password.
        Engine engine = RDC.createEmptyEngine();
        DatabaseTables dbt = engine.getDatabaseTables();

        for( TableSourceVO tablesource : tables )
        {
            fields.addAll( getTableSourceFields( dbt, tablesource, session ) );
        }
        return fields;
    }

    /**
     * Liest aus den Datenbankfeldern des Uebergebenen
     * {@link TableSourceVO}s die Felder aus und packt die Definitionen in eine
     * List von FiledVO.
     * 
     * @param databaseTables
     *            the {@link DatabaseTables} of a new {@link Engine}
     * @param tablesource
     *            the {@link TableSourceVO} to fill
     * @param session
     *            die Passwörter der Datenquellen
     * @return Liste von FieldVO.
     * @throws ReportException
     */
    public List<FieldVO> getTableSourceFields( DatabaseTables databaseTables, TableSourceVO tablesource,
                                               PasswordData session ) throws ReportException
    {
        List<FieldVO> fields = new ArrayList<FieldVO>();
        Connection connection = null;
        try
        {
            String dataSourceName = tablesource.getDatasource();
            Datasource datasource = databaseTables.getDatasource( dataSourceName );
            if( datasource == null )
            {
                // The password is applied only when the datasource is first created here. A
                // datasource already present in the engine keeps its own settings. Blank passwords
                // are not set.
                datasource = databaseTables.createDatasource( dataSourceName );
                String password = session.getPassword( dataSourceName );
                if( password != null && password.trim().length() > 0 )
                {
                    datasource.setPassword( password );
                }
            }
            // A connection is opened before the table source is resolved. The finally block closes
            // it.
            connection = datasource.getConnection();

            // A table source that already exists under this alias is reused, and no parameters are
            // set again.
            TableSource tablesourceObj = datasource.getTableSourceIfExist( tablesource.getAlias() );
            if( tablesourceObj == null )
            {
                if( !tablesource.isCommand() )
                {
                    String query = tablesource.getDatabaseIdentifier();
                    tablesourceObj = datasource.createTableSource( query, tablesource.getAlias() );
                    // parameter
                    setParameterValue( tablesource, tablesourceObj );
                }
                else
                {
                    String statement = tablesource.getSqlStatement();
                    tablesourceObj = datasource.createTableSourceCommand( tablesource.getAlias(), statement );
                }
            }
            // Only non-command sources are refreshed to re-read their columns. Command sources
            // keep the fields they got on creation.
            if( !tablesource.isCommand() )
            {
                tablesourceObj.refresh();
            }

            List<FieldVO> list = PageHandlerUtilities.getAllFieldsOfTablesource( tablesourceObj );
            fields.addAll( list );

        }
        catch( SQLException ex )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex, ErrorCode.errorConnecting );
        }
        finally
        {
            try
            {
                if( connection != null )
                {
                    // Errors on close are ignored so that they do not hide the result or the first
                    // exception.
                    connection.close();
                }
            }
            catch( Exception ex2 )
            {
                // void
            }
        }
        return fields;
    }

    public void setParameterValue( TableSourceVO tablesource, TableSource tablesourceObj ) throws ReportException
    {
        List<Parameter> pars = tablesource.getParameters();
        // With an empty list the input parameters of the table source stay untouched. Names, types
        // and values are passed as parallel arrays in list order.
        if( pars.size() > 0 )
        {
            String[] names = new String[pars.size()];
            int[] types = new int[pars.size()];
            Object[] values = new Object[pars.size()];
            for( int i = 0; i < pars.size(); i++ )
            {
                Parameter par = pars.get( i );
                names[i] = par.getColumnName();
                types[i] = par.getDataType();
                values[i] = par.getValue();

            }
            tablesourceObj.setInputParameter_TypesOfSQLType( names, types, values );
        }
    }

    /**
     * Creates a new {@link TableSourceVO} by the given {@link TableSourceVO}. The new table includes database fields
     * and is the result of a database call. That is the reason of passing a {@link PasswordData} to verify the given
     * parameter of the locical table.
     *
     * @param table    the original {@link TableSourceVO}
     * @param sources  the existing {@link TableSourceVO}s
     * @param password it's needed for the database call
     * @return a new {@link TableSourceVO}
     * @throws ReportException        a {@link ReportException}
     * @throws NeedParametersException the thrown {@link NeedParametersException} is needed by the client to verify the given parameter, if they have no values
     */
    public TableSourceVO fillTableSourceVO( TableSourceVO table, List<TableSourceVO> sources, final PasswordData password )
        throws ReportException, NeedParametersException
    {
        if( table == null )
        {
            throw new IllegalArgumentException( "Parameter 'table' is null." );
        }
        if( sources == null )
        {
            throw new IllegalArgumentException( "Parameter 'sources' is null." );
        }
        if( password == null )
        {
            throw new IllegalArgumentException( "Parameter 'session' is null." );
        }

        // The argument is never modified, and the caller gets a copy.
        TableSourceVO result = table.copy();
        if( !result.isCommand() )
        {
            //get the sesstion object
            DatabaseSession session = DatabaseSession.getSession( result.getDatasource(), password.getPassword( result.getDatasource() ) );
            try
            {

            DatabaseObjectSource tso = session.getObjectSource( result.getDatabaseIdentifier() );
            if( tso != null )
            {
                // Parameters must be loaded before hasResultSet and getInputParameters, which
                // throws otherwise.
                tso.loadParameters2();
                if( !tso.hasResultSet() )
                {
                    throw ReportExceptionFactory.createReportException( ErrorCode.errorNoResultSet, tso.getPath().getFullName() );
                }
                List<Parameter> parameters = table.getParameters();
                // Values from the client win only when every one is set. Otherwise the parameter
                // list read from the database is used, and an empty list means that list.
                if( !allParametersSet( parameters ) )
                {
                    parameters = tso.getInputParameters();
                }

                // If any parameter still lacks a value, the client gets the list to fill in, and
                // no fields are read.
                for( Parameter p : parameters )
                {
                    if( !p.isSetValue() )
                    {
                        throw new NeedParametersException( parameters );
                    }
                }

                //get shortened name of our node
                result.setAlias( ee.b( session.getDatasource(), result.getAlias() ) );
                result = copyWithFields( result, password );
            }

            // A unique alias is assigned even when the object source was not found. The session
            // stays open until this step because the alias length comes from its database.
            assignUniqueAlias( session, result, sources );

            }
            finally
            {
                //close the session, because no longer needed
                session.close();
            }
        }
        else
        {
            result = copyWithFields( result, password );
        }
        return result;
    }

    private boolean allParametersSet( List<Parameter> parameters )
    {
        // An empty list counts as not all set, so the database's parameter list is always
        // consulted for sources without client parameters.
        if( parameters.isEmpty() )
        {
            return false;
        }
        for( Parameter p : parameters )
        {
            if( !p.isSetValue() )
            {
                return false;
            }
        }
        return true;
    }

    private TableSourceVO copyWithFields( TableSourceVO table, final PasswordData password ) throws ReportException
    {
        TableSourceVO clone = table.copy();

        List<TableSourceVO> list = new ArrayList<TableSourceVO>();
        list.add( clone );
        clone.setFieldList( getTableSourceFields( list, password ) );
        return clone;
    }

    private void assignUniqueAlias( DatabaseSession session, TableSourceVO result, List<TableSourceVO> sources )
    {
        // For example, with a limit of 10, the alias "CUSTOMERS" taken by another source becomes
        // "CUSTOMER" and then "CUSTOMER_1", "CUSTOMER_2" and so on, each within 10 characters.
        int aliasnameLength = session.getDatasource().getDatabase().getMaxAliasNameLength();
        String aliasname = result.getAlias();
        // truncate if name is longer than allowed
        if( aliasname.length() > aliasnameLength )
        {
            aliasname = aliasname.substring( 0, aliasnameLength );
        }

        if( isAliasTaken( aliasname, sources ) )
        {
            int i = 0;
            // Two characters are reserved for "_" and one digit. Longer numbers can still overflow
            // the limit, and then the exception below is thrown.
            if( aliasname.length() > aliasnameLength - 2 ) {
                aliasname = aliasname.substring( 0, aliasnameLength - 2 );
            }
            StringBuilder builder = new StringBuilder( aliasname ).append( '_' );
            StringBuilder candidate;
            // append an increasing number until the alias is free
            do
            {
                i++;
                candidate = new StringBuilder( builder ).append( i );
                if( candidate.length() > aliasnameLength )
                {
                    throw new IllegalStateException( "Can not find the alias name for table: " + result.getDatabaseIdentifier() );
                }
            }
            while( isAliasTaken( candidate.toString(), sources ) );
            result.setAlias( builder.append( i ).toString() );
        }
        else
        {
            result.setAlias( aliasname );
        }
    }

    private boolean isAliasTaken( String aliasname, List<TableSourceVO> sources )
    {
        for( TableSourceVO vo : sources )
        {
            // Aliases are compared without regard to case, so "Orders" and "ORDERS" collide.
            if( vo.getAlias().equalsIgnoreCase( aliasname ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Use the DatabaseSession to read the datasource from a Datasource.
     * 
     * @param datasource Adhoc datasource to read from
     * @param filterSystemTables if true system tables will be filtered out, else all
     * @param filterSprocs if true stored procedures will be filtered out, else all
     * @return DatabaseVO that wrapps all table sources of the datasource
     * @throws ReportException Exception while reading
     */
    public DatabaseVO createDatabaseVO( DatasourceVO datasource, String userID, boolean filterSystemTables,
                                        boolean filterSprocs )
        throws ReportException
    {
        String dataSourceName = datasource.getName();
        DatabaseSession session = DatabaseSession.getSession( dataSourceName, userID );

        // load the tables of the database
        DatabaseObjectSource[] tables = session.getObjectSources();
        List<TableSourceVO> tableSourceList = new ArrayList<TableSourceVO>( tables.length );
        for( int i = 0; i < tables.length; i++ )
        {
            DatabaseObjectSource table = tables[i];
            // A system table is excluded only when its filter is on, and likewise a procedure.
            // With both flags off, every source is kept.
            if( !filterSystemTables || table.getType() != DatabaseObjectSource.TYPE_SYSTEM_TABLE )
            {
                if( !filterSprocs || !table.isProcedure() )
                {
                    tableSourceList.add( PageHandlerUtilities.getTableSourceVO( table ) );
                }
            }
        }

        DatabaseVO databaseVO = new DatabaseVO( dataSourceName );
        databaseVO.setTableSourceList( tableSourceList );

        databaseVO.setOracle( session.isOracle() );

        return databaseVO;
    }

    /**
     * Stellt aus den uebergebenen FieldDefintion ein FieldVOList in einer
     * Struktur TableSourceVO, Feld[] fuer den Transport und den Clienten zur
     * verfuegung .
     * 
     * @param joinlist
     *            JoinListVO 
     * @return VOListe<FieldVO>
     * @throws ReportException 
     */
    public VOList<FieldVO> createFieldVOList( JoinListVO joinlist , PasswordData session ) throws ReportException
    {
        List<FieldVO> fields = getTableSourceFields( joinlist.getTableSourceList(), session );

        // Fields in die FieldVoListe einsetzen
        return new VOList<FieldVO>( fields );
    }

    /**
     * Tests the select statement with database calls. Invalid statements will
     * cause a SQLException.
     * 
     * @param passwords the {@link PasswordData} to read the passwords of the
     *        used datasourece
     * @param datasource a {@link DatasourceVO} which will be change by the
     *        passwords
     * @param joinlist a {@link JoinListVO} which is tested
     * @throws ReportException a {@link ReportException} to signal unknown errors
     * @throws SQLException a {@link SQLException} if the statement is invalid
     *             programming
     */
    @SuppressWarnings( "boxing" )
    public void checkDBStatement( PasswordData passwords, DatasourceVO datasource, JoinListVO joinlist )
            throws ReportException, SQLException
    {
        // remove joins and table sources of stored procedures and commands
        List<JoinVO> spJoins = new ArrayList<JoinVO>();
        for( JoinVO join : joinlist.getJoinList() )
        {
            TableSourceVO first = joinlist.getTablesource( join.getFirstTSName() );
            TableSourceVO sec = joinlist.getTablesource( join.getSecondTSName() );

            // Joins that touch a stored procedure or a command are removed together with those
            // table sources before the engine is built. This changes the caller's joinlist in
            // place.
            if( first.isSp() || sec.isSp() || first.isCommand() || sec.isCommand() )
            {
                spJoins.add( join );
            }
        }

        List<TableSourceVO> spTSs = new ArrayList<TableSourceVO>();
        for( TableSourceVO ts : joinlist.getTableSourceList() )
        {
            if( ts.isSp() || ts.isCommand() )
                spTSs.add( ts );
        }

        joinlist.getJoinList().removeAll( spJoins );
        joinlist.getTableSourceList().removeAll( spTSs );

        // Build a new Engine with new Fields
        Engine engine = RDC.createEmptyEngine();
        ReportState reportState = new ReportState();
        reportState.setReportMode( ReportState.ReportMode.EmptyReport );
        DatasourcePageHandler dataSourcePageHandler = new DatasourcePageHandler();
        PageSettings pageSettings = new PageSettings();
        pageSettings.setPassword( passwords );
        dataSourcePageHandler.fillEngine( engine, datasource, reportState, pageSettings );
        TablePageHandler tablePageHandler = new TablePageHandler();
        tablePageHandler.fillEngine( engine, joinlist, reportState, pageSettings );

        // set password for each datasource to enable to connect on demand
        DatabaseTables dbTables = engine.getDatabaseTables();
        // Passwords are matched by configuration name. When none is stored, the datasource keeps
        // its configured password.
        if( dbTables != null )
        {
            for( int i = 0; i < dbTables.getDatasourceCount(); i++ )
            {
                Datasource ds = dbTables.getDatasource( i );
                String pwd = passwords.getPassword( ds.getDataSourceConfigurationName() );
                if( pwd != null )
                {
                    ds.setPassword( pwd );
                }
            }
        }

        // add some fields to the engine
        Section sectionDetail = engine.getArea( "D" ).getSection( 0 );
        for( TableSourceVO tablesourceVO : joinlist.getTableSourceList() )
        {
            // Only types 0 and 1 with a field list contribute fields. Fields of value type 7, 8 or
            // -1 are skipped.
            if( (tablesourceVO.getType( ) != 0 && tablesourceVO.getType( ) != 1) || tablesourceVO.getFieldList( ) == null )
            {
                continue;
            }
            for( FieldVO fieldVO : tablesourceVO.getFieldList( ) )
            {
                if( fieldVO.getValueType( ) == 7
                    || fieldVO.getValueType( ) == 8 || fieldVO.getValueType( ) == -1 )
                {
                    continue;
                }

                // add each field to the report
                sectionDetail.addFieldElement( PageHandlerUtilities.getField( engine, fieldVO ), 0, 0, 0, 0 );
            }
        }

        // run all queries to let the database check them
        Datasource ds = engine.getDatabaseTables( )
            .getDatasource( 0 );

        Connection connection = ds.getConnection( );
        // Das kann null sein, falls es keinen Treiber fuer die Datenbank gibt
        if( connection != null )
        {
            try
            {
                String[] statements = engine.getDefaultSqlOfAllStatements( false );
                Statement jdbcStatement;
                for( String statement : statements )
                {
                    if( statement != null && statement.trim( )
                        .length( ) > 0 )
                    {
                        // change the where part in the sql string
                        // as not to get any rows
                        statement = DatabaseTables.changeWhereToNoRows( statement );
                        jdbcStatement = connection.createStatement( );
                        ef.a( jdbcStatement, statement, null );
                    }
                }
            }
            finally
            {
                // close the connection
                try
                {
                    connection.close();
                }
                catch( Exception ex )
                {
                    // void
                }
            }
        }
    }

    /**
     * Tests with a connection, if a password is needed for the datasource.
     * 
     * @param password the password as {@link String}
     * @param datasourceName the name of the datasource
     * @throws ReportException a {@link RequiresPasswordException}, if no
     *         connection could be made with the given password
     */
    public void checkPassword( String password, String datasourceName ) throws ReportException
    {
        DataSourceConfiguration dsconfig = DataSourceConfigurationManager.getDataSourceConfiguration(
            datasourceName, 3 );
        // The connection test runs only when the configuration requires a password but stores an
        // empty one. In every other case the method returns without a check.
        if( dsconfig != null && dsconfig.isNeedPassword() && "".equals( dsconfig.getPassword() ) )
        {
            Engine engine = RDC.createEmptyEngine();
            Datasource ds = null;
            try
            {
                ds = engine.getDatabaseTables().createDatasource( datasourceName );
                ds.setPassword( password );
            }
            catch( ReportException ex )
            {// void
            }
            try
            {
                // read connection from the server
                if( ds != null )
                {
                    ds.getConnection();
                }
            }
            catch( ReportException ex )
            {
                // A missing driver class is rethrown as it is. Any other connection failure is
                // reported as a wrong or missing password.
                Throwable cause = ex.getCause();
                if( cause instanceof ClassNotFoundException )
                {
                    throw ex;
                }
                throw new RequiresPasswordException( datasourceName );
            }
            finally
            {
                try
                {
                    // The connection is closed only if one was actually opened.
                    if( ds != null && ds.hasValidConnection() )
                    {
                        ds.getConnection().close();
                    }
                }
                catch( Exception ex )
                {
                    // void
                }
            }
        }
    }

    public String getDriverName( DataSourceConfiguration dsconfig )
    {
        // The display name from the driver style is preferred. Without a style the driver class
        // name is used, and a null configuration yields "".
        String driver = "";
        // Try to get the display name of the driver.
        if(( dsconfig != null ))
        {
            com.inet.report.config.datasource.widget.b style = c.j( Locale.getDefault() ).g( dsconfig );
            if( style == null )
            {
                driver = dsconfig.getDriverClassname();
            }
            else
            {
                driver = style.getDisplayName();
            }
        }
        return driver;
    }

    /**
     * Creates a new {@link TableSourceVO} bei the given {@link TableSource}
     * 
     * @param table a {@link TableSource}
     * @return the new {@link TableSourceVO}
     * @throws ReportException if the connection to the database fails
     */
    public TableSourceVO getTableSourceVO( TableSource table ) throws ReportException
    {
        try
        {
            Datasource datasource = table.getDatasource();
            // The identifier is split into three parts, which feed the catalog, schema and name of
            // the entry path, in that order.
            String[] names = ee.c( datasource, table.getDatabaseIdentifier() );
            DatabaseEntryPath databaseEntryPath = new DatabaseEntryPath( names[0], names[1], names[2] );
            int type = ee.b( table, false );
            TableSourceVO tableSourceVO = new TableSourceVO( type,
                datasource.getDataSourceConfigurationName(), databaseEntryPath );
            tableSourceVO.setAlias( table.getAlias() );
            List<FieldVO> fields = PageHandlerUtilities.getAllFieldsOfTablesource( table );
            tableSourceVO.setFieldList( fields );
            return tableSourceVO;
        }
        catch( SQLException ex )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex,
                ErrorCode.errorConnecting );
        }
    }

}
