package com.inet.report.config.datasource;

import com.inet.annotations.PluginApi;
import com.inet.annotations.PublicApi;
import com.inet.classloader.LoaderUtils;
import com.inet.classloader.UpdateableClassLoader;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseConfiguration;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.config.datasource.widget.DriverProperty;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.i18n.ReportErrorCode;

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
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class contains all information needed to access a database.<br>
 * <br>
 * It is recommended to use absolute driver library paths when importing a driver library.
 */
@PluginApi
@PublicApi
public class DataSourceConfiguration implements Serializable, Comparable
{
    /**
     * The name of this configuration
     */
    private final String configurationName;

    /**
     * The location, this configuration will be stored
     */
    private final int preferenceScope;

    private final GUID uid;

    /**
     * The name of the JDBC driver.
     */
    private String driverClassname = "";
    /**
     * The name of the corresponding database class.
     */
    private String databaseClassname = "";
    /**
     * The path of the driver library.
     */
    private String driverLibrary = "";

    /**
     * The URL of the database.
     */
    private String url = "";
    /**
    * The database catalog, see {@link DataSourceConfiguration#setCatalog(String)} for details about catalogs.
    */
    private String catalog = "";

    /**
     * Flag if password should be saved
     */
    private boolean savePassword = true;
    /**
     * Comma-separated list of GUIDs of user groups, that should be allowed for data source configuration.
     */
    private String allowedUserGroups = "";

    /**
     * Settings for the created driver.
     */
    private DatabaseConfiguration databaseConfiguration = DatabaseConfiguration.getDefault();

    /**
     * Database catalog property name for database connection. Is only needed if the driver
     * does not supports the setup as part of JDBC Settings.
     *
     */
    public static final String PROPERTY_CATALOG = "catalog";
    /**
     * User property name for database connection.
     *
     * @see #setUser(String)
     * @see #getUser()
     */
    public static final String PROPERTY_USER = "user";
    /**
     * Database connection password property name.
     *
     * @see #setPassword(String)
     * @see #getPassword()
     */
    public static final String PROPERTY_PASSWORD = "password";
    /**
     * Property name that indicate that the password should be saved.
     *
     * @see #setSavePassword(boolean)
     * @see #isSavePassword()
     */
    public static final String PROPERTY_SAVE_PASSWORD = "savePassword";
    /**
     * JDBC connect URL property name.
     *
     * @see #setUrl(String)
     * @see #getUrl()
     */
    public static final String PROPERTY_URL = "url";

    /**
     * Specifies that the SQL syntax for the query that should be executed have to follow the SQL92 syntax recommendation.
     */
    public static final String PROPERTY_SUPPORTS_SQL92 = "supportsSQL92";

    /**
     * Specifies that the query supports a simple order by command. This also means that no complex expression my be possible.
     */
    public static final String PROPERTY_SUPPORTS_ORDERBY = "supportsOrderBy";

    /**
     * Specifies that the query supports a simple where command. This also means that no complex expression my be possible.
     */
    public static final String PROPERTY_SUPPORTS_WHERE = "supportsWhere";

    /**
     * Name of the property that saves the path to the JDBC driver classes..
     *
     * @see #getDriverLibrary()
     * @see #setDriverLibrary(String)
     */
    public static final String PROPERTY_DRIVER_LIBRARY = "driverLibrary";
    /**
     * Name of the property that save the name of the JDBC driver class. In opposition to
     * {@link #PROPERTY_DATABASE_CLASSNAME} this class is needed to get the connection to
     * the database.
     */
    public static final String PROPERTY_DRIVER_CLASSNAME = "driverClassName";

    /**
     * Name of the property that save the name of the Crystal Reports database class.
     */
    public static final String PROPERTY_DATABASE_CLASSNAME = "databaseClassName";

    /**
     * Name of the property that save the flag if lower case should be used. For example for "calalogs".
     */
    public static final String PROPERTY_QUOTES_LOWER_CASE = "quotesLowerCase";
    /**
     * Name of the property that save the flag if join should be Parenthesised.
     */
    public static final String PROPERTY_USE_PARENTHESES_FOR_JOIN = "supportsParenthesesForJoin";
    /**
     * Name of the property that we use for quoting identifiers.
     */
    public static final String PROPERTY_IDENTIFIER_QUOTE_STRING = "identifierQuoteString";
    /**
     * Name of the property what We use for aliases.
     */
    public static final String PROPERTY_ALIASTOKEN = "aliasToken";
    /**
     * Name of the property what force all identifiers to escape.
     */
    public static final String PROPERTY_ESCAPE_EVERYTHING = "escapeEverything";

    /**
     * Name of the validation query property. Specifies validation query for connection pool.
     */
    public static final String PROPERTY_VALIDATION_QUERY = "validationQuery";

    /**
     * Name of the init sql property. Specifies SQL expressions, which are sent to connection whenever
     * connection is received from pool.
     */
    public static final String PROPERTY_INITSQL = "initSQL";

    /**
     * Name of the allowed user group property which stores the GUIDs of all user groups, that are allowed to
     * configurate data sources.
     *
     * @see #setAllowedUserGroups(Set)
     * @see #getAllowedUserGroups()
     */
    public static final String PROPERTY_ALLOWED_USERGROUPS = "allowedUserGroups";

    /**
     * Properties to create the JDBC driver.
     *
     * @see #getProperties()
     */
    private Properties extraProperties = new Properties();

    /**
     * Create an empty configuration.
     *
     * @param configurationName the name
     * @deprecated use {@link #DataSourceConfiguration(String, int)}
     */
    @Deprecated
    public DataSourceConfiguration( String configurationName )
    {
        // Scope 0 is the default used by the deprecated constructor.
        this( configurationName, 0 );
        LogManager.deprecatedMessage();
    }

