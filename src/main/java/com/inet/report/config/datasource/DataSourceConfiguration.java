package com.inet.report.config.datasource;

import com.inet.classloader.LoaderUtils;
import com.inet.classloader.UpdateableClassLoader;
import com.inet.id.GUID;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseConfiguration;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.config.datasource.widget.DriverProperty;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

public class DataSourceConfiguration implements Serializable, Comparable {

    /**
     * @see #getConfigurationName()
     */
    private final String configurationName;

    private GUID uid = GUID.generateNew();

    private int scope;

    /**
     * @see #getDriverClassname()
     */
    private String driverClassName = "";

    /**
     * @see #getDatabaseClassname()
     */
    private String databaseClassName = "";

    /**
     * @see #getDriverLibrary()
     * @see #setDriverLibrary(String)
     */
    private String classpath = "";

    /**
     * The jdbc database url
     * 
     * @see #getUrl()
     * @see #setUrl(String)
     */
    private String url = "";

    /**
     * @see #getCatalog()
     * @see #setCatalog(String)
     */
    private String catalog = "";

    /**
     * @see #setSavePassword(boolean)
     * @see #isSavePassword()
     */
    private boolean savePassword = true;

    /**
     * The properties representing specific information for the used driver.
     * This properties will be given via Driver.connect
     * 
     * @see #getProperty(String)
     * @see #addProperty(String, String)
     */
    private Properties driverProperties;

    /**
     * The DatabaseConfiguration
     * 
     * @see #getDatabaseConfiguration()
     */
    private DatabaseConfiguration databaseConfiguration = DatabaseConfiguration.getDefault();

    /**
     * This property is supported for the DriverStylesheet API and defines the catalog.
     * 
     * @see #getCatalog()
     */
    public static final String PROPERTY_CATALOG = "catalog";

    /**
     * This property is supported for the DriverStylesheet API and should be used for saving the login information of
     * the user.
     * 
     * @see #getUser()
     */
    public static final String PROPERTY_USER = "user";

    /**
     * This property is supported for the DriverStylesheet API and should be used for saving the login information of
     * the user.
     * 
     * @see #getPassword()
     */
    public static final String PROPERTY_PASSWORD = "password";

    /**
     * This property is supported for the DriverStylesheet API and should be used to define if password property should
     * be saved.
     * 
     * @see #isSavePassword()
     */
    public static final String PROPERTY_SAVE_PASSWORD = "savePassword";

    /**
     * Comma separated GUIDs of the user groups that may use this configuration; kept out of the driver connection.
     *
     * @see #getAllowedUserGroups()
     */
    public static final String PROPERTY_ALLOWED_USERGROUPS = "allowedUserGroups";

    /**
     * This property is supported for the DriverStylesheet API and should be used for saving the URL of the driver.
     * 
     * @see #getUrl()
     */
    public static final String PROPERTY_URL = "url";

    /**
     * This property is supported for the DriverStylesheet API and should be used to define if the DatabaseConfiguration
     * can use SQL 92.
     * 
     * @see #isUseSQL92syntax()
     */
    public static final String PROPERTY_SUPPORTS_SQL92 = "supportsSQL92";

    /**
     * This property is supported for the DriverStylesheet API and should be used to define if the DatabaseConfiguration
     * can us ORDER BY in queries.
     * 
     * @see #isUseOrderBy()
     */
    public static final String PROPERTY_SUPPORTS_ORDERBY = "supportsOrderBy";

    /**
     * This property is supported for the DriverStylesheet API and should be used to define if the DatabaseConfiguration
     * can use a WHERE clause in queries.
     * 
     * @see #isUseWhereClause()
     */
    public static final String PROPERTY_SUPPORTS_WHERE = "supportsWhere";

    /**
     * This property is supported for the DriverStylesheet API and should be used to define the library of the driver.
     * 
     * @see #getDriverLibrary()
     */
    public static final String PROPERTY_DRIVER_LIBRARY = "driverLibrary";

    /**
     * This property is supported for the DriverStylesheet API and should be used to define the Jdbc database driver.
     * 
     * @see #getDriverClassname()
     */
    public static final String PROPERTY_DRIVER_CLASSNAME = "driverClassName";

    /**
     * This property is supported for the DriverStylesheet API and should be used to define the DatabaseAccess, which
     * should be used.
     * 
     * @see #getDatabaseClassname()
     */
    public static final String PROPERTY_DATABASE_CLASSNAME = "databaseClassName";

    /**
     * This property is supported for the DriverStylesheet API and should be used to define if queries with quoted field
     * names are in lower case.
     * 
     * @see #isUseQuoteLowerCase()
     */
    public static final String PROPERTY_QUOTES_LOWER_CASE = "quotesLowerCase";

    /**
     * This property is supported for the DriverStylesheet API and should be used to define if parentheses should be
     * used for JOINs.
     * 
     * @see #isUseParenthesiseForJoin()
     */
    public static final String PROPERTY_USE_PARENTHESES_FOR_JOIN = "supportsParenthesesForJoin";

    /**
     * This property is supported for the DriverStylesheet API and should be used to define the quote string is used for
     * aliases.
     * 
     * @see #getIdentifierQuoteString()
     */
    public static final String PROPERTY_IDENTIFIER_QUOTE_STRING = "identifierQuoteString";

    /**
     * This property is supported for the DriverStylesheet API and should be used to define the token for aliases.
     * 
     * @see #getAliasToken()
     */
    public static final String PROPERTY_ALIASTOKEN = "aliasToken";

    /**
     * This property is supported for the StylesheetAPI.
     * 
     * @see #isUseEscapeEverything()
     */
    public static final String PROPERTY_ESCAPE_EVERYTHING = "escapeEverything";

    /**
     * This property is supported for the DriverStylesheet API and should be used to define the validation query of the
     * connection.
     * 
     * @see #getValidationQuery()
     */
    public static final String PROPERTY_VALIDATION_QUERY = "validationQuery";

    /**
     * This property is supported for the DriverStylesheet API and defines an initial SQL command for the connection.
     */
    public static final String PROPERTY_INITSQL = "initSQL";

