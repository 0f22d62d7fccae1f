package com.inet.report.config.datasource;

import com.inet.lib.util.DotNetUtils;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseConfiguration;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.config.datasource.widget.DataSourceWidget;
import com.inet.report.config.datasource.widget.DataSourceWidgetProperty;
import com.inet.report.config.datasource.widget.DataSourceWidgetRegistry;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.util.UpdateableClassLoader;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

/**
 * The data source configuration contains all properties to connect to a database or another data
 * source.
 */
public class DataSourceConfiguration implements Serializable, Comparable {

    /**
     * The name which identifies this data source configuration. It is used for hashing, ordering
     * and as string representation.
     */
    private final String configurationName;

    private String driverClassname = "";

    private String databaseClassname = "";

    /**
     * A String containing all paths, separated by the defined path separator, to the lib of a
     * driver.
     */
    private String classpath = "";

    private String url = "";

    private String catalog = "";

    private boolean savePassword = true;

    private DatabaseConfiguration databaseConfiguration = DatabaseConfiguration.getDefault();

    /**
     * The property for the catalog in the URL resource pattern.
     */
    public static final String PROPERTY_CATALOG = "catalog";

    /**
     * the property of the database user name.
     */
    public static final String PROPERTY_USER = "user";

    /**
     * The property for the password.
     */
    public static final String PROPERTY_PASSWORD = "password";

    /**
     * Use it to enable or disable the function to save the password.
     */
    public static final String PROPERTY_SAVE_PASSWORD = "savePassword";

    /**
     * The property for the resource URL pattern.
     */
    public static final String PROPERTY_URL = "url";

    /**
     * The property to enable or disable the SQL92 support.
     */
    public static final String PROPERTY_SUPPORTS_SQL92 = "supportsSQL92";

    /**
     * The property to enable or disable the 'ordered by' clause.
     */
    public static final String PROPERTY_SUPPORTS_ORDERBY = "supportsOrderBy";

    /**
     * The property to enable or disable the 'where' clause.
     */
    public static final String PROPERTY_SUPPORTS_WHERE = "supportsWhere";

    /**
     * The property for a classpath to the driver.
     */
    public static final String PROPERTY_DRIVER_LIBRARY = "driverLibrary";

    /**
     * The property for the classname of the driver.
     */
    public static final String PROPERTY_DRIVER_CLASSNAME = "driverClassName";

    /**
     * The property for the classname of the {@link com.inet.report.database.DataFactory}.
     */
    public static final String PROPERTY_DATABASE_CLASSNAME = "databaseClassName";

    /**
     * The property is used enable or disable the lower case quotation.
     */
    public static final String PROPERTY_QUOTES_LOWER_CASE = "quotesLowerCase";

    /**
     * The property is used to enable or disable the parentheses for join statements.
     */
    public static final String PROPERTY_USE_PARENTHESES_FOR_JOIN = "supportsParenthesesForJoin";

    /**
     * The property is used to set the identifier quote string.
     */
    public static final String PROPERTY_IDENTIFIER_QUOTE_STRING = "identifierQuoteString";

    /**
     * The token used to define the alias of a database table or column.
     */
    public static final String PROPERTY_ALIASTOKEN = "aliasToken";

    /**
     * If escape everything is enabled then every table, column and alias will be put into quotes.
     */
    public static final String PROPERTY_ESCAPE_EVERYTHING = "escapeEverything";

    /**
     * The property for a SQL query to test the database connection.
     */
    public static final String PROPERTY_VALIDATION_QUERY = "validationQuery";

    /**
     * The property for one or more SQL queries to be executed when the connecting to the data
     * source.
     */
    public static final String PROPERTY_INITSQL = "initSQL";

    /**
     * Use to store all driver specific properties which are not handled in the base class.
     */
    private Properties driverProperties = new Properties();

    /**
     * In the constructor the name must be set. A name can be set only once.
     *
     * @param name
     *            the name to identify the data source
     */
    public DataSourceConfiguration(String name) {
        // User and password are always present, so getUser, getPassword and getProperty never
        // return null for them. Properties cannot store null values.
        driverProperties.put(PROPERTY_USER, ""); // do never set to null

        // Password
        driverProperties.put(PROPERTY_PASSWORD, ""); // do never set to null

        // A null name becomes "" because hashCode, compareTo and toString use the name directly.
        configurationName = name == null ? "" : name;
    }