    /**
     * Create an empty configuration for the specified scope.
     *
     * @param configurationName The name of the new configuration
     * @param scope The scope this configuration will use, must not be 3
     */
    public DataSourceConfiguration( String configurationName, int scope )
    {
        this( configurationName, scope, null );
    }

    DataSourceConfiguration( String configurationName, int scope, @Nullable GUID uid )
    {
        // User and password always exist as extra properties, so they are reported as
        // driver-specific keys and passed to getProperty lookups from the start.
        extraProperties.put( PROPERTY_USER, "" );
        extraProperties.put( PROPERTY_PASSWORD, "" );
        // A null name is stored as an empty string, because hashCode, toString and compareTo use
        // the name without a null check.
        this.configurationName = configurationName == null ? "" : configurationName;

        preferenceScope = scope;
        // The scope is assigned before the check only because the field is final. Scope 3 is
        // rejected and the object is never returned.
        if( scope == 3 )
        {
            throw new IllegalArgumentException( "Invalid value for parameter 'preferenceScope'" );
        }

        // A null uid means a new configuration, and a fresh GUID is generated for it. The
        // package-private constructor lets an existing uid be restored.
        this.uid = uid == null ? GUID.generateNew() : uid;
    }

    /**
     * Return the scope this configuration uses.
     *
     * @return the currently saved scope
     */
    public int getScope()
    {
        return preferenceScope;
    }

    /**
     * Get an unique id for this configuration.
     *
     * @return the unique id
     */
    public GUID getUID()
    {
        return uid;
    }

    /**
     * Get the database configuration. If the client changes settings like SQL format it should be saved.
     *
     * @return the database configuration
     */
    @Nonnull
    public DatabaseConfiguration getDatabaseConfiguration()
    {
        // A clone is returned, so changes by the caller do not affect this configuration. Settings
        // go through the setters here, which also fire change events.
        return (DatabaseConfiguration)databaseConfiguration.clone();
    }

    /**
     * Use name hash as hash.
     */
    @Override
    public int hashCode()
    {
        // The hash uses only the name. This is consistent with equals, because equal
        // configurations always have equal names.
        return configurationName.hashCode();
    }

    /**
     * Compare the configuration values, no object instance.
     *
     * @param obj the object to compare
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        DataSourceConfiguration other = (DataSourceConfiguration)obj;
        // Equality compares all stored values, including the driver properties with user and
        // password. The uid and the scope are not compared.
        return Objects.equals( configurationName, other.configurationName ) && Objects.equals( catalog, other.catalog )
            && Objects.equals( driverLibrary, other.driverLibrary )
            && Objects.equals( databaseClassname, other.databaseClassname )
            && Objects.equals( databaseConfiguration, other.databaseConfiguration )
            && Objects.equals( driverClassname, other.driverClassname )
            && Objects.equals( extraProperties, other.extraProperties ) && Objects.equals( url, other.url )
            && Objects.equals( allowedUserGroups, other.allowedUserGroups )
            && savePassword == other.savePassword;
    }

    /**
     * Add all default properties that are defined in a stylesheet: the URL, the driver class name and the default
     * values of all driver properties.
     *
     * @param dss the stylesheet with the default values
     */
    public void putStylesheetDefaultValues( DriverStyleSheet dss )
    {
        addProperty( PROPERTY_URL, dss.getUrl() );
        addProperty( PROPERTY_DRIVER_CLASSNAME, dss.getDriverClassName() );

        for( int i = 0; i < dss.getPropertyCount(); i++ )
        {
            DriverProperty dp = dss.getDriverProperty( i );
            addProperty( dp.getName(), dp.getDefaultValue() );
        }
    }