    /**
     * This constructor initialize this DataSourceConfiguration with given parameter
     * 
     * @param name the name of the configuration; <code>null</code> is replaced by an empty string.
     */
    public DataSourceConfiguration( String name ) {
        // The user and password entries are created up front, so they always appear among the
        // driver-specific keys and are handed to the driver. validate() later drops them again
        // while they are still empty.
        driverProperties = new Properties();
        driverProperties.put( PROPERTY_USER, "" );
        driverProperties.put( PROPERTY_PASSWORD, "" );
        // The name is final and never null after this line. hashCode, compareTo and toString rely
        // on that and dereference it without a check.
        configurationName = ( name == null ? "" : name );
    }

    /**
     * This constructor initialize this DataSourceConfiguration with given parameter
     * 
     * @param name the name of the configuration; <code>null</code> is replaced by an empty string.
     * @param driverClass the class name of the driver which realizes the access to the database. This parameter can be
     *            null.
     */
    public DataSourceConfiguration( String name, String driverClass ) {
        // Chaining to the one-argument constructor first keeps the pre-seeded user and password
        // entries and the null-safe name.
        this( name );
        this.driverClassName = driverClass == null ? "" : driverClass;
    }

    /**
     * Returns the unique id of this configuration. It is kept while the configuration is stored.
     *
     * @return the id
     */
    public GUID getUID() {
        return uid;
    }

    /**
     * Restores the stored id, used by the manager when it reads a configuration back and by a temporary copy, which
     * keeps the id of its source.
     *
     * @param uid the stored id
     */
    public void setUID( GUID uid ) {
        this.uid = uid;
    }

    /**
     * Returns the scope this configuration was last saved in or read from.
     *
     * @return the scope, 0 if the configuration is not stored
     */
    public int getScope() {
        return scope;
    }

    /**
     * Sets the scope, done by the manager when it stores or reads the configuration.
     *
     * @param scope the scope
     */
    void setScope( int scope ) {
        this.scope = scope;
    }

    /**
     * Returns the user groups that may use this configuration.
     *
     * @return the group ids, empty if none are set
     * @see #PROPERTY_ALLOWED_USERGROUPS
     */
    public Set<GUID> getAllowedUserGroups() {
        String allowed = getProperty( PROPERTY_ALLOWED_USERGROUPS ).trim();
        if( allowed.isEmpty() ) {
            return new HashSet<>();
        }
        return Arrays.stream( allowed.split( "," ) ).map( GUID::valueOf ).collect( Collectors.toSet() );
    }

    /**
     * Sets the user groups that may use this configuration.
     *
     * @param allowedUserGroups the group ids
     * @see #PROPERTY_ALLOWED_USERGROUPS
     */
    public void setAllowedUserGroups( Set<GUID> allowedUserGroups ) {
        addProperty( PROPERTY_ALLOWED_USERGROUPS, allowedUserGroups.stream().map( GUID::toString ).collect( Collectors.joining( "," ) ) );
    }

    /**
     * Removes the driver specific properties with the given keys. The common properties (url, driver, catalog...)
     * are fields and stay; set them with {@link #addProperty(String, String)} instead.
     *
     * @param keys the keys of the properties to remove
     */
    public void removeProperties( Set<String> keys ) {
        for( String key : keys ) {
            String old = driverProperties.getProperty( key );
            if( old != null ) {
                DataSourceConfigurationManager.firePropertyChangedEvent( this, key, old, null );
                driverProperties.remove( key );
            }
        }
    }

    /**
     * This method returns the DatabaseConfiguration of this DataSourceConfiguration. This DatabaseConfiguration
     * contains database specific informations. These information aren't part of the driver specific properties.
     * 
     * @return the DatabaseConfiguration of this DataSourceConfiguration.
     */
    public DatabaseConfiguration getDatabaseConfiguration() {
        // copy is neeeded
        return (DatabaseConfiguration)databaseConfiguration.clone();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Only the name is hashed. Two configurations that are equal under equals() share the same
        // name, so they also share the same hash code. Configurations that differ only in URL or
        // properties land in the same bucket.
        return configurationName.hashCode();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( obj == null ) {
            return false;
        }
        if( getClass() != obj.getClass() ) {
            return false;
        }
        DataSourceConfiguration other = (DataSourceConfiguration)obj;
        // Every stored field takes part here, including the driver properties with user and
        // password. A configuration that differs from another only in its password is therefore
        // not equal to it.
        return Objects.equals( configurationName, other.configurationName )
            && Objects.equals( this.catalog, other.catalog )
            && Objects.equals( this.classpath, other.classpath )
            && Objects.equals( this.databaseClassName, other.databaseClassName )
            && Objects.equals( this.databaseConfiguration, other.databaseConfiguration )
            && Objects.equals( this.driverClassName, other.driverClassName )
            && Objects.equals( this.driverProperties, other.driverProperties ) && Objects.equals( this.url, other.url )
            && this.savePassword == other.savePassword;
    }

    /**
     * This method initialize the DriverProperty of the given DriverStyleSheet to the properties and initialization data
     * of this DataSourceConfiguration.
     * 
     * @param driverStyleSheet the DriverStylesheet, which should contain the same keys as this DataSourceConfiguration.
     */
    public void putStylesheetDefaultValues( DriverStyleSheet driverStyleSheet ) {
        // The URL and driver class go through addProperty, so they are routed to their own fields
        // and not into the driver properties. Listeners are notified for each of them.
        addProperty( PROPERTY_URL, driverStyleSheet.getUrl() );
        addProperty( PROPERTY_DRIVER_CLASSNAME, driverStyleSheet.getDriverClassName() );

        // Each declared stylesheet property is written with its default value. Any value already
        // stored under the same key is overwritten.
        for( int i = 0; i < driverStyleSheet.getPropertyCount(); i++ ) {
            DriverProperty prop = driverStyleSheet.getDriverProperty( i );
            addProperty( prop.getName(), prop.getDefaultValue() );
        }
    }

