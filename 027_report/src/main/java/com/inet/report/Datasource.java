package com.inet.report;

import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.DataSourceConfigurationWriter;
import com.inet.report.config.datasource.swing.PasswordDialog;
import com.inet.report.database.base.DatabaseProvider;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.ListCapacity;
import com.inet.report.list.StringList;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * This class represents the database connection. It contains the name of the connection class (DLL entry), the host name, the
 * user name and the password. Furthermore it also contains all table sources, related to this connection.
 * <p>
 * Datasource objects can be added with the help of the <tt>DatabaseTables</tt> instance. To retrieve the actual datasources,
 * this <tt>DatabaseTables</tt> instance must be retrieved.
 * </p>
 * <p>
 * A <tt>Connection</tt> instance can be assigned using the <tt>setConnection(Connection)</tt> method.
 * </p>
 *
 * @see DatabaseTables
 * @see DatabaseTables#getDatasourceCount()
 * @see DatabaseTables#getDatasource(int)
 */
public class Datasource implements java.io.Serializable {

    /**
     * Use this dll constant in the setDll() method to directly define a connection to a database in the 'DataSourceConfiguration'.
     *
     * @see DataSourceConfiguration
     * @see DataSourceConfigurationManager
     * @see #setDll(String)
     */
    public static final String dll_connectionByConfiguration = "_configuration.dll";

    /** Contains the connection properties */
    private Properties properties = new Properties();
    /** The configuration for low level connection (Drivername, Databasename...) */
    private DataSourceConfiguration configuration;
    /** Stores the opened connection if available */
    private transient java.sql.Connection connection;
    /** Contains instance to database class used to transform generic SQL functions to the database specific functions. */
    private transient Database database;

    // the tables, attached to this datasource
    private TablesourceList tableSources = new TablesourceList();
    private Engine engine;

    /** Flag indicate that new database connection has new catalog name. */
    boolean catalogSet = false;

    /** Flag indicate that new database connection has new schema name. */
    boolean schemaSet = false;

    /** Flag indicate that the supplied DSN are valid or not valid yet. */
    private boolean connecting = true;

    /** Flag indicate that we need create new connection. */
    private boolean connectionStale = true;

    /** Cached class object of com.inet.report.Database */
    static Class databaseClassCache;

    /**
     * Returns a description of this datasource with its host, user name and DLL entry.
     *
     * @return a string representation of this datasource
     */
    public String toString() {
        DatabaseTables dt = this.engine.reportState.databaseTables;
        int count = dt.getDatasourceCount();
        for( int i = 0; i < count; i++ ) {
            if( dt.getDatasource( i ) == this ) {
                // A datasource that is listed in its engine gets a "#index" prefix.
                return "#" + i + "  " + getHost() + ":" + getUsername() + " (" + getDll() + ")";
            }
        }
        return getHost() + ":" + getUsername() + " (" + getDll() + ")";
    }

    /**
     * Creates a new instance of this class.
     *
     * @param dll The Datasource DLL part
     * @param host The Datasource host part
     * @param schema The Datasource schema part
     * @param catalog The Datasource catalog part
     * @param user The Datasource user part
     * @param password The Datasource password part
     * @param engine The parent engine
     */
    Datasource( String dll, String host, String schema, String catalog, String user, String password, Engine engine ) {
        super();
        if( dll != null ) {
            properties.put( "datasource_dll", dll );
        }
        if( host != null ) {
            properties.put( "datasource_host", host );
        }
        if( schema != null ) {
            properties.put( "datasource_schema", schema );
        }
        if( catalog != null ) {
            properties.put( "datasource_catalog", catalog );
        }
        if( user != null ) {
            properties.put( "user", user );
        }
        if( password != null ) {
            properties.put( "password", password );
        }
        this.engine = engine;
    }

    /**
     * Creates a new instance of this class.
     *
     * @param dll The Datasource DLL part
     * @param url The Datasource URL part
     * @param user The Datasource user part
     * @param password The Datasource password part
     * @param engine The parent engine
     */
    Datasource( String dll, String url, String user, String password, Engine engine ) {
        super();
        if( dll != null ) {
            properties.put( "datasource_dll", dll );
        }
        if( url != null ) {
            properties.put( "datasource_url", url );
        }
        if( user != null ) {
            properties.put( "user", user );
        }
        if( password != null ) {
            properties.put( "password", password );
        }
        this.engine = engine;
    }

    /**
     * Creates a new instance of this class.
     *
     * @param dllName is the DataSourceConfiguration name.
     * @param engine The parent engine
     * @throws ReportException
     */
    Datasource( String dllName, Engine engine ) throws ReportException {
        super();
        this.engine = engine;
        setup( dllName );
    }

    /**
     * Internal method retrieving the parent engine
     */
    final Engine getEngine() {
        return engine;
    }

    /**
     * Returns the java.sql.Connection object for this Datasource or null, if no valid connection is set. Note, closing this connection,
     * means that the Report does not work.
     *
     * @throws ReportException When the connection opening or refreshing failed.
     * @return The java.sql.Connection object
     * @see #setConnection(java.sql.Connection)
     */
    public Connection getConnection() throws ReportException {
        // A connection that fails validation is dropped here, so the engine binds a new one for
        // this datasource.
        if( !hasValidConnection() ) {
            this.connection = null;
            this.engine.bindDatasource( this );
        }
        try {
            if( hasValidConnection() ) {
                // The catalog is switched only when one is configured and it differs from the
                // connection's current catalog. If the switch fails, the connection is still
                // returned.
                if( getCatalog().length() > 0 && !getCatalog().equals( connection.getCatalog() ) ) {
                    connection.setCatalog( getCatalog() );
                }
            }
        } catch( Throwable th ) {
            if( ReportViewerSupport.isVerboseEnabled() ) {
                ReportViewerSupport.logTrace( "[Datasource#" + getDatasourceIndex() + "] set catalog to " + getCatalog() + " failed." );
            }
            // just ignore it
            if( ReportViewerSupport.isVerboseEnabled() ) {
                ReportViewerSupport.logTrace( th );
            }
        }
        return this.connection;
    }