    /**
     * Set a new property for a driver. The change will be reported to the {@link DataSourceConfigurationManager}.
     * The following keys are handled by the configuration itself:
     * <ul>
     * <li>{@link #PROPERTY_SUPPORTS_SQL92}</li>
     * <li>{@link #PROPERTY_SUPPORTS_ORDERBY}</li>
     * <li>{@link #PROPERTY_SUPPORTS_WHERE}</li>
     * <li>{@link #PROPERTY_DRIVER_LIBRARY}</li>
     * <li>{@link #PROPERTY_QUOTES_LOWER_CASE}</li>
     * <li>{@link #PROPERTY_USE_PARENTHESES_FOR_JOIN}</li>
     * <li>{@link #PROPERTY_IDENTIFIER_QUOTE_STRING}</li>
     * <li>{@link #PROPERTY_ALIASTOKEN}</li>
     * <li>{@link #PROPERTY_DRIVER_CLASSNAME}</li>
     * <li>{@link #PROPERTY_DATABASE_CLASSNAME}</li>
     * <li>{@link #PROPERTY_URL}</li>
     * <li>{@link #PROPERTY_CATALOG}</li>
     * <li>{@link #PROPERTY_ESCAPE_EVERYTHING}</li>
     * <li>{@link #PROPERTY_SAVE_PASSWORD}</li>
     * <li>{@link #PROPERTY_ALLOWED_USERGROUPS}</li>
     * </ul>
     *
     * All other values will be saved as a driver properties and pass to the driver by creating a connection.
     *
     * @param key the key, should not be an empty string or {@code null}
     * @param val the new value for the property, the behavior with values as {@code null} may change
     * @see java.sql.Driver
     * @see java.sql.DriverPropertyInfo
     * @throws IllegalArgumentException if key is empty
     * @throws NullPointerException if the key is {@code null}
     */
    public void addProperty( String key, String val )
    {
        if( key == null )
            throw new NullPointerException( "The DataSource configuration property must not be null." );
        else if( key.length() == 0 )
            throw new IllegalArgumentException( "The DataSource configuration property must not be empty." );

        // The change event is fired before the value is stored, with the old value read through
        // getProperty. Built-in boolean keys fire a second event from their setters.
        DataSourceConfigurationManager.firePropertyChanged( this, key, getProperty( key ), val );

        if( key.equals( PROPERTY_SUPPORTS_SQL92 ) )
        {
            // Only the exact string "true" enables a flag. Null, "TRUE" or any other value
            // disables it.
            setUseSQL92syntax( "true".equals( val ) );
        }
        else if( key.equals( PROPERTY_SUPPORTS_ORDERBY ) )
        {
            setUseOrderBy( "true".equals( val ) );
        }
        else if( key.equals( PROPERTY_SUPPORTS_WHERE ) )
        {
            setUseWhereClause( "true".equals( val ) );
        }
        else if( key.equals( PROPERTY_QUOTES_LOWER_CASE ) )
        {
            setUseQuoteLowerCase( "true".equals( val ) );
        }
        else if( key.equals( PROPERTY_USE_PARENTHESES_FOR_JOIN ) )
        {
            setUseParenthesiseForJoin( "true".equals( val ) );
        }
        else if( key.equals( PROPERTY_DRIVER_LIBRARY ) )
        {
            // This also adds the library to the updateable class loader when the path is not
            // empty.
            setDriverLibrary( val );
        }
        else if( key.equals( PROPERTY_DRIVER_CLASSNAME ) )
        {
            driverClassname = val;
        }
        else if( key.equals( PROPERTY_DATABASE_CLASSNAME ) )
        {
            databaseClassname = val;
        }
        else if( key.equals( PROPERTY_IDENTIFIER_QUOTE_STRING ) )
        {
            setIdentifierQuoteString( val );
        }
        else if( key.equals( PROPERTY_ALIASTOKEN ) )
        {
            setAliasToken( val );
        }
        else if( key.equals( PROPERTY_URL ) )
        {
            url = val;
        }
        else if( key.equals( PROPERTY_CATALOG ) )
        {
            catalog = val;
        }
        else if( key.equals( PROPERTY_ESCAPE_EVERYTHING ) )
        {
            setUseEscapeEverything( "true".equals( val ) );
        }
        else if( key.equals( PROPERTY_SAVE_PASSWORD ) )
        {
            setSavePassword( "true".equals( val ) );
        }
        else if( key.equals( PROPERTY_ALLOWED_USERGROUPS ) )
        {
            allowedUserGroups = val;
        }
        else
        {
            // Keys that are not handled above become driver properties. A null value here would
            // make Properties.put throw a NullPointerException.
            extraProperties.put( key, val );
        }
    }

    /**
     * Add all properties to the configuration. All existing properties will be overwritten but missing properties will
     * not be removed. Properties can be removed with {@link #removeProperties(Set)}.
     *
     * @param properties all needed properties.
     */
    public void addProperties( Properties properties )
    {
        if( properties == null )
            return;

        // The keys are copied first, because addProperty changes extraProperties and may fire
        // listeners while the loop runs.
        Object[] keys = properties.keySet().toArray();
        for( int i = 0; i < keys.length; i++ )
        {
            // Keys and values must be Strings. Other types cause a ClassCastException.
            String key = (String)keys[i];
            // Empty keys are skipped silently instead of raising the IllegalArgumentException that
            // addProperty would throw.
            if( key.length() > 0 )
            {
                addProperty( key, (String)properties.get( keys[i] ) );
            }
        }
    }

    /**
     * Remove the properties with the given keys from the configuration.
     *
     * @param keys the property keys to be removed
     */
    public void removeProperties( Set<String> keys )
    {
        // NOTE: changes here must be compatible with "addProperty"
        @SuppressWarnings("serial")
        HashSet<String> builtInKeys = new HashSet<String>()
        {
            {
                add( PROPERTY_SUPPORTS_SQL92 );
                add( PROPERTY_SUPPORTS_ORDERBY );
                add( PROPERTY_SUPPORTS_WHERE );
                add( PROPERTY_QUOTES_LOWER_CASE );
                add( PROPERTY_USE_PARENTHESES_FOR_JOIN );
                add( PROPERTY_DRIVER_LIBRARY );
                add( PROPERTY_DRIVER_CLASSNAME );
                add( PROPERTY_DATABASE_CLASSNAME );
                add( PROPERTY_IDENTIFIER_QUOTE_STRING );
                add( PROPERTY_ALIASTOKEN );
                add( PROPERTY_URL );
                add( PROPERTY_CATALOG );
                add( PROPERTY_ESCAPE_EVERYTHING );
                add( PROPERTY_SAVE_PASSWORD );
                add( PROPERTY_ALLOWED_USERGROUPS );
            }
        };

        keys.forEach( key -> {
            // The event reports null as the new value, even for built-in keys that are really set
            // to an empty string below.
            DataSourceConfigurationManager.firePropertyChanged( this, key, getProperty( key ), null );

            if( builtInKeys.contains( key ) )
            {
                // remove build-in properties, by setting the value empty
                addProperty( key, "" );
            }
            else
            {
                // remove extra properties
                extraProperties.remove( key );
            }

        } );
    }

    /**
     * Checks if the query supports a simple order by command. This also means that no complex expression my be
     * possible.
     *
     * @return {@code true} if the query supports a simple order by command.
     */
    public boolean isUseOrderBy()
    {
        return databaseConfiguration.isUseOrderBy();
    }

    /**
     * Specifies that the query supports a simple order by command. This also means that no complex expression my be
     * possible.
     *
     * @param bool {@code true} if the query supports a simple order by command
     */
    public void setUseOrderBy( boolean bool )
    {
        DataSourceConfigurationManager
            .firePropertyChanged( this, PROPERTY_SUPPORTS_ORDERBY, Boolean.toString( isUseOrderBy() ), Boolean.toString( bool ) );
        databaseConfiguration.setUseOrderBy( bool, true );
    }