    /**
     * This method will add a property to this DataSourceConfiguration. The property is automatically selected as a
     * common property (isn't driver specific) or a driver property. By setting a common property, the databases
     * supports definitions are changed with this call, too.
     * 
     * @param key the key of the property; must not be null.
     * @param value the value of the property.
     * @see #getProperty(String)
     * @throws NullPointerException if <code>key</code> is null.
     * @throws IllegalArgumentException if <code>key</code> is empty.
     * @see #PROPERTY_ALIASTOKEN
     * @see #PROPERTY_CATALOG
     * @see #PROPERTY_DATABASE_CLASSNAME
     * @see #PROPERTY_DRIVER_CLASSNAME
     * @see #PROPERTY_DRIVER_LIBRARY
     * @see #PROPERTY_ESCAPE_EVERYTHING
     * @see #PROPERTY_IDENTIFIER_QUOTE_STRING
     * @see #PROPERTY_QUOTES_LOWER_CASE
     * @see #PROPERTY_SAVE_PASSWORD
     * @see #PROPERTY_SUPPORTS_SQL92
     * @see #PROPERTY_SUPPORTS_ORDERBY
     * @see #PROPERTY_SUPPORTS_WHERE
     * @see #PROPERTY_URL
     * @see #PROPERTY_USER
     * @see #PROPERTY_PASSWORD
     */
    public void addProperty( String key, String value ) {
        // A null key would otherwise fail later on a string comparison or inside Properties. An
        // empty key is rejected separately so it can never become a stored property.
        if( key == null ) {
            throw new NullPointerException( "The DataSource configuration property must not be null." );
        } else if( key.length() == 0 ) {
            throw new IllegalArgumentException( "The DataSource configuration property must not be empty." );
        }

        // The event is fired before the change with the old value from getProperty(). Listeners
        // therefore see the previous and the new value while the field still holds the old one.
        DataSourceConfigurationManager.firePropertyChangedEvent( this, key, getProperty( key ), value );

        // Boolean keys are switched on only by the exact text "true". Any other value, including
        // null, "TRUE" or "yes", sets the flag to false.
        if( key.equals( PROPERTY_SUPPORTS_SQL92 ) ) {
            setUseSQL92syntax( "true".equals( value ) );
        } else if( key.equals( PROPERTY_SUPPORTS_ORDERBY ) ) {
            setUseOrderBy( "true".equals( value ) );
        } else if( key.equals( PROPERTY_SUPPORTS_WHERE ) ) {
            setUseWhereClause( "true".equals( value ) );
        } else if( key.equals( PROPERTY_SUPPORTS_SQL92 ) ) {
            setUseSQL92syntax( "true".equals( value ) );
        } else if( key.equals( PROPERTY_QUOTES_LOWER_CASE ) ) {
            setUseQuoteLowerCase( "true".equals( value ) );
        } else if( key.equals( PROPERTY_USE_PARENTHESES_FOR_JOIN ) ) {
            setUseParenthesiseForJoin( "true".equals( value ) );
        } else if( key.equals( PROPERTY_DRIVER_LIBRARY ) ) {
            // The driver library goes through its setter so the path is also registered with the
            // updateable class loader.
            setDriverLibrary( value );
        } else if( key.equals( PROPERTY_DRIVER_CLASSNAME ) ) {
            this.driverClassName = value;
        } else if( key.equals( PROPERTY_DATABASE_CLASSNAME ) ) {
            this.databaseClassName = value;
        } else if( key.equals( PROPERTY_IDENTIFIER_QUOTE_STRING ) ) {
            setIdentifierQuoteString( value );
        } else if( key.equals( PROPERTY_ALIASTOKEN ) ) {
            setAliasToken( value );
        } else if( key.equals( PROPERTY_URL ) ) {
            this.url = value;
        } else if( key.equals( PROPERTY_CATALOG ) ) {
            this.catalog = value;
        } else if( key.equals( PROPERTY_ESCAPE_EVERYTHING ) ) {
            setUseEscapeEverything( "true".equals( value ) );
        } else if( key.equals( PROPERTY_SAVE_PASSWORD ) ) {
            setSavePassword( "true".equals( value ) );
        } else {
            // Every key not named above, including user and password, is a driver property and is
            // passed to Driver.connect. Properties is a Hashtable, so a null value here throws
            // NullPointerException.
            driverProperties.put( key, value );
        }
    }

    /**
     * Add properties to the configuration.
     * 
     * @param properties The properties.
     */
    public void addProperties( Properties properties ) {
        // A null Properties object is ignored and leaves the configuration unchanged.
        if( properties == null ) {
            // Sanlity check.
            return;
        }

        // The keys are copied into an array first, so the source Properties object may change
        // while it is walked. Every key must be a String, otherwise the cast throws
        // ClassCastException.
        Object[] keys = properties.keySet().toArray();
        for( int i = 0; i < keys.length; i++ ) {
            String key = (String)keys[i];
            // Empty keys are skipped quietly here. Passing them on would make addProperty throw
            // IllegalArgumentException and stop the whole import.
            if( key.length() > 0 ) {
                addProperty( key, (String)properties.get( keys[i] ) );
            }
        }
    }

    /**
     * This method returns, if the common properties has the flag to use the ORDER BY clause in SQL commands.
     * 
     * @return <code>true</code> if the ORDER BY should be used in queries, otherwise <code>false</code>.
     */
    public boolean isUseOrderBy() {
        return databaseConfiguration.isUseOrderBy();
    }

    /**
     * This method sets the flag if the common properties should use the ORDER BY clause in SQL commands.
     * 
     * @param useOrderBy the new value of the flag.
     */
    public void setUseOrderBy( boolean useOrderBy ) {
        // Each of these setters fires the change with the old and new value as "true"/"false" text
        // before it updates the DatabaseConfiguration. This matches what getProperty() reports for
        // the key.
        DataSourceConfigurationManager.firePropertyChangedEvent( this, PROPERTY_SUPPORTS_ORDERBY, Boolean.toString( isUseOrderBy() ), Boolean
            .toString( useOrderBy ) );

        this.databaseConfiguration.setUseOrderBy( useOrderBy, true );
    }