    /**
     * Creates a DataSourceConfiguration with a name and a driver class name.
     *
     * @param name
     *            the name to identify the data source
     * @param driverClassname
     *            the class name of a driver
     */
    public DataSourceConfiguration(String name, String driverClassname) {
        this(name);
        this.driverClassname = driverClassname == null ? "" : driverClassname;
    }

    /**
     * Return a clone of the internal {@link DatabaseConfiguration}.
     *
     * @return a clone of the internal {@link DatabaseConfiguration}.
     */
    public DatabaseConfiguration getDatabaseConfiguration() {
        // The clone keeps callers from changing the settings without going through the setters and
        // their change events.
        return (DatabaseConfiguration)databaseConfiguration.clone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return configurationName.hashCode();
    }

    /**
     * Add the URL, the driver class name and all default values of the widget's properties to this
     * configuration.
     *
     * @param widget
     *            which hold the default values.
     */
    public void putStylesheetDefaultValues(DataSourceWidget widget) {
        // URL and driver class are set first. A widget property with the same name is applied
        // afterwards, in index order, and its default value wins.
        addProperty(DataSourceConfiguration.PROPERTY_URL, widget.getUrl());
        addProperty(DataSourceConfiguration.PROPERTY_DRIVER_CLASSNAME, widget.getDriverClassName());

        for (int j = 0; j < widget.getPropertyCount(); j++) {
            DataSourceWidgetProperty dsWidgetProperty = widget.getProperty(j);
            addProperty(dsWidgetProperty.getName(), dsWidgetProperty.getDefaultValue());
        }
    }

    /**
     * Add further properties to the data source.
     *
     * @param property
     *            the name of the property. It must not be null nor empty.
     * @param value
     *            the value of the property.
     * @throws NullPointerException
     *             if the property is null
     * @throws IllegalArgumentException
     *             if the property is empty
     */
    public void addProperty(String property, String value) {
        if (property == null) {
            throw new NullPointerException("The DataSource configuration property must not be null.");
        }
        if (property.length() == 0) {
            throw new IllegalArgumentException("The DataSource configuration property must not be empty.");
        }
        // Listeners are notified with the old value before the new value is applied. The boolean
        // setters called below fire their own change event as well.
        DataSourceConfigurationManager.firePropertyChanged(this, property, getProperty(property), value);
        // A boolean key is true only for exactly "true"; "TRUE", "yes" or null turn the flag off.
        if (property.equals(PROPERTY_SUPPORTS_SQL92)) {
            setUseSQL92syntax("true".equals(value));
        } else if (property.equals(PROPERTY_SUPPORTS_ORDERBY)) {
            setUseOrderBy("true".equals(value));
        } else if (property.equals(PROPERTY_SUPPORTS_WHERE)) {
            setUseWhereClause("true".equals(value));
        } else if (property.equals(PROPERTY_SUPPORTS_SQL92)) {
            setUseSQL92syntax("true".equals(value));
        } else if (property.equals(PROPERTY_QUOTES_LOWER_CASE)) {
            setUseQuoteLowerCase("true".equals(value));
        } else if (property.equals(PROPERTY_USE_PARENTHESES_FOR_JOIN)) {
            setUseParenthesiseForJoin("true".equals(value));
        } else if (property.equals(PROPERTY_DRIVER_LIBRARY)) {
            setDriverLibrary(value);
        } else if (property.equals(PROPERTY_DRIVER_CLASSNAME)) {
            driverClassname = value;
        } else if (property.equals(PROPERTY_DATABASE_CLASSNAME)) {
            databaseClassname = value;
        } else if (property.equals(PROPERTY_IDENTIFIER_QUOTE_STRING)) {
            setIdentifierQuoteString(value);
        } else if (property.equals(PROPERTY_ALIASTOKEN)) {
            setAliasToken(value);
        } else if (property.equals(PROPERTY_URL)) {
            url = value;
        } else if (property.equals(PROPERTY_CATALOG)) {
            catalog = value;
        } else if (property.equals(PROPERTY_ESCAPE_EVERYTHING)) {
            setUseEscapeEverything("true".equals(value));
        } else if (property.equals(PROPERTY_SAVE_PASSWORD)) {
            setSavePassword("true".equals(value));
        } else {
            // Any other key, including user and password, is stored as a driver property.
            // Properties rejects null values, so a null value for such a key throws
            // NullPointerException.
            driverProperties.put(property, value);
        }
    }

