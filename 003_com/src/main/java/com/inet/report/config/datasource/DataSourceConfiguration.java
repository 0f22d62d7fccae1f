package com.inet.report.config.datasource;

import com.inet.report.BaseUtils;
import com.inet.report.DatabaseConfiguration;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.config.datasource.widget.DriverProperty;
import com.inet.report.config.datasource.widget.DriverStyle;
import com.inet.report.config.datasource.widget.DriverStyleRegistry;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.util.UpdateableClassLoader;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

/**
 * Named data source setup: driver and database class, library, URL, catalog, SQL options in a
 * DatabaseConfiguration, and free driver properties such as user and password. Equality of order
 * and hash depends on the name alone.
 */
public class DataSourceConfiguration implements Serializable, Comparable {

    private final String configurationName;

    private String driverClassname = ""; //$NON-NLS-1$
    private String databaseClassname = ""; //$NON-NLS-1$

    private String driverLibrary = ""; //$NON-NLS-1$

    private String url = ""; //$NON-NLS-1$
    private String catalog = ""; //$NON-NLS-1$

private boolean savePassword = true;

/**
 * Database specific configuration.
 */
private DatabaseConfiguration databaseConfiguration = DatabaseConfiguration.getDefault();

// table to hold driver properties
private Properties driverProperties;

public static final String PROPERTY_CATALOG = "catalog"; //$NON-NLS-1$
public static final String PROPERTY_USER = "user"; //$NON-NLS-1$
public static final String PROPERTY_PASSWORD = "password"; //$NON-NLS-1$
public static final String PROPERTY_SAVE_PASSWORD = "savePassword"; //$NON-NLS-1$
public static final String PROPERTY_URL = "url"; //$NON-NLS-1$
public static final String PROPERTY_SUPPORTS_SQL92 = "supportsSQL92"; //$NON-NLS-1$
public static final String PROPERTY_SUPPORTS_ORDERBY = "supportsOrderBy"; //$NON-NLS-1$
public static final String PROPERTY_SUPPORTS_WHERE = "supportsWhere"; //$NON-NLS-1$
public static final String PROPERTY_DRIVER_LIBRARY = "driverLibrary"; //$NON-NLS-1$
public static final String PROPERTY_DRIVER_CLASSNAME = "driverClassName"; //$NON-NLS-1$
public static final String PROPERTY_DATABASE_CLASSNAME = "databaseClassName"; //$NON-NLS-1$
public static final String PROPERTY_QUOTES_LOWER_CASE = "quotesLowerCase"; //$NON-NLS-1$
public static final String PROPERTY_USE_PARENTHESES_FOR_JOIN = "supportsParenthesesForJoin"; //$NON-NLS-1$
public static final String PROPERTY_IDENTIFIER_QUOTE_STRING = "identifierQuoteString"; //$NON-NLS-1$
public static final String PROPERTY_ALIASTOKEN = "aliasToken"; //$NON-NLS-1$
public static final String PROPERTY_ESCAPE_EVERYTHING = "escapeEverything"; //$NON-NLS-1$
public static final String PROPERTY_VALIDATION_QUERY = "validationQuery"; //$NON-NLS-1$
public static final String PROPERTY_INITSQL = "initSQL"; //$NON-NLS-1$

/**
 * Ctor. Speichert den Namen der Konfiguration.
 */
public DataSourceConfiguration(String name) {
	// user and password always start as empty strings, so getUser() and getPassword() give "" and
	// never null before a set.
	driverProperties = new Properties();
	driverProperties.put(PROPERTY_USER, ""); //$NON-NLS-1$
	driverProperties.put(PROPERTY_PASSWORD, ""); //$NON-NLS-1$

	configurationName = name;
}

/**
 * Speichert den Namen der Konfiguration und die Treiberklasse.
 */
public DataSourceConfiguration(String name, String driverClass) {
	driverProperties = new Properties();
	driverProperties.put(PROPERTY_USER, ""); //$NON-NLS-1$
	driverProperties.put(PROPERTY_PASSWORD, ""); //$NON-NLS-1$

	// Unlike the one-argument constructor, a null name becomes "", so hashCode(), compareTo() and
	// toString() never meet a null name here.
	this.configurationName = name == null ? "" : name; //$NON-NLS-1$
	this.driverClassname = driverClass == null ? "" : driverClass; //$NON-NLS-1$
}

/**
 * Returns this DataSourceConfiguration SQLType
 *
 * @return this DataSourceConfiguration SQLType
 * @see DatabaseConfiguration
 */
public DatabaseConfiguration getDatabaseConfiguration() {
	// A clone is returned; changing it does not change this data source.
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
 * Set properites from a DriverStyle
 *
 * @param dvs DriverStyle
 */
public void putStylesheetDefaultValues(DriverStyle dvs) {
	addProperty(PROPERTY_URL, dvs.getUrl());
	addProperty(PROPERTY_DRIVER_CLASSNAME, dvs.getDriverClassName());

	for (int i = 0; i < dvs.getPropertyCount(); i++) {
		DriverProperty dp = dvs.getProperty(i);
		addProperty(dp.getName(), dp.getDefaultValue());
	}
}

/**
 * Adds datasource configuration property.
 *
 * @param key preference name
 * @param value preference value
 */
public void addProperty(String key, String value) {
	if (key == null) {
		throw new NullPointerException("The DataSource configuration property must not be null."); //$NON-NLS-1$
	}
	if (key.length() == 0) {
		throw new IllegalArgumentException("The DataSource configuration property must not be empty."); //$NON-NLS-1$
	}

	// The change is announced before the value is stored; the old value comes from getProperty(),
	// which gives "" for an unknown key.
	DataSourceConfigurationManager.firePropertyChange(this, key, getProperty(key), value);

	// Known keys go to their own fields or to the DatabaseConfiguration; every other key lands in
	// driverProperties. Flag values count as true only for the exact text "true".
	if (key.equals(PROPERTY_SUPPORTS_SQL92)) {
		setUseSQL92syntax("true".equals(value)); //$NON-NLS-1$
	} else if (key.equals(PROPERTY_SUPPORTS_ORDERBY)) {
		setUseOrderBy("true".equals(value));//$NON-NLS-1$
	} else if (key.equals(PROPERTY_SUPPORTS_WHERE)) {
		setUseWhereClause("true".equals(value)); //$NON-NLS-1$
	} else if (key.equals(PROPERTY_SUPPORTS_SQL92)) {
		setUseSQL92syntax("true".equals(value)); //$NON-NLS-1$
	} else if (key.equals(PROPERTY_QUOTES_LOWER_CASE)) {
		setUseQuoteLowerCase("true".equals(value)); //$NON-NLS-1$
	} else if (key.equals(PROPERTY_USE_PARENTHESES_FOR_JOIN)) {
		setUseParenthesiseForJoin("true".equals(value)); //$NON-NLS-1$
	} else if (key.equals(PROPERTY_DRIVER_LIBRARY)) {
		setDriverLibrary(value);
	} else if (key.equals(PROPERTY_DRIVER_CLASSNAME)) {
		driverClassname = value;
	} else if (key.equals(PROPERTY_DATABASE_CLASSNAME)) {
		databaseClassname = value;
	} else if (key.equals(PROPERTY_IDENTIFIER_QUOTE_STRING)) {
		setIdentifierQuoteString(value);
	} else if (key.equals(PROPERTY_ALIASTOKEN)) {
		setAliasToken(value);
	} else if (key.equals(PROPERTY_URL)) {
		url = value;
	} else if (key.equals(PROPERTY_CATALOG)) {
		catalog = value;
	} else if (key.equals(PROPERTY_ESCAPE_EVERYTHING)) {
		setUseEscapeEverything("true".equals(value)); //$NON-NLS-1$
	} else if (key.equals(PROPERTY_SAVE_PASSWORD)) {
		setSavePassword("true".equals(value));
	} else {
		driverProperties.put(key, value);
	}
}

/**
 * Adds datasource configuration properties.
 *
 * @param props the properties to add
 */
public void addProperties(Properties props) {
	if (props == null) {
		return;
	}
	// Keys are copied to an array first, so the loop reads a fixed snapshot of props. Empty keys
	// are skipped because addProperty() would reject them.
	Object[] lookup = props.keySet().toArray();
	for (int i = 0; i < lookup.length; i++) {
		String key = (String)lookup[i];
		if (key.length() > 0) {
			addProperty(key, (String)props.get(lookup[i]));
		}
	}
}

/**
 * query the driver if we should use the "order by" clause in result sets
 *
 * @return true means use "order by"
 */
public boolean isUseOrderBy() {
	return databaseConfiguration.isUseOrderBy();
}

/**
 * sets if we should use the "order by" clause in result sets
 *
 * @param useOrderBy true means use "order by"
 */
public void setUseOrderBy(boolean useOrderBy) {
	DataSourceConfigurationManager.firePropertyChange(this, PROPERTY_SUPPORTS_ORDERBY, Boolean.toString(isUseOrderBy()),
			Boolean.toString(useOrderBy));
	// Each setter in this group announces old and new value first and then writes to the
	// DatabaseConfiguration.
	databaseConfiguration.setUseOrderBy(useOrderBy, true);
}

/**
 * query the driver if we should use parenthesises in joins
 *
 * @return true means use parenthesises
 */
public boolean isUseParenthesiseForJoin() {
	return databaseConfiguration.isUseParenthesiseForJoin();
}

/**
 * sets if we should use parenthesises in joins
 *
 * @param useParens true means use parenthesises
 */
public void setUseParenthesiseForJoin(boolean useParens) {
	DataSourceConfigurationManager.firePropertyChange(this, PROPERTY_USE_PARENTHESES_FOR_JOIN,
			Boolean.toString(isUseParenthesiseForJoin()), Boolean.toString(useParens));
	databaseConfiguration.setUseParenthesiseForJoin(useParens, true);
}

/**
 * query the driver if we should use lowercase quotes
 *
 * @return true means use lowercase quotes
 */
public boolean isUseQuoteLowerCase() {
	return databaseConfiguration.isUseQuoteLowerCase();
}

/**
 * sets if we should use lowercase quotes
 *
 * @param useLowerCase true means use lowercase quotes
 */
public void setUseQuoteLowerCase(boolean useLowerCase) {
	DataSourceConfigurationManager.firePropertyChange(this, PROPERTY_QUOTES_LOWER_CASE, Boolean.toString(isUseQuoteLowerCase()),
			Boolean.toString(useLowerCase));
	databaseConfiguration.setUseQuoteLowerCase(useLowerCase, true);
}

/**
 * query the driver if we should use SQL92 syntax
 *
 * @return true means use SQL92 syntax
 */
public boolean isUseSQL92syntax() {
	return databaseConfiguration.isUseSQL92syntax();
}

/**
 * sets if we should use SQL92 syntax
 *
 * @param useSQL92syntax true means use SQL92 syntax
 */
public void setUseSQL92syntax(boolean useSQL92syntax) {
	DataSourceConfigurationManager.firePropertyChange(this, PROPERTY_SUPPORTS_SQL92, Boolean.toString(isUseSQL92syntax()),
			Boolean.toString(useSQL92syntax));
	databaseConfiguration.setUseSQL92syntax(useSQL92syntax, false, true);
}

/**
 * query the driver if we should use Where Clause in select statements
 *
 * @return true means use WhereClause
 */
public boolean isUseWhereClause() {
	return databaseConfiguration.isUseWhereClause();
}

/**
 * sets if we should use Where Clause in select statements
 *
 * @param useWhereClause true means use WhereClause
 */
public void setUseWhereClause(boolean useWhereClause) {
	DataSourceConfigurationManager.firePropertyChange(this, PROPERTY_SUPPORTS_WHERE, Boolean.toString(isUseWhereClause()),
			Boolean.toString(useWhereClause));
	databaseConfiguration.setUseWhereClause(useWhereClause, true);
}

/**
 * query the token that should be used as alias delimiter
 *
 * @return a token that should be used as alias delimiter
 */
public String getAliasToken() {
	return databaseConfiguration.getAliasToken();
}

/**
 * sets the token that should used as alias delimiter
 *
 * @param aliasToken used as alias delimiter
 */
public void setAliasToken(String aliasToken) {
	DataSourceConfigurationManager.firePropertyChange(this, PROPERTY_ALIASTOKEN, getAliasToken(), aliasToken);
	databaseConfiguration.setAliasToken(aliasToken, true);
}

/**
 * query the driver if we should escape everything
 *
 * @return true means use escapes everywhere
 */
public boolean isUseEscapeEverything() {
	return databaseConfiguration.isUseEscapeEverything();
}

/**
 * sets if the database needs all escapes in query
 *
 * @param useEscapeEverything true if database need all escapes in query
 */
public void setUseEscapeEverything(boolean useEscapeEverything) {
	DataSourceConfigurationManager.firePropertyChange(this, PROPERTY_ESCAPE_EVERYTHING,
			Boolean.toString(isUseEscapeEverything()), Boolean.toString(useEscapeEverything));
	databaseConfiguration.setUseEscapeEverything(useEscapeEverything, true);
}

/**
 * returns the String used by the driver to quote identifies (field names and tablenames)
 *
 * @return String used by the driver to quote identifies (field names and tablenames)
 */
public String getIdentifierQuoteString() {
	return databaseConfiguration.getIdentifierQuoteString();
}

/**
 * @param identifierQuoteString the string to use for quoting
 */
public void setIdentifierQuoteString(String identifierQuoteString) {
	DataSourceConfigurationManager.firePropertyChange(this, PROPERTY_IDENTIFIER_QUOTE_STRING, getIdentifierQuoteString(), identifierQuoteString);
	databaseConfiguration.setIdentifierQuoteString(identifierQuoteString, true);
}

/**
 * @return Returns the className.
 */
public String getDriverClassname() {
	return driverClassname;
}

/**
 * @return Returns the className.
 */
public String getDatabaseClassname() {
	return databaseClassname;
}

/**
 * Sets the className.
 *
 * @param driverClassname The className to set.
 */
public void setDriverClassname(String driverClassname) {
	DataSourceConfigurationManager.firePropertyChange(this, PROPERTY_DRIVER_CLASSNAME, getDriverClassname(), driverClassname);
	this.driverClassname = driverClassname;
}

/**
 * Sets the className.
 *
 * @param databaseClassname The className to set.
 */
public void setDatabaseClassname(String databaseClassname) {
	DataSourceConfigurationManager.firePropertyChange(this, PROPERTY_DATABASE_CLASSNAME, getDatabaseClassname(), databaseClassname);

	if (databaseClassname == null) {
		this.databaseClassname = "";
	} else {
		this.databaseClassname = databaseClassname;
	}
}

/**
 * Returns the name of thsi configuration.
 *
 * @return the name of thsi configuration.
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
 * Returns the url.
 *
 * @return Returns the url.
 */
public String getUrl() {
	return url;
}

/**
 * Sets the url.
 *
 * @param url The url to set.
 */
public void setUrl(String url) {
	DataSourceConfigurationManager.firePropertyChange(this, PROPERTY_URL, getUrl(), url);
	this.url = url;
}

/**
 * Returns the properties of this Configuration.
 *
 * @return The properties of this Configuration.
 */
public Properties getProperties() {
	// The result is a fresh table: the driver properties plus every dedicated field and SQL flag
	// written back under its property key, with null quote string or alias token stored as "".
	Properties props = (Properties)driverProperties.clone();
	props.put(PROPERTY_DRIVER_CLASSNAME, driverClassname);
	props.put(PROPERTY_DATABASE_CLASSNAME, databaseClassname);
	props.put(PROPERTY_DRIVER_LIBRARY, driverLibrary);
	props.put(PROPERTY_URL, url);
	props.put(PROPERTY_CATALOG, catalog);

	props.put(PROPERTY_SAVE_PASSWORD, savePassword ? "true" : "false"); //$NON-NLS-1$
	props.put(PROPERTY_SUPPORTS_SQL92, databaseConfiguration.isUseSQL92syntax() ? "true" : "false"); //$NON-NLS-1$
	props.put(PROPERTY_SUPPORTS_ORDERBY, databaseConfiguration.isUseOrderBy() ? "true" : "false");
	props.put(PROPERTY_SUPPORTS_WHERE, databaseConfiguration.isUseWhereClause() ? "true" : "false");
	props.put(PROPERTY_USE_PARENTHESES_FOR_JOIN,
			databaseConfiguration.isUseParenthesiseForJoin() ? "true" : "false");
	props.put(PROPERTY_QUOTES_LOWER_CASE, databaseConfiguration.isUseQuoteLowerCase() ? "true" : "false");
	props.put(PROPERTY_IDENTIFIER_QUOTE_STRING,
			databaseConfiguration.getIdentifierQuoteString() != null ? databaseConfiguration.getIdentifierQuoteString()
					: ""); //$NON-NLS-1$
	props.put(PROPERTY_ALIASTOKEN,
			databaseConfiguration.getAliasToken() != null ? databaseConfiguration.getAliasToken() : ""); //$NON-NLS-1$
	props.put(PROPERTY_ESCAPE_EVERYTHING,
			databaseConfiguration.isUseEscapeEverything() ? "true" : "false"); //$NON-NLS-1$
	return props;
}

Properties getConfigProperties() {
	return getProperties();
}

/**
 * Gets all properties but not default.
 *
 * @return all properties that are not Configuration specific.
 */
public String[] getDriverSpecificProperties() {
	Object[] lookup = driverProperties.keySet().toArray();
	String[] strings = new String[lookup.length];
	for (int i = 0; i < strings.length; i++) {
		strings[i] = lookup[i].toString();
	}
	return strings;
}

/**
 * returns properties with the given name or a empty String if the property does not exists.
 *
 * @param key property name
 * @return property value or a empty String
 */
public String getProperty(String key) {
	// Driver properties win over keys of the same name in the full table built by getProperties();
	// a key found nowhere gives "".
	String prop = driverProperties.getProperty(key);
	if (prop != null) {
		return prop;
	}
	return getProperties().getProperty(key, ""); //$NON-NLS-1$
}

/**
 * @return Returns the catalog.
 */
public String getCatalog() {
	return catalog;
}

/**
 * Sets the catalog.
 *
 * @param catalog The catalog to set.
 */
public void setCatalog(String catalog) {
	// Null becomes "" before the event fires, so listeners see the stored value.
	if (catalog == null) {
		catalog = "";
	}
	DataSourceConfigurationManager.firePropertyChange(this, PROPERTY_CATALOG, getCatalog(), catalog);
	this.catalog = catalog;
}

/**
 * @return Returns the user.
 */
public String getUser() {
	return driverProperties.getProperty(PROPERTY_USER, ""); //$NON-NLS-1$
}

/**
 * Sets the user.
 *
 * @param user The user to set.
 */
public void setUser(String user) {
	if (user == null) {
		user = "";
	}
	DataSourceConfigurationManager.firePropertyChange(this, PROPERTY_USER, getUser(), user);
	driverProperties.setProperty(PROPERTY_USER, user);
}

/**
 * @return Returns the pass.
 */
public String getPassword() {
	return driverProperties.getProperty(PROPERTY_PASSWORD, ""); //$NON-NLS-1$
}

/**
 * Sets the pass.
 *
 * @param password The pass to set.
 */
public void setPassword(String password) {
	if (password == null) {
		password = "";
	}
	DataSourceConfigurationManager.firePropertyChange(this, PROPERTY_PASSWORD, getPassword(), password);
	driverProperties.setProperty(PROPERTY_PASSWORD, password);
}

public void setSavePassword(boolean savePassword) {
	this.savePassword = savePassword;
}

public boolean isSavePassword() {
	return savePassword;
}

/**
 * Returns whether user/pwd fields are needed for this configuration.
 */
public boolean isNeedPassword() {
	// Without a matching driver style a password is assumed to be needed; otherwise only when the
	// style lists a property named "password".
	DriverStyle dvs = DriverStyleRegistry.getInstance(Locale.getDefault()).findBestDriver(this);
	if (dvs == null) {
		return true;
	}
	for (int k = 0; k < dvs.getPropertyCount(); k++) {
		if (PROPERTY_PASSWORD.equals(dvs.getProperty(k).getName())) {
			return true;
		}
	}
	return false;
}

/**
 * @return Returns the driverLibrary.
 */
public String getDriverLibrary() {
	return driverLibrary != null ? driverLibrary : ""; //$NON-NLS-1$
}

/**
 * @param driverLibrary The driverLibrary to set.
 */
public void setDriverLibrary(String driverLibrary) {
	// A non-empty library path is added to the shared updateable class loader at once, so its
	// driver classes can be loaded right after it is set.
	this.driverLibrary = driverLibrary;

	String dl = getDriverLibrary();
	if (dl.length() != 0) {
		ClassLoader classloader = BaseUtils.getUpdateableClassLoader();
		((UpdateableClassLoader)classloader).addUrlOrPath(dl);
	}
}

/**
 * saves this DataSourceConfiguration at the given servername
 *
 * @param serverName server name where the DataSourceConfiguration should be stored
 */
public void save(int serverName) throws java.lang.SecurityException {
	// The library path is added to the class loader again before saving, so drivers from it load
	// even when the field was set without setDriverLibrary().
	String dl = getDriverLibrary();
	if (dl.length() > 0) {
		((UpdateableClassLoader)BaseUtils.getUpdateableClassLoader()).addUrlOrPath(dl);
	}
	DataSourceConfigurationManager.saveDataSourceConfiguration(this, serverName);
}

/**
 * Gibt das konkrete Treiberobjekt mit Klasse driverClass zurück. Prüft dazu erst, ob ein Treiber
 * dieser Klasse schon beim DriverManager angemeldet ist, benutzt diesen dann. Wenn nicht, dann wird eines erzeugt.
 *
 * @param driverClass die Klasse, z.B. "com.ddtek.jdbc.oracle.OracleDriver" oder
 *        "sun.jdbc.odbc.jdbcOdbcDriver"
 * @return das konkrete Treiberobjekt oder null
 */
public static Driver getDriverObject(Class driverClass) {
	// An instance already registered with the DriverManager is reused if its class name matches;
	// only otherwise is a new one created. Any failure to create it gives null.
	Enumeration enu = DriverManager.getDrivers();
	while (enu.hasMoreElements()) {
		Driver d = (Driver)enu.nextElement();
		if (d.getClass().getName().equals(driverClass.getName())) {
			return d;
		}
	}
	try {
		return (Driver)driverClass.newInstance();
	} catch (Throwable thr) {
		return null;
	}
}

/**
 * Gibt das im Pfad gefundene, konkrete Treiberobjekt mit Klasse driverClass zurück. Prüft dazu erst, ob ein Treiber
 * dieser Klasse schon beim DriverManager angemeldet ist, benutzt diesen dann. Wenn nicht, dann wird eines erzeugt.
 *
 * @param driverClass der Klassenname, z.B. "com.ddtek.jdbc.oracle.OracleDriver" oder
 *        "sun.jdbc.odbc.jdbcOdbcDriver"
 * @return das konkrete Treiberobjekt oder null
 */

public static Driver getDriverObject(String driverClass) {
	try {
		// The class is looked up through the updateable class loader, so drivers from added
		// library paths are found; any failure gives null.
		return getDriverObject(BaseUtils.getUpdateableClassLoader().loadClass(driverClass));
	} catch (Throwable thr) {
		return null;
	}
}

/**
 * Checkt die Konnektion. Prüft, ob in den Einstellungen gültige Parameter stehen. Prüft, ob die Verbindung sich dann
 * wirklich aufbauen läßt. Wenn alles ok ist, dann geben wir null zurück, ansonsten wird eine Exception geworfen.
 *
 * @return null
 */
public String checkConnection() throws Throwable {
	validate();
	return null;
}

/**
 * Prüft, ob sich mit der Treiberklasse und der URL eine Verbindung aufbauen lässt. Ist keine Treiberklasse
 * angegeben, dann wird nur die Datenbankklasse instanziiert.
 *
 * @throws ClassNotFoundException
 * @throws InstantiationException
 * @throws IllegalAccessException
 * @throws SQLException
 * @throws ReportException if the driver does not accept the URL
 */
public void validate() throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException,
		ReportException {
	String driverClassname = getDriverClassname();
	Driver drv = null;
	if ((driverClassname != null) && (driverClassname.trim().length() != 0)) {
		// Each call creates a new driver instance and registers it with the DriverManager.
		drv = (Driver)BaseUtils.classForName(driverClassname).newInstance();
		DriverManager.registerDriver(drv);

		Properties props = getProperties();
		// Placeholders are filled from props, and the values used are taken out of props before
		// connecting.
		String newUrl = adaptUrl(getUrl(), props);
		String[] keys = props.keySet().toArray(new String[props.size()]);
		// Properties with empty values are left out, so the driver never receives entries such as
		// an empty user or password.
		for (int i = 0; i < keys.length; i++) {
			String key = props.getProperty(keys[i]);
			if ((key == null) || (key.length() == 0)) {
				props.remove(keys[i]);
			}
		}

		if (drv != null) {
			Connection conn = drv.connect(newUrl, props);
			// A null connection means the driver does not accept this URL, which is raised as
			// PM_InvalidDrvUrl.
			if (conn == null) {
				throw ReportExceptionFactory.createReportException(ErrorCode.PM_InvalidDrvUrl, new Object[]{
						newUrl, driverClassname});
			}
			conn.close();
		}
	} else {
		// Without a driver class, creating the database class is the only check made.
		BaseUtils.classForName(getDatabaseClassname()).newInstance();
	}
}

/**
 * Replaces the {name} placeholders of the url with the matching properties and removes the used properties.
 *
 * @param url the url with placeholders
 * @param props the properties to insert
 * @return the adapted url
 */
public static String adaptUrl(String url, Properties props) {
	// URLs haben den Ausdruck {...} => Dieser wird durch props ersetzt....
	// Beispiel: {driver}:{file}
	int start = 0;
	// Example: "{driver}:{file}" with driver=odbc and file=a.db gives "odbc:a.db", and both keys
	// are removed from props. A replaced value is scanned again from the same start, so braces
	// inside it are expanded too.
	while (url.indexOf('{', start) != -1) {
		if (BaseUtils.isDebug()) {
			BaseUtils.debug("[DataSourceConfiguration] adapt driver URL. " + url); //$NON-NLS-1$
		}
		int idx1 = url.indexOf('{', start);
		int idx2 = url.indexOf('}', start);
		// Stops when the next '}' lies before the next '{', or when no '}' follows at all (-1), so
		// the rest of the URL is left unchanged.
		if (idx1 > idx2) {
			break;
		}
		String varname = url.substring(idx1 + 1, idx2);
		String val = props.getProperty(varname);
		if (val != null) {
			if (BaseUtils.isDebug()) {
				BaseUtils.debug("[DataSourceConfiguration] adapt driver URL. replace \"{" //$NON-NLS-1$
						+ varname + "}\" with \"" + val + "\""); //$NON-NLS-1$ //$NON-NLS-2$
			}
			props.remove(varname);
			url = url.substring(0, idx1) + val + url.substring(idx2 + 1, url.length());
			continue;
		}
		// An unknown name stays in the URL as written, and the scan goes on after its '}'.
		start = idx2 + 1;
	}

	return url;
}

public void setValidationQuery(String url) {
	driverProperties.put(PROPERTY_VALIDATION_QUERY, url);
}

public String getValidationQuery() {
	return driverProperties.getProperty(PROPERTY_VALIDATION_QUERY);
}

/**
 * {@inheritDoc}
 */
public int compareTo(Object obj) {
	// Comparison by name only; an argument of another type throws ClassCastException.
	return configurationName.compareTo(((DataSourceConfiguration)obj).configurationName);
}

void setQuiet(boolean quiet) {
	databaseConfiguration.setQuiet(quiet);
}

/**
 * This ID identifies the internal datasource used in layout sample data.
 *
 * @return true if the ID identifies the internal datasource used in layout sample data.
 */
public boolean isLayoutDataSource() {
	// True when the name is a suffix of "LayoutDatasource", which includes an empty name.
	return "LayoutDatasource".endsWith(configurationName);
}

}
