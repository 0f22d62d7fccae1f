/*
 * Builds, from the database side, the table and field data that the ad hoc client shows. It
 * resolves datasources and table sources in DatabaseTables, reads their fields, loads stored
 * procedure parameters, and checks passwords and join SQL. fillTableSourceVO is the main path: it
 * copies the incoming TableSourceVO, finds the matching DatabaseEntry through CachedDatasource,
 * asks for parameter values where they are missing, normalizes and deduplicates the alias, and
 * then fills fields through fillFields and getTableSourceFields. Connections opened here are
 * closed in finally blocks, and errors while closing are ignored. The class keeps no instance
 * state; the only shared data is the constant set of system schema names.
 */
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
import com.inet.adhoc.server.handler.DataInfo;
import com.inet.adhoc.server.handler.DatasourcePageHandler;
import com.inet.adhoc.server.handler.JoinPageHandler;
import com.inet.adhoc.server.handler.PageHandlerUtilities;
import com.inet.adhoc.server.handler.PageInfo;
import com.inet.report.Database;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.Section;
import com.inet.report.TableSource;
import com.inet.report.TableSourceUtils;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverInfo;
import com.inet.report.config.datasource.widget.DriverRegistry;
import com.inet.report.database.DataFactory;
import com.inet.report.database.QueryExecutor;
import com.inet.report.i18n.ErrorCode;

import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A handler for the "Datasource creation/edit" page related data operations.
 * 
 */
public class DatabaseFactory
{

    /**
     * Schema names that createDatabaseVO hides when system tables are excluded. HashSet.contains
     * is case-sensitive, so only these exact spellings match; for example, a schema spelled SYS in
     * upper case is not filtered.
     */
    private static final Set<String> SYSTEM_SCHEMAS = new HashSet<String>()
    {
        {
            add( "INFORMATION_SCHEMA" );
            add( "sys" );
        }
    };

    /**
     * Collects the fields of all given table sources.
     */
    public List<FieldVO> getTableSourceFields( List<TableSourceVO> tables, PasswordData session, Engine engine )
                                                                                                               throws ReportException
    {
        // Both arguments are checked before any engine is created, so a null session or a null
        // list fails at once with IllegalArgumentException.
        if( session == null )
        {
            throw new IllegalArgumentException( "Parameter 'session' is null." );
        }
        if( tables == null )
        {
            throw new IllegalArgumentException( "Parameter 'tables' is null." );
        }
        List<FieldVO> list = new ArrayList<FieldVO>();

        // Without an engine, a new empty one is created on each call, so each such call works in
        // its own DatabaseTables. With a given engine, table sources are added to that engine's
        // DatabaseTables.
        DatabaseTables databaseTables = // do not close the DatabaseTables
        ( engine != null ? engine : RDC.createEmptyEngine( "java" ) ).getDatabaseTables();
        // Fields are appended in the order of the given list; an empty list gives an empty result.
        for( TableSourceVO tablesourceVO : tables )
        {
            list.addAll( getTableSourceFields( databaseTables, tablesourceVO, session ) );
        }
        return list;
    }