    /**
     * Set the data of the properties parameter to the current configuration. The previous values
     * will be overwritten. Empty keys are skipped.
     *
     * @param properties
     *            the driver properties
     */
    public void addProperties(Properties properties) {
        if (properties == null) {
            return;
        }
        // Keys are taken as an array and cast to String; a non-String key throws
        // ClassCastException.
        Object[] entries = properties.keySet().toArray();
        for (int j = 0; j < entries.length; j++) {
            String key = (String)entries[j];
            // Empty keys are skipped because addProperty rejects them with an
            // IllegalArgumentException.
            if (key.length() > 0) {
                this.addProperty(key, (String)properties.get(entries[j]));
            }
        }
    }

    /**
     * Returns true, if the 'order by' clause of SQL should be used.
     *
     * @return true, if the 'order by' clause of SQL should be used.
     */
    public boolean isUseOrderBy() {
        return databaseConfiguration.isUseOrderBy();
    }

    /**
     * Use this mwthod to enable or disable the 'order by' clause of a SQL query.
     *
     * @param enabled
     *            use or do not use the 'order by' clause.
     */
    public void setUseOrderBy(boolean enabled) {
        DataSourceConfigurationManager.firePropertyChanged(this, PROPERTY_SUPPORTS_ORDERBY,
                Boolean.toString(isUseOrderBy()), Boolean.toString(enabled));
        databaseConfiguration.setUseOrderBy(enabled, true);
    }

    /**
     * Returns true, if parenthesis are used for join statements.
     *
     * @return true, if parenthesis are used for join statements.
     */
    public boolean isUseParenthesiseForJoin() {
        return databaseConfiguration.isUseParenthesiseForJoin();
    }

    /**
     * Use this method to enable or disable parenthesis for join statements.
     *
     * @param enabled
     *            enable or disabled parenthesis
     */
    public void setUseParenthesiseForJoin(boolean enabled) {
        DataSourceConfigurationManager.firePropertyChanged(this, PROPERTY_USE_PARENTHESES_FOR_JOIN,
                Boolean.toString(isUseParenthesiseForJoin()), Boolean.toString(enabled));
        databaseConfiguration.setUseParenthesiseForJoin(enabled, true);
    }

    /**
     * Returns true, of the quotation for lower case is enabled for this data source.
     *
     * @return true, of the quotation for lower case is enabled for this data source.
     */
    public boolean isUseQuoteLowerCase() {
        return databaseConfiguration.isUseQuoteLowerCase();
    }

    /**
     * Use this method to enable or disable the quotation for lower case of a data source.
     *
     * @param enabled
     *            enable or disable quotation for lower case
     */
    public void setUseQuoteLowerCase(boolean enabled) {
        DataSourceConfigurationManager.firePropertyChanged(this, PROPERTY_QUOTES_LOWER_CASE,
                Boolean.toString(isUseQuoteLowerCase()), Boolean.toString(enabled));
        databaseConfiguration.setUseQuoteLowerCase(enabled, true);
    }

    /**
     * Returns whether the SQL92 compliance is enabled for this data source.
     *
     * @return <code>true</code> if it is enabled.
     */
    public boolean isUseSQL92syntax() {
        return databaseConfiguration.isUseSQL92syntax();
    }

    /**
     * Enable or disable the SQL92 compliance for this data source.
     *
     * @param enabled
     *            <code>true</code> to enable it.
     */
    public void setUseSQL92syntax(boolean enabled) {
        DataSourceConfigurationManager.firePropertyChanged(this, PROPERTY_SUPPORTS_SQL92,
                Boolean.toString(isUseSQL92syntax()), Boolean.toString(enabled));
        databaseConfiguration.setUseSQL92syntax(enabled, false, true);
    }

    /**
     * Returns true, of the where clause is used to restrict the SQL result.
     *
     * @return true, of the where clause is used to restrict the SQL result.
     */
    public boolean isUseWhereClause() {
        return databaseConfiguration.isUseWhereClause();
    }

