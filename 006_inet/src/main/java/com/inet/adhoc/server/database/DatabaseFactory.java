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
import com.inet.report.DatabaseIdentifierUtils;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportEnvironment;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.Section;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DatasourceWidget;
import com.inet.report.config.datasource.widget.DatasourceWidgetFactory;
import com.inet.report.i18n.ErrorCode;

import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DatabaseFactory {

    /**
     * Generates a list of {@link FieldVO}s based on a list of {@link TableSourceVO}s using a {@link PasswordData} object
     * for defining the datasource passwords.
     * 
     * @param tables the table sources from which to retrieve the fields
     * @param session the password data
     * @param appEngine the engine to use, or null to use a new empty engine
     * @return the list of {@link FieldVO}s
     * @throws ReportException In case of any errors
     */
    public List<FieldVO> getTableSourceFields( List<TableSourceVO> tables, PasswordData session, Engine appEngine ) throws ReportException {
        if( session == null ) {
            throw new IllegalArgumentException( "Parameter 'session' is null." );
        }
        if( tables == null ) {
            throw new IllegalArgumentException( "Parameter 'tables' is null." );
        }

        List<FieldVO> list = new ArrayList<FieldVO>();
        // A new empty engine is made only when none is passed; a passed engine keeps any
        // datasources it already holds.
        Engine engine = appEngine != null ? appEngine : RDC.createEmptyEngine();

        DatabaseTables databaseTables = engine.getDatabaseTables();
        for( TableSourceVO tableSourceVO : tables ) {
            // Fields are appended in table order, one block per table source.
            list.addAll( getTableSourceFields( databaseTables, tableSourceVO, session ) );
        }
        return list;
    }

    /**
     * Generates a list of {@link FieldVO}s for the passed {@link TableSourceVO} object using the passed {@link DatabaseTables}
     * and {@link PasswordData} objects.
     * 
     * @param databaseTables the database tables
     * @param tableSourceVO {@link TableSourceVO} object to get the list of fields for
     * @param session the password data
     * @return the list of {@link FieldVO}s
     * @throws ReportException In case of any errors
     */
    public List<FieldVO> getTableSourceFields( DatabaseTables databaseTables, TableSourceVO tableSourceVO, PasswordData session ) throws ReportException {
        List<FieldVO> list = new ArrayList<FieldVO>();
        Connection connection = null;
        try {

            String dsName = tableSourceVO.getDatasource();
            // An existing datasource is reused as is; the session password is applied only when
            // the datasource is newly created and the password is not blank.
            Datasource datasource = databaseTables.getDatasource( dsName );
            if( datasource == null ) {
                datasource = databaseTables.createDatasource( dsName );
                String password = session.getPassword( dsName );
                if( password != null && password.trim().length() > 0 ) {
                    datasource.setPassword( password );
                }
            }
            connection = datasource.getConnection();

            TableSource tableSource = datasource.getTableSourceIfExist( tableSourceVO.getAlias() );
            // Table sources already registered under the alias are reused, so parameters are set
            // only when one is created.
            if( tableSource == null ) {
                // No table source exists
                if( !tableSourceVO.isCommand() ) {
                    tableSource = datasource.createTableSource( tableSourceVO.getDatabaseIdentifier(), tableSourceVO.getAlias() );
                    setParameterValue( tableSourceVO, tableSource );
                } else {
                    tableSource = datasource.createTableSourceCommand( tableSourceVO.getAlias(), tableSourceVO.getSqlStatement(), tableSourceVO.getQuoteStringPrompts() );
                }
            }

            if( !tableSourceVO.isCommand() ) {
                // Command sources are not refreshed; only table, view and procedure sources are
                // re-read.
                tableSource.refresh();
            }

            List<FieldVO> fieldsOfTablesource = PageHandlerUtilities.getAllFieldsOfTablesource( tableSource );
            list.addAll( fieldsOfTablesource );
        } catch( SQLException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.errorConnecting );
        } finally {
            try {
                if( connection != null ) {
                    connection.close();
                }
            } catch( Exception ignored ) {
            }
        }

        return list;
    }

    /**
     * Sets the parameter values of the given TableSourceVO instance to the table source target.
     * 
     * @param ts the <code>TableSourceVO</code> to copy the parameter values from
     * @param target the <code>TableSource</code> to copy the parameter values to
     * @throws ReportException if the parameter values could not be transferred.
     */
    public void setParameterValue( TableSourceVO ts, TableSource target ) throws ReportException {
        List<Parameter> parameters = ts.getParameters();
        // An empty list leaves the target untouched; the three arrays are filled in parallel by
        // index.
        if( parameters.size() > 0 ) {
            String[] names = new String[parameters.size()];
            int[] types = new int[parameters.size()];
            Object[] values = new Object[parameters.size()];
            for( int i = 0; i < parameters.size(); i++ ) {
                Parameter p = parameters.get( i );
                names[i] = p.getColumnName();
                types[i] = p.getDataType();
                values[i] = p.getValue();
            }
            target.setInputParameter_TypesOfSQLType( names, types, values );
        }
    }

    /**
     * Checks the given table, adds the default field mappings and returns a new {@link TableSourceVO} instance.
     * 
     * @param table the source table from which fields are needed.
     * @param sources other already added tables required for the uniqueness of the alias.
     * @param session the session to get the user passwords.
     * @param dictionaryLocation the path to a .ini file.
     * @return a new {@link TableSourceVO} containing the fields of <code>table</code>
     * @throws ReportException In case of any errors during the verification of the database table
     * @throws NeedParametersException the parameters
     */
    public TableSourceVO fillTableSourceVO( TableSourceVO table, List<TableSourceVO> sources, PasswordData session, URL dictionaryLocation ) throws ReportException, NeedParametersException {
        if( table == null ) {
            throw new IllegalArgumentException( "Parameter 'table' is null." );
        }
        if( sources == null ) {
            throw new IllegalArgumentException( "Parameter 'sources' is null." );
        }
        if( session == null ) {
            throw new IllegalArgumentException( "Parameter 'session' is null." );
        }
        // Works on a copy so the caller's table is never changed.
        TableSourceVO ts = table.copy();

        if( !ts.isCommand() ) {
            DatabaseAccessor databaseAccessor = DatabaseAccessor.create( ts.getDatasource(), session.getPassword( ts.getDatasource() ), dictionaryLocation );
            try {
            DatabaseEntry entry = databaseAccessor.findEntry( ts.getDatabaseIdentifier() );
            if( entry != null ) {
                entry.loadParameters();
                // Procedures that produce no result set are rejected before any parameter check.
                if( !entry.returnsResultSet() ) {
                    throw ReportExceptionFactory.createReportException( ErrorCode.errorNoResultSet, entry.getPath().getFullName() );
                }
                List<Parameter> parameters = table.getParameters();
                // Given parameters win only when every one has a value; otherwise the database's
                // input parameters replace them, and any still unset are sent back to the user.
                if( !allParametersSet( parameters ) ) {
                    parameters = entry.getInputParameters();
                }
                for( Parameter parameter : parameters ) {
                    if( parameter.isSetValue() == false ) {
                        throw new NeedParametersException( parameters );
                    }
                }

                String name = DatabaseIdentifierUtils.getAlias( databaseAccessor.getDatasource(), ts.getAlias() );
                ts.setAlias( name );

                ts = withFields( ts, session );
            }
            // Runs even when no entry was found, so the alias is always made unique against
            // sources.
            assignUniqueAlias( databaseAccessor, ts, sources );
            } finally {
                databaseAccessor.close();
            }
        } else {
            ts = withFields( ts, session );
        }

        return ts;
    }

    private boolean allParametersSet( List<Parameter> parameters ) {
        // An empty list counts as not set, so the database is asked for parameters.
        if( parameters.isEmpty() ) {
            return false; // Parameter list was never created or is empty, try to load from SQL
        }
        for( Parameter p : parameters ) {
            if( p.isSetValue() == false ) {
                return false; // Parameter list has unset parameters
            }
        }
        return true;
    }

    private TableSourceVO withFields( TableSourceVO table, PasswordData session ) throws ReportException {
        TableSourceVO ts = table.copy();
        List<TableSourceVO> list = new ArrayList<TableSourceVO>();
        list.add( ts );
        ts.setFieldList( getTableSourceFields( list, session, null ) );
        return ts;
    }

    /**
     * Example with max length 8 and alias "ORDERS" taken: the base becomes "ORDERS_", giving
     * "ORDERS_1", "ORDERS_2"... until free; past "ORDERS_9" the name exceeds 8 and an
     * IllegalStateException is thrown.
     */
    private void assignUniqueAlias( DatabaseAccessor databaseAccessor, TableSourceVO table, List<TableSourceVO> sources ) {
        int alaisMaxLength = databaseAccessor.getDatasource().getDatabase().getMaxAliasNameLength();

        String alias = table.getAlias();
        if( alias.length() > alaisMaxLength ) {
            alias = alias.substring( 0, alaisMaxLength ); // cut alias name by max length of driver
        }

        if( aliasExists( alias, sources ) ) {
            int i = 0;

            // Two characters are kept free for the underscore and the first digit.
            if( alias.length() > alaisMaxLength - 2 ) {
                alias = alias.substring( 0, alaisMaxLength - 2 );
            }

            StringBuilder aliasBase = new StringBuilder( alias ).append( '_' );
            StringBuilder uniqueAliasBuilder = aliasBase;
            boolean aliasExist = true;

            while( aliasExist ) {
                i++;
                // Built from a fresh copy each round so aliasBase keeps no earlier counter.
                uniqueAliasBuilder = new StringBuilder( aliasBase ).append( i );
                if( uniqueAliasBuilder.length() > alaisMaxLength ) {
                    throw new IllegalStateException( "Can not find the alias name for table: " + table.getDatabaseIdentifier() );
                }
                aliasExist = aliasExists( uniqueAliasBuilder.toString(), sources );
            }
            table.setAlias( aliasBase.append( i ).toString() );
        } else {
            table.setAlias( alias );
        }
    }

    private boolean aliasExists( String alias, List<TableSourceVO> sources ) {
        for( TableSourceVO vo : sources ) {
            // Aliases are compared ignoring case.
            if( vo.getAlias().equalsIgnoreCase( alias ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a new DatabaseVO.
     * 
     * @param datasource The datasource.
     * @param password the password for the datasource.
     * @param ignoreSystemTables - ignore the system tables
     * @param ignoreStoreProcedures - ignore the store procedures
     * @param dictionaryLocation The ini-File for the dictionary.
     * @return DatabaseVO.
     * @throws ReportException In case of any errors
     */
    public DatabaseVO createDatabaseVO( DatasourceVO datasource, String password, boolean ignoreSystemTables, boolean ignoreStoreProcedures, URL dictionaryLocation ) throws ReportException {

        String datasourceName = datasource.getName();
        DatabaseAccessor databaseAccessor = DatabaseAccessor.create( datasourceName, password, dictionaryLocation );
        try {

        DatabaseEntry[] entries = databaseAccessor.getEntries();
        List<TableSourceVO> list = new ArrayList<TableSourceVO>( entries.length );
        for( int i = 0; i < entries.length; i++ ) {
            DatabaseEntry entry = entries[i];

            if( ignoreSystemTables && entry.getEntryType() == DatabaseEntry.TYPE_SYSTEM_TABLE ) {
                continue;
            }
            if( ignoreStoreProcedures && entry.isStoreProcedure() ) {
                continue;
            }

            list.add( PageHandlerUtilities.getTableSourceVO( entry ) );
        }

        DatabaseVO databaseVO = new DatabaseVO( datasourceName );
        databaseVO.setTableSourceList( list );
        databaseVO.setOracle( databaseAccessor.isOracle() );
        databaseVO.setUser( databaseAccessor.getDatasource().getUsername() );
        return databaseVO;
        } finally {
            databaseAccessor.close();
        }
    }

    /**
     * Generates a new {@link VOList} of {@link FieldVO}s for the passed {@link JoinListVO} and {@link PasswordData} objects.
     * 
     * @param joinList the join list
     * @param session the password data
     * @return the new {@link VOList} object
     * @throws ReportException In case of any errors
     */
    public VOList<FieldVO> createFieldVOList( JoinListVO joinList, PasswordData session ) throws ReportException {
        List<FieldVO> fields = getTableSourceFields( joinList.getTableSourceList(), session, null );
        return new VOList<FieldVO>( fields );
    }

    /**
     * Checks the select of the join.
     * <p>
     * Executes the statements of the join with a where clause that returns no rows.
     * 
     * @param session - the passwords for the data sources
     * @param datasource - The data source.
     * @param joinListVO - the JoinListVO object to check
     */
    public void checkDBStatement( PasswordData session, DatasourceVO datasource, JoinListVO joinListVO ) throws ReportException, SQLException {

        // collect the joins to remove to avoid a ConcurrentModificationException
        List<JoinVO> joinsToRemove = new ArrayList<JoinVO>();
        for( JoinVO join : joinListVO.getJoinList() ) {
            TableSourceVO tableSource2 = joinListVO.getTablesource( join.getFirstTSName() );
            TableSourceVO tableSource3 = joinListVO.getTablesource( join.getSecondTSName() );
            // Joins touching a procedure or a command are dropped, since only plain tables are
            // checked by this statement test.
            if( tableSource2.isSp() || tableSource3.isSp() || tableSource2.isCommand() || tableSource3.isCommand() ) {
                joinsToRemove.add( join );
            }
        }

        // collect the tables to remove to avoid a ConcurrentModificationException
        List<TableSourceVO> tablesToRemove = new ArrayList<TableSourceVO>();
        for( TableSourceVO ts : joinListVO.getTableSourceList() ) {
            if( ts.isSp() || ts.isCommand() ) {
                tablesToRemove.add( ts );
            }
        }

        // remove the collected joins
        joinListVO.getJoinList().removeAll( joinsToRemove );
        // remove the collected tables
        joinListVO.getTableSourceList().removeAll( tablesToRemove );
        

        Engine engine = RDC.createEmptyEngine();
        PageInfo pageInfo = new PageInfo();
        pageInfo.setState( PageInfo.State.EmptyReport );

        DatasourcePageHandler datasourcePageHandler = new DatasourcePageHandler();
        DataInfo dataInfo = new DataInfo();
        dataInfo.setPasswordData( session );
        datasourcePageHandler.fillEngine( engine, datasource, pageInfo, dataInfo );

        JoinPageHandler joinPageHandler = new JoinPageHandler();
        joinPageHandler.fillEngine( engine, joinListVO, pageInfo, dataInfo );
        DatabaseTables databaseTables = engine.getDatabaseTables();
        if( databaseTables != null ) {
            for( int i = 0; i < databaseTables.getDatasourceCount(); i++ ) {
                Datasource ds = databaseTables.getDatasource( i );
                String password = session.getPassword( ds.getDataSourceConfigurationName() );
                // A null password leaves the datasource's configured password in place.
                if( password != null ) {
                    // set the password
                    ds.setPassword( password );
                }
            }
        }

        // create something for the engine to have a valid status when getting it via getDefaultSqlOfAllStatements
        Section detail = engine.getArea( "D" ).getSection( 0 );
        for( TableSourceVO ts : joinListVO.getTableSourceList() ) {
            if( (ts.getType() == 0 || ts.getType() == 1) && ts.getFieldList() != null ) {
                for( FieldVO field : ts.getFieldList() ) {
                    // Fields of value types 7, 8 and -1 are left out of the detail section.
                    if( field.getValueType() != 7 && field.getValueType() != 8 && field.getValueType() != -1 ) {
                        detail.addFieldElement( PageHandlerUtilities.getField( engine, field ), 0, 0, 0, 0 );
                    }
                }
                
            }
        }
        // Only the first datasource's connection is used to run every statement.
        Connection connection = engine.getDatabaseTables().getDatasource( 0 ).getConnection();

        if( connection != null ) {
            try {
                String[] statementArray = engine.getDefaultSqlOfAllStatements( false );
                for( String s : statementArray ) {
                    if( s != null && s.trim().length() > 0 ) {
                        // Each statement is rewritten to return no rows, so it is only checked by
                        // the database, not fetched.
                        String statement = DatabaseTables.changeWhereToNoRows( s );
                        ReportEnvironment.execute( connection.createStatement(), statement, null );
                    }
                }
            } finally {
                try {
                    connection.close();
                } catch( Exception ignored ) {
                }
            }
        }
    }

    /**
     * Checks the password for a data source if the data source needs one.
     * 
     * @param password the password for the data source identificated with datasource
     * @param dataSource the name of the datasource
     * @throws ReportException if the password is not ok
     */
    public void checkPassword( String password, String dataSource ) throws ReportException {
        // check, if the client needs a password for the datasource
        DataSourceConfiguration dataSourceConfiguration = DataSourceConfigurationManager.getDataSourceConfiguration( dataSource, 3 );
        // The check only runs when the configuration needs a password and stores an empty one;
        // otherwise any password is accepted.
        if( dataSourceConfiguration != null && dataSourceConfiguration.isNeedPassword() && "".equals( dataSourceConfiguration.getPassword() ) ) {
            // check the password
            Engine engine = RDC.createEmptyEngine();
            Datasource datasource = null;
            try {
                datasource = engine.getDatabaseTables().createDatasource( dataSource );
                datasource.setPassword( password );
            } catch( ReportException ignore ) {
            }
            try {
                if( datasource != null ) {
                    datasource.getConnection();
                }
            } catch( ReportException ex ) {
                // A missing driver is reported as is; any other connection failure is turned into
                // a password request.
                if( ex.getCause() instanceof ClassNotFoundException ) {
                    // can not find the driver class, so abort and send this exception back
                    throw ex;
                } else {
                    // maybe a wrong password, throw a requires password exception
                    throw new RequiresPasswordException( dataSource );
                }
            } finally {
                try {
                    if( datasource != null && datasource.hasValidConnection() ) {
                        datasource.getConnection().close();
                    }
                } catch( Exception ignored ) {
                }
            }
        }
    }

    /**
     * Get the driver name from the data source configuration. If the configuration cannot be found the driver class name is used instead.
     * 
     * @param configuration the data source configuration
     * @return the driver name
     */
    public String getDriverName( DataSourceConfiguration configuration ) {
        String driverName = "";
        if( configuration != null ) {
            DatasourceWidget widget = DatasourceWidgetFactory.getInstance( Locale.getDefault() ).getWidget( configuration );
            if( widget == null ) {
                driverName = configuration.getDriverClassname();
            } else {
                driverName = widget.getDisplayName();
            }
        }
        return driverName;
    }

    /**
     * @param tableSource the table source
     * @return a table source VO for the passed table source
     * @throws ReportException the report exception
     */
    public TableSourceVO getTableSourceVO( TableSource tableSource ) throws ReportException {

        // init the table
        try {
            Datasource datasource = tableSource.getDatasource();
            // The split identifier is expected as catalog, schema and name at indexes 0 to 2.
            String[] idParts = DatabaseIdentifierUtils.splitIdentifier( datasource, tableSource.getDatabaseIdentifier() );
            DatabaseEntryPath path = new DatabaseEntryPath( idParts[0], idParts[1], idParts[2] );
            int sourceType = DatabaseIdentifierUtils.getSourceType( tableSource, false );
            TableSourceVO vo = new TableSourceVO( sourceType, datasource.getDataSourceConfigurationName(), path );
            vo.setAlias( tableSource.getAlias() );
            vo.setFieldList( PageHandlerUtilities.getAllFieldsOfTablesource( tableSource ) );
            return vo;
        } catch( SQLException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.errorConnecting );
        }
    }
}
