package com.inet.report.config.datasource;

import com.inet.report.BaseUtils;
import com.inet.report.DatabaseConfiguration;
import com.inet.report.config.datasource.widget.ConfigEntry;
import com.inet.report.config.datasource.widget.DriverWidget;
import com.inet.report.util.UpdateableClassLoader;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * DataSourceConfiguration Class.
 */
public class DataSourceConfiguration implements Serializable, Comparable {

  // the members
  private final String configurationName;

  /**
   * Known settings live in fields rather than in properties; getProperties merges them back in.
   */
  private String driverClassname = "", databaseClassname = "", driverLibrary = "";

  private String url = "";

  private String catalog = "";

  private boolean savePassword = true;

  /**
   * All SQL syntax flags, the quote string and the alias token are delegated to this object.
   */
  private DatabaseConfiguration databaseConfiguration = DatabaseConfiguration.getDefault();

  /**
   * Optionale Eigenschaft für aktuellen Datenbanknamen.
   */
  public static final String PROPERTY_CATALOG = "catalog";

  /**
   * Optionale Eigenschaft für den Benutzernamen.
   */
  public static final String PROPERTY_USER = "user";

  /**
   * Optionale Eigenschaft für das Passwort.
   */
  public static final String PROPERTY_PASSWORD = "password";

  /**
   * Optionale Eigenschaft für ob das Passwort gespeichert werden darf
   */
  public static final String PROPERTY_SAVE_PASSWORD = "savePassword";

  /**
   * Optionale Eigenschaft für die JDBC-URL.
   */
  public static final String PROPERTY_URL = "url";

  /**
   * Optionale Eigenschaft für die SQL-92-Syntax.
   */
  public static final String PROPERTY_SUPPORTS_SQL92 = "supportsSQL92";

  /**
   * Optionale Eigenschaft für ORDER BY.
   */
  public static final String PROPERTY_SUPPORTS_ORDERBY = "supportsOrderBy";

  /**
   * Optionale Eigenschaft für die WHERE-Klausel.
   */
  public static final String PROPERTY_SUPPORTS_WHERE = "supportsWhere";

  /**
   * Optionale Eigenschaft für die Treiberbibliothek.
   */
  public static final String PROPERTY_DRIVER_LIBRARY = "driverLibrary";

  /**
   * driver class name.
   */
  public static final String PROPERTY_DRIVER_CLASSNAME = "driverClassName";

  /**
   * database class name.
   */
  public static final String PROPERTY_DATABASE_CLASSNAME = "databaseClassName";

  /**
   * Optionale Eigenschaften für SQL Syntax Compatibilitaet
   */
  public static final String PROPERTY_QUOTES_LOWER_CASE = "quotesLowerCase";

  /**
   * Optionale Eigenschaften für SQL Syntax Compatibilitaet
   */
  public static final String PROPERTY_USE_PARENTHESES_FOR_JOIN = "supportsParenthesesForJoin";

  /**
   * Optionale Eigenschaften für SQL Syntax Compatibilitaet
   */
  public static final String PROPERTY_IDENTIFIER_QUOTE_STRING = "identifierQuoteString";

  /**
   * Optionale Eigenschaften für SQL Syntax Compatibilitaet
   */
  public static final String PROPERTY_ALIASTOKEN = "aliasToken";

  /**
   * flag whether everything should be within "s.
   */
  public static final String PROPERTY_ESCAPE_EVERYTHING = "escapeEverything";

  /**
   * Eigenschaft fuer das SQL Statement zur Verbindungsueberpruefung.
   */
  public static final String PROPERTY_VALIDATION_QUERY = "validationQuery";

  /**
   * a property for a init SQL
   */
  public static final String PROPERTY_INITSQL = "initSQL";

  // the configuration
  private Properties properties = new Properties();

  /**
   * Konstruktor ohne Angaben zu Treiber oder URL.
   * @param name
   */
  public DataSourceConfiguration( String name )
  {
    // User and password start as empty strings, so they always appear in getProperties and
    // getDriverSpecificProperties.
    this.properties.put( PROPERTY_USER, "" );
    this.properties.put( PROPERTY_PASSWORD, "" );
    configurationName = name;
  }

