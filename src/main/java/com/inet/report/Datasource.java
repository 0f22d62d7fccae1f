package com.inet.report;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.list.StringList;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.DataSourceConfigurationXMLFileStore;
import com.inet.report.config.datasource.swing.PasswordDialog;
import com.inet.report.database.DataFactory;
import com.inet.report.database.JdbcConnectionFactory;
import com.inet.report.database.base.DatabaseFactory;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.JoinList;
import com.inet.report.pool.PoolManager;

import java.awt.Frame;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds {@link Database} connection information for the table sources of a
 * report.
 * <p>
 * All table sources for one datasource will be on one server as they are
 * physically joined across one connection.
 */
public class Datasource implements Serializable {

    /**
     * The key in the properties map for the name.
     */
    private static final String KEYWORD_NAME = "datasource_name";

    /**
     * The key in the properties map for the host.
     */
    private static final String KEYWORD_HOST = "datasource_host";

    /**
     * The key in the properties map for the catalog.
     */
    private static final String KEYWORD_CATALOG = "datasource_catalog";

    /**
     * The key in the properties map for the username.
     */
    private static final String KEYWORD_USERNAME = "user";

    /**
     * The key in the properties map for the password.
     */
    private static final String KEYWORD_PASSWORD = "password";

    /**
     * The key in the properties map for the schema.
     */
    private static final String KEYWORD_SCHEMA = "datasource_schema";

    /**
     * The key in the properties map for the url.
     */
    private static final String KEYWORD_URL = "datasource_url";

    /**
     * Legacy library name for configuration based connections.
     *
     * @deprecated use {@link DataSourceConfigurationManager} instead.
     */
    @Deprecated
    public static final String dll_connectionByConfiguration = "_configuration.dll";

    /** Holds the String values for connection. Like user, host, url, password, driver properties. */
    private Properties properties = new Properties();

    /** Holds the configuration of this location or null. */
    private DataSourceConfiguration configuration;

    /**
     * Holds the ready connection to the DDBMS.
     */
    private transient Connection connection;

    /** Holds the DDBMS dependent SQL info. */
    private Database database;

    /** The data factory of the configuration when it is no {@link Database} (XML, JSON, ...), else null. */
    private DataFactory dataFactory;

    /** Holds a list of {@link TableSource}s attached to this instance. */
    private final TablesourceList tableSources = new TablesourceList();

    /** The engine which holds this instance. */
    private Engine engine;

    /** <code>true</code> if the catalog has changed. */
    private boolean catalogChanged = false;

    /** <code>true</code> if the schema has changed. */
    private boolean schemaChanged = false;

    /** if <code>true</code> the database will be detected when a connection is opened. */
    private boolean databaseDetectionNeeded = true;

    /**
     * Sometimes we don't know yet if the connection properties are final, so we track this with this variable.
     */
    private boolean pendingSave;

    /**
     * Constructs a new instance to access the specified server, database and
     * table resource.
     *
     * @param dataSourceConfigurationName The name of the {@link DataSourceConfiguration}. For example a dll name (like "pdsora8.dll")
     * @param host The host or <code>null</code>.
     * @param schema The schema or <code>null</code>.
     * @param catalog The catalogue database or <code>null</code>.
     * @param user The user name or <code>null</code>.
     * @param password The password or <code>null</code>.
     * @param engine The engine of this instance.
     */
    Datasource( String dataSourceConfigurationName,
                String host,
                String schema,
                String catalog,
                String user,
                String password,
                Engine engine ) {
        this( dataSourceConfigurationName, engine );
        if( host != null ) {
            properties.put( KEYWORD_HOST, host );
        }

        if( schema != null ) {
            properties.put( KEYWORD_SCHEMA, schema );
        }

        if( catalog != null ) {
            properties.put( KEYWORD_CATALOG, catalog );
        }

        if( user != null ) {
            properties.put( KEYWORD_USERNAME, user );
        }

        if( password != null ) {
            properties.put( KEYWORD_PASSWORD, password );
        }
        pendingSave = true;

        if( host == null && catalog == null && user == null && password == null ) {
            return;
        }

        if( LicenseKeyChecker.getInstance().isValidLicenseKey( 0 ) ) {
            ensureConfiguration();
        }
    }

    /**
     * Constructs a new instance to access the specified server, database and
     * table resource.
     *
     * @param dataSourceConfigurationName The name of the {@link DataSourceConfiguration}. For example a dll name (like "pdsora8.dll")
     * @param url The url of the driver.
     * @param user The user name or <code>null</code>.
     * @param password The password or <code>null</code>.
     * @param engine The engine of this instance.
     */
    Datasource( String dataSourceConfigurationName, String url, String user, String password, Engine engine ) {
        this( dataSourceConfigurationName, engine );
        if( url != null ) {
            properties.put( KEYWORD_URL, url );
        }

        if( user != null ) {
            properties.put( KEYWORD_USERNAME, user );
        }

        if( password != null ) {
            properties.put( KEYWORD_PASSWORD, password );
        }
        pendingSave = true;
    }

    /**
     * Creates a new instance.
     *
     * @param dataSourceConfigurationName The name of the {@link DataSourceConfiguration}. For example a dll name (like "pdsora8.dll")
     * @param engine The engine of this instance.
     */
    Datasource( String dataSourceConfigurationName, Engine engine ) {
        this.engine = engine;
        setDataSourceConfigurationName( dataSourceConfigurationName );
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        DatabaseTables dbTables = engine.renderer.getDbTables();
        int count = dbTables.getDatasourceCount();
        int datasourceIndex = -1;
        for( int i = 0; i < count; ++i ) {
            if( dbTables.getDatasource( i ) == this ) {
                datasourceIndex = i;
                break;
            }
        }
        return "#" + datasourceIndex + " (" + getDataSourceConfigurationName() + ")";
    }

    /**
     * The engine to which this instance is bound.
     *
     * @return The Engine.
     */
    Engine getEngine() {
        return engine;
    }