    /**
     * This method returns if this DatabaseConfiguration should use parentheses for joins.
     * 
     * @return <code>true</code> if the DatabaseConfiguration should use parentheses for joins, otherwise false.
     */
    public boolean isUseParenthesiseForJoin() {
        return databaseConfiguration.isUseParenthesiseForJoin();
    }

    /**
     * This method sets if this DatabaseConfiguration should use parentheses for joins.
     * 
     * @param useParenthesiseForJoin the new value of the value.
     */
    public void setUseParenthesiseForJoin( boolean useParenthesiseForJoin ) {
        DataSourceConfigurationManager.firePropertyChangedEvent( this, PROPERTY_USE_PARENTHESES_FOR_JOIN, Boolean
            .toString( isUseParenthesiseForJoin() ), Boolean.toString( useParenthesiseForJoin ) );

        this.databaseConfiguration.setUseParenthesiseForJoin( useParenthesiseForJoin, true );
    }

    public boolean isUseQuoteLowerCase() {
        return databaseConfiguration.isUseQuoteLowerCase();
    }

    public void setUseQuoteLowerCase( boolean useQuoteLowerCase ) {
        DataSourceConfigurationManager.firePropertyChangedEvent( this, PROPERTY_QUOTES_LOWER_CASE, Boolean
            .toString( isUseQuoteLowerCase() ), Boolean.toString( useQuoteLowerCase ) );

        this.databaseConfiguration.setUseQuoteLowerCase( useQuoteLowerCase, true );
    }

    /**
     * This method returns if this DatabaseConfiguration should use SQL92 syntax.
     * 
     * @return <code>true</code> if the DatabaseConfiguration should use SQL92 syntax, otherwise<code>false</code>.
     */
    public boolean isUseSQL92syntax() {
        return databaseConfiguration.isUseSQL92syntax();
    }

    /**
     * This method sets if this DatabaseConfiguration should use the SQL92 syntax.
     * 
     * @param useSQL92syntax the new value for using SQL92 syntax.
     */
    public void setUseSQL92syntax( boolean useSQL92syntax ) {
        DataSourceConfigurationManager.firePropertyChangedEvent( this, PROPERTY_SUPPORTS_SQL92, Boolean
            .toString( isUseSQL92syntax() ), Boolean.toString( useSQL92syntax ) );

        this.databaseConfiguration.setUseSQL92syntax( useSQL92syntax, false, true );
    }

    /**
     * This method returns if this DatabaseConfiguration should use the WHERE clause.
     * 
     * @return <code>true</code> if the WHERE clause should be used, otherwise <code>false</code>.
     */
    public boolean isUseWhereClause() {
        return databaseConfiguration.isUseWhereClause();
    }

    /**
     * This method sets if this DatabaseConfiguration should use the WHERE clause.
     * 
     * @param useWhereClause the new value for the flag.
     */
    public void setUseWhereClause( boolean useWhereClause ) {
        DataSourceConfigurationManager.firePropertyChangedEvent( this, PROPERTY_SUPPORTS_WHERE, Boolean
            .toString( isUseWhereClause() ), Boolean.toString( useWhereClause ) );

        this.databaseConfiguration.setUseWhereClause( useWhereClause, true );
    }

    public String getAliasToken() {
        return databaseConfiguration.getAliasToken();
    }

    /**
     * This method sets the token, which is needed for create aliases. For more informations, see
     * {@link DatabaseConfiguration#setAliasToken(String, boolean)}
     * 
     * @param aliasToken the new alias token.
     * @see #getAliasToken()
     */
    public void setAliasToken( String aliasToken ) {
        // The old token is read through the getter and may be null. getProperty() itself maps a
        // null token to "".
        DataSourceConfigurationManager.firePropertyChangedEvent( this, PROPERTY_ALIASTOKEN, getAliasToken(), aliasToken );

        this.databaseConfiguration.setAliasToken( aliasToken, true );
    }

    public boolean isUseEscapeEverything() {
        return databaseConfiguration.isUseEscapeEverything();
    }

    public void setUseEscapeEverything( boolean value ) {
        DataSourceConfigurationManager.firePropertyChangedEvent( this, PROPERTY_ESCAPE_EVERYTHING, Boolean
            .toString( isUseEscapeEverything() ), Boolean.toString( value ) );

        this.databaseConfiguration.setUseEscapeEverything( value, true );
    }

    /**
     * This method returns the quote string, which is needed for aliases, queries etc.
     * 
     * @return the quote string, which is needed for aliases, queries etc.
     * @see DatabaseConfiguration#setIdentifierQuoteString(String, boolean)
     */
    public String getIdentifierQuoteString() {
        return databaseConfiguration.getIdentifierQuoteString();
    }

    /**
     * This method sets the quote string, which is needed for aliases, queries etc. For more informations, see
     * {@link DatabaseConfiguration#setIdentifierQuoteString(String, boolean)}.
     * 
     * @param identifierQuoteString the new identifier quote string.
     */
    public void setIdentifierQuoteString( String identifierQuoteString ) {
        DataSourceConfigurationManager.firePropertyChangedEvent( this, PROPERTY_IDENTIFIER_QUOTE_STRING, getIdentifierQuoteString(),
            identifierQuoteString );

        this.databaseConfiguration.setIdentifierQuoteString( identifierQuoteString, true );
    }

    /**
     * This method returns the name of the driver class. This class name is needed for creating a connection to the
     * database.
     * 
     * @return the name of the driver class.
     */
    public String getDriverClassname() {
        return driverClassName;
    }

    /**
     * This method returns the name of the DatabaseAccess class, which will be used for database connections.
     * 
     * @return the name of the DatabaseAccess class.
     */
    public String getDatabaseClassname() {
        return databaseClassName;
    }

    /**
     * This method sets the class name of the driver class, which should used from now for database connections.
     * 
     * @param newDriverClassName the new class name of the driver class.
     */
    public void setDriverClassname( String newDriverClassName ) {
        // Unlike the constructor and setDatabaseClassname, this setter stores null as it is.
        // getDriverClassname() can then return null, and validate() checks for that.
        DataSourceConfigurationManager.firePropertyChangedEvent( this, PROPERTY_DRIVER_CLASSNAME, getDriverClassname(),
            newDriverClassName );

        this.driverClassName = newDriverClassName;
    }