  /**
   * Konstruktor.
   * @param name
   * @param driver
   */
  public DataSourceConfiguration( final String name, final String driver )
  {
    this.properties.put( PROPERTY_USER, "" );
    this.properties.put( PROPERTY_PASSWORD, "" );
    // Unlike the one-argument constructor, a null name or driver becomes "" here.
    configurationName = name == null ? "" : name;
    driverClassname = driver == null ? "" : driver;
  }

  /**
  * Method getDatabaseConfiguration
  *
  *
  * @return DatabaseConfiguration
  *
  */
  public DatabaseConfiguration getDatabaseConfiguration()
  {
    try
    {
      // A copy is handed out, so changes to it never reach this data source; null only if cloning
      // is refused.
      return (DatabaseConfiguration)this.databaseConfiguration.clone();
    }
    catch( CloneNotSupportedException cnse )
    {
      return null;
    }
  }

  /**
  * Method hashCode
  *
  *
  * @return int
  *
  */
  public int hashCode()
  {
    // Only the name is hashed, which matches the name-only ordering of compareTo.
    return this.configurationName.hashCode();
  }

  /**
  * Setzt die Default-Werte aus dem Stylesheet.
  * @param widget
  */
  public void putStylesheetDefaultValues( final DriverWidget widget )
  {
    // URL and driver class go through addProperty, so they land in their fields and fire change
    // events like every entry default.
    addProperty( PROPERTY_URL, widget.getUrl() );
    addProperty( PROPERTY_DRIVER_CLASSNAME, widget.getDriverClassName() );
    for( int i = 0; i < widget.getEntryCount(); i++ )
    {
      final ConfigEntry ate = widget.getEntry( i );
      addProperty( ate.getName(), ate.getDefaultValue() );
    }
  }

  /**
   * fügt die Eigenschaft hinzu.
   * @param name String
   * @param value String
   */
  public void addProperty( final String name, final String value )
  {
    // A null name throws NullPointerException and an empty name IllegalArgumentException, before
    // any listener is told.
    if( name == null )
    {
      throw new NullPointerException( "The DataSource configuration property must not be null." );
    }
    if( name.length() == 0 )
    {
      throw new IllegalArgumentException( "The DataSource configuration property must not be empty." );
    }
    // Listeners hear of the change before it is applied, with the old value from getProperty (""
    // if unknown). The flag setters below fire a second event with "true"/"false" text.
    DataSourceConfigurationManager.firePropertyChanged( this, name, getProperty( name ), value );

    // Only the exact text "true" enables a flag, so null, "TRUE" or "yes" all give false.
    if( name.equals( PROPERTY_SUPPORTS_SQL92 ) )
    {
      setUseSQL92syntax( "true".equals( value ) );
    }
    else if( name.equals( PROPERTY_SUPPORTS_ORDERBY ) )
    {
      setUseOrderBy( "true".equals( value ) );
    }
    else if( name.equals( PROPERTY_SUPPORTS_WHERE ) )
    {
      setUseWhereClause( "true".equals( value ) );
    }
    else if( name.equals( PROPERTY_SUPPORTS_SQL92 ) )
    {
      setUseSQL92syntax( "true".equals( value ) );
    }
    else if( name.equals( PROPERTY_QUOTES_LOWER_CASE ) )
    {
      setUseQuoteLowerCase( "true".equals( value ) );
    }
    else if( name.equals( PROPERTY_USE_PARENTHESES_FOR_JOIN ) )
    {
      setUseParenthesiseForJoin( "true".equals( value ) );
    }
    else if( name.equals( PROPERTY_DRIVER_LIBRARY ) )
    {
      setDriverLibrary( value );
    }
    else if( name.equals( PROPERTY_DRIVER_CLASSNAME ) )
    {
      // Assigned directly, because the change event was already fired above.
      driverClassname = value;
    }
    else if( name.equals( PROPERTY_DATABASE_CLASSNAME ) )
    {
      databaseClassname = value;
    }
    else if( name.equals( PROPERTY_IDENTIFIER_QUOTE_STRING ) )
    {
      setIdentifierQuoteString( value );
    }
    else if( name.equals( PROPERTY_ALIASTOKEN ) )
    {
      setAliasToken( value );
    }
    else if( name.equals( PROPERTY_URL ) )
    {
      url = value;
    }
    else if( name.equals( PROPERTY_CATALOG ) )
    {
      catalog = value;
    }
    else if( name.equals( PROPERTY_ESCAPE_EVERYTHING ) )
    {
      setUseEscapeEverything( "true".equals( value ) );
    }
    else if( name.equals( PROPERTY_SAVE_PASSWORD ) )
    {
      setSavePassword( "true".equals( value ) );
    }
    else
    {
      // driver specific property
      properties.put( name, value );
    }
  }