    /**
     * Returns a connection to the DDBMS.<br>
     * If the connection is not open, it will be opened.<br>
     * In case the datasource is not a jdbc driver and the connection was not opened prior this method, the method will return <code>null</code>.
     *
     * @return The connection.
     * @throws ReportException if the connection could not be opened.
     */
    public synchronized Connection getConnection() throws ReportException {
        if( dataFactory == null && !hasValidConnection() ) {
            if( isDatabaseDetectionNeeded()
                || database.useJdbcDriver() ) {
                if( configuration == null ) {
                    return null;
                }
                connection = openConnection();

                // set catalog
                try {
                    if( getCatalog().length() > 0 && !getCatalog().equals( connection.getCatalog() ) ) {
                        connection.setCatalog( getCatalog() );
                    }
                } catch( Throwable e ) {
                    if( BaseUtils.isParanoid() ) {
                        BaseUtils.paranoid( "[Datasource#" + getIndex() + "] set catalog to " + getCatalog() + " failed." );
                    }
                    if( BaseUtils.isParanoid() ) {
                        BaseUtils.paranoid( e );
                    }
                }

                // detect new datasource
                if( databaseDetectionNeeded ) {
                    detectDatabase();
                }

                if( configuration.getIdentifierQuoteString() == null || configuration.getIdentifierQuoteString().length() == 0 ) {
                    try {
                        database.scanIdentifierQuoteString( this );
                        BaseUtils.info( "IdentifierQuoteString: >" + getDatabase().configuration.getIdentifierQuoteString() + "<" );
                    } catch( Exception e ) {
                        // ignore
                    }
                }
            }
        }
        return connection;
    }

    /**
     * Create the Properties object from {@link #configuration}.
     *
     * @return Properties
     */
    private Properties buildDriverProperties() {
        Properties prop = new Properties();
        String[] localkeys = configuration.getDriverSpecificProperties();
        for( int index = 0; index < localkeys.length; index++ ) {
            String key = localkeys[index];
            String value = configuration.getProperty( key );
            if( value != null && value.length() > 0 ) {
                prop.put( key, value );
            }
        }

        // set username
        String username = getUsername();
        if( username != null ) {
            prop.put( KEYWORD_USERNAME, username );
        }

        // set password
        String password = getPassword();
        if( password != null ) {
            prop.put( KEYWORD_PASSWORD, password );
        }

        // set catalog
        String catalog = getCatalog();
        if( catalog != null && catalog.length() > 0 ) {
            prop.put( "catalog", catalog );
        }
        return prop;
    }