    /**
     * This method sets the class name of the DatabaseAccess class, which should used from now for the database
     * connections.
     * 
     * @param newDatabaseClassName the new class name of the DatabaseAccess class; if <code>null</code> is set, will be
     *            used an empty string instead.
     */
    public void setDatabaseClassname( String newDatabaseClassName ) {
        DataSourceConfigurationManager.firePropertyChangedEvent( this, PROPERTY_DATABASE_CLASSNAME, getDatabaseClassname(),
            newDatabaseClassName );

        // A null name is stored as an empty string. An empty database class name is also the value
        // validate() takes when no JDBC driver class is set.
        if( newDatabaseClassName == null ) {
            this.databaseClassName = "";
        } else {
            this.databaseClassName = newDatabaseClassName;
        }
    }

    /**
     * This method returns the name of this DataSourceConfiguration. Because a DataSourceConfiguration access to only
     * one database, a name like "swing", "printer" etc. should suitable as the name of this DataSourceConfiguration.
     * 
     * @return the name of this DataSourceConfiguration.
     */
    public String getConfigurationName() {
        return configurationName;
    }

    /**
     * This method returns the DataSourceConfigurationName of this DataSourceConfiguration.
     * 
     * @return the DataSourceConfigurationName of this DataSourceConfiguration.
     * @see #getConfigurationName()
     */
    public String toString() {
        return configurationName;
    }

    /**
     * This method returns the URL, which should used for the database connection.
     * 
     * @return the URL, which should used for the database connection.
     */
    public String getUrl() {
        return url;
    }

    /**
     * This method sets the URL, which should be used from now on for database connections.
     * 
     * @param newUrl the new URL, which should be used from now on for database connections.
     */
    public void setUrl( String newUrl ) {
        DataSourceConfigurationManager.firePropertyChangedEvent( this, PROPERTY_URL, getUrl(), newUrl );

        this.url = newUrl;
    }

    /**
     * This method returns the complete List of the properties of this DataSourceConfiguration.
     * 
     * @return the complete List of the properties of this DataSourceConfiguration.
     */
    public Properties getProperties() {
        // The copy keeps callers from changing the live driver properties. The common values are
        // written after it, so they win over any driver entry with the same key.
        Properties properties = (Properties)driverProperties.clone();

        properties.put( PROPERTY_DRIVER_CLASSNAME, this.driverClassName );
        properties.put( PROPERTY_DATABASE_CLASSNAME, this.databaseClassName );
        properties.put( PROPERTY_DRIVER_LIBRARY, this.classpath );
        properties.put( PROPERTY_URL, this.url );
        properties.put( PROPERTY_CATALOG, this.catalog );
        // Booleans are stored as the text "true"/"false" so that passing this map back into
        // addProperties restores the same flags.
        properties.put( PROPERTY_SAVE_PASSWORD, this.savePassword ? "true" : "false" );

        properties.put( PROPERTY_SUPPORTS_SQL92, this.databaseConfiguration.isUseSQL92syntax() ? "true" : "false" );
        properties.put( PROPERTY_SUPPORTS_ORDERBY, this.databaseConfiguration.isUseOrderBy() ? "true" : "false" );
        properties.put( PROPERTY_SUPPORTS_WHERE, this.databaseConfiguration.isUseWhereClause() ? "true" : "false" );
        properties.put( PROPERTY_USE_PARENTHESES_FOR_JOIN, this.databaseConfiguration.isUseParenthesiseForJoin() ? "true" : "false" );
        properties.put( PROPERTY_QUOTES_LOWER_CASE, this.databaseConfiguration.isUseQuoteLowerCase() ? "true" : "false" );

        // A null quote string or alias token is stored as "". Properties rejects null values, so
        // put() would throw otherwise.
        properties.put( PROPERTY_IDENTIFIER_QUOTE_STRING, ( this.databaseConfiguration.getIdentifierQuoteString() != null ? this.databaseConfiguration
            .getIdentifierQuoteString() : "" ) );
        properties.put( PROPERTY_ALIASTOKEN, ( this.databaseConfiguration.getAliasToken() != null ? this.databaseConfiguration.getAliasToken()
            : "" ) );
        properties.put( PROPERTY_ESCAPE_EVERYTHING, this.databaseConfiguration.isUseEscapeEverything() ? "true" : "false" );

        return properties;
    }

    /**
     * This method returns the properties of this DataSourceConfiguration which are used for saving.
     * 
     * @return the same properties as {@link #getProperties()}.
     */
    Properties getPropertiesForSave_simplyproperties() {
        return getProperties();
    }

    /**
     * This method returns all keys for the driver specific properties.
     * 
     * @return all keys for the driver specific properties.<br>
     *         This means, that the names of the properties defined from {@link #getProperty(String)} and
     *         {@link #addProperty(String, String)}.
     */
    public String[] getDriverSpecificProperties() {
        // Only the driver-specific map is listed, so common keys such as url or catalog never
        // appear here. User and password are always present from the constructor.
        Object[] objs = driverProperties.keySet().toArray();
        String[] result = new String[objs.length];

        for( int i = 0; i < result.length; i++ ) {
            result[i] = objs[i].toString();
        }

        return result;
    }