  /**
  * Übernimmt alle Eigenschaften aus der übergebenen Referenz.
  *
  * @param props die Quelle aller Eigenschaften
  */
  public void addProperties( final Properties props )
  {
    if( props == null )
    {
      return;
    }

    // The keys are copied first, and each must be a String or the cast fails. Empty keys are
    // skipped rather than raising IllegalArgumentException in addProperty.
    final Object[] keys = props.keySet().toArray();
    for( int i = 0; i < keys.length; i++ )
    {
      final String key = (String)keys[i];
      if( key.length() > 0 ) // do not put empty keys
      {
        addProperty( key, (String)props.get( keys[i] ) );
      }
    }
  }

  /**
  * @return true für use order by
  */
  public boolean isUseOrderBy()
  {
    return this.databaseConfiguration.isUseOrderBy();
  }

  /**
  * Setzt, ob ORDER BY verwendet wird.
  *
  * @param orderBy the new value
  */
  public void setUseOrderBy( boolean orderBy )
  {
    // The old flag is read before the update, so the event carries both values.
    DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_SUPPORTS_ORDERBY,
                                                        Boolean.toString( isUseOrderBy() ),
                                                        Boolean.toString( orderBy ) );
    this.databaseConfiguration.setUseOrderBy( orderBy, true );
  }

  /**
  * @return true für use the parenthesis for join
  */
  public boolean isUseParenthesiseForJoin()
  {
    return this.databaseConfiguration.isUseParenthesiseForJoin();
  }

  /**
  * Setzt, ob Klammern für Joins verwendet werden.
  *
  * @param parenthesisJoin the new value
  */
  public void setUseParenthesiseForJoin( boolean parenthesisJoin )
  {
    DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_USE_PARENTHESES_FOR_JOIN,
                                                        Boolean.toString( isUseParenthesiseForJoin() ),
                                                        Boolean.toString( parenthesisJoin ) );
    this.databaseConfiguration.setUseParenthesiseForJoin( parenthesisJoin, true );
  }

  /**
  * @return true für quotes lower case
  */
  public boolean isUseQuoteLowerCase()
  {
    return this.databaseConfiguration.isUseQuoteLowerCase();
  }

  /**
  * Setzt, ob Bezeichner in Kleinbuchstaben gequotet werden.
  *
  * @param quoteLowerCase the new value
  */
  public void setUseQuoteLowerCase( boolean quoteLowerCase )
  {
    DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_QUOTES_LOWER_CASE,
                                                        Boolean.toString( isUseQuoteLowerCase() ),
                                                        Boolean.toString( quoteLowerCase ) );
    this.databaseConfiguration.setUseQuoteLowerCase( quoteLowerCase, true );
  }

  /**
  * @return true für use sql 92 syntax
  */
  public boolean isUseSQL92syntax()
  {
    return this.databaseConfiguration.isUseSQL92syntax();
  }

  /**
  * Setzt, ob die SQL-92-Syntax verwendet wird.
  *
  * @param sql92Syntax the new value
  */
  public void setUseSQL92syntax( boolean sql92Syntax )
  {
    DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_SUPPORTS_SQL92,
                                                        Boolean.toString( isUseSQL92syntax() ),
                                                        Boolean.toString( sql92Syntax ) );
    this.databaseConfiguration.setUseSQL92syntax( sql92Syntax, false, true );
  }

  /**
  * @return true für use the where clause
  */
  public boolean isUseWhereClause()
  {
    return this.databaseConfiguration.isUseWhereClause();
  }

  /**
  * Setzt, ob die WHERE-Klausel verwendet wird.
  *
  * @param whereClause the new value
  */
  public void setUseWhereClause( boolean whereClause )
  {
    DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_SUPPORTS_WHERE,
                                                        Boolean.toString( isUseWhereClause() ),
                                                        Boolean.toString( whereClause ) );
    this.databaseConfiguration.setUseWhereClause( whereClause, true );
  }

  /**
  * Returns the alias token
  *
  *
  * @return the alias token used for the database. May be null
  */
  public String getAliasToken()
  {
    return this.databaseConfiguration.getAliasToken();
  }

  /**
  * Setzt the alias token.
  *
  * @param aliasToken the new value
  */
  public void setAliasToken( String aliasToken )
  {
    DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_ALIASTOKEN, getAliasToken(), aliasToken );
    this.databaseConfiguration.setAliasToken( aliasToken, true );
  }

  /**
   * @return true if everything should be within "
   */
  public boolean isUseEscapeEverything()
  {
    return this.databaseConfiguration.isUseEscapeEverything();
  }

  /**
   * @param escape true if everything should be within "
   */
  public void setUseEscapeEverything( boolean escape )
  {
    DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_ESCAPE_EVERYTHING,
                                                        Boolean.toString( isUseEscapeEverything() ),
                                                        Boolean.toString( escape ) );
    this.databaseConfiguration.setUseEscapeEverything( escape, true );
  }

  /**
  * Method getIdentifierQuoteString
  *
  *
  * @return String
  *
  */
  public String getIdentifierQuoteString()
  {
    return this.databaseConfiguration.getIdentifierQuoteString();
  }

  /**
  * Setzt the identifier quote string
  *
  * @param identifierQuoteString the new value
  */
  public void setIdentifierQuoteString( String identifierQuoteString )
  {
    DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_IDENTIFIER_QUOTE_STRING,
                                                        getIdentifierQuoteString(),
                                                        identifierQuoteString );
    this.databaseConfiguration.setIdentifierQuoteString( identifierQuoteString, true );
  }

  /**
  * @return String
  */
  public String getDriverClassname()
  {
    return driverClassname;
  }

  /**
   * Liefert den Klassennamen der JDBC-Datenbankklasse.
   * @return String
   */
  public String getDatabaseClassname()
  {
    return databaseClassname;
  }

  /**
  * @param newDriverClassname neuer Klassenwert
  */
  public void setDriverClassname( final String newDriverClassname )
  {
    DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_DRIVER_CLASSNAME,
                                                        getDriverClassname(),
                                                        newDriverClassname );

    // Stored as given, with no mapping of null to "".
    driverClassname = newDriverClassname;
  }

  /**
   * Setzt den Klassennamen der JDBC-Datenbankklasse.
   * @param newDatabaseClassname String
   */
  public void setDatabaseClassname( final String newDatabaseClassname )
  {
    DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_DATABASE_CLASSNAME,
                                                        getDatabaseClassname(),
                                                        newDatabaseClassname );

    // Null is mapped to "" only after the event, so listeners see null as the new value while the
    // field holds "".
    if( newDatabaseClassname == null )
    {
      databaseClassname = "";
    }
    else
    {
      databaseClassname = newDatabaseClassname;
    }
  }

  /**
  * Method getConfigurationName
  *
  *
  * @return String
  *
  */
  public String getConfigurationName()
  {
    return configurationName;
  }

  /**
  * @return String
  */
  public String toString()
  {
    return configurationName;
  }

  /**
  * @return String
  */
  public String getUrl()
  {
    return url;
  }

  /**
  * Setzt die URL.
  * @param newUrl String
  */
  public void setUrl( String newUrl )
  {
    DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_URL, getUrl(), newUrl );
    url = newUrl;
  }

  /**
  * Liefert die Eigenschaften.
  * @return Properties
  */
  public Properties getProperties()
  {
    // Callers get a clone, so changing it leaves this configuration untouched. The known fields
    // are added on top, with flags as "true"/"false" and a null quote string or alias token as "".
    Properties p = (Properties)properties.clone();
    p.put( PROPERTY_DRIVER_CLASSNAME, driverClassname );
    p.put( PROPERTY_DATABASE_CLASSNAME, databaseClassname );
    p.put( PROPERTY_DRIVER_LIBRARY, driverLibrary );
    p.put( PROPERTY_URL, url );
    p.put( PROPERTY_CATALOG, catalog );
    p.put( PROPERTY_SAVE_PASSWORD, savePassword ? "true" : "false" );

    p.put( PROPERTY_SUPPORTS_SQL92,
           ( databaseConfiguration.isUseSQL92syntax() ? "true" : "false" ) );
    p.put( PROPERTY_SUPPORTS_ORDERBY,
           ( databaseConfiguration.isUseOrderBy() ? "true" : "false" ) );
    p.put( PROPERTY_SUPPORTS_WHERE,
           ( databaseConfiguration.isUseWhereClause() ? "true" : "false" ) );
    p.put( PROPERTY_USE_PARENTHESES_FOR_JOIN,
           ( databaseConfiguration.isUseParenthesiseForJoin() ? "true" : "false" ) );
    p.put( PROPERTY_QUOTES_LOWER_CASE,
           ( databaseConfiguration.isUseQuoteLowerCase() ? "true" : "false" ) );
    p.put( PROPERTY_IDENTIFIER_QUOTE_STRING,
           ( databaseConfiguration.getIdentifierQuoteString() != null ? databaseConfiguration.getIdentifierQuoteString() : "" ) );
    p.put( PROPERTY_ALIASTOKEN,
           ( databaseConfiguration.getAliasToken() != null ? databaseConfiguration.getAliasToken() : "" ) );
    p.put( PROPERTY_ESCAPE_EVERYTHING,
           ( databaseConfiguration.isUseEscapeEverything() ? "true" : "false" ) );
    return p;
  }

  /**
  * Liefert die Eigenschaften.
  * @return Properties
  */
  Properties getAllProperties()
  {
    return getProperties();
  }

  /**
  * Liefert die Namen der speziellen Eigenschaften des Treibers.
  *
  * @return die Namen.
  *
  */
  public String[] getDriverSpecificProperties()
  {
    // Lists every entry of the internal map, which also holds user, password and the validation
    // query.
    final Object[] strings = properties.keySet().toArray();
    final String[] ret = new String[strings.length];
    for( int i = 0; i < ret.length; i++ )
    {
      ret[i] = strings[i].toString();
    }
    return ret;
  }

  /**
  * @param name String
  * @return String
  */
  public String getProperty( final String name )
  {
    // Driver-specific entries are checked first. Otherwise the full merged map is built, and an
    // unknown name gives "" and never null.
    String ret = properties.getProperty( name );
    if( ret != null )
    {
      return ret;
    }

    return getProperties().getProperty( name, "" );
  }

  /**
   * @return catalog or empty
   */
  public String getCatalog()
  {
    return catalog;
  }

  /**
   * @param newCatalog
   */
  public void setCatalog( String newCatalog )
  {
    // Null becomes "" before the event, so listeners never see null here; the same holds for user
    // and password.
    if( newCatalog == null )
    {
      newCatalog = "";
    }
    DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_CATALOG, getCatalog(), newCatalog );
    catalog = newCatalog;
  }

  /**
  * @return String
  */
  public String getUser()
  {
    return properties.getProperty( DataSourceConfiguration.PROPERTY_USER, "" );
  }

  /**
  * Setzt den Benutzernamen.
  *
  * @param newUser der Benutzername
  */
  public void setUser( String newUser )
  {
    if( newUser == null )
    {
      newUser = "";
    }
    DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_USER, getUser(), newUser );
    properties.setProperty( DataSourceConfiguration.PROPERTY_USER, newUser );
  }

  /**
  * @return String
  */
  public String getPassword()
  {
    return properties.getProperty( DataSourceConfiguration.PROPERTY_PASSWORD, "" );
  }

  /**
  * Setzt das Passwort.
  *
  * @param newPassword String
  */
  public void setPassword( String newPassword )
  {
    if( newPassword == null )
    {
      newPassword = "";
    }
    DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_PASSWORD, getPassword(), newPassword );
    properties.setProperty( DataSourceConfiguration.PROPERTY_PASSWORD, newPassword );
  }

  /**
  * @param save true wenn das Passwort gespeichert werden darf
  */
  public void setSavePassword( boolean save )
  {
    // No change event is fired for this flag.
    savePassword = save;
  }

  /**
  * @return true wenn das Passwort gespeichert werden darf
  */
  public boolean isSavePassword()
  {
    return savePassword;
  }

  /**
  * @return String
  */
  public String getDriverLibrary()
  {
    return driverLibrary != null ? driverLibrary : "";
  }

  /**
  * @param newDriverLibrary neuer Treiber
  */
  public void setDriverLibrary( String newDriverLibrary )
  {
    // A non-empty library is added to the class loader at once, which then must be an
    // UpdateableClassLoader; null or "" leave the loader alone.
    this.driverLibrary = newDriverLibrary;

    // add Driver-URI to Classpath
    final String driverURL = getDriverLibrary();
    if( driverURL.length() != 0 )
    {
      ( (UpdateableClassLoader)BaseUtils.getClassLoader() ).addUrlOrPath( driverURL );
    }
  }

  /**
  * Speichert die Konfiguration.
  * @param scope scope to save in
  */
  public void save( int scope )
  {
    // add Driver-URI to ClassPath
    final String driverURL = getDriverLibrary();
    // The library is put on the class path again before the configuration is persisted.
    if( driverURL.length() > 0 )
    {
      ( (UpdateableClassLoader)BaseUtils.getClassLoader() ).addUrlOrPath( getDriverLibrary() );
    }

    DataSourceConfigurationManager.saveDataSourceConfiguration( this, scope );
  }

  /** returns the driver object.
  * @param name Name
  * @return Treiber
  **/
  public static Driver getDriverObject( final Class name )
  {
    // A driver already registered with DriverManager is reused when its class name matches. Names
    // are compared rather than classes, so an instance from another loader still matches.
    final Enumeration enumeration = DriverManager.getDrivers();
    while( enumeration.hasMoreElements() )
    {
      final Driver driver = (Driver)enumeration.nextElement();
      if( driver.getClass().getName().equals( name.getName() ) )
      {
        return driver;
      }
    }

    try
    {
      // Otherwise a new instance is created and not registered; any failure gives null.
      return (Driver)name.newInstance();
    }
    catch( Throwable ex )
    {
      return null;
    }
  }

  /**
  * Liefert den Treiber zum Klassennamen.
  * @param name Name
  * @return Driver
  **/
  public static Driver getDriverObject( final String name )
  {
    try
    {
      // Loaded through the BaseUtils class loader, so libraries added by setDriverLibrary are
      // visible; an unknown class gives null.
      return getDriverObject( BaseUtils.getClassLoader().loadClass( name ) );
    }
    catch( ClassNotFoundException e )
    {
      // ignored
      return null;
    }
  }

  /**
  * Versucht, eine Connection aufzubauen.
  * @throws Throwable Fehler
  * @return String immer null
  */
  public String checkConnection() throws Throwable
  {
    String error = null;
    // With a driver class, a real connection is opened and closed. Without one, only the database
    // class is loaded and instantiated.
    if( getDriverClassname() != null && getDriverClassname().trim().length() != 0 )
    {
      Driver d = null;
      try
      {
        Class driver = BaseUtils.loadClass( getDriverClassname() );
        d = (Driver)driver.newInstance();
        DriverManager.registerDriver( d );
      }
      catch( Throwable nfe )
      {
        throw nfe;
      }

      // first adapt the connection URL
      final Properties props = getProperties();
      // Placeholders are resolved first because adaptUrl removes the keys it substitutes, so those
      // are not also sent as connection properties.
      String connectionURL = adaptUrl( getUrl(), props );
      String[] cntProps = (String[])props.keySet().toArray( new String[props.size()] );
      // Entries with empty values, such as a blank user or password, are removed before the driver
      // sees them.
      for( int i = 0; i < cntProps.length; i++ )
      {
        String value = props.getProperty( cntProps[i] );
        if( value == null || value.length() == 0 )
        {
          // cleanup the properties
          props.remove( cntProps[i] );
        }
      }

      if( d != null )
      {
        try
        {
          // The connection only proves that connecting works and is closed at once; an
          // SQLException goes to the caller.
          Connection c = d.connect( connectionURL, props );
          c.close();
        }
        catch( SQLException e )
        {
          throw e;
        }
      }
    }
    else
    {
      final String datClass = getDatabaseClassname();
      try
      {
        BaseUtils.loadClass( datClass ).newInstance();
      }
      catch( Throwable ex )
      {
        throw ex;
      }
    }
    // Failures are reported only as exceptions; the returned value is always null.
    return error;
  }

  /**
  * @param connectionURL String
  * @param props Properties
  * @return String
  */
  public static String adaptUrl( String connectionURL, final Properties props )
  {
    int start = 0;
    while( connectionURL.indexOf( '{', start ) != -1 )
    {
      if( BaseUtils.isDebugEnabled() )
      {
        BaseUtils.logDebug( "[DataSourceConfiguration] adapt driver URL. " + connectionURL );
      }
      final int d = connectionURL.indexOf( '{', start );
      // The '}' is searched from the same start, so no '}' at all (-1), or a '}' before the next
      // '{', stops all further substitution.
      final int d2 = connectionURL.indexOf( '}', start );
      if( d > d2 )
      {
        break; // not duplicate '{'-'}'
      }
      final String key = connectionURL.substring( d + 1, d2 );
      final String value = props.getProperty( key );
      if( value != null )
      {
        if( BaseUtils.isDebugEnabled() )
        {
          // The password value is masked in the debug log.
          BaseUtils.logDebug( "[DataSourceConfiguration] adapt driver URL. replace \"{" + key + "}\" with "
                              + "\""
                              + ( PROPERTY_PASSWORD.equals( key ) ? "***" : value ) + "\"" );
        }
        // remove the property, it will not send to the driver
        props.remove( key );
        // start is not advanced after a replacement, so braces inside a substituted value are
        // expanded too.
        connectionURL = connectionURL.substring( 0, d ) + value
                        + connectionURL.substring( d2 + 1, connectionURL.length() );
      }
      else
      {
        start = d2 + 1;
      }
    }
    return connectionURL;
  }

  /**
  * Setzt das SQL-Statement für die Überprüfung der Verbindung.
  * @param value String
  */
  public void setValidationQuery( String value )
  {
    // Kept in the driver-specific map, so it shows up in getProperties and
    // getDriverSpecificProperties; no change event is fired.
    properties.put( PROPERTY_VALIDATION_QUERY, value );
  }

  /**
  * Liefert das SQL-Statement für die Überprüfung der Verbindung.
  * @return String null if not set
  */
  public String getValidationQuery()
  {
    return (String)properties.getProperty( PROPERTY_VALIDATION_QUERY );
  }

  /**
  * (nicht-Javadoc)
  * @see java.lang.Comparable#compareTo(Object)
  */
  public int compareTo( Object o )
  {
    // Ordering is by name only and case-sensitive; any other argument type throws
    // ClassCastException.
    return this.configurationName.compareTo( ( (DataSourceConfiguration)o ).configurationName );
  }

  /**
   * Sets the configuration into quiet mode.
   * @param quite
   */
  void setQuiet( boolean quite )
  {
    databaseConfiguration.setQuiet( quite );
  }

  /**
   * @return true if this is the template JDBC datasource used by the templates.
   */
  public boolean isTemplateDataSource()
  {
    // Both the driver class and the URL must match exactly.
    return "com.inet.designer.template.jdbc.TemplateDriver".equals( driverClassname )
           && "jdbc:templatejdbc".equals( url );
  }
}