    /**
     * Use this method to enable or disable where clause of a SQL query.
     *
     * @param enabled
     *            <code>true</code> will support a where clause.
     */
    public void setUseWhereClause(boolean enabled) {
        DataSourceConfigurationManager.firePropertyChanged(this, PROPERTY_SUPPORTS_WHERE,
                Boolean.toString(isUseWhereClause()), Boolean.toString(enabled));
        databaseConfiguration.setUseWhereClause(enabled, true);
    }

    /**
     * Returns the alias token which is used to assign an alias to a column or table in the result
     * set of the SQL query.
     *
     * @return a String for the alias token, or null.
     */
    public String getAliasToken() {
        return databaseConfiguration.getAliasToken();
    }

    /**
     * using this method you can defined the mark for using an alias to a column or table in the SQL
     * query result.
     *
     * @param aliasToken
     *            a string for the alias token, or null.
     */
    public void setAliasToken(String aliasToken) {
        DataSourceConfigurationManager.firePropertyChanged(this, PROPERTY_ALIASTOKEN, getAliasToken(), aliasToken);
        databaseConfiguration.setAliasToken(aliasToken, true);
    }

    /**
     * Returns true if every element will be identified by quotes.
     *
     * @return if every element will be identified by quotes.
     */
    public boolean isUseEscapeEverything() {
        return databaseConfiguration.isUseEscapeEverything();
    }

    /**
     * Use this method to enable or disable SQL query with quotes for every element.
     *
     * @param enabled
     *            enable or disable quotes for every element.
     */
    public void setUseEscapeEverything(boolean enabled) {
        DataSourceConfigurationManager.firePropertyChanged(this, PROPERTY_ESCAPE_EVERYTHING,
                Boolean.toString(isUseEscapeEverything()), Boolean.toString(enabled));
        databaseConfiguration.setUseEscapeEverything(enabled, true);
    }

    /**
     * Returns the identifier quote string.
     *
     * @return the identifier quote string.
     */
    public String getIdentifierQuoteString() {
        return databaseConfiguration.getIdentifierQuoteString();
    }

    /**
     * Use this method to set the identifier quote string of a data source.
     *
     * @param identifierQuoteString
     *            the identifier quote string
     */
    public void setIdentifierQuoteString(String identifierQuoteString) {
        DataSourceConfigurationManager.firePropertyChanged(this, PROPERTY_IDENTIFIER_QUOTE_STRING,
                getIdentifierQuoteString(), identifierQuoteString);
        databaseConfiguration.setIdentifierQuoteString(identifierQuoteString, true);
    }

    /**
     * Returns the name of the driver's class.
     *
     * @return the name of the driver's class.
     */
    public String getDriverClassname() {
        return driverClassname;
    }

    /**
     * Returns the name of the {@link com.inet.report.database.DataFactory} class.
     *
     * @return the name of the {@link com.inet.report.database.DataFactory} class.
     */
    public String getDatabaseClassname() {
        return databaseClassname;
    }

    /**
     * Set the name of the driver class. Specifying the classname is necessary to load and use the
     * driver.
     *
     * @param driverClassname
     *            the name of the driver class.
     */
    public void setDriverClassname(String driverClassname) {
        DataSourceConfigurationManager.firePropertyChanged(this, PROPERTY_DRIVER_CLASSNAME, getDriverClassname(),
                driverClassname);
        this.driverClassname = driverClassname;
    }

    /**
     * Set the name of the {@link com.inet.report.database.DataFactory} class, used for external
     * database access.
     *
     * @param databaseClassname
     *            the name of the {@link com.inet.report.database.DataFactory} class.
     */
    public void setDatabaseClassname(String databaseClassname) {
        DataSourceConfigurationManager.firePropertyChanged(this, PROPERTY_DATABASE_CLASSNAME, getDatabaseClassname(),
                databaseClassname);
        // The event receives the value as passed, null included; the field stores "" instead of
        // null.
        if (databaseClassname == null) {
            this.databaseClassname = "";
        } else {
            this.databaseClassname = databaseClassname;
        }
    }

    /**
     * Returns the name of the connection. The name is untouched and will be returned as set in the
     * constructor.
     *
     * @return the name of the connection.
     */
    public String getConfigurationName() {
        return configurationName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return configurationName;
    }

    /**
     * Returns the URL to the resource.
     *
     * @return the URL to the resource.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set the URL to the resource.
     *
     * @param url
     *            the URL of the resource.
     */
    public void setUrl(String url) {
        DataSourceConfigurationManager.firePropertyChanged(this, PROPERTY_URL, getUrl(), url);
        this.url = url;
    }