    /**
     * Checks if JOINs should be surrounded by Parentheses.
     *
     * @return {@code true} if JOINs should be surrounded by Parentheses
     */
    public boolean isUseParenthesiseForJoin()
    {
        return databaseConfiguration.isUseParenthesiseForJoin();
    }

    /**
     * Specifies that JOINs should be surrounded with parentheses.
     *
     * @param bool {@code true} JOINs should be surrounded with parentheses.
     */
    public void setUseParenthesiseForJoin( boolean bool )
    {
        DataSourceConfigurationManager.firePropertyChanged( this,
                                          PROPERTY_USE_PARENTHESES_FOR_JOIN,
                                          Boolean.toString( isUseParenthesiseForJoin() ),
                                          Boolean.toString( bool ) );
        databaseConfiguration.setUseParenthesiseForJoin( bool, true );
    }

    /**
     * Checks if strings should be converted to lower case for comparing with a database query.
     *
     * @return {@code true} if strings should be converted to lower case for comparing with a database query
     */
    public boolean isUseQuoteLowerCase()
    {
        return databaseConfiguration.isUseQuoteLowerCase();
    }

    /**
     * Specifies that strings should be converted to lower case for comparing with a database query.
     *
     * @param bool {@code true} if strings should be converted to lower case for comparing with a database query
     */
    public void setUseQuoteLowerCase( boolean bool )
    {
        DataSourceConfigurationManager.firePropertyChanged( this,
                                          PROPERTY_QUOTES_LOWER_CASE,
                                          Boolean.toString( isUseQuoteLowerCase() ),
                                          Boolean.toString( bool ) );
        databaseConfiguration.setUseQuoteLowerCase( bool, true );
    }

    /**
     * The SQL statement which is generated may use the SQL92-syntax.
     *
     * @return {@code true} if the SQL statements may use the SQL92-syntax.
     */
    public boolean isUseSQL92syntax()
    {
        return databaseConfiguration.isUseSQL92syntax();
    }

    /**
     * Specifies that the SQL statement which is generated may use the SQL92-syntax.
     *
     * @param bool The SQL statements can use the SQL92-syntax.
     */
    public void setUseSQL92syntax( boolean bool )
    {
        DataSourceConfigurationManager.firePropertyChanged( this,
                                          PROPERTY_SUPPORTS_SQL92,
                                          Boolean.toString( isUseSQL92syntax() ),
                                          Boolean.toString( bool ) );
        databaseConfiguration.setUseSQL92syntax( bool, false, true );
    }

    /**
     * Checks if the query supports a simple where command. This also means that no complex expression my be possible.
     *
     * @return {@code true} if the query supports a simple where command.
     */
    public boolean isUseWhereClause()
    {
        return databaseConfiguration.isUseWhereClause();
    }

    /**
     * Specifies that the query supports a simple where command. This also means that no complex expression my be
     * possible.
     *
     * @param bool the new state
     */
    public void setUseWhereClause( boolean bool )
    {
        DataSourceConfigurationManager.firePropertyChanged( this,
                                          PROPERTY_SUPPORTS_WHERE,
                                          Boolean.toString( isUseWhereClause() ),
                                          Boolean.toString( bool ) );
        databaseConfiguration.setUseWhereClause( bool, true );
    }

    /**
     * Gets the aliasToken. This token is used between each table name and his alias name in the from clause.
     *
     * @return String the aliasToken
     */
    public String getAliasToken()
    {
        return databaseConfiguration.getAliasToken();
    }