    /**
     * This method returns the value of a property. It depends of the key, which List should use for the property
     * access; driver specific properties or common properties.
     * <p>
     * If there is no property defined for the given key, then the empty String ("") will be returned.
     * 
     * @param name the name of the property, which should be returned.
     * @return the value of a property. It depends of the key, which List should use for the property access; driver
     *         specific properties or common properties.<br>
     *         If there is no property defined for the given key, then the empty String ("") will be returned.
     */
    public String getProperty( String name ) {
        // The driver properties are searched first. A driver entry whose key equals a common key
        // hides the common value. A null name throws NullPointerException inside Properties.
        String result = this.driverProperties.getProperty( name );
        if( result != null ) {
            return result;
        }

        if( name.equals( PROPERTY_DRIVER_CLASSNAME ) ) {
            return this.driverClassName;
        } else if( name.equals( PROPERTY_DATABASE_CLASSNAME ) ) {
            return this.databaseClassName;
        } else if( name.equals( PROPERTY_DRIVER_LIBRARY ) ) {
            return this.classpath;
        } else if( name.equals( PROPERTY_URL ) ) {
            return this.url;
        } else if( name.equals( PROPERTY_CATALOG ) ) {
            return this.catalog;
        } else if( name.equals( PROPERTY_SAVE_PASSWORD ) ) {
            return this.savePassword ? "true" : "false";
        } else if( name.equals( PROPERTY_SUPPORTS_SQL92 ) ) {
            return this.databaseConfiguration.isUseSQL92syntax() ? "true" : "false";
        } else if( name.equals( PROPERTY_SUPPORTS_ORDERBY ) ) {
            return this.databaseConfiguration.isUseOrderBy() ? "true" : "false";
        } else if( name.equals( PROPERTY_SUPPORTS_WHERE ) ) {
            return this.databaseConfiguration.isUseWhereClause() ? "true" : "false";
        } else if( name.equals( PROPERTY_USE_PARENTHESES_FOR_JOIN ) ) {
            return this.databaseConfiguration.isUseParenthesiseForJoin() ? "true" : "false";
        } else if( name.equals( PROPERTY_QUOTES_LOWER_CASE ) ) {
            return this.databaseConfiguration.isUseQuoteLowerCase() ? "true" : "false";
        } else if( name.equals( PROPERTY_IDENTIFIER_QUOTE_STRING ) ) {
            return this.databaseConfiguration.getIdentifierQuoteString() != null ? this.databaseConfiguration
                .getIdentifierQuoteString() : "";
        } else if( name.equals( PROPERTY_ALIASTOKEN ) ) {
            return this.databaseConfiguration.getAliasToken() != null ? this.databaseConfiguration.getAliasToken()
                : "";
        } else if( name.equals( PROPERTY_ESCAPE_EVERYTHING ) ) {
            return this.databaseConfiguration.isUseEscapeEverything() ? "true" : "false";
        } else {
            // Unknown keys yield "", never null. Callers cannot tell a missing key from an empty
            // value.
            return "";
        }
    }

    /**
     * This method returns the catalog of this DataSourceConfiguration.
     * 
     * @return the catalog.
     * @see #setCatalog(String)
     * @see #PROPERTY_CATALOG
     */
    public String getCatalog() {
        return this.catalog;
    }

    /**
     * This method sets the catalog of this DataSourceConfiguration.
     * 
     * @param newCatalog the new catalog; <code>null</code> is replaced by an empty string.
     * @see #getCatalog()
     * @see #PROPERTY_CATALOG
     */
    public void setCatalog( String newCatalog ) {
        // Null is turned into "" before the event fires, so listeners never receive a null
        // catalog.
        if( newCatalog == null ) {
            newCatalog = "";
        }

        DataSourceConfigurationManager.firePropertyChangedEvent( this, PROPERTY_CATALOG, getCatalog(), newCatalog );

        this.catalog = newCatalog;
    }

    /**
     * Thie method will return the user name which can be stored inside a report. (-> {@value #PROPERTY_USER},
     * {@value #PROPERTY_SAVE_PASSWORD}, {@value #PROPERTY_PASSWORD})
     * 
     * @return the user name or an empty string.
     */
    public String getUser() {
        return driverProperties.getProperty( PROPERTY_USER, "" );
    }

    /**
     * This method will set the user name which can be stored inside a report. (-> {@value #PROPERTY_USER},
     * {@value #PROPERTY_SAVE_PASSWORD}, {@value #PROPERTY_PASSWORD})
     * 
     * @param newUser the user name or an empty string for no user.
     */
    public void setUser( String newUser ) {
        // Null is turned into "" because Properties.setProperty rejects null values. Listeners
        // also never see null.
        if( newUser == null ) {
            newUser = "";
        }

        DataSourceConfigurationManager.firePropertyChangedEvent( this, PROPERTY_USER, getUser(), newUser );

        this.driverProperties.setProperty( PROPERTY_USER, newUser );
    }

    /**
     * Thie method will return the password which can be stored inside a report. (-> {@value #PROPERTY_USER},
     * {@value #PROPERTY_SAVE_PASSWORD}, {@value #PROPERTY_PASSWORD})
     * 
     * @return the password or an empty string.
     */
    public String getPassword() {
        return driverProperties.getProperty( PROPERTY_PASSWORD, "" );
    }

    /**
     * This method will set the password which can be stored inside a report. (-> {@value #PROPERTY_USER},
     * {@value #PROPERTY_SAVE_PASSWORD}, {@value #PROPERTY_PASSWORD})
     * 
     * @param newPassword the password or an empty string for no password.
     */
    public void setPassword( String newPassword ) {
        if( newPassword == null ) {
            newPassword = "";
        }

        DataSourceConfigurationManager.firePropertyChangedEvent( this, PROPERTY_PASSWORD, getPassword(), newPassword );

        this.driverProperties.setProperty( PROPERTY_PASSWORD, newPassword );
    }

    /**
     * This method will set if the password should be saved in the report or not.
     * 
     * @param b true for saving the password, false otherwise.
     */
    public void setSavePassword( boolean b ) {
        // This setter fires no change event, unlike the other setters. addProperty still fires one
        // for the savePassword key before calling it.
        this.savePassword = b;
    }

    /**
     * This method returns if the password, which can be stored inside a report, will save.
     * 
     * @return true if the password will be saved, false otherwise.
     */
    public boolean isSavePassword() {
        return savePassword;
    }