    /**
     * Returns all properties used by this {@link DataSourceConfiguration}. The driver specific
     * properties are part of the answer. The returned object is a copy.
     *
     * @return a Properties object.
     */
    public Properties getProperties() {
        // A copy is returned, so changes to it do not affect this configuration. The entries below
        // overwrite any same-named driver property in the copy.
        Properties properties = (Properties)driverProperties.clone();
        properties.put(PROPERTY_DRIVER_CLASSNAME, driverClassname);
        properties.put(PROPERTY_DATABASE_CLASSNAME, databaseClassname);
        properties.put(PROPERTY_DRIVER_LIBRARY, classpath);
        properties.put(PROPERTY_URL, url);
        properties.put(PROPERTY_CATALOG, catalog);
        properties.put(PROPERTY_SAVE_PASSWORD, savePassword ? "true" : "false");
        properties.put(PROPERTY_SUPPORTS_SQL92, databaseConfiguration.isUseSQL92syntax() ? "true" : "false");
        properties.put(PROPERTY_SUPPORTS_ORDERBY, databaseConfiguration.isUseOrderBy() ? "true" : "false");
        properties.put(PROPERTY_SUPPORTS_WHERE, databaseConfiguration.isUseWhereClause() ? "true" : "false");
        properties.put(PROPERTY_USE_PARENTHESES_FOR_JOIN,
                databaseConfiguration.isUseParenthesiseForJoin() ? "true" : "false");
        properties.put(PROPERTY_QUOTES_LOWER_CASE, databaseConfiguration.isUseQuoteLowerCase() ? "true" : "false");
        // A null quote string or alias token becomes "" because Properties cannot hold null.
        properties.put(PROPERTY_IDENTIFIER_QUOTE_STRING,
                databaseConfiguration.getIdentifierQuoteString() != null ? databaseConfiguration
                .getIdentifierQuoteString() : "");
        properties.put(PROPERTY_ALIASTOKEN, databaseConfiguration.getAliasToken() != null ? databaseConfiguration
                .getAliasToken() : "");
        properties.put(PROPERTY_ESCAPE_EVERYTHING, databaseConfiguration.isUseEscapeEverything() ? "true" : "false");

        return properties;
    }

    /**
     * Returns a properties object containing all property information of this configuration, the
     * same as {@link #getProperties()}.
     *
     * @return A property object with all settings.
     */
    Properties toProperties() {
        return getProperties();
    }

    /**
     * Returns the list of all driver specific parameters.
     *
     * @return the list of all driver specific parameters.
     */
    public String[] getDriverSpecificProperties() {
        // Returns only the keys of driverProperties, which always include user and password.
        Object[] entries = driverProperties.keySet().toArray();
        String[] carryReturn = new String[entries.length];
        for (int j = 0; j < carryReturn.length; j++) {
            carryReturn[j] = entries[j].toString();
        }
        return carryReturn;
    }

    /**
     * Returns the value of the property with the given name.
     *
     * @param name
     *            the name of the property.
     * @return the value of the property with the given name, or an empty String if it is unknown.
     */
    public String getProperty(String name) {
        // try generic driver object
        String tmp = driverProperties.getProperty(name);
        // driverProperties is checked first. addProperty stores only keys not handled in the
        // switch below, so the switch serves the fields, while user and password are always found
        // here.
        if (tmp != null) {
            return tmp;
        }
        switch (name) {
        // wellknown fix database configuration part
        case PROPERTY_DRIVER_CLASSNAME:
            return driverClassname;
        case PROPERTY_DATABASE_CLASSNAME:
            return databaseClassname;
        case PROPERTY_DRIVER_LIBRARY:
            return classpath;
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
        default:
            break;
        }
        // An unknown name yields "" rather than null.
        return "";
    }

    /**
     * Returns name of the schema to login to the database.
     *
     * @return the name of the schema to login to the database.
     */
    public String getCatalog() {
        return catalog;
    }

    /**
     * Set the name of the schema to login to the database
     *
     * @param catalog
     *            the name of the schema to login to the database
     */
    public void setCatalog(String catalog) {
        // Null is mapped to "" before the event, so listeners see "" and the field never holds
        // null.
        if (catalog == null) {
            catalog = "";
        }
        DataSourceConfigurationManager.firePropertyChanged(this, PROPERTY_CATALOG, getCatalog(), catalog);
        this.catalog = catalog;
    }