    /**
     * Tests if the <code>Connection</code> for this Datasource is valid, or not.<br>
     * If this method returns true the connection may be accessed using {@link #getConnection()}
     *
     * @return <code>true</code> if a valid <code>Connection</code> exists; <code>false</code> otherwise.
     * @see #getConnection()
     */
    public boolean hasValidConnection() {
        // With no connection, the answer is false and no configuration lookup takes place.
        if( this.connection == null ) {
            return false;
        }

        try {
            boolean invalid = false;
            DataSourceConfiguration dsConf = getDataSourceConfiguration();
            String validationQuery = dsConf == null ? null : dsConf.getValidationQuery();
            // Without a validation query, only isClosed decides. Otherwise the query must execute
            // without an SQLException, and its result set or update count is fetched so that the
            // whole round trip is exercised.
            if( validationQuery == null || validationQuery.trim().length() == 0 ) {
                invalid = this.connection.isClosed();
            } else if( this.connection.isClosed() ) {
                invalid = true;
            } else {
                Statement test = this.connection.createStatement();
                try {
                    if( ReportViewerSupport.isDetailEnabled() ) {
                        ReportViewerSupport.logDebug( "executing validation query \"" + validationQuery + "\" for DataSourceConfiguration \""
                            + dsConf.getConfigurationName() + "\"" );
                    }
                    if( test.execute( validationQuery ) ) {
                        test.getResultSet();
                    } else {
                        test.getUpdateCount();
                    }

                    // the query was successful, the connection is valid
                } catch( SQLException ex ) {
                    // Here we catch the exception but do nothing with it.
                    // The information we need is, that the query was not successful
                    invalid = true;
                } finally {
                    try {
                        test.close();
                    } catch( SQLException e ) {
                        // here we do not care about any problems, since they are not important
                    }
                }
            }
            // An invalid connection is cleared here, so a later getConnection opens a new one
            // instead of reusing it.
            if( invalid ) {
                this.connection = null;
            }
            return !( invalid );
        } catch( SQLException ex ) {
            // connection is broken
            this.connection = null;
            return false;
        }
    }

    /**
     * Sets the java.sql.Connection object for this Datasource.
     * Note: A previously set valid connection is closed if it differs from the new one.
     *
     * @param connection The java.sql.Connection object
     * @see #getConnection()
     */
    public void setConnection( Connection connection ) {
        // The old connection is closed only if it is still valid and is not the same object, so
        // passing in the current connection leaves it open.
        if( hasValidConnection() && this.connection != connection ) {
            try {
                this.connection.close();
            } catch( SQLException e ) {
                // this is not a problem, 'cause we won't use the old connection anymore
            }
        }
        this.connection = connection;
        if( ReportViewerSupport.isDetailEnabled() ) {
            ReportViewerSupport.logDebug( "[Datasource#" + getDatasourceIndex() + "] Used connection " + this.connection + "  is valid:" + hasValidConnection() );
        }
        DatabaseProvider.initialize();
        Database db = DatabaseProvider.detectDatabase( connection );
        // The database instance is replaced only when none exists yet or the detected type has a
        // different class. This keeps a customized instance of the same type.
        if( database == null || ( db != null && database.getClass() != db.getClass() ) ) {
            this.database = db;
            if( this.getDataSourceConfiguration() != null ) {
                this.database.configuration = this.getDataSourceConfiguration().getDatabaseConfiguration();
            }
        }
        // We can now safely say: We should not connect. We do have a valid
        // connection and we can proceed.
        this.connectionStale = false;
    }

    final boolean isConnecting() {
        return this.connecting;
    }

    /**
     * Sets the java.sql.Connection object for this Datasource with additional configuration properties for logging by the Report Engine
     * (e.g "com.inet.report.enableTrace" )
     * Note: A previously set valid connection is closed if it differs from the new one.
     *
     * @param connection The java.sql.Connection object
     * @param configProperties Configuration properties with logging properties
     * @see ReportConstants
     * @see #getConnection()
     * @see #setConnection(Connection)
     */
    public void setConnection( Connection connection, Properties configProperties ) {
        if( hasValidConnection() && this.connection != connection ) {
            try {
                this.connection.close();
            } catch( SQLException e ) {
                // this is not a problem, 'cause we won't use the old connection anymore
            }
        }
        this.connection = connection;
        if( ReportViewerSupport.isDetailEnabled() ) {
            ReportViewerSupport.logDebug( "[Datasource#" + getDatasourceIndex() + "] Used connection " + this.connection + "  is valid:" + hasValidConnection() );
        }
        DatabaseProvider.initialize();
        // Unlike the single-argument overload, this always replaces the database instance with the
        // detected one before configuring it.
        database = DatabaseProvider.detectDatabase( connection );
        if( this.getDataSourceConfiguration() != null ) {
            this.database.configuration = this.getDataSourceConfiguration().getDatabaseConfiguration();
        }
        // We can now safely say: We should not connect. We do have a valid
        // connection and we can proceed.
        this.connectionStale = false;

        // Properties are merged into the global configuration, unless the caller passed that same
        // global object back in, in which case merging is skipped.
        if( configProperties != ReportViewerSupport.configProperties ) {
            ReportViewerSupport.configProperties.putAll( configProperties );
        }

        ReportContext.configureDatabase( database, "setConnection.", true );
    }

    /**
     * Remove all table sources of this datasource.
     */
    final void clearTableSources() {
        tableSources.clear();
    }

    /**
     * Gets the catalog name of the SQL query or an empty <code>String</code> if the catalog name shouldn't be set
     *
     * @return The catalog to use. Either an empty <code>String</code> or a <code>String</code> containing a valid catalog name
     * @see #setCatalog(String)
     */
    public String getCatalog() {
        return properties.getProperty( "datasource_catalog", "" );
    }

    /**
     * Sets the catalog name of the SQL query or an empty <code>String</code> if the catalog name shouldn't be set.
     *
     * @param catalog The catalog to use
     * @see #getCatalog()
     */
    public void setCatalog( String catalog ) {
        storeCatalog( catalog );
        if( ReportViewerSupport.isDetailEnabled() ) {
            ReportViewerSupport.logDebug( "[Datasource#" + getDatasourceIndex() + "]setCatalog " + getCatalog() );
        }
        this.catalogSet = true;
    }