    /**
     * Helper method to get the fields of a table source
     * 
     * @param tablesourceVO the table to get the fields from
     * @param session the page session
     * @return the list of the fields of this table source
     * @throws ReportException error getting the fields
     */
    public List<FieldVO> getTableSourceFields( DatabaseTables databaseTables,
                                               TableSourceVO tablesourceVO,
                                               PasswordData session ) throws ReportException
    {
        List<FieldVO> list = new ArrayList<FieldVO>();
        Connection con = null;
        try
        {
            // The datasource string of the VO serves as the configuration name, both for lookup
            // and for creation.
            String configurationName = tablesourceVO.getDatasource();
            Datasource datasource = databaseTables.getDatasource( configurationName );
            // An existing datasource is reused as it is and keeps its password; only a newly
            // created one receives the session password.
            if( datasource == null )
            {
                datasource = databaseTables.createDatasource( configurationName );
                String password = session.getPassword( configurationName );
                // A null, empty or whitespace-only password is not set on the new datasource.
                if( password != null && password.trim().length() > 0 )
                {
                    datasource.setPassword( password );
                }
            }
            con = datasource.getConnection(); // create or get existing connection
            // A table source that already has this alias is reused, so a second call for the same
            // alias does not create another one.
            TableSource tableSource = datasource.getTableSourceIfExist( tablesourceVO.getAlias() );
            if( tableSource == null )
            {
                if( !tablesourceVO.isCommand() )
                {
                    // For an artificial alias, the datasource picks the alias from the identifier.
                    // If it differs from the VO's alias, the passed VO is updated, so the caller's
                    // object is changed here.
                    if( tablesourceVO.isArtificialAlias() )
                    {
                        tableSource = datasource.createTableSource( tablesourceVO.getDatabaseIdentifier() );
                        if( !tablesourceVO.getAlias().equals( tableSource.getAlias() ) )
                        {
                            tablesourceVO.setAlias( tableSource.getAlias() );
                        }
                    }
                    else
                    { // real table or view
                        // Tables and views keep the alias that the VO carries.
                        tableSource = datasource.createTableSource( tablesourceVO.getDatabaseIdentifier(), tablesourceVO.getAlias() );
                    }
                    // Parameter values are set only on newly created non-command table sources; a
                    // reused table source keeps the values it already has.
                    setParameterValue( tablesourceVO, tableSource );
                }
                else
                {
                    // sql statement
                    tableSource = datasource.createTableSourceCommand( tablesourceVO.getAlias(), //
                                                                       tablesourceVO.getSqlStatement(),
                                                                       tablesourceVO.getQuoteStringPrompts() );
                }
            }
            // Commands skip refresh; only non-command table sources are refreshed before their
            // fields are read.
            if( !tablesourceVO.isCommand() )
            {
                tableSource.refresh(); // read the parameter when needed
            }
            list.addAll( PageHandlerUtilities.getAllFieldsOfTablesource( tableSource ) );
        }
        catch( SQLException e )
        {
            // Only SQLException is wrapped as a connection error; a ReportException from the calls
            // above passes through unchanged. The finally block still runs in both cases.
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.errorConnecting );
        }
        finally
        {
            try
            {
                // con stays null if getConnection threw, and then nothing is closed.
                if( con != null )
                {
                    con.close();
                }
            }
            catch( Exception e )
            {
                // ignore
            }

        }
        return list;
    }

    /**
     * Helper method to set table source parameter value
     * 
     * @param tableSourceVO the table with parameters
     * @param tableSource the tablesource to set the parameter to
     * @throws ReportException error setting the parameters
     */
    public void setParameterValue( TableSourceVO tableSourceVO, TableSource tableSource ) throws ReportException
    {
        // getParameters must not return null. An empty list leaves the table source's input
        // parameters untouched.
        List<Parameter> parameterList = tableSourceVO.getParameters();
        if( parameterList.size() > 0 )
        {
            // Three parallel arrays hold name, data type and value at the same index. For example,
            // two parameters fill names[0..1], types[0..1] and values[0..1] in list order.
            String[] names = new String[ parameterList.size() ];
            int[] types = new int[ parameterList.size() ];
            Object[] values = new Object[ parameterList.size() ];
            for( int i = 0; i < parameterList.size(); i++ )
            {
                Parameter p = parameterList.get( i );
                names[ i ] = p.getColumnName();
                types[ i ] = p.getDataType();
                values[ i ] = p.getValue();
            }
            tableSource.setInputParameter( names, types, values );
        }
    }

    /**
     * Add some data from a database to the data structure transferred to the client
     * 
     * @param table the table to fill
     * @param session the page session
     * @param referenceUrl the referrer page
     * @return the expanded table with filled fields
     * @throws ReportException error expanding the table
     */
    public TableSourceVO fillTableSourceVO( TableSourceVO table, List<TableSourceVO> allTables, PasswordData session, URL referenceUrl )
                                                                                                                                       throws ReportException,
                                                                                                                                       NeedParametersException
    {
        if( table == null )
        {
            throw new IllegalArgumentException( "Parameter 'table' is null." );
        }
        if( allTables == null )
        {
            throw new IllegalArgumentException( "Parameter 'sources' is null." );
        }
        if( session == null )
        {
            throw new IllegalArgumentException( "Parameter 'session' is null." );
        }

        // create a copy to guarantee that the original object is not modified, not even in case of a Exception
        TableSourceVO workingCopy = table.copy();

        // SQL commands skip the entry lookup, the parameter checks and the alias handling, and go
        // straight to fillFields.
        if( workingCopy.isCommand() )
        {
            workingCopy = fillFields( workingCopy, session );
        }
        else
        {
            // when the current table is a StoreProcedure with input parameters
            // we must get the input parameters first.
            // For that we open first a connection and call loadParameters() on the DatabaseEntry.
            CachedDatasource cachedDatasource = CachedDatasource.obtain( workingCopy.getDatasource(),
                                                                         session.getPassword( workingCopy.getDatasource() ),
                                                                         referenceUrl );
            try
            {
            // When findEntry returns null, the parameter, alias-normalizing and field steps are
            // skipped and only ensureUniqueAlias runs, so the copy comes back without newly filled
            // fields.
            DatabaseEntry entry = cachedDatasource.findEntry( workingCopy.getDatabaseIdentifier() );
            if( entry != null )
            {
                // loadParameters must run before returnsResultSet and getInputParameters, which
                // read the loaded list; without it, getInputParameters throws
                // IllegalStateException.
                entry.loadParameters();
                // An entry without a result set is rejected with errorNoResultSet before any
                // parameter values are requested.
                if( !entry.returnsResultSet() )
                {
                    throw ReportExceptionFactory.createReportException( ErrorCode.errorNoResultSet,
                                                                        entry.getPath().getFullName() );
                }
                // Parameters are read from the original table, not from the copy; values the
                // client already entered are kept only when every one of them is set.
                List<Parameter> parameters = table.getParameters(); // parameters can be already set

                // If any preset value is missing, or the list is empty, the entry's own input
                // parameters replace the list, so a partly filled list is dropped.
                if( !allParametersSet( parameters ) )
                {
                    parameters = entry.getInputParameters();
                }
                for( Parameter parameter : parameters )
                {
                    // The exception carries the whole list in use, so the client can ask for all
                    // values and call again. For example, with an empty preset list the entry's
                    // input parameters are checked, and the first one without a value throws with
                    // all of them attached.
                    if( !parameter.isSetValue() )
                    {
                        // need parameter values during initialize
                        // this code is called after an dialog to get all parameters
                        throw new NeedParametersException( parameters );
                    }
                }
                // Only real names are turned into a valid alias for this datasource; artificial
                // aliases are left to the datasource to pick when the table source is created.
                if( !workingCopy.isArtificialAlias() )
                {
                    workingCopy.setAlias( TableSourceUtils.toValidAlias( cachedDatasource.getDatasource(),
                                                                     workingCopy.getAlias() ) );
                }
                // fillFields works on a further copy, so workingCopy is replaced by the filled
                // result.
                workingCopy = fillFields( workingCopy, session );
            }
            // This runs for every non-command table, whether or not an entry was found, and after
            // the alias has been normalized.
            ensureUniqueAlias( cachedDatasource, workingCopy, allTables );
            }
            finally
            {
                // closeDatasource runs on every path out of the try block, including
                // NeedParametersException and the other exceptions.
                cachedDatasource.closeDatasource();
            }
        }
        return workingCopy;
    }

    private boolean allParametersSet( List<Parameter> parameters )
    {
        // An empty list counts as not set, so fillTableSourceVO falls back to the entry's input
        // parameters. A non-empty list counts as set only if every element has a value; for
        // example, [set, unset] gives false.
        if( parameters.isEmpty() )
        {
            return false;
        }
        for( Parameter parameter : parameters )
        {
            if( !parameter.isSetValue() )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills the fields in a to be created TableSourceVO.
     * 
     * @param tableSource the table source to fill the fields of
     * @param session the page session
     * @return the filled tableSource
     * @throws ReportException error filling the fields
     */
    private TableSourceVO fillFields( TableSourceVO tableSource, PasswordData session ) throws ReportException
    {
        // Copying keeps the passed VO unchanged, although getTableSourceFields may still change
        // the alias of this copy when the alias is artificial.
        tableSource = tableSource.copy();

        List<TableSourceVO> saveList = new ArrayList<TableSourceVO>();
        saveList.add( tableSource );
        // A null engine makes getTableSourceFields create a new empty engine, so each call reads
        // fields through its own DatabaseTables.
        tableSource.setFieldList( getTableSourceFields( saveList, session, null ) );
        return tableSource;
    }

    private void ensureUniqueAlias( CachedDatasource cachedDatasource, TableSourceVO workingCopy, List<TableSourceVO> allTables )
    {
        // Integer.MAX_VALUE means no length limit when the data factory is not a Database.
        int maxAliasNameLength = Integer.MAX_VALUE;
        DataFactory database = cachedDatasource.getDatasource().getDataFactory();
        if( database instanceof Database )
        {
            maxAliasNameLength = ( (Database)database ).getMaxAliasNameLength();
        }
        String name = workingCopy.getAlias();
        // An alias that is too long is first cut to the limit; for example, a limit of 10 turns
        // CustomerOrders into CustomerOr.
        if( name.length() > maxAliasNameLength )
        {
            name = name.substring( 0, maxAliasNameLength );
        }
        // The comparison is case-insensitive against every table in allTables, so Orders clashes
        // with orders.
        if( isAliasTaken( name, allTables ) )
        {
            int num = 0;
            // Two characters are kept free for the underscore and one digit. For example, with a
            // limit of 10, CustomerOr becomes Customer and the base becomes Customer_.
            if( name.length() > maxAliasNameLength - 2 )
            {
                name = name.substring( 0, maxAliasNameLength - 2 );
            }
            StringBuilder base = new StringBuilder( name ).append( '_' );
            StringBuilder nameBuilder;
            boolean aliasDuplicated = true;
            // Numbers are tried from 1 upward until one is free: Customer_1, Customer_2 and so on.
            while( aliasDuplicated )
            {
                num++;
                nameBuilder = new StringBuilder( base ).append( num );
                // Once the suffix no longer fits, no alias can be found. With a limit of 10,
                // Customer_10 has 11 characters, so the exception is thrown when Customer_1 to
                // Customer_9 are all taken.
                if( nameBuilder.length() > maxAliasNameLength )
                {
                    throw new IllegalStateException( "Can not find the alias name for table: "
                        + workingCopy.getDatabaseIdentifier() );
                }
                aliasDuplicated = isAliasTaken( nameBuilder.toString(), allTables );
            }
            // base was only copied inside the loop, so appending num here gives the same text as
            // the last name tried, which was free.
            name = base.append( num ).toString();
            workingCopy.setAlias( name );
        }
        else if( !name.equals( workingCopy.getAlias() ) )
        {
            // When the alias is not taken but was shortened, the shortened name replaces it.
            workingCopy.setAlias( name );
        }
    }

    private boolean isAliasTaken( String name, List<TableSourceVO> allTables )
    {
        for( TableSourceVO tableSourceVO : allTables )
        {
            // Every table in allTables must have a non-null alias for this comparison.
            if( tableSourceVO.getAlias().equalsIgnoreCase( name ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the database view object with the tables of a datasource.
     * 
     * @throws ReportException
     */
    public DatabaseVO createDatabaseVO( DatasourceVO datasourceVO,
                                        String password,
                                        boolean excludeSystemTables,
                                        boolean excludeStoredProcedures,
                                        URL referenceUrl ) throws ReportException
    {
        // The datasource name also serves as the configuration name for CachedDatasource.obtain.
        String name = datasourceVO.getName();
        CachedDatasource cachedDatasource = CachedDatasource.obtain( name, password, referenceUrl );
        DatabaseEntry[] entries = cachedDatasource.getEntries();
        // The list is sized for the case where nothing is excluded.
        List<TableSourceVO> vos = new ArrayList<TableSourceVO>( entries.length );
        for( int i = 0; i < entries.length; i++ )
        {
            DatabaseEntry entry = entries[ i ];
            // System tables are excluded both by entry type and by schema name, so ordinary tables
            // in INFORMATION_SCHEMA or sys are hidden as well.
            if( excludeSystemTables )
            {
                if( entry.getEntryType() == DatabaseEntry.TYPE_SYSTEM_TABLE
                    || SYSTEM_SCHEMAS.contains( entry.getPath().getSchema() ) )
                {
                    continue;
                }
            }
            // isStoreProcedure is also true for views with parameters, so these are excluded
            // together with stored procedures.
            if( excludeStoredProcedures && entry.isStoreProcedure() )
            {
                continue;
            }
            TableSourceVO vo = PageHandlerUtilities.getTableSourceVO( entry );
            vos.add( vo );
        }

        DatabaseVO databaseVO = new DatabaseVO( name );
        databaseVO.setTableSourceList( vos );

        // The Oracle flag, the special-factory flag and the datasource user name are sent to the
        // client along with the table list.
        databaseVO.setOracle( cachedDatasource.isOracle() );
        databaseVO.setJDBC( cachedDatasource.usesSpecialFactory() );

        String userName = cachedDatasource.getDatasource().getUsername();
        databaseVO.setUser( userName );
        return databaseVO;
    }

    /**
     * Creates the list of the fields of all tables of the join list.
     * 
     * @throws ReportException
     */
    public VOList<FieldVO> createFieldVOList( JoinListVO newJoinListVO, PasswordData psd ) throws ReportException
    {
        // Passing a null engine means the fields are read in a new empty engine.
        List<FieldVO> fieldList = getTableSourceFields( newJoinListVO.getTableSourceList(), psd, null );
        VOList<FieldVO> result = new VOList<FieldVO>( fieldList );
        return result;
    }

    /**
     * Checks the SQL statements of the joined tables against the database.
     * 
     * @throws ReportException
     */
    public void checkDBStatement( PasswordData session, DatasourceVO datasource, JoinListVO joinListVO )
                                                                                                       throws ReportException,
                                                                                                       SQLException
    {

        // find all joins with sp or command and remove them.
        List<JoinVO> remove = new ArrayList<JoinVO>();
        // A join is dropped when either side is a stored procedure or an SQL command, so every
        // remaining join connects two tables that are neither.
        for( JoinVO join : joinListVO.getJoinList() )
        {
            TableSourceVO tsVO1 = joinListVO.getTablesource( join.getFirstTSName() );
            TableSourceVO tsVO2 = joinListVO.getTablesource( join.getSecondTSName() );
            if( tsVO1.isSp() || tsVO2.isSp() || tsVO1.isCommand() || tsVO2.isCommand() )
            {
                remove.add( join );
                continue;
            }
        }
        // find all sp or command and remove them.
        List<TableSourceVO> removeTs = new ArrayList<TableSourceVO>();
        for( TableSourceVO source : joinListVO.getTableSourceList() )
        {
            if( source.isSp() || source.isCommand() )
            {
                removeTs.add( source );
            }
        }
        // These removals change the caller's JoinListVO; after the call it holds only the
        // remaining tables and joins.
        joinListVO.getJoinList().removeAll( remove );
        joinListVO.getTableSourceList().removeAll( removeTs );

        // A new empty engine is built only to produce the SQL that is tested below.
        Engine engine = RDC.createEmptyEngine( "java" );

        // fill engine with tables and columns
        PageInfo pageInfo = new PageInfo();
        pageInfo.setState( PageInfo.State.EmptyReport );
        DataInfo dataInfo = new DataInfo();
        dataInfo.setPasswordData( session );
        new DatasourcePageHandler().fillEngine( engine, datasource, pageInfo, dataInfo );
        new JoinPageHandler().fillEngine( engine, //
                                joinListVO, //
                                pageInfo, //
                                dataInfo );
        // fill passwords into the data sources
        DatabaseTables tables = engine.getDatabaseTables();
        if( tables != null )
        {
            for( int i = 0; i < tables.getDatasourceCount(); i++ )
            {
                Datasource ds = tables.getDatasource( i );
                // searching the password
                String password = session.getPassword( ds.getDataSourceConfigurationName() );
                // Only datasources that have a session password receive one; a null password
                // leaves the datasource unchanged.
                if( password != null )
                {
                    ds.setPassword( password );
                }
            }
        }
        // and some fields must be shown
        Section mainSection = engine.getArea( "D" ).getSection( 0 );
        for( TableSourceVO vo : joinListVO.getTableSourceList() )
        {
            // Only tables and system tables contribute fields to the section; other entry types
            // add none.
            if( vo.getType() == DatabaseEntry.TYPE_TABLE || vo.getType() == DatabaseEntry.TYPE_SYSTEM_TABLE )
            {
                List<FieldVO> voList = vo.getFieldList();
                if( voList != null )
                {
                    // Fields with value type 7, 8 or -1 are skipped and not placed in the section.
                    for( FieldVO fvo : voList )
                    {
                        // skip value types that are not added as a field
                        if( fvo.getValueType() == 7
                            || fvo.getValueType() == 8
                            || fvo.getValueType() == -1 )
                        {
                            continue;
                        }
                        // add to Engine as normal field
                        mainSection.addFieldElement( PageHandlerUtilities.getField( engine, fvo ), 0, 0, 0, 0 );
                    }
                }
            }
        }

        // The connection of the first datasource runs every statement; without a connection, the
        // check ends without any error.
        Connection conn = engine.getDatabaseTables().getDatasource( 0 ).getConnection();
        if( conn == null )
        {
            return;
        }
        try
        {
            // Null or blank statements in the returned array are skipped.
            String[] sqls = engine.getDefaultSqlOfAllStatements( false );
            // loop all sql join commands and test the command
            for( String sql : sqls )
            {
                if( sql != null && sql.trim().length() > 0 )
                {
                    // Each statement is rewritten by DatabaseTables.changeWhereToNoRows and then
                    // run on a new Statement; an error from QueryExecutor.execute reaches the
                    // caller as the failed check.
                    String modifiedSql = DatabaseTables.changeWhereToNoRows( sql );
                    QueryExecutor.execute( conn.createStatement(), modifiedSql, null );
                }
            }
        }
        finally
        {
            try
            {
                conn.close();
            }
            catch( Exception e )
            {
                // ignore
            }
        }
    }

    /**
     * Checks whether the password opens a connection to the datasource.
     */
    public void checkPassword( String password, String configId ) throws ReportException
    {
        // A null configuration ends the method without any check.
        DataSourceConfiguration config = DataSourceConfigurationManager.getDataSourceConfiguration( configId, 3 );
        // Only configurations that need a password and store an empty one are tested; all others
        // return normally.
        if( config != null && config.isNeedPassword() && "".equals( config.getPassword() ) )
        {
            Engine engine = RDC.createEmptyEngine( "java" );
            Datasource ds = null;
            Connection con = null;
            try
            {
                // A ReportException while creating the datasource is ignored and leaves ds null,
                // so no connection is tried and the method returns normally.
                ds = engine.getDatabaseTables().createDatasource( configId );
                ds.setPassword( password );
            }
            catch( ReportException re )
            {
                // ignored
            }
            try
            {
                if( ds != null )
                {
                    con = ds.getConnection(); // created because needed, closed later
                }
            }
            catch( ReportException e )
            {
                // A missing driver class is rethrown unchanged, so it is not reported as a wrong
                // password; every other connection failure becomes RequiresPasswordException.
                if( e.getCause() instanceof ClassNotFoundException )
                {
                    throw e;
                }
                throw new RequiresPasswordException( configId );
            }
            finally
            {
                try
                {
                    // The datasource is asked for its connection again only to close it, and only
                    // when it reports a valid connection; errors while closing are ignored.
                    if( ds != null && ds.hasValidConnection() )
                    {
                        con = ds.getConnection();
                        con.close();
                    }
                }
                catch( Exception e )
                {
                    // ignored
                }
            }
        }
    }

    /**
     * Find the driver name for a provided driver info
     * 
     * @param driverInfo the datasource configuration of the driver
     * @return the driver name
     */
    public String getDriverName( DataSourceConfiguration driverInfo )
    {
        // A null configuration gives an empty string.
        String driverName = "";
        if( driverInfo != null )
        {
            Locale locale = Locale.getDefault();
            DriverRegistry driverCom = DriverRegistry.getInstance( locale );
            // The registry is looked up for the JVM default locale; without a registered
            // DriverInfo, the driver class name is returned instead of a display name.
            DriverInfo info = driverCom.getDriverInfo( driverInfo );

            if( info == null )
            {
                driverName = driverInfo.getDriverClassname();
            }
            else
            {
                driverName = info.getDisplayName();
            }
        }
        return driverName;
    }

    /**
     * Create the view object from a table source.
     * 
     * @param tableSource the table source to get the view object from
     * @return the VO
     * @throws ReportException the table of the table source does no longer exist
     */
    public TableSourceVO getTableSourceVO( TableSource tableSource ) throws ReportException
    {
        try
        {
            Datasource datasource = tableSource.getDatasource();
            // splitIdentifier must return at least three parts, used as catalog, schema and name
            // in that order.
            String[] parts = TableSourceUtils.splitIdentifier( datasource,
                                                               tableSource.getDatabaseIdentifier() );
            DatabaseEntryPath path = new DatabaseEntryPath( parts[ 0 ], parts[ 1 ], parts[ 2 ] );
            int entryType = TableSourceUtils.getEntryType( tableSource, false );
            TableSourceVO tableSourceVO = new TableSourceVO( entryType,
                                                             datasource.getDataSourceConfigurationName(),
                                                             path );
            tableSourceVO.setAlias( tableSource.getAlias() );

            // Reading the fields may throw SQLException, which is wrapped as errorConnecting
            // below.
            List<FieldVO> fieldList = PageHandlerUtilities.getAllFieldsOfTablesource( tableSource );
            tableSourceVO.setFieldList( fieldList );
            return tableSourceVO;
        }
        catch( SQLException exp )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( exp, ErrorCode.errorConnecting );
        }
    }

}