    /**
     * Returns the user name of the database.
     *
     * @return the user name of the database.
     */
    public String getUser() {
        return driverProperties.getProperty(PROPERTY_USER, "");
    }

    /**
     * Set the user name of the database.
     *
     * @param user
     *            the user name of the database.
     */
    public void setUser(String user) {
        // Null is mapped to "" before the event, so listeners and the stored property see "".
        if (user == null) {
            user = "";
        }
        DataSourceConfigurationManager.firePropertyChanged(this, PROPERTY_USER, getUser(), user);
        driverProperties.setProperty(PROPERTY_USER, user);
    }

    /**
     * Returns the the password of the database.
     *
     * @return the the password of the database.
     */
    public String getPassword() {
        return driverProperties.getProperty(PROPERTY_PASSWORD, "");
    }

    /**
     * Set the password of the database.
     *
     * @param password
     *            the password of the database.
     */
    public void setPassword(String password) {
        // Null is mapped to "" before the event, so listeners and the stored property see "".
        if (password == null) {
            password = "";
        }
        DataSourceConfigurationManager.firePropertyChanged(this, PROPERTY_PASSWORD, getPassword(), password);
        driverProperties.setProperty(PROPERTY_PASSWORD, password);
    }

    /**
     * If set to true the password will be stored if the configuration is saved.
     *
     * @param savePassword
     *            if the password will be saved.
     */
    public void setSavePassword(boolean savePassword) {
        this.savePassword = savePassword;
    }

    /**
     * Returns true if the password will be stored if the configuration is saved.
     *
     * @return true if the password will be stored if the configuration is saved.
     */
    public boolean isSavePassword() {
        return savePassword;
    }