    /**
     * Stores the catalog value without marking it as set.
     *
     * @param catalog The catalog to use
     * @see #setCatalog(String)
     */
    final void storeCatalog( String catalog ) {
        if( catalog == null ) {
            catalog = "";
        }
        properties.put( "datasource_catalog", catalog );
    }

    /**
     * get the DLL name used to open the database connection. If this is a DataSourceConfiguration, the name is:<br>
     * <code>&lt;DataSourceConfiguration name>_configuration.dll</code>
     *
     * @return The DLL entry.
     * @see #setDll(String)
     */
    public String getDll() {
        return properties.getProperty( "datasource_dll", "" );
    }

    /**
     * Returns the current <code>DataSourceConfiguration</code> for this <code>Datasource</code>
     *
     * @return Current <code>DataSourceConfiguration</code> or <code>null</code>
     */
    public DataSourceConfiguration getDataSourceConfiguration() {
        // A configuration registered in the DataSourceConfigurationManager takes precedence over the one stored in this datasource
        if( DataSourceConfigurationManager.exists( getDataSourceConfigurationName() ) ) {
            return DataSourceConfigurationManager.getDataSourceConfiguration( getDataSourceConfigurationName(), 3 );
        } else {
            return this.configuration;
        }
    }

    /**
     * This methods returns the names of the current DataSourceConfiguration.<br>
     * Note that depending of the current state of this <code>Datasource</code> this information may get from the current DataSourceConfiguration or from
     * the internal dll string.
     *
     * @return the DataSourceConfiguration name or an empty String
     */
    public String getDataSourceConfigurationName() {
        if( this.configuration != null ) {
            return this.configuration.getConfigurationName();
        } else {
            String dll = getDll();
            // For example, "Sales_configuration.dll" yields the configuration name "Sales".
            if( dll.indexOf( dll_connectionByConfiguration ) != -1 ) {
                return dll.substring( 0, dll.indexOf( dll_connectionByConfiguration ) );
            } else {
                return "";
            }
        }
    }

    /**
     * sets the DLL name used to open the database connection. If the previous DLL name was jdbc.dll the URL is cleared.
     *
     * @param dll the name of the used DLL, or a DataSourceConfiguration name followed by the constant
     *            <code>_configuration.dll</code>.
     * @see #getDll()
     * @see #dll_connectionByConfiguration
     */
    public void setDll( String dll ) {
        // Setting any dll drops the stored configuration. The name is then taken from the dll
        // string again, and a new connection is required.
        configuration = null;
        // A URL belongs to "jdbc.dll" datasources, so leaving that dll clears it.
        if( "jdbc.dll".equalsIgnoreCase( getDll() ) ) {
            this.setUrl( "" );
        }
        if( ReportViewerSupport.isDetailEnabled() ) {
            ReportViewerSupport.logDebug( "[Datasource#" + getDatasourceIndex() + "]setDll " + dll );
        }

        this.connectionStale = true;
        if( dll == null ) {
            dll = "";
        }
        properties.put( "datasource_dll", dll );
    }

    /**
     * Gets the host name of the connection.
     *
     * @return The host name
     * @see #setHost(String)
     */
    public String getHost() {
        return properties.getProperty( "datasource_host", "" );
    }

    /**
     * Sets the host name of the connection.
     *
     * @param host
     * @see #getHost()
     */
    public void setHost( String host ) {
        if( ReportViewerSupport.isDetailEnabled() ) {
            ReportViewerSupport.logDebug( "[Datasource#" + getDatasourceIndex() + "]setHost " + host );
        }
        if( host == null ) {
            host = "";
        }
        properties.put( "datasource_host", host );
    }

    /**
     * Gets the password name of the connection.
     *
     * @return The password
     * @see #setPassword(String)
     */
    public String getPassword() {
        return properties.getProperty( "password" );
    }

    /**
     * Sets the password of the connection.
     *
     * @param password
     * @see #getPassword()
     */
    public void setPassword( String password ) {
        if( ReportViewerSupport.isDetailEnabled() ) {
            ReportViewerSupport.logDebug( "[Datasource#" + getDatasourceIndex() + "]setPassword *****" );
        }

        if( password == null ) {
            properties.remove( "password" );
            return;
        }

        properties.put( "password", password );
    }

    /**
     * Gets the schema name of the SQL query or an empty <code>String</code> if the schema name shouldn't be set Default is an empty
     * <code>String</code>
     *
     * @return The schema to use. Either an empty <code>String</code> or a <code>String</code> containing a valid schema name
     * @see #setSchema(String)
     */
    public String getSchema() {
        return properties.getProperty( "datasource_schema", "" );
    }

    /**
     * Sets the schema name of the SQL query This is needed if tables with the same name but placed in different schemas are referenced
     * in one report.<br>
     * Setting this value to an empty <code>String</code> or to <code>null</code> means that the default schema of the RDBMS is referenced.
     *
     * @param schema the schema to use or <code>null</code> to let the default schema of the RDBMS be used.
     * @see #getSchema()
     */
    public void setSchema( String schema ) {
        storeSchema( schema );
        if( ReportViewerSupport.isDetailEnabled() ) {
            ReportViewerSupport.logDebug( "[Datasource#" + getDatasourceIndex() + "]setSchema" + getSchema() );
        }
        this.schemaSet = true;
    }

    /**
     * Sets schema persistent.
     *
     * @param schema the schema to use or <code>null</code> to let the default schema of the RDBMS be used.
     * @see #setSchema(String)
     */
    final void storeSchema( String schema ) {
        if( schema == null ) {
            schema = "";
        }
        properties.put( "datasource_schema", schema );
    }

    /**
     * Gets the user name of the connection.
     *
     * @return the user name
     * @see #setUsername(String)
     */
    public String getUsername() {
        return properties.getProperty( "user" );
    }