    /**
     * Sets the aliasToken.
     *
     * @param aliasToken the aliasToken to set
     */
    public void setAliasToken( String aliasToken )
    {
        DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_ALIASTOKEN, getAliasToken(), aliasToken );
        databaseConfiguration.setAliasToken( aliasToken, true );
    }

    /**
     * Checks if all identifieres should be escape.
     *
     * @return true the identifieres will be escaped
     */
    public boolean isUseEscapeEverything()
    {
        return databaseConfiguration.isUseEscapeEverything();
    }

    /**
     * Sets the escapeEveryThing flag.
     *
     * @param escapeEverything true if all identifieres should be escape
     */
    public void setUseEscapeEverything( boolean escapeEverything )
    {
        DataSourceConfigurationManager.firePropertyChanged( this,
                                          PROPERTY_ESCAPE_EVERYTHING,
                                          Boolean.toString( isUseEscapeEverything() ),
                                          Boolean.toString( escapeEverything ) );
        databaseConfiguration.setUseEscapeEverything( escapeEverything, true );
    }

    /**
     * Get the quote string for escaping for the driver.
     *
     * @return the Identifier Quote String
     */
    public String getIdentifierQuoteString()
    {
        return databaseConfiguration.getIdentifierQuoteString();
    }

    /**
     * Set the quote string for escaping for the driver.
     *
     * @param identifierQuoteString The new Identifier Quote String
     */
    public void setIdentifierQuoteString( String identifierQuoteString )
    {
        DataSourceConfigurationManager.firePropertyChanged( this,
                                          PROPERTY_IDENTIFIER_QUOTE_STRING,
                                          getIdentifierQuoteString(),
                                          identifierQuoteString );
        databaseConfiguration.setIdentifierQuoteString( identifierQuoteString, true );
    }

    /**
     * Get the name of the driver class.
     *
     * @return the name of the JDBC driver class
     */
    public String getDriverClassname()
    {
        return driverClassname;
    }

    /**
     * Get the name of the database class.
     *
     * @return the full qualified class name of the database class
     */
    public String getDatabaseClassname()
    {
        return databaseClassname;
    }

    /**
     * Set the full qualified name of the JDBC driver,
     *
     * @param classname the name of the JDBC driver
     */
    public void setDriverClassname( String classname )
    {
        DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_DRIVER_CLASSNAME, getDriverClassname(), classname );
        driverClassname = classname;
    }

    /**
     * Set the full qualified name of the database class. {@code null} is stored as an empty string.
     *
     * @param classname the name of the database class
     */
    public void setDatabaseClassname( String classname )
    {
        DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_DATABASE_CLASSNAME, getDatabaseClassname(), classname );
        if( classname == null )
            databaseClassname = "";
        else
            databaseClassname = classname;
    }

    /**
     * Gets the name of the configuration, see
     * {@link #DataSourceConfiguration(String, int)} for restrictions.
     *
     * @return the name of the configuration
     */
    public String getConfigurationName()
    {
        return configurationName;
    }

    /**
     * Returns the configuration name
     *
     * @return the configuration name
     */
    @Override
    public String toString()
    {
        return configurationName;
    }

    /**
     * Gets the URL of the database
     *
     * @return the database URL
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * Sets the URL of the database
     *
     * @param url the URL to set
     */
    public void setUrl( String url )
    {
        DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_URL, getUrl(), url );
        this.url = url;

    }

    /**
     * Get the driver properties.
     * <p>
     * Notice, that returned value delivers new {@link Properties} instance each time, so for changing property,
     * this change should by added using method {@link #addProperty(String, String)}
     *
     * @return Properties of the driver
     */
    public Properties getProperties()
    {
        // A clone is taken, so the built-in values put below never land in extraProperties.
        Properties res = (Properties)extraProperties.clone();

        // Built-in values override any extra property with the same key in the returned copy.
        res.put( PROPERTY_DRIVER_CLASSNAME, driverClassname );
        res.put( PROPERTY_DATABASE_CLASSNAME, databaseClassname );
        res.put( PROPERTY_DRIVER_LIBRARY, driverLibrary );
        res.put( PROPERTY_URL, url );
        res.put( PROPERTY_CATALOG, catalog );
        res.put( PROPERTY_SAVE_PASSWORD, savePassword ? "true" : "false" );

        res.put( PROPERTY_SUPPORTS_SQL92, databaseConfiguration.isUseSQL92syntax() ? "true" : "false" );
        res.put( PROPERTY_SUPPORTS_ORDERBY, databaseConfiguration.isUseOrderBy() ? "true" : "false" );
        res.put( PROPERTY_SUPPORTS_WHERE, databaseConfiguration.isUseWhereClause() ? "true" : "false" );
        res.put( PROPERTY_USE_PARENTHESES_FOR_JOIN, databaseConfiguration.isUseParenthesiseForJoin() ? "true" : "false" );
        res.put( PROPERTY_QUOTES_LOWER_CASE, databaseConfiguration.isUseQuoteLowerCase() ? "true" : "false" );
        // A null quote string or alias token is reported as "", which keeps Properties.put from
        // failing on null.
        res.put( PROPERTY_IDENTIFIER_QUOTE_STRING,
                 databaseConfiguration.getIdentifierQuoteString() != null ? databaseConfiguration
                     .getIdentifierQuoteString()
                                 : "" );
        res.put( PROPERTY_ALIASTOKEN,
                 databaseConfiguration.getAliasToken() != null ? databaseConfiguration.getAliasToken() : "" );
        res.put( PROPERTY_ESCAPE_EVERYTHING, databaseConfiguration.isUseEscapeEverything() ? "true" : "false" );
        res.put( PROPERTY_ALLOWED_USERGROUPS, allowedUserGroups );
        return res;
    }

    /**
     * Return all keys of the driver specific properties that are set in the configuration. Use
     * {@link #getProperty(String)} to return the value of a key.
     *
     * @return all driver specific keys of the configuration
     */
    public String[] getDriverSpecificProperties()
    {
        // Only extraProperties keys are listed, which always includes user and password. Built-in
        // keys are excluded.
        Object[] keys = extraProperties.keySet().toArray();
        String[] rt = new String[keys.length];
        for( int i = 0; i < rt.length; i++ )
        {
            rt[i] = keys[i].toString();
        }
        return rt;
    }

    /**
     * Returns the value of a property.
     *
     * @param key The name of the property.
     * @return The property.
     */
    public String getProperty( String key )
    {
        // Extra properties are checked first, so an extra key with a built-in name would shadow
        // the built-in value.
        String ret = extraProperties.getProperty( key );
        if( ret != null )
            return ret;

        // NOTE: changes here must be compatible with "addProperty"
        switch( key )
        {
            case PROPERTY_DRIVER_CLASSNAME:
                return driverClassname;
            case PROPERTY_DATABASE_CLASSNAME:
                return databaseClassname;
            case PROPERTY_DRIVER_LIBRARY:
                return driverLibrary;
            case PROPERTY_URL:
                return url;
            case PROPERTY_CATALOG:
                return catalog;
            case PROPERTY_SAVE_PASSWORD:
                return savePassword ? "true" : "false";
            case PROPERTY_SUPPORTS_SQL92:
                return databaseConfiguration.isUseSQL92syntax() ? "true" : "false";
            case PROPERTY_SUPPORTS_ORDERBY:
                return databaseConfiguration.isUseOrderBy() ? "true" : "false";
            case PROPERTY_SUPPORTS_WHERE:
                return databaseConfiguration.isUseWhereClause() ? "true" : "false";
            case PROPERTY_USE_PARENTHESES_FOR_JOIN:
                return databaseConfiguration.isUseParenthesiseForJoin() ? "true" : "false";
            case PROPERTY_QUOTES_LOWER_CASE:
                return databaseConfiguration.isUseQuoteLowerCase() ? "true" : "false";
            case PROPERTY_IDENTIFIER_QUOTE_STRING:
                return databaseConfiguration.getIdentifierQuoteString() != null ? databaseConfiguration
                    .getIdentifierQuoteString() : "";
            case PROPERTY_ALIASTOKEN:
                return databaseConfiguration.getAliasToken() != null ? databaseConfiguration.getAliasToken() : "";
            case PROPERTY_ESCAPE_EVERYTHING:
                return databaseConfiguration.isUseEscapeEverything() ? "true" : "false";
            case PROPERTY_ALLOWED_USERGROUPS:
                return allowedUserGroups;
            default:
                // Unknown keys return "" instead of null.
                return "";
        }
    }

    /**
     * Gets the database catalog. If no catalog is set, the driver property "database" is used.
     *
     * @return the database catalog or an empty string.<br>
     *         See {@link java.sql.Connection#setCatalog(String)} for more information about this topic
     */
    public String getCatalog()
    {
        // The explicit catalog takes precedence. Otherwise the driver property "database" is the
        // fallback, so the returned value may come from either source.
        if( !StringFunctions.isEmpty( catalog ) )
        {
            return catalog;
        }

        String db = extraProperties.getProperty( "database" );
        if( !StringFunctions.isEmpty( db ) )
        {
            return db;
        }

        return "";
    }

    /**
    * Sets the database catalog.<br>
    * <br>
    * See {@link java.sql.Connection#setCatalog(String)} for details about catalogs. {@code null} is stored as an
    * empty string.
    *
    * @param catalog the database catalog to set.
    */
    public void setCatalog( String catalog )
    {
        if( catalog == null )
        {
            catalog = "";
        }
        // The old value in the event is the effective catalog, which may be the "database"
        // fallback and not the stored field.
        DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_CATALOG, getCatalog(), catalog );
        this.catalog = catalog;
    }

    /**
     * Get the user name for the connection to the database. An empty string indicate that
     * the driver should find out that by themselves. The user name is sometimes part of the
     * URL, but in this case it is reported as a property.
     *
     * @return the user
     */
    public String getUser()
    {
        return extraProperties.getProperty( PROPERTY_USER, "" );
    }

    /**
     * Set the user name for the connection to the database. An empty string indicate that
     * the driver should find out that by themselves. The user name is sometimes part of the
     * URL, but in this case it is reported as a property.
     *
     * @param user The user name for the connection to the database.
     */
    public void setUser( String user )
    {
        if( user == null )
        {
            user = "";
        }
        // Null is normalized before firing the event, so listeners never see a null user.
        DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_USER, getUser(), user );
        extraProperties.setProperty( PROPERTY_USER, user );
    }

    /**
     * Get the password for the connection to the database. An empty string indicate that
     * no password is used.
     *
     * @return the password
     */
    public String getPassword()
    {
        return extraProperties.getProperty( PROPERTY_PASSWORD, "" );
    }

    /**
     * Set the password for the connection to the database. An empty string indicate that
     * no password is used.
     *
     * @param password The password for the connection to the database.
     */
    public void setPassword( String password )
    {
        if( password == null )
        {
            password = "";
        }
        // As with the user, listeners receive "" instead of null.
        DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_PASSWORD, getPassword(), password );
        extraProperties.setProperty( PROPERTY_PASSWORD, password );
    }

    /**
     * This method marks if password should be saved
     *
     * @param savePassword new value for savePassword flag
     */
    public void setSavePassword( boolean savePassword )
    {
        // Unlike the other setters, this one fires no change event. Callers that go through
        // addProperty still fire one there.
        this.savePassword = savePassword;
    }

    /**
     * This method returns boolean flag that determines if password should be saved.
     *
     * @return current password save value
     */
    public boolean isSavePassword()
    {
        return savePassword;
    }

    /**
     * This method determines if this data source configuration needs a password. It searches the driver stylesheet
     * of this configuration for a password property.
     *
     * @return true if no stylesheet is found or the stylesheet has a password property, false otherwise
     */
    public boolean isNeedPassword()
    {
        DriverStyleSheet ds = DriverStyleSheetFactory.getInstance( Locale.getDefault() )
            .getDriverStylesheetByDataSourceConfiguration( this );
        // Without a stylesheet, a password is assumed to be needed.
        if( ds == null )
            return true;
        for( int i = 0; i < ds.getPropertyCount(); i++ )
        {
            if( PROPERTY_PASSWORD.equals( ds.getDriverProperty( i ).getName() ) )
                return true;
        }
        return false;
    }

    /**
     * Gets the path of the JDBC driver.
     *
     * @return the path or an empty String.
     * @deprecated
     */
    @Deprecated
    public String getDriverLibrary()
    {
        // A null stored through setDriverLibrary is reported as an empty string.
        return driverLibrary == null ? "" : driverLibrary;
    }

    /**
     * This method changes the driver library path, but will not store the change for later user, this is possible by
     * calling {@link #save(int)} afterwards.
     *
     * @param driverLibrary the desired path.
     * @deprecated
     */
    @Deprecated
    public void setDriverLibrary( String driverLibrary )
    {
        this.driverLibrary = driverLibrary;

        String lib = getDriverLibrary();
        // An empty path is not added to the class loader. The cast assumes the loader returned is
        // updateable.
        if( lib.length() != 0 )
        {
            ((UpdateableClassLoader)LoaderUtils.getUpdateableClassLoader()).addUrlOrPath( lib );
        }
    }

    /**
     * Save this configuration with the specified scope as described in
     * {@link #DataSourceConfiguration(String, int)}. This method calls
     * {@code DataSourceConfigurationManager.saveConfiguration(this, scope)}
     *
     * @param scope the scope that should be used to save the configuration
     * @throws SecurityException if thread is not allowed to save
     * @deprecated use {@link #save()}
     */
    @Deprecated
    public void save( int scope ) throws SecurityException
    {
        // The library is added to the class loader again before saving, so the saved configuration
        // can load its driver in this session.
        if( getDriverLibrary().length() > 0 )
        {
            ((UpdateableClassLoader)LoaderUtils.getUpdateableClassLoader()).addUrlOrPath( getDriverLibrary() );
        }
        DataSourceConfigurationManager.saveConfiguration( this, scope );
    }

    /**
     * Save this configuration with the scope as described in
     * {@link #DataSourceConfiguration(String, int)}.
     */
    public void save()
    {
        // The configuration is saved with the scope given at construction.
        save( this.preferenceScope );
    }

    // ---------------------------------------------------------
    // ----------------- static methods ------------------------
    // ---------------------------------------------------------

    /**
     * Gets the driver for the specified driver class.
     *
     * @param driverClass the driver class
     * @return the driver or {@code null}
     */
    public static Driver getDriverObject( Class<?> driverClass )
    {
        // An already registered driver instance of the same class name is reused before a new one
        // is created. Matching is done by name, so a class from another class loader with the same
        // name also matches.
        Enumeration<Driver> e = DriverManager.getDrivers();
        while( e.hasMoreElements() )
        {
            Driver d = e.nextElement();
            String className = d.getClass().getName();
            if( className.equals( driverClass.getName() ) )
            {
                return d;
            }
        }

        try
        {
            // Any failure to instantiate, including errors, yields null instead of an exception.
            return (Driver)driverClass.newInstance();
        }
        catch( Throwable ex )
        {
            return null;
        }
    }

    /**
     * Gets the driver for the specified class name.
     *
     * @param driverClassName the name of the driver class
     * @return the driver or {@code null}
     */
    public static Driver getDriverObject( String driverClassName )
    {
        try
        {
            // The class is loaded through the updateable class loader, so driver libraries added
            // by setDriverLibrary or save are visible.
            return getDriverObject( LoaderUtils.getUpdateableClassLoader().loadClass( driverClassName ) );
        }
        catch( Throwable e )
        {
            return null;
        }
    }

    /**
     * Tests if the using of the parameters could be work. The JDBC still must loaded, this also
     * needs to check if the driver lib file why exists.
     *
     * @return The first warning or {@code null}.
     * @throws ReportException if the validation fails
     */
    public SQLWarning validate() throws ClassNotFoundException, ClassCastException, InstantiationException,
        IllegalAccessException, SQLException, ReportException
    {
        try
        {
            // The validator is looked up by name and invoked reflectively as a static method with
            // this configuration as its only argument.
            Class<?> cl = LoaderUtils.classForName( "com.inet.report.database.DataSourceValidator", this );
            return (SQLWarning)findMethod( cl, "validate", new Class[] {DataSourceConfiguration.class} ).invoke( null,
                                                                                                                this );
        }
        catch( InvocationTargetException ex )
        {
            // The exception thrown inside the validator is unwrapped, so the ReportException
            // carries the real cause instead of the reflection wrapper.
            throw ReportExceptionFactory.createReportExceptionWithCause( ex.getTargetException() );
        }
        catch( Exception ex )
        {
            // Every other reflective failure, such as a missing class or method, or a failed cast
            // of the result, is also turned into a ReportException.
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    /**
     * Get a connection to the database with the configured JDBC driver, URL and driver properties.
     *
     * @return the connection or {@code null} if no driver class name is set
     * @throws SQLException by execute SQL commands, or opening the connection
     * @throws InstantiationException if the driver could not be created
     * @throws IllegalAccessException if the driver could not be created
     * @throws ClassNotFoundException if the driver class was not found
     * @throws ReportException if the driver does not accept the URL
     */
    private Connection getConnection()
        throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, ReportException
    {
        String driver = getDriverClassname();
        if( driver != null && driver.trim().length() != 0 )
        {
            Driver drv = (Driver)LoaderUtils.classForName( driver, this ).newInstance();
            // The driver instance is registered with DriverManager so that later lookups by class,
            // as in getDriverObject, can find it.
            DriverManager.registerDriver( drv );
            // The work is done on a copy, because adaptUrl removes the placeholder properties and
            // empty values are stripped below. The stored configuration must keep both.
            Properties properties = (Properties)extraProperties.clone();
            // The URL must be adapted before empty values are stripped. Otherwise a placeholder
            // with an empty value would stay unresolved in the URL.
            String url = adaptUrl( getUrl(), properties );
            // The keys are copied to an array first, because removing entries while iterating the
            // key set directly would fail.
            String[] propertyNames = properties.keySet().toArray( new String[properties.size()] );
            for( int i = 0; i < propertyNames.length; i++ )
            {
                String val = properties.getProperty( propertyNames[i] );
                // Empty or null values, such as the default empty user and password, are not sent
                // to the driver. The driver then uses its own defaults.
                if( val == null || val.length() == 0 )
                {
                    properties.remove( propertyNames[i] );
                }
            }
            if( drv != null )
            {
                Connection conn = drv.connect( url, properties );
                // Per the JDBC Driver contract, connect returns null when the driver does not
                // accept the URL. This is reported as an invalid driver URL instead of returning
                // null.
                if( conn == null )
                {
                    throw ReportExceptionFactory.createReportException( ReportErrorCode.PM_InvalidDrvUrl,
                                                                        url,
                                                                        driver );
                }
                return conn;
            }
        }
        return null;

    }

    /**
     * Returns all catalogs for the associated database.
     *
     * @return all catalogs registered in the database, or {@code null} if no connection could be created
     * @throws SQLException by checking databaseClassname parameters
     * @throws ClassNotFoundException by checking databaseClassname parameters
     * @throws InstantiationException by checking databaseClassname parameters
     * @throws IllegalAccessException by checking databaseClassname parameters
     * @throws ReportException if the driver does not accept the URL
     */
    public List<String> getCatalogs()
        throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, ReportException
    {
        List<String> res = new ArrayList<>();
        // try-with-resources closes the connection even on the early null return. Closing a null
        // resource is skipped by the language.
        try( Connection con = getConnection() )
        {
            if( con == null )
            {
                // Returning null, not an empty list, tells the caller that no connection could be
                // opened because no driver class is set.
                return null;
            }
            ResultSet rs = con.getMetaData().getCatalogs();
            while( rs.next() )
            {
                // Column 1 of DatabaseMetaData.getCatalogs holds the catalog name.
                res.add( rs.getString( 1 ) );
            }
            rs.close();
        }
        return res;
    }

    /**
     * Find the method with the given name and parameter types for the given {@link Class}.<br>
     * <br>
     * This is currently just a wrapper for {@link Class#getMethod(String, Class...)}.
     *
     * @param clazz the {@link Class} instance
     * @param methodName the name of the {@link Method}
     * @param parameterTypes the parameter types of the {@link Method}
     * @return The {@link Method} found.
     * @throws Exception when the method was not found
     */
    private static Method findMethod( Class<?> clazz, String methodName, Class<?>... parameterTypes ) throws Exception
    {
        return clazz.getMethod( methodName, parameterTypes );
    };

    /**
     * This methode extract all data between the {} and try to replace this by the value
     * stored in the properties.
     *
     * @param url the url as template
     * @param properties The properties with all needed values, this variable will be change
     *            in this method.
     * @return The JDBC URL with all modification from {} based value assigned.
     */
    public static String adaptUrl( String url, Properties properties )
    {
        int i = 0;
        // Each pass either replaces one "{name}" placeholder with the value of that property or
        // moves the search start past an unknown placeholder. The loop therefore ends once no
        // opening brace remains at or after i, or when a brace has no closing partner.
        while( (url.indexOf( '{', i )) != -1 )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[DataSourceConfiguration] adapt driver URL. " + url );
            }
            int start = url.indexOf( '{', i );
            // The closing brace is searched from i, not from start. An earlier "}" before the "{"
            // makes start greater than end, and that stops the whole scan.
            int end = url.indexOf( '}', i );
            if( start <= end )
            {
                String pn = url.substring( start + 1, end );
                String pv = properties.getProperty( pn );
                if( pv != null )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "[DataSourceConfiguration] adapt driver URL. replace \"{" + pn + "}\" with \"" + pv + "\"" );
                    }
                    properties.remove( pn );
                    // i is not advanced after a replacement, so the search starts again at the
                    // same offset. A value that itself contains "{...}" is expanded again on the
                    // next pass.
                    url = url.substring( 0, start ) + pv + url.substring( end + 1, url.length() );
                }
                else
                {
                    // Unknown placeholders stay in the URL unchanged. Skipping past them keeps the
                    // loop from finding the same brace forever.
                    i = end + 1;
                }

            }
            else
            {
                // no closing brace after the opening one
                break;
            }
        }
        return url;
    }

    /**
     * Specifies validation query for connection pool.
     *
     * @param validationQuery The SQL query that can be used to validate connections from the pool before returning them
     *            to
     *            the caller
     */
    public void setValidationQuery( String validationQuery )
    {
        // The validation query is kept as a driver property. A null value makes put throw a
        // NullPointerException.
        extraProperties.put( PROPERTY_VALIDATION_QUERY, validationQuery );
    }

    /**
     * Gets validation query for connection pool.
     *
     * @return The validation query for connection pool
     */
    public String getValidationQuery()
    {
        return extraProperties.getProperty( PROPERTY_VALIDATION_QUERY );
    }

    @Override
    public int compareTo( Object other )
    {
        // The ordering is by name only. The argument must be a DataSourceConfiguration, otherwise
        // a ClassCastException is thrown.
        return configurationName.compareTo( ((DataSourceConfiguration)other).configurationName );
    }

    void setQuiet( boolean quiet )
    {
        // Quiet mode is forwarded to the database configuration. The configuration keeps no flag
        // of its own.
        databaseConfiguration.setQuiet( quiet );
    }

    public boolean isLayoutDataSource()
    {
        return "LayoutDatasource".endsWith( configurationName );
    }

    /**
     * Returns the allowed user group ids of the data source configuration, parsed from the comma-separated
     * {@link #PROPERTY_ALLOWED_USERGROUPS} property.
     *
     * @return The allowed user group ids, or an empty set if none are set.
     */
    public Set<GUID> getAllowedUserGroups()
    {
        String allowed = getProperty( PROPERTY_ALLOWED_USERGROUPS );
        if( allowed == null || allowed.length() == 0 )
        {
            return Collections.emptySet();
        }
        // Each comma-separated part is parsed as a GUID. Duplicates collapse in the set, and the
        // parts are not trimmed.
        return Arrays.asList( allowed.split( "," ) ).stream().map( groupId -> GUID.valueOf( groupId ) )
            .collect( Collectors.toSet() );
    }

    /**
     * Sets the user groups, that are allowed for this data source configuration. They are stored comma-separated in the
     * {@link #PROPERTY_ALLOWED_USERGROUPS} property.
     *
     * @param allowedUserGroups The user groups, that should be allowed.
     */
    public void setAllowedUserGroups( Set<GUID> allowedUserGroups )
    {
        // An empty set joins to "", which clears the property.
        String guids = String.join(
                                    ",",
                                    allowedUserGroups.stream().map( GUID::toString ).collect( Collectors.toList() ) );
        if( guids == null )
        {
            guids = "";
        }

        DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_ALLOWED_USERGROUPS, getProperty( PROPERTY_ALLOWED_USERGROUPS ), guids );
        // addProperty fires the change event again and stores the string in allowedUserGroups.
        addProperty( PROPERTY_ALLOWED_USERGROUPS, guids );
    }
}