    /**
     * Returns true if the data source requires a password to be connected.
     *
     * @return true if the data source requires a password to be connected.
     */
    public boolean isNeedPassword() {
        DataSourceWidget needed = DataSourceWidgetRegistry.getInstance(Locale.getDefault()).getWidget(this);
        // Without a matching widget, a password is assumed to be needed.
        if (needed == null) {
            return true;
        }
        for (int i = 0; i < needed.getPropertyCount(); i++) {
            DataSourceWidgetProperty property = needed.getProperty(i);
            // Only a widget property named "password" marks the password as required.
            if ("password".equals(property.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the classpath of the driver class.
     *
     * @return the classpath of the driver class.
     */
    public String getDriverLibrary() {
        return classpath != null ? classpath : "";
    }

    /**
     * Set the classpath to the library of the driver. A non empty classpath is added to the
     * updateable classloader of {@link BaseUtils}.
     *
     * @param classPath
     *            the classpath to the library of the driver.
     */
    public void setDriverLibrary(String classPath) {
        classpath = classPath;
        // getDriverLibrary maps a null classpath to "", so null and empty both leave the class
        // loader unchanged. A non-empty path is added at once so the driver class can be loaded
        // from it.
        String dl = getDriverLibrary();
        if (dl.length() != 0) {
            UpdateableClassLoader cl;
            cl = (UpdateableClassLoader)BaseUtils.getUpdateableClassLoader();
            cl.addUrlOrPath(dl);
        }
    }

    /**
     * Saves the DataSourceInfo-Object.
     *
     * @param type
     *            the type of the datasource
     * @throws SecurityException
     *             if the configuration cannot be saved
     */
    public void save(int type) throws SecurityException {
        // make the driver library known to the class loader
        if (getDriverLibrary().length() > 0) {
            // The library is added again before saving, so the driver of the saved configuration
            // can be loaded without calling setDriverLibrary first.
            UpdateableClassLoader cl = (UpdateableClassLoader)BaseUtils.getUpdateableClassLoader();
            cl.addUrlOrPath(getDriverLibrary());
        }
        DataSourceConfigurationManager.saveDataSourceConfiguration(this, type);
    }

    /**
     * Returns an instance of driver in the current classloader. If it is already there, this
     * instance will be returned.
     *
     * @param driverClass
     *            the driver class
     * @return an instance of a driver
     */
    public static Driver getDriverObject(Class<?> driverClass) {
        // Reuse a driver already registered with DriverManager. Matching is by class name, not by
        // Class identity, so an instance of the same name from another class loader is also
        // returned.
        Enumeration<Driver> iterator = DriverManager.getDrivers();
        while (iterator.hasMoreElements()) {
            Driver current = iterator.nextElement();
            if (current.getClass().getName().equals(driverClass.getName())) {
                return current;
            }
        }
        // Any failure to instantiate, errors included, gives null rather than an exception.
        try {
            return (Driver)driverClass.newInstance();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns an instance of driver in the current classloader. If it is already there, this
     * instance will be returned.
     *
     * @param className
     *            Theclasname of the driver
     * @return an instance of a driver
     */
    public static Driver getDriverObject(String className) {
        try {
            // Load through the updateable class loader so that libraries added by setDriverLibrary
            // or save are visible. A class that cannot be loaded yields null.
            return getDriverObject(BaseUtils.getUpdateableClassLoader().loadClass(className));
        } catch (Throwable e) {
            // Don't need a handler
        }
        return null;
    }

    /**
     * Checks the connection to the data source with the current settings. If this is not
     * successful an exception will be thrown. If the
     * {@link DataSourceConfiguration#getDriverClassname()} exist the driver will be instantiated
     * and connected to the resource. Without a driver class name the database instance is tested.
     *
     * @return always null
     * @throws Throwable
     *             if the validation fails
     */
    @Deprecated
    public String checkConnection() throws Throwable {
        validate();
        return null;
    }

    /**
     * Checks the connection to the data source with the current settings. If this is not
     * successful an exception will be thrown. If the
     * {@link DataSourceConfiguration#getDriverClassname()} exist the driver will be instantiated
     * and connected to the resource. Without a driver class name the database instance is tested.
     *
     * @throws ClassNotFoundException
     *             if the driver could not be initialized
     * @throws InstantiationException
     *             if the driver could not be initialized
     * @throws IllegalAccessException
     *             if the driver could not be initialized
     * @throws SQLException
     *             if the connection fails
     * @throws ReportException
     *             if the validation finds a problem
     */
    public void validate() throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException,
    ReportException {
        String driver = getDriverClassname();

        // Without a driver class name, the DataFactory named by getDatabaseClassname is tested
        // instead. The report classes are reached only by name and reflection.
        if (driver == null || driver.trim().length() == 0) { // test database instance
            Object database = BaseUtils.classForName(getDatabaseClassname()).newInstance();
            Class<? extends Object> databaseClass = database.getClass();
            if (BaseUtils.classForName("com.inet.report.database.DataFactory").isAssignableFrom(databaseClass)) {
                try {
                    // Builds an empty engine, creates a datasource named after this configuration
                    // and asks the factory for its table sources. Any failure in this chain is
                    // rethrown as a ReportException.
                    Object engine = getMethod(BaseUtils.classForName("com.inet.report.RDC"), "createEmptyEngine").invoke(null);
                    Object databases = getMethod(engine.getClass(), "getDatabaseTables").invoke(engine);
                    Object datasource = getMethod(databases.getClass(), "createDatasource", String.class).invoke(databases, configurationName);
                    getMethod(databaseClass, "getTableSourceInfos", datasource.getClass(), String.class).invoke(database, datasource, "");
                } catch (InvocationTargetException e) {
                    // Unwrap the exception thrown by the invoked method, so the ReportException
                    // carries the real cause and not the reflection wrapper.
                    Throwable targetException = e.getTargetException();
                    throw ReportExceptionFactory.createReportExceptionWithCause(targetException);
                } catch (Exception e) {
                    throw ReportExceptionFactory.createReportExceptionWithCause(e);
                }
            } else {
                throw new ClassCastException(database.getClass() + " has to implement com.inet.report.database.DataFactory");
            }
        } else { // test driver existence and resource as URL
            // The driver is loaded through BaseUtils.classForName and registered with
            // DriverManager, so getDriverObject can later find this instance by its class name.
            Driver d = (Driver)BaseUtils.classForName(driver).newInstance();
            DriverManager.registerDriver(d);

            // Work on a copy. adaptUrl removes the properties it places into the URL, and empty
            // values are dropped below; neither change may reach the stored configuration.
            Properties pConnect = (Properties)driverProperties.clone();
            String url = adaptUrl(getUrl(), pConnect);

            // Keys are copied to an array first because entries are removed while iterating. User
            // and password default to "", so an unset user or password is removed here rather than
            // passed to the driver as an empty value.
            String[] keys = pConnect.keySet().toArray(new String[pConnect.size()]);
            for (int i = 0; i < keys.length; ++i) {
                String v = pConnect.getProperty(keys[i]);
                if (v == null || v.length() == 0) {
                    pConnect.remove(keys[i]);
                }
            }

            if (d != null) {
                Connection c = d.connect(url, pConnect);
                if (c == null) { // null means, that the URL has a wrong format for the driver
                    throw ReportExceptionFactory.createReportException(ErrorCode.PM_InvalidDrvUrl, url, driver);
                }
                // The connection is opened only to test the settings and is closed at once.
                c.close();
            }
        }
    }

    /**
     * Fetch a specific {@link Method} from any {@link Class} object.
     *
     * @param owner
     *            class
     * @param name
     *            of method
     * @param parameterTypes
     *            of method
     * @return method object
     * @throws Exception
     *             if fetch fails
     */
    private Method getMethod(Class<?> owner, String name, Class<?>... parameterTypes) throws Exception {
        // .NET normalize first letter to uppercase, java stays so
        if (DotNetUtils.isDotNet()) {
            // On .NET, method names start with an upper-case letter, e.g. "createEmptyEngine" is
            // looked up as "CreateEmptyEngine". name must not be empty here.
            name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
        return owner.getMethod(name, parameterTypes);
    }

    /**
     * Parses the URL and tries to replace templates in it with property names. If there is a
     * property name for a template in the given URL then the name of the template will be replaced
     * with the property value and the property value will be removed from the Properties object.
     *
     * @param url
     *            the URL
     * @param pConnect
     *            the Properties to connect to the JDBC URL
     * @return URL without templates
     */
    public static String adaptUrl(String url, Properties pConnect) {
        int iLastValue = 0;

        while (url.indexOf('{', iLastValue) != -1) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("[DataSourceConfiguration] adapt driver URL. " + url);
            }
            int iVStart = url.indexOf('{', iLastValue);
            // The closing brace is searched from iLastValue, not from the opening brace. So a '}'
            // before the next '{', or no '}' at all (index -1), ends the loop and leaves the rest
            // of the URL as it is.
            int iVEnd = url.indexOf('}', iLastValue);
            if (iVStart > iVEnd) {
                break;
            }
            String sPropName = url.substring(iVStart + 1, iVEnd);
            String sPropValue = pConnect.getProperty(sPropName);
            if (sPropValue != null) {
                if (BaseUtils.isDebug()) {
                    // the value is not logged because it may be a credential
                    BaseUtils.debug("[DataSourceConfiguration] adapt driver URL. replace \"{" + sPropName + "}\"");
                }
                pConnect.remove(sPropName);
                url = url.substring(0, iVStart) + sPropValue + url.substring(iVEnd + 1, url.length());
            } else {
                iLastValue = iVEnd + 1;
            }
        }
        return url;
    }

    /**
     * Set the validation query.
     *
     * @param query
     *            the query
     */
    public void setValidationQuery(String query) {
        // query must not be null, because Properties rejects null values.
        driverProperties.put(PROPERTY_VALIDATION_QUERY, query);
    }

    /**
     * Return the validation query.
     *
     * @return the query
     */
    public String getValidationQuery() {
        // Returns null if no validation query was ever set, since no default is given.
        return driverProperties.getProperty(PROPERTY_VALIDATION_QUERY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(Object obj) {
        // Ordering uses the name, the same value hashCode uses. An argument that is not a
        // DataSourceConfiguration throws ClassCastException.
        return configurationName.compareTo(((DataSourceConfiguration)obj).configurationName);
    }

    /**
     * Set quiet mode
     *
     * @param quiet
     *            true to enable the quiet mode
     * @see DatabaseConfiguration#setQuiet(boolean)
     */
    void setQuiet(boolean quiet) {
        databaseConfiguration.setQuiet(quiet);
    }

    /**
     * Returns true if the data source is the layout data source.
     *
     * @return if the data source is the layout data source
     */
    public boolean isLayoutDataSource() {
        return "LayoutDatasource".endsWith(configurationName);
    }
}