    /**
     * Sets the user name of the connection.
     *
     * @param user the user name
     * @see #getUsername()
     */
    public void setUsername( String user ) {
        if( ReportViewerSupport.isDetailEnabled() ) {
            ReportViewerSupport.logDebug( "[Datasource#" + getDatasourceIndex() + "]setUserName " + user );
        }
        if( user == null ) {
            properties.remove( "user" );
            return;
        }
        properties.put( "user", user );
    }

    /**
     * Internal method to add a TableSource to the specific datasource.
     */
    final void addTableSource( TableSource table ) {
        if( tableSources.contains( table ) ) {
            return;
        }
        table.setDatasource( this );
        tableSources.addElement( table );
    }

    /**
     * Gets a table source which belongs to this datasource.
     *
     * @param pos the position of the table source in the list of table sources of this datasource.
     * @return the TableSource object
     * @see #getTableSourceCount()
     */
    public TableSource getTableSource( int pos ) {
        return tableSources.elementAt( pos );
    }

    /**
     * gets the URL names used to open the database connection defined by the configuration.
     *
     * @return the URL used by the dll
     * @see #setUrl(String)
     */
    public String getUrl() {
        return properties.getProperty( "datasource_url", "" );
    }

    /**
     * sets the URL names used to open the database connection defined by the configuration.
     *
     * @param url the URL used by the dll
     * @see #getUrl()
     */
    public void setUrl( String url ) {
        if( ReportViewerSupport.isDetailEnabled() ) {
            ReportViewerSupport.logDebug( "[Datasource#" + getDatasourceIndex() + "]setUrl " + url );
        }
        if( url == null ) {
            url = "";
        }
        properties.put( "datasource_url", url );
    }

    /**
     * Gets a table source which belongs to this datasource.
     *
     * @param alias the TableSource alias
     * @return te TableSource object
     * @throws ReportException if there is no table source with the given alias
     * @see #getTableSource(int)
     * @see #getTableSourceCount()
     */
    public TableSource getTableSource( String alias ) throws ReportException {
        TableSource table;
        int i = 0;
        while( i < getTableSourceCount() ) {
            table = getTableSource( i );
            if( table.toString().equals( alias ) ) {
                return table;
            }
            i++;
        }
        throw new ReportException( "There is no table source defined with alias \"" + alias + "\"", -1058 );
    }

    /**
     * Gets the list of all aliases associated with this data source.
     *
     * @return A list of aliases associated with this data source.
     * @see #getTableSource(String)
     * @see #getTableSource(int)
     * @see #getTableSourceCount()
     */
    public String[] getAliasList() {
        StringList list = new StringList( getTableSourceCount() );
        for( int i = 0; i < getTableSourceCount(); i++ ) {
            list.add( getTableSource( i ).getAlias() );
        }
        return list.toArray();
    }