    /**
     * This method returns if this {@link DataSourceConfiguration} need a password.
     * 
     * @return true if it need a password, false otherwise.
     * @see #PROPERTY_PASSWORD
     */
    public boolean isNeedPassword() {
        // The stylesheet is looked up with the default locale. Without a matching stylesheet a
        // password is assumed to be needed.
        DriverStyleSheet driverStylesheetByDataSourceConfiguration =
            DriverStyleSheetFactory.getInstance( Locale.getDefault() ).getDriverStylesheetByDataSourceConfiguration( this );
        if( driverStylesheetByDataSourceConfiguration == null ) {
            return true;
        } else {
            for( int i = 0; i < driverStylesheetByDataSourceConfiguration.getPropertyCount(); i++ ) {
                final DriverProperty driverProperty = driverStylesheetByDataSourceConfiguration.getDriverProperty( i );
                // A password is needed only if the stylesheet declares a property named exactly
                // "password".
                if( PROPERTY_PASSWORD.equals( driverProperty.getName() ) ) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * This method returns the path the the driver. The path can be nothing, an url, or a real path.
     * 
     * @return the path the the driver.
     * @see UpdateableClassLoader#addUrlOrPath(String)
     */
    public String getDriverLibrary() {
        // A null classpath is reported as "", so callers can test length() without a null check.
        return ( this.classpath != null ? this.classpath : "" );
    }

    /**
     * This method sets the path the the driver. The path can be nothing, an url, or a real path.
     * 
     * @param newClasspath the path the the driver.
     * @see UpdateableClassLoader#addUrlOrPath(String)
     */
    public void setDriverLibrary( String newClasspath ) {
        this.classpath = newClasspath;
        String driverLibrary = getDriverLibrary();
        // Only a non-empty path is added to the class loader. Setting null or "" clears the field
        // but leaves earlier paths registered with the loader.
        if( driverLibrary.length() != 0 ) {
            UpdateableClassLoader loader = (UpdateableClassLoader)LoaderUtils.getUpdateableClassLoader();
            loader.addUrlOrPath( driverLibrary );
        }
    }

    /**
     * This method will save <code>this</code> persistent via the DataSourceConfigurationManager.
     * 
     * @param scope the scope in which the configuration is saved.
     */
    public void save( int scope ) throws SecurityException {
        // The library is registered again before saving, so the driver class can be loaded in this
        // session even if the path was set directly on the field.
        if( getDriverLibrary().length() > 0 ) {
            UpdateableClassLoader loader = (UpdateableClassLoader)LoaderUtils.getUpdateableClassLoader();
            loader.addUrlOrPath( getDriverLibrary() );
        }

        DataSourceConfigurationManager.saveDataSourceConfiguration( this, scope );
    }

    /**
     * Saves this configuration again in the scope it was last saved in or read from.
     *
     * @throws SecurityException if the scope is write protected
     * @see #getScope()
     */
    public void save() throws SecurityException {
        save( scope );
    }

    /**
     * This method returns the Driver object, which is the instance of the driver given in the parameter
     * <code>driverClazz</code>.
     * 
     * @param driverClazz this parameter specified which instance should be returned as Driver.
     * @return the Driver object, which is the instance of the driver given in the parameter
     *         <code>driverClazz</code>.<br>
     *         If the Driver isn't registered at the DriverManager, then this class will try to return a new
     *         instance. If this instance also failed, this method returns <code>null</code>.
     */
    public static Driver getDriverObject( Class<?> driverClazz ) {
        // Drivers already registered are matched by class name, not by Class identity. A driver
        // loaded by a different class loader under the same name is returned as well.
        Enumeration drivers = DriverManager.getDrivers();
        while( drivers.hasMoreElements() ) {
            Driver element = (Driver)drivers.nextElement();
            if( element.getClass().getName().equals( driverClazz.getName() ) ) {
                return element;
            }
        }
        // Any failure while instantiating, including a class that is not a Driver, yields null
        // instead of an exception.
        try {
            return (Driver)driverClazz.newInstance();
        } catch( Throwable th ) {
            return null;
        }
    }

    /**
     * This method returns the Driver object, which is the instance of the driver given in the parameter
     * <code>driverClazzName</code>. The class is loaded with the updateable class loader.<br>
     * 
     * @param driverClazzName this parameter specified which instance should be returned as Driver.
     * @return the Driver object, which is the instance of the driver given in the parameter
     *         <code>driverClazzName</code>, or <code>null</code> if it could not be loaded or created.
     * @see LoaderUtils#getUpdateableClassLoader()
     */
    public static Driver getDriverObject( String driverClazzName ) {
        try {
            // The class is loaded through the updateable class loader so drivers from paths added
            // by setDriverLibrary can be found. Any loading failure gives null.
            return getDriverObject( LoaderUtils.getUpdateableClassLoader().loadClass( driverClazzName ) );
        } catch( Throwable th ) {
            return null;
        }
    }

    /**
     * Check if a database connection can be established with the supplied data. If the connection cannot be established
     * an exception is thrown.
     * 
     * @return the warnings the connection reported, or null
     * @throws ReportException if the connection cannot be established or validated
     */
    public SQLWarning validate() throws ClassNotFoundException, ClassCastException, InstantiationException, IllegalAccessException,
            SQLException, ReportException {
        final String dc = getDriverClassname();

        // A blank driver class name means the data source is checked through its DatabaseAccess
        // class in the else branch, not through a JDBC driver.
        if( dc != null && dc.trim().length() != 0 ) {
            Connection con = connect( dc );
            SQLWarning warning = con.getWarnings();
            con.close();
            return warning;
        } else {
            try {
                // The validator is found and called by reflection, so this class needs no
                // compile-time reference to it. It is called as a static method with this configuration.
                final Method method = getMethod( LoaderUtils.classForName( "com.inet.report.database.DataSourceValidator" ), //$NON-NLS-1$
                    "validate", DataSourceConfiguration.class ); //$NON-NLS-1$
                return (SQLWarning)method.invoke( null, this );
            } catch( InvocationTargetException e ) {
                // The exception thrown inside the validator is unwrapped, so the report exception
                // carries the real cause and not the reflection wrapper.
                throw ReportExceptionFactory.createReportExceptionWithCause( e.getTargetException() );
            } catch( Exception e ) {
                throw ReportExceptionFactory.createReportExceptionWithCause( e );
            }
        }
    }

    /**
     * Opens a connection with the JDBC driver of this configuration.
     *
     * @param dc the driver class name
     * @return the open connection
     */
    private Connection connect( String dc ) throws ClassNotFoundException, InstantiationException, IllegalAccessException,
            SQLException, ReportException {
        Driver driver = (Driver)LoaderUtils.classForName( dc ).newInstance();
        // The new instance is registered with DriverManager, so later lookups through
        // getDriverObject find this instance.
        DriverManager.registerDriver( driver );

        // The work happens on a copy, because adaptUrl removes the properties it uses and the
        // empty values below are dropped. The stored configuration must stay unchanged.
        Properties cprop = (Properties)driverProperties.clone();
        cprop.remove( PROPERTY_ALLOWED_USERGROUPS );
        String url = adaptUrl( getUrl(), cprop );
        // The keys are copied into an array before entries are removed, so the map is never
        // changed while being walked.
        String[] keys = cprop.keySet().toArray( new String[cprop.size()] );
        for( int i = 0; i < keys.length; i++ ) {
            String value = cprop.getProperty( keys[i] );
            // Empty values, such as the pre-seeded user and password, are dropped so the
            // driver does not receive empty credentials.
            if( value == null || value.length() == 0 ) {
                cprop.remove( keys[i] );
            }
        }

        Connection con = driver.connect( url, cprop );
        // Driver.connect returns null when the driver does not accept the URL. That case
        // is reported as an invalid URL for this driver.
        if( con == null ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.PM_InvalidDrvUrl, url, dc );
        }
        return con;
    }

    /**
     * Returns the catalogs of the database of this configuration.
     *
     * @return the catalog names, or null if no JDBC driver class is set
     * @throws SQLException if the connection or the metadata fails
     * @throws ReportException if the driver does not accept the URL
     */
    public List<String> getCatalogs() throws ClassNotFoundException, InstantiationException, IllegalAccessException,
            SQLException, ReportException {
        final String dc = getDriverClassname();
        if( dc == null || dc.trim().length() == 0 ) {
            return null;
        }
        List<String> result = new ArrayList<>();
        try( Connection con = connect( dc ); ResultSet rs = con.getMetaData().getCatalogs() ) {
            while( rs.next() ) {
                result.add( rs.getString( 1 ) );
            }
        }
        return result;
    }

    /**
     * Check if a database connection can be established with the supplied data. If the connection cannot be established
     * an exception is thrown. In case it works <code>null</code> will be returned.
     * 
     * @return <code>null</code>
     * @throws Throwable the exception itself for an more detailed check.
     * @deprecated use validate
     */
    @Deprecated
    public String checkConnection() throws Throwable {
        // All validation failures propagate. Success always returns null.
        validate();
        return null;
    }

    private Method getMethod( Class<?> clazz, String methodName, final Class<?>... parameterTypes ) throws Exception {
        return clazz.getMethod( methodName, parameterTypes );
    }

    /**
     * This method adapt the driver specific URL with the properties, which are given as parameter
     * <code>remainProperties</code>.
     * 
     * @param driverUrl this url will be adapted with all parameter in the properties, which are given from this
     *            DataSourceConfiguration.
     * @param remainProperties these properties are used for adapt the url. All used properties will be removed from
     *            this properties. Do not adapt the URL before the properties will be used for a connection. If this
     *            method will be called, then the user information couldn't be used for the connection anymore.
     * @return the adapted driver URL.
     */
    public static String adaptUrl( String driverUrl, Properties remainProperties ) {
        int start = 0;
        while( driverUrl.indexOf( '{', start ) != -1 ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[DataSourceConfiguration] adapt driver URL. " + driverUrl );
            }

            int idxS = driverUrl.indexOf( '{', start );
            // The closing brace is searched from the same start point as the opening one. It is
            // not searched from after the opening brace.
            int idxE = driverUrl.indexOf( '}', start );
            // This stops when the next '}' comes before the next '{', or when no '}' follows (idxE
            // is -1). The rest of the URL is then returned unchanged.
            if( idxS > idxE ) {
                break;
            }

            String varName = driverUrl.substring( idxS + 1, idxE );
            String value = remainProperties.getProperty( varName );
            if( value != null ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[DataSourceConfiguration] adapt driver URL. replace \"{" + varName + "}\"" );
                }
                // The used property is removed so it is not passed to the driver a second time as
                // a connection property.
                remainProperties.remove( varName );
                // After a replacement the search starts again at the same position. Text inserted
                // from the value is therefore scanned for placeholders too.
                driverUrl = driverUrl.substring( 0, idxS ) + value + driverUrl.substring( idxE + 1, driverUrl.length() );
            } else {
                // unknown placeholder stays, continue searching behind it
                start = idxE + 1;
            }
        }
        return driverUrl;
    }

    /**
     * This method set a validation query for the connection.
     * 
     * @param validationQuery the validationQuery.
     */
    public void setValidationQuery( String validationQuery ) {
        // Properties rejects null values, so a null query throws NullPointerException here.
        driverProperties.put( PROPERTY_VALIDATION_QUERY, validationQuery );
    }

    /**
     * This method get the validation query for the connection.
     * 
     * @return The query or command.
     */
    public String getValidationQuery() {
        // This returns null when no validation query was set. It does not return "" like
        // getProperty().
        return driverProperties.getProperty( PROPERTY_VALIDATION_QUERY );
    }

    /**
     * {@inheritDoc}
     * 
     * @see Comparable#compareTo(Object)
     */
    public int compareTo( Object o ) {
        // Ordering uses the name only and is consistent with hashCode but not with equals. Passing
        // anything other than a DataSourceConfiguration throws ClassCastException.
        return configurationName.compareTo( ( (DataSourceConfiguration)o ).configurationName );
    }

    /**
     * if set to true all callbacks to the user will be disabled if used. This is useful for report execution or other
     * where the user is not available
     * 
     * @param quiet
     */
    void setQuiet( boolean quiet ) {
        databaseConfiguration.setQuiet( quiet );
    }

    /**
     * @return true if this is a datasource of a Layout
     */
    public boolean isLayoutDataSource() {
        // The check is whether the fixed text ends with the configuration name. For example,
        // "Datasource" and the empty name both give true.
        return "LayoutDatasource".endsWith( configurationName );
    }
}