    private Connection openConnection() throws ReportException {
        engine.checkReport();

        // check permission
        if( Utils.getBooleanProperty( "permission.allowunknowndatasource", true ) == false ) {
            if( DataSourceConfigurationManager.exists( getDataSourceConfigurationName() ) == false ) {
                throw ReportExceptionFactory.createReportException( ErrorCode.AccessDeniedUnknownDatasource, getDataSourceConfigurationName() );
            }
        }

        if( database instanceof JdbcConnectionFactory ) {
            return ((JdbcConnectionFactory)database).getConnection( this );
        }

        // open connection
        String url = getUrl();
        Properties prop = buildDriverProperties();
        url = adaptDriverUrl( url, prop, this );
        BaseUtils.info( "try connection: " + configuration.getConfigurationName() + " / " + hidePassword( url, getPassword() ) );
        try {
            prop.remove( "initSQL" );
            Connection con = PoolManager.getDefault().getConnection( configuration.getDriverClassname(), url, prop );

            if( BaseUtils.isInfo() ) {
                BaseUtils.info( "creating connection:" + con + " for engine: " + engine.renderer.id );
            }

            // execute 'initSQL' query (if needed; ignore SQL errors)
            String initSQL = configuration.getProperty( "initSQL" );
            if( initSQL.length() > 0 ) {
                try {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "executing " + "initSQL" + " command: " + initSQL );
                    }
                    Statement st = con.createStatement();
                    st.execute( initSQL );
                } catch( SQLException e ) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "executing " + "initSQL" + " failed" );
                        BaseUtils.debug( e );
                    }
                }
            }
            return con;
        } catch( SQLException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Replace the placeholder in the driver url with the values.
     * <p>
     * A numeric placeholder reads a value of this datasource:
     * <ol start="0">
     * <li>host</li>
     * <li>catalog</li>
     * <li>user name</li>
     * <li>password</li>
     * <li>schema</li>
     * </ol>
     *
     * @param url the driver url
     * @param prop properties
     * @param datasource The datasource
     * @return the replaced url.
     */
    private static String adaptDriverUrl( String url, Properties prop, Datasource datasource ) {
        int start = 0;
        while( url.indexOf( '{', start ) != -1 ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[DataSourceConfiguration] adapt driver URL. " + hidePassword( url, datasource.getPassword() ) );
            }
            int indexStart = url.indexOf( '{', start );
            int indexEnd = url.indexOf( '}', start );

            if( indexStart > indexEnd ) {
                return url;
            }
            String argument = url.substring( indexStart + 1, indexEnd );
            String value = prop.getProperty( argument );
            if( value == null ) {
                try {
                    switch( Integer.parseInt( argument ) ) {
                        case 0:
                            value = datasource.getHost();
                            break;
                        case 1:
                            value = datasource.getCatalog();
                            break;
                        case 2:
                            value = datasource.getUsername();
                            break;
                        case 3:
                            value = datasource.getPassword();
                            break;
                        case 4:
                            value = datasource.getSchema();
                            break;
                    }
                } catch( NumberFormatException e ) {
                    // ignore
                }
            }
            if( value != null ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[DataSourceConfiguration] adapt driver URL. replace \"{" + argument + "}\" with \"" + hidePassword( value, datasource.getPassword() ) + "\"" );
                }
                prop.remove( argument );
                url = url.substring( 0, indexStart ) + value + url.substring( indexEnd + 1, url.length() );
                // a value that contains '{' will be checked again in the next pass.
            } else {
                // check the next
                start = indexEnd + 1;
            }
        }
        return url;
    }

    /**
     * Replaces the password within a text for logging.
     *
     * @param text the text to log
     * @param password the password to hide
     * @return the text without the password
     */
    private static String hidePassword( String text, String password ) {
        if( text == null || password == null || password.length() == 0 ) {
            return text;
        }
        return text.replace( password, "*****" );
    }

    /**
     * Returns <code>true</code> if a connection is present and it is
     * valid (as defined in the method).
     *
     * @return A boolean.
     */
    public boolean hasValidConnection() {
        Connection toTestConnection = connection;
        if( toTestConnection == null ) {
            return false;
        }

        boolean resetConnection = false;
        try {

            DataSourceConfiguration dataSourceConfiguration = getDataSourceConfiguration();
            String validationQuery = dataSourceConfiguration == null ? null : dataSourceConfiguration.getValidationQuery();
            if( validationQuery == null || validationQuery.trim().length() <= 0 ) {
                resetConnection = toTestConnection.isClosed();
            } else if( toTestConnection.isClosed() ) {
                resetConnection = true;
            } else {
                // run test load
                Statement st = toTestConnection.createStatement();
                try {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "executing validation query \"" + validationQuery
                            + "\" for DataSourceConfiguration \""
                            + dataSourceConfiguration.getConfigurationName() + "\"" );
                    }
                    // the result is not important.
                    if( st.execute( validationQuery ) ) {
                        st.getResultSet();
                    } else {
                        st.getUpdateCount();
                    }
                    resetConnection = false;
                } catch( SQLException e ) {
                    resetConnection = true;
                } finally {
                    try {
                        st.close();
                    } catch( SQLException e ) {
                        // ignore
                    }
                }
            }
        } catch( SQLException e ) {
            connection = null;
            return false;
        }

        if( resetConnection ) {
            connection = null;
        }
        return !resetConnection;
    }

    /**
     * Sets a new connection. If there's an existing one, it will be disposed.
     *
     * @param con The new connection to be set.
     */
    public void setConnection( final Connection con ) {
        if( hasValidConnection() && connection != con ) {
            try {
                connection.close();
            } catch( SQLException e ) {
                // can be ignored here. the reference is replaced in the next step.
            }
        }
        connection = con;
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[Datasource#" + getIndex() + "] Used connection " + connection + "  is valid:" + hasValidConnection() );
        }
        detectDatabase();
    }

    /**
     * Setup the {@link Database} for the connection.
     */
    private void detectDatabase() {
        Database detectedDatabase = DatabaseFactory.getInstance().createDatabaseClass( connection );
        if( (database == null) || (detectedDatabase != null && database.getClass() != detectedDatabase.getClass()) ) {
            database = detectedDatabase;
            if( getDataSourceConfiguration() != null ) {
                database.configuration = getDataSourceConfiguration().getDatabaseConfiguration();
            }
        }
        databaseDetectionNeeded = false;
    }

    /**
     * Removes all table sources from the internal list without firing remove events.
     */
    void clearTableSources() {
        tableSources.clear();
    }

    /**
     * Returns the catalog.
     *
     * @return The catalog.
     */
    public String getCatalog() {
        String catalog = properties.getProperty( KEYWORD_CATALOG );
        if( catalog == null && configuration != null ) {
            return configuration.getCatalog();
        }
        return catalog == null ? "" : catalog;
    }

    /**
     * Sets the catalog.
     *
     * @param catalog The catalog to set.
     */
    public void setCatalog( String catalog ) {
        setCatalogValue( catalog );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[Datasource#" + getIndex() + "]setCatalog " + getCatalog() );
        }
        catalogChanged = true;
    }

    /**
     * Set the catalog without implications.
     *
     * @param catalog the catalog
     */
    void setCatalogValue( String catalog ) {
        properties.put( KEYWORD_CATALOG, catalog == null ? "" : catalog );
    }

    /**
     * Returns the 'Database Connection Library' used by an ODBC or JDBC
     * datasource.
     *
     * @return The DLL.
     * @deprecated use {@link #getDataSourceConfiguration()} instead
     */
    @Deprecated
    public String getDll() {
        return getDataSourceConfigurationName();
    }

    /**
     * Returns the DataSourceConfiguration used by an ODBC or JDBC datasource.
     *
     * @return The DataSourceConfiguration.
     */
    public DataSourceConfiguration getDataSourceConfiguration() {
        if( DataSourceConfigurationManager.exists( getDataSourceConfigurationName() ) ) {
            return DataSourceConfigurationManager.getDataSource( getDataSourceConfigurationName() );
        }
        return configuration;
    }

    /**
     * Returns the name of the configuration.
     *
     * @return the name.
     */
    public String getDataSourceConfigurationName() {
        if( configuration != null ) {
            return configuration.getConfigurationName();
        }
        return properties.getProperty( KEYWORD_NAME, "" );
    }

    /**
     * Sets the 'Database Connection Library' used by an ODBC or JDBC
     * datasource.
     *
     * @param dataSourceConfigurationName the name of the configuration
     * @deprecated use {@link #setDataSourceConfigurationName(String)} instead
     */
    @Deprecated
    public void setDll( String dataSourceConfigurationName ) {
        if( dataSourceConfigurationName == null ) {
            dataSourceConfigurationName = "";
        }
        String user = getUsername();
        String password = getPassword();

        applyConfigurationName( dataSourceConfigurationName, true );

        setUsername( user );
        setPassword( password );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[Datasource#" + getIndex() + "]setDll " + dataSourceConfigurationName );
        }
    }

    /**
     * Returns the host used for connection.
     *
     * @return The host.
     */
    public String getHost() {
        return properties.getProperty( KEYWORD_HOST, "" );
    }

    /**
     * Sets the host used for connection.
     *
     * @param host The host.
     */
    public void setHost( String host ) {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[Datasource#" + getIndex() + "]setHost " + host );
        }
        if( host == null ) {
            host = "";
        }
        properties.put( KEYWORD_HOST, host );
    }

    /**
     * Returns the password used for connection.
     *
     * @return The password.
     */
    public String getPassword() {
        String password = properties.getProperty( KEYWORD_PASSWORD );
        // fallback 1 : encrypted password from the meta properties of the engine
        if( password == null
                && getEngine() != null ) {
            String encryptedPassword = getEngine().getMetaProperties().getProperty( "designer." + getDataSourceConfigurationName() );
            if( encryptedPassword != null ) {
                password = decrypt( encryptedPassword );
            }
        }

        // fallback 2 : load password from DataSourceConfiguration.
        if( password == null && configuration != null ) {
            return configuration.getPassword();
        }
        // fallback 3 : else
        return password == null ? "" : password;
    }

    /**
     * Decrypt a crypted password. A leading "N" marks a plain password.
     *
     * @param encryptedPassword the crypted password
     * @return the password. <code>null</code> on error.
     */
    private String decrypt( String encryptedPassword ) {
        if( encryptedPassword.startsWith( "N" ) ) {
            return encryptedPassword.substring( 1 );
        }
        try {
            byte[] dataToDecrypt = decodeStringToArray( encryptedPassword.substring( 1 ) );
            KeyGenerator kgen = KeyGenerator.getInstance( "AES" );
            kgen.init( 128 );
            SecretKeySpec aesKey = new SecretKeySpec( "KEY_PLACEHOLDER_".getBytes(), "AES" );
            Cipher aesCipher = Cipher.getInstance( "AES" );
            aesCipher.init( Cipher.DECRYPT_MODE, aesKey );
            byte[] decryptedData = aesCipher.doFinal( dataToDecrypt );
            return new String( decryptedData );
        } catch( Exception e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
            return null;
        }
    }

    /**
     * Decodes a string of hex pairs, each the byte value shifted by 128, to its bytes.
     *
     * @param s the encoded string
     * @return the bytes
     */
    private static byte[] decodeStringToArray( String s ) {
        byte[] result = new byte[s.length() / 2];
        for( int i = 0; i < s.length(); i += 2 ) {
            result[i / 2] = (byte)(Integer.parseInt( s.substring( i, i + 2 ), 16 ) - 128);
        }
        return result;
    }

    /**
     * Sets the password used for connection.
     *
     * @param password The password.
     */
    public void setPassword( String password ) {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[Datasource#" + getIndex() + "]setPassword *****" );
        }
        if( password == null ) {
            properties.remove( KEYWORD_PASSWORD );
        } else {
            properties.put( KEYWORD_PASSWORD, password );
        }
    }

    /**
     * Returns the Schema to use.
     *
     * @return The schema.
     */
    public String getSchema() {
        return properties.getProperty( KEYWORD_SCHEMA, "" );
    }

    /**
     * Sets the schema to use.
     *
     * @param schema The schema to use.
     */
    public void setSchema( String schema ) {
        setSchemaValue( schema );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[Datasource#" + getIndex() + "]setSchema" + getSchema() );
        }
        schemaChanged = true;
    }

    /**
     * Set the schema without any implications.
     *
     * @param schema the schema
     */
    void setSchemaValue( String schema ) {
        properties.put( KEYWORD_SCHEMA, schema == null ? "" : schema );
    }

    /**
     * Returns the username used for connection.
     *
     * @return The user.
     */
    public String getUsername() {
        String user = properties.getProperty( KEYWORD_USERNAME );
        if( user == null && configuration != null ) {
            return configuration.getUser();
        }
        return user == null ? "" : user;
    }

    /**
     * Sets the username used for connection.
     *
     * @param user The user.
     */
    public void setUsername( String user ) {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[Datasource#" + getIndex() + "]setUserName " + user );
        }
        if( user == null ) {
            properties.remove( KEYWORD_USERNAME );
        } else {
            properties.put( KEYWORD_USERNAME, user );
        }
    }

    /**
     * Adds the specified table source to this datasource if it is not already contained.
     *
     * @param tabsrc The tablesource to add.
     */
    void addTableSource( TableSource tabsrc ) {
        if( tableSources.contains( tabsrc ) ) {
            //nothing todo
        } else {
            tabsrc.setDatasource( this );
            tableSources.addWithRefreshEvent( tabsrc );
        }
    }

    /**
     * Returns the specified table source.
     *
     * @param i The index of the table source.
     * @return A table source.
     */
    public TableSource getTableSource( int i ) {
        return tableSources.get( i );
    }

    /**
     * Returns the url used for connection.
     *
     * @return The url.
     */
    public String getUrl() {
        String url = properties.getProperty( KEYWORD_URL );
        if( url == null && configuration != null ) {
            return configuration.getUrl();
        }
        return url == null ? "" : url;
    }

    /**
     * Sets the url used for connection.
     *
     * @param url The url.
     */
    public void setUrl( String url ) {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[Datasource#" + getIndex() + "]setUrl " + url );
        }
        if( url == null ) {
            url = "";
        }
        properties.put( KEYWORD_URL, url );
    }

    /**
     * Returns the specified table source according to its alias name. If there
     * doesn't exist such table source, an exception of type
     * <code>ReportException</code> is thrown.
     *
     * @param aliasName The alias name of the table source to be returned.
     * @return The table source with the specified alias name in the report.
     * @throws ReportException if the specified table source doesn't exist.
     */
    public TableSource getTableSource( String aliasName ) throws ReportException {
        TableSource tabsrc = getTableSourceIfExist( aliasName );
        if( tabsrc == null ) {
            throw new ReportException( "There is no table source defined with " + "alias \"" + aliasName + "\"",
                                       -1058 );
        }
        return tabsrc;
    }

    /**
     * Returns the specified table source according to its alias name if it
     * exists, otherwise it returns <code>null</code>.
     *
     * @param aliasName The alias name of the table source to be returned.
     * @return The table source with this alias name in the datasource, or
     *         <code>null</code> when the table source does not exist.
     */
    public TableSource getTableSourceIfExist( String aliasName ) {
        TableSource tabsrc;
        for( int i = 0; i < getTableSourceCount(); i++ ) {
            tabsrc = getTableSource( i );
            if( tabsrc.toString( ).equals( aliasName ) ) {
                return tabsrc;
            }
        }
        return null;
    }

    /**
     * Returns an array of the aliases of all the table sources within this
     * datasource.
     *
     * @return An array of aliases.
     */
    public String[] getAliasList() {
        StringList list = new StringList( getTableSourceCount() );
        for( int i = 0; i < getTableSourceCount(); i++ ) {
            list.addElement( getTableSource( i ).getAlias() );
        }
        return list.toArray();
    }

    /**
     * Returns <code>true</code> if this data source contains only tables.
     *
     * @return A boolean.
     */
    public boolean containsOnlyTables() {
        for( int i = 0; i < getTableSourceCount(); i++ ) {
            try {
                // type 1 is a table
                if( getTableSource( i ).getType() != 1 ) {
                    return false;
                }
            } catch( ReportException ex ) {
                return false;
            } catch( SQLException ex ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the specified table source from the report and dereferences it
     * from all the objects (Fields and Datasources) that might use it.
     *
     * @param tabsrc The table source to be removed.
     * @throws ReportException
     */
    public void removeTableSource( TableSource tabsrc ) throws ReportException {
        detachTableSource( tabsrc );
        tableSources.removeWithRefreshEvent( tabsrc );
    }

    /**
     * Removes the {@link TableSource} at the specified index and returns it.
     *
     * @param i The index of the table source in the report.
     * @return The removed table source.
     * @throws ReportException
     */
    public TableSource removeTableSourceAt( int i ) throws ReportException {
        TableSource tabsrc = tableSources.get( i );
        removeTableSource( tabsrc );
        return tabsrc;
    }

    /**
     * Moves the table source from its former datasource to the specified datasource.
     *
     * @param tabsrc The table source to be moved.
     * @param datasource The datasource where the table source should be moved to.
     */
    void moveTableSource( TableSource tabsrc, Datasource datasource ) {
        tableSources.removeWithRefreshEvent( tabsrc );
        datasource.addTableSource( tabsrc );
    }

    /**
     * Dereferences the specified table source from its columns, the joins,
     * the prompt fields and the database fields that might use it.
     *
     * @param tabsrc The table source to be removed.
     * @throws ReportException
     */
    private void detachTableSource( TableSource tabsrc ) throws ReportException {
        Fields rFields = engine.renderer.getFields();

        for( int i = 0; i < tabsrc.getColumnCount( ); i++ ) {
            tabsrc.canRemoveColumn( tabsrc.getColumnName( i ) );
        }
        for( int i = tabsrc.getColumnCount( ) - 1; i >= 0; i-- ) {
            tabsrc.removeColumn( tabsrc.getColumnName( i ) );
        }
        JoinList joinList = engine.renderer.getDbTables().getJoins( );
        for( int i = joinList.size( ) - 1; i >= 0; i-- ) {
            Join dummy = joinList.elementAt( i );
            if( dummy.getSourceTableSource( ) == tabsrc || dummy.getTargetTableSource( ) == tabsrc ) {
                joinList.removeElementAt( i );
            }
        }

        // Parameters
        for( int i = 0; i < rFields.getPromptFieldsCount( ); i++ ) {
            PromptField pf = rFields.getPromptField( i );
            if( pf.storedProcedure == tabsrc ) {
                pf.sprocName = null;
                pf.removeReferenceHolder( tabsrc );
                pf.storedProcedure = null;

                if( pf.getRealReferenceCount( ) == 0 ) {
                    rFields.removePromptField( i-- );
                }
            }
        }

        for( int i = 0; i < rFields.getDatabaseFieldsCount( ); i++ ) {
            if( rFields.getDatabaseField( i ).tableSource == tabsrc ) {
                rFields.removeDatabaseField( i-- );
            }
        }
        tabsrc.resetReferences( );

        // notify the listeners of the fields
        engine.renderer.getFields().initiateRefreshEvent( null, 3 );
    }

    /**
     * Returns the number of {@link TableSource}s within the datasource
     * object.
     *
     * @return The number of table sources.
     */
    public int getTableSourceCount() {
        return tableSources.size();
    }

    /**
     * Returns the {@link Database} object related to the table
     * source object. This may open a connection to detect the database.
     *
     * @return the {@link Database} object
     */
    public Database getDatabase() {
        return resolveDatabase( true );
    }

    /**
     * Resolve the active {@link Database}. If not existing create a
     * minimal configuration.
     * <p>
     * If the flag for connection is set, it will detect the database for the used Datasource type.
     *
     * @param connect flag for connect
     * @return the database
     */
    Database resolveDatabase( boolean connect ) {
        try {
            if( connect && engine.executing ) {
                if( isDatabaseDetectionNeeded() ) {
                    Connection con = connection;
                    connection = getConnection();
                    if( connection != con ) {
                        if( connection != null ) {
                            connection.close();
                            connection = null;
                        }
                    }
                }
            }
        } catch( ReportException re ) {
            // ignore
        } catch( SQLException ex ) {
            BaseUtils.printStackTrace( ex );
        }

        if( database == null ) {
            database = new Database();
        }
        return database;
    }

    /**
     * Sets the primary {@link Database} object assigned to the table source.
     *
     * @param database The database object.
     * @see #getDatabase()
     */
    public void setDatabase( Database database ) {
        if( getDataSourceConfigurationName().length() == 0 ) {
            properties.put( KEYWORD_NAME, "database directly" );
        }
        this.database = database;
        databaseDetectionNeeded = false;
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[Datasource#" + getIndex() + "] used Database " + database );
        }
    }

    /**
     * Return an internal list of tablesources.<br>
     * Not for external use.
     *
     * @return internal list of tablesources
     * @noreference
     */
    TablesourceList getTableSourceList() {
        return tableSources;
    }

    /**
     * Returns the xml representation of the object.
     *
     * @param result The string buffer to write the xml to.
     * @param depth The level for indenting.
     */
    void writeXml( StringBuffer result, int depth ) {
        if( configuration != null || tableSources.size() > 0 ) {
            ensureConfiguration();

            String indent;
            indent = BaseUtils.getIndent( depth );
            result.append( indent );
            result.append( "<" ).append( "Datasource" ).append( ">\n" ).append( "\n" );
            depth++;

            if( configuration != null
                && engine.renderer.getReportProperties().isSaveDatasource() ) {
                StringBuilder configXml = new StringBuilder();
                DataSourceConfigurationXMLFileStore.saveToReportXMLFile( configuration, configXml, depth );
                result.append( configXml );
            } else {
                String dataSourceConfigurationName = getDataSourceConfigurationName();
                if( dataSourceConfigurationName.length() > 0 ) {
                    indent = BaseUtils.getIndent( depth );
                    result.append( indent );
                    result.append( "<" ).append( "DataSourceConfiguration" ).append( CoderXML.printParameter( "name", dataSourceConfigurationName ) ).append( ">\n" ).append( "\n" );
                    indent = BaseUtils.getIndent( depth );
                    result.append( indent );
                    result.append( "<" ).append( "/" ).append( "DataSourceConfiguration" ).append( ">\n" ).append( "\n" );
                }
            }

            for( int i = 0; i < tableSources.size(); i++ ) {
                StringBuilder tableXml = new StringBuilder();
                tableSources.get( i ).saveXML2( tableXml, depth );
                result.append( tableXml );
            }
            depth--;
            indent = BaseUtils.getIndent( depth );
            result.append( indent );
            result.append( "<" ).append( "/" ).append( "Datasource" ).append( ">\n" ).append( "\n" );
        }
    }

    /**
     * Check if {@link #configuration} can be created for this datasource. The created configuration will be applied to this datasource afterwards.
     */
    void ensureConfiguration() {
        if( !pendingSave || configuration == null ) {
            return;
        }
        String host = capitalize( getHost() );
        String catalog = getCatalog().toString();
        String username = getUsername();
        String password = getPassword();
        boolean savePassword = engine.renderer.getDbTables().isSavePassword();

        StringBuilder newDataSourceName = new StringBuilder();

        String dataSourceConfigurationName = getDataSourceConfigurationName();
        if( "pdsodbc.dll".equals( dataSourceConfigurationName ) ) {
            newDataSourceName.append( host );
            if( username.length() > 0 ) {
                newDataSourceName.append( '(' ).append( capitalize( username ) ).append( ')' );
            }
        } else if( "pdssql.dll".equals( dataSourceConfigurationName ) ) {
            newDataSourceName.append( "MS SQL(" );
            newDataSourceName.append( host ).append( ',' );
            newDataSourceName.append( capitalize( catalog ) ).append( ',' );
            newDataSourceName.append( capitalize( username ) ).append( ')' );
        } else if( "pdsora7.dll".equals( dataSourceConfigurationName ) ) {
            newDataSourceName.append( "Oracle(" );
            newDataSourceName.append( host ).append( ',' );
            newDataSourceName.append( capitalize( username ) ).append( ')' );
        } else if( "core.dll".equals( dataSourceConfigurationName ) ) {
            newDataSourceName.append( "Core" );
        } else {
            if( dataSourceConfigurationName.endsWith( ".dll" ) ) {
                dataSourceConfigurationName = capitalize( dataSourceConfigurationName.substring( 0, dataSourceConfigurationName.length() - 4 ) );
            }
            newDataSourceName.append( dataSourceConfigurationName ).append( '(' );
            newDataSourceName.append( host ).append( ',' );
            newDataSourceName.append( catalog ).append( ',' );
            newDataSourceName.append( username ).append( ')' );
        }

        // truncate the name
        if( newDataSourceName.length() > 80 ) {
            newDataSourceName.setLength( 80 );
        }

        String sName = newDataSourceName.toString();
        try {
            // try to load existing configuration
            DataSourceConfiguration dataSourceConfiguration = DataSourceConfigurationManager.getDataSource( sName );
            if( dataSourceConfiguration == null ) {
                // or create new
                dataSourceConfiguration = DataSourceConfigurationManager.createDataSourceConfiguration( sName, 4 );
                dataSourceConfiguration.addProperties( configuration.getProperties() );

                // convert properties
                Properties prop = buildDriverProperties();
                String url = getUrl();
                String driverName = configuration.getDriverClassname();

                // map known driver urls to named placeholders.
                if( "sun.jdbc.odbc.JdbcOdbcDriver".equals( driverName ) && "jdbc:odbc:{0}".equals( url ) ) {
                    url = "jdbc:odbc:{datasource}";
                    dataSourceConfiguration.addProperty( "datasource", host );
                } else if( "com.inet.tds.TdsDriver".equals( driverName ) && "jdbc:inetdae7:{0}?database={1}".equals( url ) ) {
                    url = "jdbc:inetdae7";
                    dataSourceConfiguration.addProperty( "host", host );
                    dataSourceConfiguration.addProperty( "database", catalog );
                } else if( "com.inet.ora.OraDriver".equals( driverName ) && "jdbc:inetora:{0}".equals( url ) ) {
                    url = "jdbc:inetora";
                    StringTokenizer st = new StringTokenizer( host, ":" );
                    if( st.hasMoreTokens() ) {
                        dataSourceConfiguration.addProperty( "host", st.nextToken() );
                    }
                    if( st.hasMoreTokens() ) {
                        dataSourceConfiguration.addProperty( "port", st.nextToken() );
                    }
                    if( st.hasMoreTokens() ) {
                        dataSourceConfiguration.addProperty( "sid", st.nextToken() );
                    }
                } else if( "com.mysql.jdbc.Driver".equals( driverName ) && "jdbc:mysql://{0}/{1}".equals( url ) ) {
                    url = "jdbc:mysql://{host}:{port}/{database}";
                    StringTokenizer st = new StringTokenizer( host, ":" );
                    if( st.hasMoreTokens() ) {
                        dataSourceConfiguration.addProperty( "host", st.nextToken() );
                    }
                    if( st.hasMoreTokens() ) {
                        dataSourceConfiguration.addProperty( "port", st.nextToken() );
                    }
                    dataSourceConfiguration.addProperty( "database", catalog );
                } else if( "org.postgresql.Driver".equals( driverName ) && "jdbc:postgresql://{0}/{1}".equals( url ) ) {
                    url = "jdbc:postgresql://{host}:{port}/{database}";
                    StringTokenizer st = new StringTokenizer( host, ":" );
                    if( st.hasMoreTokens() ) {
                        dataSourceConfiguration.addProperty( "host", st.nextToken() );
                    }
                    if( st.hasMoreTokens() ) {
                        dataSourceConfiguration.addProperty( "port", st.nextToken() );
                    }
                    dataSourceConfiguration.addProperty( "database", catalog );
                } else {
                    url = adaptDriverUrl( url, prop, this );
                }

                dataSourceConfiguration.setUrl( url );
                dataSourceConfiguration.setCatalog( catalog );
                dataSourceConfiguration.setUser( username );
                dataSourceConfiguration.setPassword( password );
                dataSourceConfiguration.setSavePassword( savePassword );

                // save the configuration
                dataSourceConfiguration.save( 4 );
            }
            // set as new configuration to datasource.
            boolean dbDetection = databaseDetectionNeeded;
            applyConfiguration( dataSourceConfiguration, true );
            databaseDetectionNeeded = dbDetection;
            pendingSave = false;

            // if the password is not saved with the configuration, keep it in this datasource.
            if( !savePassword ) {
                setPassword( password );
            }
        } catch( Throwable io ) {
            if( BaseUtils.isWarning() ) {
                BaseUtils.warning( io );
            }
        }
    }

    /**
     * Capitalize the first character if it is a lower case letter.
     *
     * @param str string
     * @return capitalize
     */
    private static String capitalize( String str ) {
        if( str.length() > 0 && Character.isLowerCase( str.charAt( 0 ) ) ) {
            return str.substring( 0, 1 ).toUpperCase() + str.substring( 1 );
        }
        return str;
    }

    /**
     * To create a new table source.
     *
     * @param identifier name of TableSource
     * @param alias name of TableSource
     * @return the created TableSource
     * @throws ReportException If a TableSource with the same alias exists.
     */
    public TableSource createTableSource( String identifier, String alias ) throws ReportException {
        TableSource tabSrc = new TableSource( identifier, alias, engine, this );
        if( tableSources.contains( tabSrc ) ) {
            return getTableSource( alias );
        }
        addTableSource( tabSrc );
        return tabSrc;
    }

    /**
     * Creates a new command table source with the specified sql text.
     *
     * @param alias The alias name of the command table source to be created.
     * @param sqlText The SQL Statement of the command table source to be
     *            created.
     * @return The created command table source.
     * @throws ReportException
     */
    public TableSource createTableSourceCommand( String alias, String sqlText ) throws ReportException {
        try {
            if( engine.renderer.getDbTables().existsTableSource( alias ) ) {
                throw new ReportException( "There already exists a TableSource with the alias name >" + alias + "<", 1111 );
            }

            TableSource tabSrc = new TableSource( alias, alias, engine, this );
            tabSrc.setSql( sqlText );
            tabSrc.setDatasource( this );

            tabSrc.refresh();
            addTableSource( tabSrc );
            return tabSrc;
        } catch( SQLException ex ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    /**
     * To create a new TableSource and addTableSource this.
     *
     * @param identifier identifier of TableSource
     * @return the created TableSource
     * @throws ReportException If a TableSource with the same alias exists.
     */
    public TableSource createTableSource( String identifier ) throws ReportException {
        return createTableSource( identifier, engine.renderer.getDbTables().buildAlias( identifier, getDatabase() ) );
    }

    /**
     * If a TableSource exist with the given alias the TableSource will be
     * returned. Otherwise a new TableSource with the given identifier and
     * alias is created and added.
     *
     * @param identifier The identifier to be set.
     * @param alias The alias of the table source.
     * @return TableSource
     */
    TableSource findOrCreateTableSource( String identifier, String alias ) {
        try {
            TableSource tableSource = getTableSource( alias );
            if( tableSource != null ) {
                return tableSource;
            }
        } catch( ReportException ignore ) {
            //ignore
        }

        TableSource returnTableSource = new TableSource( engine, this );
        returnTableSource.setIdentifierNameWithoutChecking( identifier );
        returnTableSource.setAliasNameWithoutChecking( alias );
        addTableSource( returnTableSource );

        return returnTableSource;
    }

    /**
     * Returns <code>true</code> if schema was changed.
     *
     * @return <code>true</code> if schema was changed.
     */
    boolean isSchemaChanged() {
        return schemaChanged;
    }

    /**
     * Returns <code>true</code> if catalog was changed.
     *
     * @return <code>true</code> if catalog was changed.
     */
    boolean isCatalogChanged() {
        return catalogChanged;
    }

    /**
     * Returns the SQL Statement for the table sources of this datasource.
     *
     * @param keepFormatting if <code>true</code> it will keep the formatting
     *            for example tab or line brake if it is available.
     * @return The SQL text.
     * @throws ReportException if the SQL could not be created.
     * @throws SQLException if an error occurs reading database tables.
     */
    public String getSql( boolean keepFormatting ) throws ReportException, SQLException {
        // the statement that the tables build for this datasource alone
        return engine.getDatabaseTables().getDefaultSql( false, this );
    }

    /**
     * Returns the datasource index from the engine. If the datasource does not
     * fit to the engine, the 0 index will be returned.
     *
     * @return the index on the engines datasource list.
     */
    int getIndex() {
        DatabaseTables tabel = engine.renderer.getDbTables();
        int count = tabel.getDatasourceCount();
        for( int i = 0; i < count; ++i ) {
            if( tabel.getDatasource( i ) == this ) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Check is a new database is needed
     *
     * @return <code>true</code> if {@link #database} is <code>null</code> or the database needs a new detection.
     */
    boolean isDatabaseDetectionNeeded() {
        if( database == null ) {
            databaseDetectionNeeded = true;
        }
        return databaseDetectionNeeded;
    }

    /**
     * Add a property to the connection properties of this data source.
     *
     * @param key key
     * @param value the properties value
     */
    public void addConnectionProperty( String key, String value ) {
        properties.put( key, value );
    }

    /**
     * Removes a property from the connection properties of this data source.
     *
     * @param key key
     */
    public void removeConnectionProperty( String key ) {
        properties.remove( key );
    }

    /**
     * Gets the properties of this connection.
     *
     * @return the properties
     */
    public Properties getConnectionProperties() {
        return (Properties)properties.clone();
    }

    /**
     * Use the name of a {@link DataSourceConfiguration} for this data source.
     *
     * @param dataSourceConfigurationName the name of the configuration
     * @deprecated use {@link #setDataSourceConfigurationName(String)} or {@link #setDataSourceConfiguration(DataSourceConfiguration)} instead
     */
    @Deprecated
    public void setup( String dataSourceConfigurationName ) {
        setDataSourceConfigurationName( dataSourceConfigurationName );
    }

    /**
     * Use the name of a {@link DataSourceConfiguration} for this data source.
     *
     * @param dataSourceConfigurationName the name of the configuration
     */
    public void setDataSourceConfigurationName( String dataSourceConfigurationName ) {
        applyConfigurationName( dataSourceConfigurationName, false );
    }

    /**
     * Apply the configurationName with or without resetting the old configuration.
     *
     * @param dataSourceConfigurationName the name of the configuration
     * @param keepLastSettings if <code>true</code> it will keep the last set attributes
     */
    private void applyConfigurationName( String dataSourceConfigurationName, boolean keepLastSettings ) {
        if( dataSourceConfigurationName == null ) {
            dataSourceConfigurationName = "";
        }

        // load the configuration from the manager and try to apply it.
        if( DataSourceConfigurationManager.exists( dataSourceConfigurationName ) ) {
            applyConfiguration( DataSourceConfigurationManager.getDataSource( dataSourceConfigurationName ), keepLastSettings );
        } else {
            configuration = null;
        }
        properties.put( KEYWORD_NAME, dataSourceConfigurationName );
    }

    /**
     * Use an already loaded {@link DataSourceConfiguration} for this data source.
     *
     * @param configuration the configuration
     * @deprecated use {@link #setDataSourceConfigurationName(String)} or {@link #setDataSourceConfiguration(DataSourceConfiguration)} instead
     */
    @Deprecated
    public void setup( DataSourceConfiguration configuration ) {
        setDataSourceConfiguration( configuration );
    }

    /**
     * Use an already loaded {@link DataSourceConfiguration} for this data source.
     *
     * @param configuration the configuration
     */
    public void setDataSourceConfiguration( DataSourceConfiguration configuration ) {
        applyConfiguration( configuration, false );

    }

    /**
     * Apply the configuration for this.
     *
     * @param configuration the configuration
     * @param keepLastSettings if <code>true</code> it will keep the last set attributes
     */
    private void applyConfiguration( DataSourceConfiguration configuration, boolean keepLastSettings ) {
        if( !keepLastSettings ) {
            // remove all old settings
            pendingSave = false;
            catalogChanged = false;
            schemaChanged = false;
            properties.clear();
        }

        // load driver and parse properties
        String databaseDll = configuration.getDatabaseClassname();
        String driverDll = configuration.getDriverClassname();
        try {
            if( driverDll != null && driverDll.trim().length() > 0 ) {
                LoaderUtils.classForName( driverDll );
            }
        } catch( Throwable t ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "load Driver class from DataSourceConfiguration failed." );
            }
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( t );
            }
        }

        try {
            // set new database info
            database = null;
            dataFactory = null;
            databaseDetectionNeeded = true;
            if( databaseDll.length() > 0 ) {
                Class databaseClass = LoaderUtils.classForName( databaseDll );
                if( Database.class.isAssignableFrom( databaseClass ) ) {

                    database = (Database)databaseClass.newInstance();
                    databaseDetectionNeeded = false;
                } else if( DataFactory.class.isAssignableFrom( databaseClass ) ) {
                    dataFactory = (DataFactory)databaseClass.newInstance();
                }
            }
            if( databaseDetectionNeeded ) {
                database = new Database();
            }

            database.configuration = configuration.getDatabaseConfiguration();
        } catch( Throwable e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "load Database class from DataSourceConfiguration failed." );
                BaseUtils.debug( e );
            }
        }
        // set DataSourceConfiguration
        this.configuration = configuration;
    }

    /**
     * Test if a password is required.<br>
     * If yes then show the password dialog and save the new password.
     *
     * @param owner The parent of the designer
     * @return <code>true</code> if everything was ok, <code>false</code> if
     *         the new password was needed but was not entered
     */
    public boolean requestPasswordIfNeeded( Frame owner ) {
        boolean saveAsOldPassword = false;
        boolean needPassword = true;
        String password = null;
        String dataSourceConfigurationName = null;

        DataSourceConfiguration dataSourceConfiguration = getDataSourceConfiguration();

        if( !pendingSave && dataSourceConfiguration != null ) {
            // set and store new DataSourceConfiguration to use the correct source for password.
            setDataSourceConfiguration( dataSourceConfiguration );

            // handle the new db connection settings.
            password = dataSourceConfiguration.getPassword();
            saveAsOldPassword = dataSourceConfiguration.isSavePassword();
            needPassword = dataSourceConfiguration.isNeedPassword();
            dataSourceConfigurationName = dataSourceConfiguration.getConfigurationName();
        } else {
            // settings of this datasource which are not yet saved to a DataSourceConfiguration
            password = getPassword();
            saveAsOldPassword = engine.renderer.getDbTables().isSavePassword();
            needPassword = true;
            dataSourceConfigurationName = getDataSourceConfigurationName();
        }

        if( ( (password == null || password.length() == 0) && !saveAsOldPassword )
            && needPassword ) {
            // try to connect
            try {
                Connection con = openConnection();
                con.close();
            } catch( Exception ex ) {

                // show password dialog
                String pass = PasswordDialog.execute( owner, dataSourceConfigurationName );
                if( pass != null ) {
                    // store new password
                    if( dataSourceConfiguration != null ) {
                        dataSourceConfiguration.setPassword( pass );
                    }
                    setPassword( pass );
                    return true;
                }
                // no password was entered
                return false;
            }
        }

        return true;
    }

    /**
     * Change the catalog flag.
     *
     * @param catalogChanged Change the catalog flag
     */
    void setCatalogChanged( boolean catalogChanged ) {
        this.catalogChanged = catalogChanged;
    }

    /**
     * Change the schema flag.
     *
     * @param schemaChanged Change the schema flag
     */
    void setSchemaChanged( boolean schemaChanged ) {
        this.schemaChanged = schemaChanged;
    }

    /**
     * Returns the data factory of this datasource; this may open a connection to detect the database.
     *
     * @return the {@link Database} that reads the data
     */
    public DataFactory getDataFactory() {
        return dataFactory != null ? dataFactory : resolveDatabase( true );
    }

    /**
     * Returns the data factory of this datasource.
     *
     * @param connect true to open a connection if the database must be detected
     * @return the {@link Database} that reads the data
     */
    public DataFactory getDataFactory( boolean connect ) {
        return dataFactory != null ? dataFactory : resolveDatabase( connect );
    }

    /**
     * Returns the data factory of this datasource.
     *
     * @param connect true to open a connection if the database must be detected
     * @return the {@link Database} that reads the data
     */
    public DataFactory getDataFactoryConnecting( boolean connect ) {
        return dataFactory != null ? dataFactory : resolveDatabase( connect );
    }

    /**
     * Returns the database of this datasource.
     *
     * @param connect true to open a connection if the database must be detected
     * @return the database
     */
    public Database getDatabase( boolean connect ) {
        return resolveDatabase( connect );
    }

    /**
     * Returns whether the database class must still be detected from the connection.
     *
     * @return true if detection is needed
     */
    boolean needNewDatabaseClass() {
        return isDatabaseDetectionNeeded();
    }

    /**
     * Returns whether the statements use the schema of this datasource instead of the one saved with the tables.
     *
     * @return true if the schema was changed
     */
    public boolean useOtherSchema() {
        return isSchemaChanged();
    }

    /**
     * Returns whether the statements use the catalog of this datasource instead of the one saved with the tables.
     *
     * @return true if the catalog was changed
     */
    public boolean useOtherCatalog() {
        return isCatalogChanged();
    }

    /**
     * Sets whether the schema was changed.
     *
     * @param schemaChanged the flag
     */
    void setIsSchemaChange( boolean schemaChanged ) {
        setSchemaChanged( schemaChanged );
    }

    /**
     * Sets whether the catalog was changed.
     *
     * @param catalogChanged the flag
     */
    void setIsCatalogChange( boolean catalogChanged ) {
        setCatalogChanged( catalogChanged );
    }

    /**
     * Sets the catalog without implications.
     *
     * @param catalog the catalog
     */
    void setCatalogInternal( String catalog ) {
        setCatalogValue( catalog );
    }

    /**
     * Sets the schema without implications.
     *
     * @param schema the schema
     */
    void setSchemaInternal( String schema ) {
        setSchemaValue( schema );
    }

    /**
     * Returns whether a schema is set.
     *
     * @return true if the schema is not empty
     */
    public boolean hasSchema() {
        String schema = getSchema();
        return schema != null && schema.length() > 0;
    }

    /**
     * Returns whether a catalog is set.
     *
     * @return true if the catalog is not empty
     */
    public boolean hasCatalog() {
        String catalog = getCatalog();
        return catalog != null && catalog.length() > 0;
    }

    /**
     * Returns whether the report uses a field of a table source of this datasource.
     *
     * @return true if a database field of this datasource is used
     */
    public boolean isUsed() {
        for( int i = 0; i < tableSources.size(); i++ ) {
            for( DatabaseField field : tableSources.get( i ).getDatabaseFields() ) {
                if( field.isUsed() ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the internal list of the table sources.
     *
     * @return the table sources
     */
    TablesourceList getTableSources() {
        return tableSources;
    }

    /**
     * Creates a table source with the given alias without checking whether the alias is used already, as the report
     * readers do.
     *
     * @param identifier the database identifier
     * @param alias the alias
     * @return the new table source
     */
    TableSource createTableSourceWithoutAliasChecking( String identifier, String alias ) {
        TableSource tableSource = new TableSource( engine, this );
        tableSource.setIdentifierNameWithoutChecking( identifier );
        tableSource.setAliasNameWithoutChecking( alias );
        addTableSource( tableSource );
        return tableSource;
    }

    /**
     * Removes all table sources of this datasource.
     *
     * @throws ReportException if a table source can not be removed
     */
    void removeAllTableSources() throws ReportException {
        while( getTableSourceCount() > 0 ) {
            removeTableSourceAt( getTableSourceCount() - 1 );
        }
    }

    /**
     * Closes the connection of this datasource. The next call of {@link #getConnection()} opens a new one.
     */
    public void closeConnection() {
        Connection con = connection;
        connection = null;
        if( con != null ) {
            try {
                con.close();
            } catch( SQLException e ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( e );
                }
            }
        }
    }

    /**
     * Stores the connection values of a report of an old format as data source configuration, so that the designer
     * can use it.
     */
    void saveOldDatasource() {
        pendingSave = true;
        ensureConfiguration();
    }

    /**
     * Writes the XML of this datasource.
     *
     * @param sb the output
     * @param indent the indent depth
     */
    void saveXML2( StringBuilder sb, int indent ) {
        StringBuffer buffer = new StringBuffer();
        writeXml( buffer, indent );
        sb.append( buffer );
    }
}