    /**
     * Returns whether all table sources of this datasource are of table type.
     */
    public boolean containsOnlyTables() {
        for( int i = 0; i < getTableSourceCount(); i++ ) {
            try {
                if( getTableSource( i ).getType() != 1 ) {
                    return false;
                }
            } catch( ReportException e ) {
                return false;
            } catch( SQLException e ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes a table source from this datasource. It is decoupled from fields, joins and field references. This may throw an
     * exception, if a column of the table source is still in use.
     *
     * @param table The table source
     * @throws ReportException if for example the table source is attached to a prompt object
     */
    public void removeTableSource( TableSource table ) throws ReportException {
        unlinkTableSource( table );
        tableSources.removeElement( table );
    }

    /**
     * Remove the table source on the specified position.
     *
     * @param pos The table position
     * @throws ReportException
     * @see #removeTableSource(TableSource)
     */
    public TableSource removeTableSourceAt( int pos ) throws ReportException {
        TableSource table = tableSources.elementAt( pos );
        removeTableSource( table );
        return table;
    }

    /**
     * Move table source from this datasource to argument datasource.
     *
     * @param table source.
     * @param ds target.
     */
    final void moveTableSource( TableSource table, Datasource ds ) {
        tableSources.removeElement( table );
        ds.addTableSource( table );
    }

    /**
     * Internal method to remove a table source and all of its attached fields.
     */
    private void unlinkTableSource( TableSource table ) throws ReportException {
        // first it is necessary to break the references
        DatabaseField field;
        int i;
        Fields fields = engine.getFields();
        // All columns are checked first, so the method throws before anything is removed if any
        // column is still in use.
        for( i = 0; i < table.getColumnCount(); i++ ) {
            table.checkFieldNotUsed( table.getColumnName( i ) );
        }
        for( i = table.getColumnCount() - 1; i >= 0; i-- ) {
            table.removeColumn( table.getColumnName( i ) );
        }
        PromptField promptField;
        // then all joins have to be checked, so it is not possible that the list contains obsolete joins
        com.inet.report.list.JoinList list = engine.reportState.databaseTables.joinList;
        // Joins are walked backwards, so removing one does not shift the joins still to be
        // checked.
        for( i = list.size() - 1; i >= 0; i-- ) {
            Join join = list.getJoin( i );
            if( join.getSourceTableSource() == table || join.getTargetTableSource() == table ) {
                list.removeAt( i );
            }
        }
        // check if there are some prompt fields which use fields from this datasource
        for( i = 0; i < fields.getPromptFieldsCount(); i++ ) {
            promptField = fields.getPromptField( i );
            if( promptField.tableSource == table ) {
                promptField.boundTarget = null;
                promptField.removeReferenceHolder( table );
                promptField.tableSource = null;
                // A prompt field is deleted only when no other references remain. After each
                // removal i is stepped back to match the shifted list.
                if( promptField.getRealReferenceCount() == 0 ) {
                    fields.removePromptField( i );
                    i--;
                }
            }
        }
        // check if there are some database fields which use fields from this datasource
        for( i = 0; i < fields.getDatabaseFieldsCount(); i++ ) {
            field = fields.getDatabaseField( i );
            if( field.tableSource == table ) {
                fields.removeDatabaseField( i );
                i--;
            }
        }
        table.resetReferences();
        engine.getFields().update( null, 3 );
    }

    /**
     * Gets the number of table sources of this Datasource object
     *
     * @return the number of TableSources
     * @see #getTableSource(int)
     */
    public int getTableSourceCount() {
        return tableSources.size();
    }

    /**
     * Returns database instance used to transform generic SQL functions to the database specific functions. By default, it instantiates
     * new database instance, which will be customized after first connection opened.
     */
    public Database getDatabase() {
        return this.getDatabaseEnsuringConnection( true );
    }

    /**
     * Internal method. Implementation version is to prevent try to establish new connection from inside function.
     *
     * @param tryToConnect flag.
     */
    final Database getDatabaseEnsuringConnection( boolean tryToConnect ) {

        if( tryToConnect ) {
            try {
                // The connecting flag is cleared while the connection is opened from here, and the
                // finally block always sets it back, even when opening fails.
                if( engine.referenceState == 2 && isConnectionStale() ) {
                    this.connecting = false;
                    getConnection();
                }
            } catch( ReportException ignored ) {} finally {
                this.connecting = true;
            }
        }

        // If no database has been detected or set, a default Database is created on demand.
        if( this.database == null ) {
            this.database = new Database();
        }
        return this.database;
    }

    /**
     * Set database instance directly within datasource, e.g. for cached datasource or for datasource that hasn't connection.
     *
     * @param database instance.
     */
    public void setDatabase( Database database ) {

        // An empty dll would make this datasource look unconfigured, so a placeholder dll is set.
        // setDll marks the connection stale, but this method clears that flag again further down.
        if( getDll().length() == 0 ) {
            // to ensure this not stale connection but real connection
            setDll( "database directly" );
        }

        this.database = database;
        if( this.getDataSourceConfiguration() != null ) {
            this.database.configuration = this.getDataSourceConfiguration().getDatabaseConfiguration();
        }
        // We can now safely say: We should not connect. We do have a valid
        // connection and we can proceed.
        this.connectionStale = false;

        if( ReportViewerSupport.isDetailEnabled() ) {
            ReportViewerSupport.logDebug( "[Datasource#" + getDatasourceIndex() + "] used Database " + this.database );
        }
    }

    /**
     * Get list of table sources for this datasource.
     */
    final TablesourceList getTableSources() {
        return tableSources;
    }

    // ----------------------------------------------------------------------------------------------
    /**
     * Internal method to transform the table structure into a form that can be stored as XML
     *
     * @param writer the XML document writer
     * @param level the level in the XML tree
     */
    final void writeXml( StringBuffer writer, int level ) {
        String crypt = "";
        boolean showPassword = engine.reportState.databaseTables.showPassword;
        // The password is written, in encoded form, only when the tables are set to show
        // passwords. Otherwise an empty attribute is written.
        if( showPassword ) {
            crypt = ReportViewerSupport.encodeValue( getPassword() );
        }
        writer.append( XmlWriter.indent( level ) );
        // When a configuration is present, only the dll and the configuration itself are written.
        // Host, user and the other fields come from that configuration.
        if( this.configuration != null ) {
            try {
                // Save dsc and connect using dsc
                writer.append( "<Datasource dll=" ).append( '\"' ).append( getDll() ).append( '\"' ).append( '>' ).append( '\n' );
                level++;
                DataSourceConfigurationWriter.writeConfiguration( configuration, writer, level );
            } catch( Throwable e ) {
                // ignore
            }
        } else {
            writer.append( "<Datasource dll=" ).append( '\"' ).append( getDll() ).append( '\"' ).append( ' ' ).append( "host=" ).append( '\"' ).append( getHost() ).append(
                '\"' ).append( ' ' ).append( "schema=" ).append( '\"' ).append( getSchema() ).append( '\"' ).append( ' ' ).append( "catalog=" ).append( '\"' ).append( getCatalog() ).append(
                    '\"' ).append( ' ' ).append( "user=" ).append( '\"' ).append( getUsername() ).append( '\"' ).append( ' ' ).append( "password=" ).append( '\"' ).append( crypt ).append(
                        '\"' ).append( ' ' ).append( "url=" ).append( '\"' ).append( getUrl() ).append( '\"' ).append( '>' ).append( '\n' );
            level++;
        }
        for( int i = 0; i < tableSources.size(); i++ ) {
            tableSources.elementAt( i ).writeXml( writer, level );
        }

        level--;
        writer.append( XmlWriter.indent( level ) ).append( "</Datasource>\n" );
    }

    /**
     * Generates table source that represents table and add it to this datasource
     *
     * @param nameTable name of database table
     * @param alias name of alias. If alias name existed, then found table source returned. Otherwise, new table source created
     * @return TableSource created table source or found table source with specified alias
     */
    public TableSource createTableSource( String nameTable, String alias ) throws ReportException {
        TableSource table = new TableSource( nameTable, alias, engine );
        // contains depends on the equality rules of TableSource. If a match is found, the existing
        // source with this alias is returned and the new one is discarded.
        if( tableSources.contains( table ) ) {
            return getTableSource( alias );
        }
        addTableSource( table );
        return table;
    }

    /**
     * generates table source that represents Command. The alias must be unique because this is also the name of the Command.
     *
     * @param alias
     * @param sql
     * @return TableSource the generated table source
     * @throws ReportException if alias does not unique. If some SQL-exception occurs while the TableSource tries to determine the
     *             {@link TableSource#getColumnCount() col-names}, then it throws a "wrapped" ReportException.
     */
    public TableSource createTableSourceCommand( String alias, String sql ) throws ReportException {
        try {
            // A command's alias is also its name, so an alias already used by any datasource is
            // rejected.
            if( engine.reportState.databaseTables.hasTableSourceAlias( alias ) ) {
                throw new ReportException( "There already exists a TableSource with the alias name >" + alias + "<", 1111 );
            }
            TableSource table = new TableSource( alias, alias, engine );
            table.setSql( sql );
            table.setDatasource( this );
            // Refreshing before the source is added means that SQL which cannot be read leaves
            // nothing behind in this datasource.
            table.refresh();
            addTableSource( table );
            return table;
        } catch( SQLException e ) {
            throw ReportExceptionFactory.createReportExceptionCause( engine, "wrapException", e.getClass().getName(), e.getMessage(),
                e );
        }
    }

    /**
     * Generates table source that represents table and add it to this datasource. </br>
     * The alias is the name of the table or unique modified table name.
     *
     * @param nameTable name of database table
     */
    public TableSource createTableSource( String nameTable ) throws ReportException {
        return createTableSource( nameTable, engine.reportState.databaseTables.generateAlias( nameTable, getDatabase() ) );
    }

    /**
     * Get or create TableSource with target provided.
     * @param target name of the table/schema
     * @param alias generated alias for table/schema to make it be referred as unique name
     * @return TableSource object created or found for target provided
     */
    final TableSource getOrCreateTableSource( String target, String alias ) {
        try {
            TableSource table = getTableSource( alias );
            if( table != null ) {
                return table;
            }
        } catch( ReportException ig ) {
            // Nothing to do here, we just go on with the creation of the object
        }
        TableSource table = new TableSource( engine );
        table.parseDatabaseIdentifier( target );
        table.setAliasUnchecked( alias );
        addTableSource( table );
        return table;
    }

    /**
     * Get SQL from engine by current states of tables, sections and fields for this datasource. If the report has only one datasource,
     * the SQL of the engine is returned directly. Otherwise a copy of the engine is created which only contains this datasource; joins
     * to table sources of other datasources are removed and their columns are added to the details section of the copy.
     *
     * @param substituteParams if <code>true</code> then real parameter values are substituted to SQL WHERE, if <code>false</code>
     *            then parameter names are substituted.
     * @return SQL which can be used to open resultset in JDBC and then fill report. This SQL isn't the same as SQL to get data which
     *         representing by report.
     * @throws SQLException Indicates some troubles with database.
     * @throws IOException May be thrown not because of trouble with stream but this is very low probability.
     * @throws ClassNotFoundException The engine is a serializable object which must have engine class to map it.
     * @throws ReportException Returned from inner engine when it may not provide generating SQL by any reason.
     */
    public String getSql( boolean substituteParams ) throws ReportException, SQLException, IOException, ClassNotFoundException {
        // One datasource may get SQL from engine directly.
        if( this.engine.getDatabaseTables().getDatasourceCount() == 1 ) {
            // With a single datasource the engine's own SQL already covers everything, so no copy
            // is needed.
            return this.engine.getDefaultSql( substituteParams );
        }
        if( !hasValidConnection() ) {
            // Ensure datasource is connected. After this datasource has connection and
            // engine may generate SQL for it.
            getConnection();
        }

        int size = getTableSourceCount();
        // Only plain tables (type 1) can be merged into generated SQL. Commands and procedures
        // make this method fail before any copying is done.
        for( int i = 0; i < size; i++ ) {
            if( getTableSource( i ).getType() != 1 ) {
                // Datasource with commands, sqls, stored procedures can not used for generate SQL.
                throw ReportExceptionFactory.createReportException( this.engine, "NotOnlyTablesToSQL",
                    new Object[] {getTableSource( i ).getAlias()} );
            }
        }

        // get serializable engine copy and its state
        ByteArrayOutputStream os = new ByteArrayOutputStream( 5000 );
        // The engine is deep-copied by serialization, so that all the removals below act on the
        // copy and leave the live report untouched. Transient members such as connection and
        // database are not carried into the copy.
        ObjectOutputStream oos = new ObjectOutputStream( os );
        oos.writeObject( this.engine );
        ByteArrayInputStream is = new ByteArrayInputStream( os.toByteArray() );
        ObjectInputStream ois = new ObjectInputStream( is );
        Engine internalEngine = (Engine)ois.readObject();
        // Selections, sorting and print settings are cleared on the copy, so the SQL it produces
        // covers only the raw table columns.
        internalEngine.reportState.pageSelection = null;
        internalEngine.reportState.recordSelection = null;
        internalEngine.reportState.sortFields = new SortField[0];
        internalEngine.reportState.groupSelection = null;
        internalEngine.reportState.printSettings = null;

        // Left datasources only for this. Also remove all extra joins and datasources
        StringList aliases = new StringList( size );
        for( int i = 0; i < size; i++ ) {
            aliases.add( getTableSource( i ).getAlias() );
        }
        // collect the database fields of the remaining table sources
        DatabaseFieldList dfs = new DatabaseFieldList( size * 10 );
        TableSource tableSource;
        Fields fields = internalEngine.getFields();
        for( int i = 0; i < aliases.size(); i++ ) {
            tableSource = internalEngine.getDatabaseTables().getTablesource( aliases.get( i ) );
            for( int j = 0; j < tableSource.getColumnCount(); j++ ) {
                // Every column of each kept table source is selected by its "alias.column" name.
                // For alias "A" and column "id" this looks up "A.id".
                dfs.add( fields.getDatabaseField( tableSource.getAlias() + "." + tableSource.getColumnName( j ) ) );
            }
        }
        internalEngine.reportState.selectedFields = dfs;

        // The index comes from this datasource in the original engine; the copy keeps the same
        // order, so it picks the matching datasource in the copy. If this datasource is not
        // listed, getDatasourceIndex returns 0 and the first datasource of the copy is kept.
        Datasource ds = internalEngine.getDatabaseTables().getDatasource( getDatasourceIndex() );
        for( int i = 0; i < internalEngine.getDatabaseTables().getDatasourceCount(); i++ ) {
            if( i != ds.getDatasourceIndex() ) {
                Datasource other = internalEngine.getDatabaseTables().getDatasource( i );
                other.clearTableSources();
                internalEngine.getDatabaseTables().removeDatasource( other );
                // removeDatasource shifts later entries down, so the index is stepped back to look
                // at the element that moved into position i.
                i--;
            }
        }
        com.inet.report.list.JoinList joins = internalEngine.getDatabaseTables().joinList;
        for( int i = 0; i < joins.size(); i++ ) {
            // A join that has only one end inside this datasource cannot stay in the copy. Its
            // condition columns on the kept side are still needed, so they are placed in the
            // details section before the join is dropped.
            if( !aliases.contains( joins.getJoin( i ).getTargetAlias() ) || !aliases.contains( joins.getJoin( i ).getSourceAlias() ) ) {
                Join j = joins.getJoin( i );
                StringList sl = new StringList( j.getConditionCount() );

                if( aliases.contains( joins.getJoin( i ).getTargetAlias() ) ) {
                    for( int k = 0; k < j.getConditionCount(); k++ ) {
                        sl.add( j.getTargetAlias() + "." + j.getConditionTargetColumn( k ) );
                    }
                } else {
                    for( int k = 0; k < j.getConditionCount(); k++ ) {
                        sl.add( j.getSourceAlias() + "." + j.getConditionSourceColumn( k ) );
                    }
                }
                // Add fields to details to force engine use those fields anyway.
                Section details = internalEngine.getArea( 2 ).getSection( 0 );
                for( int k = 0; k < sl.size(); k++ ) {
                    details.addFieldElement( fields.getDatabaseField( sl.get( k ) ), 1, 1, 1, 1 );
                }
                // The join is removed by identity after the columns are taken from it. Stepping i
                // back keeps the next join from being skipped.
                joins.remove( j );
                i--;
            }
        }
        return internalEngine.getDefaultSql( substituteParams );
    }

    /**
     * Returns the position of this datasource in the database tables of its engine, or 0 if it is not contained.
     */
    final int getDatasourceIndex() {

        DatabaseTables dt = this.engine.reportState.databaseTables;
        int count = dt.getDatasourceCount();
        for( int i = 0; i < count; i++ ) {
            if( dt.getDatasource( i ) == this ) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Internal method. Returns whether a new connection needs to be established; this is always the case while no database
     * instance is set.
     */
    final boolean isConnectionStale() {
        // Having no database instance always counts as stale, whatever the flag says.
        if( database == null ) {
            connectionStale = true;
        }
        return connectionStale;
    }

    /**
     *
     * Add a SQL connection Property to this Datasource. This property is kept internal.
     *
     * @param key
     * @param value
     */
    public void addConnectionProperty( String key, String value ) {
        properties.put( key, value );
    }

    /**
     * Remove an internal SQL connection property from this Datasource.<br>
     * <br>
     * One should not use this method unless to be sure of the consequences!
     *
     * @param key
     */
    public void removeConnectionProperty( String key ) {
        properties.remove( key );
    }

    /**
     * get all the connection properties of this Datasource
     *
     * @return a clone of this Datasource connectionProperties
     */
    public Properties getConnectionProperties() {
        return (Properties)properties.clone();
    }

    /**
     * special getter, which gets all the connection properties excepts USER,PASSWORD... for internal use only. This <b>SHOULD NOT</b> be
     * used by the user!
     */
    final Properties getExtraProperties() {
        // The result is a clone, so removing the standard keys leaves the stored properties
        // unchanged.
        Properties p = (Properties)properties.clone();
        p.remove( "datasource_catalog" );
        p.remove( "datasource_dll" );
        p.remove( "datasource_host" );
        p.remove( "password" );
        p.remove( "datasource_schema" );
        p.remove( "datasource_url" );
        p.remove( "user" );
        return p;
    }

    /**
     * Setup this Datasource to use a specific DataSourceConfiguration
     *
     * @param dsName is the name of the DataSourceConfiguration
     */
    public void setup( String dsName ) {
        setDll( dsName + dll_connectionByConfiguration );
        if( DataSourceConfigurationManager.exists( dsName ) ) {
            setup( DataSourceConfigurationManager.getDataSourceConfiguration( dsName, 3 ) );
        }
    }

    /**
     * Setup this Datasource as a specific DataSourceConfiguration
     *
     * @param dataSourceConfiguration DataSourceConfiguration
     */
    public void setup( DataSourceConfiguration dataSourceConfiguration ) {
        setDll( dataSourceConfiguration.getConfigurationName() + dll_connectionByConfiguration );
        setCatalog( dataSourceConfiguration.getCatalog() );
        // Values taken from the configuration do not count as explicitly set by the user, so both
        // flags are reset right after the setters.
        this.catalogSet = false;
        setSchema( null );
        this.schemaSet = false;
        setUsername( dataSourceConfiguration.getUser() );
        setPassword( dataSourceConfiguration.getPassword() );
        String dbName = dataSourceConfiguration.getDatabaseClassname();
        String dName = dataSourceConfiguration.getDriverClassname();

        try {
            if( dName != null && dName.trim().length() > 0 ) {
                ReportViewerSupport.loadClassByName( dName );
            }
        } catch( Throwable e ) {
            if( ReportViewerSupport.isDetailEnabled() ) {
                ReportViewerSupport.logDebug( "load Driver class from DataSourceConfiguration failed." );
            }
            if( ReportViewerSupport.isDetailEnabled() ) {
                ReportViewerSupport.logDebug( e );
            }
            // nothing to do
        }
        try {
            // dbName is dereferenced without a null check. A failure of any kind here is caught
            // and only logged.
            if( dbName.length() > 0 ) {
                Class<?> c = ReportViewerSupport.loadClassByName( dbName );
                if( databaseClassCache == null ) {
                    databaseClassCache = loadClass( "com.inet.report.Database" ); //$NON-NLS-1$
                }
                // Only subclasses of Database are instantiated. Any other class name is ignored.
                if( databaseClassCache.isAssignableFrom( c ) ) {
                    setDatabase( (Database)c.newInstance() );
                }
            }
        } catch( Throwable e ) {
            if( ReportViewerSupport.isDetailEnabled() ) {
                ReportViewerSupport.logDebug( "load Database class from DataSourceConfiguration failed." );
            }
            if( ReportViewerSupport.isDetailEnabled() ) {
                ReportViewerSupport.logDebug( e );
            }
        }
        // The configuration is assigned last, because the setDll call at the start of this method
        // clears it.
        this.configuration = dataSourceConfiguration;
    }

    /**
     * Request Password if requested from DataSourceConfiguration
     *
     * @return <code>true</code> if password entry is not canceled
     */
    public boolean requestPasswordIfNeeded( Frame frame ) {
        DataSourceConfiguration dataSourceConfiguration = getDataSourceConfiguration();
        String pw = null;
        boolean storePassword = false;
        String dbName = "";
        if( dataSourceConfiguration != null ) {
            this.setup( dataSourceConfiguration );
            pw = dataSourceConfiguration.getPassword();
            storePassword = dataSourceConfiguration.isSavePassword();
            dbName = dataSourceConfiguration.getConfigurationName();
        } else {
            pw = getPassword();
            storePassword = engine.reportState.databaseTables.isSavePassword();
        }
        if( pw == null || pw.length() == 0 ) {
            // The dialog is shown only when no password is present and saving passwords is off.
            // Cancelling it returns false.
            if( !storePassword ) {
                pw = PasswordDialog.execute( frame, dbName );
                if( pw == null ) {
                    return false;
                }
                if( dataSourceConfiguration != null ) {
                    dataSourceConfiguration.setPassword( pw );
                }
                this.setPassword( pw );
            }
        }
        return true;
    }

    /**
     * Load class with given name.
     *
     * @param name Fully qualified class name.
     * @throws NoClassDefFoundError
     */
    static Class<?> loadClass( String name ) {
        try {
            return Class.forName( name );
        } catch( ClassNotFoundException e ) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }

    /**
     * A list for Datasource elements.
     */
    static final class DatasourceList implements java.io.Externalizable, Cloneable {

        /** The size of this list */
        private int size;

        /** The elements stored by this list */
        private Datasource[] items;

        /** The grow policy of this list */
        private int growthPolicy;

        /** Creates a new instance with default size of 10 items. */
        public DatasourceList() {
            this( 10 );
        }

        /** Creates a new instance with the specified size. */
        public DatasourceList( int capacity ) {
            this( capacity, 0 );
        }

        /** Creates a new instance with the specified size and grow policy. */
        private DatasourceList( int capacity, int growthPolicy ) {
            // Create values and initialize members
            new Object();
            items = new Datasource[capacity];
            this.growthPolicy = growthPolicy;
        }

        /** return the object of the position i. */
        public final Datasource get( int i ) {
            if( i >= size || i < 0 ) {
                throw new ArrayIndexOutOfBoundsException( i );
            }
            return items[i];
        }

        /** return the object of the position i. */
        public final Object getElement( int i ) {
            return get( i );
        }

        /** Truncates the list to contain only size elements */
        private void truncate( int size ) {
            Datasource[] newArr;
            if( size < this.size ) {
                this.size = size;
            }
            if( size != items.length ) {
                newArr = new Datasource[size];
                System.arraycopy( items, 0, newArr, 0, this.size );
                items = newArr;
            }
        }

        /** Makes sure capacity is at least requiredSize elements. */
        private final void ensureCapacity( int requiredSize ) {
            // Capacity is computed by ListCapacity from the required size, the current length and
            // the growth policy. Truncate then reallocates the array, keeping the first size
            // elements.
            int growFactor = ListCapacity.newCapacity( requiredSize, items.length, growthPolicy );
            if( growFactor != items.length ) {
                truncate( growFactor );
            }
        }

        /** Appends the value to the end of the array. */
        public final void add( Datasource c ) {
            if( size >= items.length ) {
                ensureCapacity( size + 1 );
            }
            items[size] = c;
            size++;
        }

        /** Removes the element at the given position */
        private Datasource removeAt( int pos ) {
            Datasource old = items[pos];
            // Later elements are shifted one place left, and the freed last slot is cleared.
            if( pos < size - 1 ) {
                System.arraycopy( items, pos + 1, items, pos, size - pos - 1 );
            }
            items[--size] = null;
            return old;
        }

        /**
         * get the number of items in the list
         *
         * @return number of items
         */
        public final int size() {
            return size;
        }

        /** writes external */
        @Override
        public final void writeExternal( java.io.ObjectOutput out ) throws java.io.IOException {
            out.writeInt( size );
            for( int i = 0; i < size; i++ ) {
                out.writeObject( items[i] );
            }
        }

        /** reads external values. */
        @Override
        public final void readExternal( java.io.ObjectInput in ) throws java.io.IOException, ClassNotFoundException {
            size = in.readInt();
            // The array is reused when it is large enough. Slots beyond the read size can keep old
            // references.
            if( items.length < size ) {
                items = new Datasource[size];
            }
            for( int i = 0; i < size; i++ ) {
                items[i] = (Datasource)in.readObject();
            }
        }

        /** Gets the position in the array of the given object */
        private int indexOf2( Datasource a ) {
            if( a == null ) {
                return -1;
            }
            // The whole array is scanned, not just the first size elements, and matching uses
            // equals.
            for( int i = 0; i < items.length; i++ ) {
                if( a.equals( items[i] ) ) {
                    return i;
                }
            }
            return -1;
        }

        /** Removes the object from the list */
        public final void remove2( Datasource a ) {
            int i;
            if( ( i = indexOf2( a ) ) >= 0 ) {
                removeAt( i );
            }
        }

        /** Standart-clone method for list objects. */
        @Override
        public final Object clone() {
            DatasourceList c = null;
            try {
                c = (DatasourceList)super.clone();
            } catch( CloneNotSupportedException ex ) {
                // Without Cloneable always a CloneNotSupportedException
                //  will be thrown !
                throw new InternalError();
            }
            // The copy is shallow: the clone gets its own array with the same capacity, but it
            // shares the Datasource objects.
            c.items = new Datasource[items.length];
            System.arraycopy( items, 0, c.items, 0, size );
            return c;
        }

        /**
         * Returns a string representation of this list.
         *
         * @return a string representation of this list.
         */
        @Override
        public final String toString() {
            StringBuffer result = new StringBuffer();
            result.append( '(' );
            for( int i = 0; i < size; i++ ) {
                if( i > 0 ) {
                    result.append( ',' ).append( ' ' );
                }
                result.append( items[i] );
            }
            result.append( ')' );
            return result.toString();
        }
    }

}
