/*
 * Preconfigures datasources during setup from four arguments: scope name, configuration name,
 * language code and install directory. run builds a class path from the core and driver jars under
 * the install directory plus CCLnF.jar in setup_tmp. importConfiguration then sets the default
 * locale, installs a URLClassLoader over those jars and queues the remaining work on the Swing
 * event thread. That task first writes putDll's driver table into the named configuration, then
 * reflectively runs the import checker's checkForDLLs on it. Because the task is queued with
 * invokeLater, run returns before it executes, and its failures are only logged.
 */
package com.inet.setup.processing;

import com.inet.classloader.LoaderUtils;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.setup.Constants;
import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.izforge.izpack.util.Debug;

import java.awt.HeadlessException;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.prefs.BackingStoreException;

import javax.swing.SwingUtilities;

/**
 * Preconfigs the datasources during setup.
 */
public class ProcessingImportDatasources {
	private AbstractUIProcessHandler handler;

	/**
	 * Created in run before the task is queued, and used both by run and by the event-thread task.
	 */
	private ProcessingLogger logger;

	public void run(AbstractUIProcessHandler abshandler, String[] args) {
		handler = abshandler;
		this.logger = new ProcessingLogger(abshandler);
		Debug.log("[CONFIG_CMD] START CONFIG");
		Debug.log(Arrays.asList(args));
		String scopeName = args[0];
		String configName = args[1];
		String locale = args[2];
		String installDir = args[3];
		// These relative folders are joined to installDir, which first gets a trailing separator.
		// For example, /opt/app becomes /opt/app/ and core/ClearReports.jar then lands inside it.
		String driverDir = "lib" + File.separator + "driver" + File.separatorChar;
		String coreDir = "core" + File.separatorChar;
		String tempDir = "setup_tmp" + File.separatorChar;
		if (!installDir.endsWith(File.separator)) {
			installDir = installDir + File.separator;
		}
		List<URL> urlList = new ArrayList<URL>();
		// File.toURI does not check that a file exists, so missing jars still get URLs. An
		// exception here stops adding the remaining jars but keeps those already added, and the
		// import goes on.
		try {
			File f = new File(installDir + coreDir + "ClearReports.jar");
			urlList.add(f.toURI().toURL());
			f = new File(installDir + coreDir + "RemoteGUI.jar");
			urlList.add(f.toURI().toURL());
			f = new File(installDir + coreDir + "CCLib.jar");
			urlList.add(f.toURI().toURL());
			f = new File(installDir + driverDir + "Oranxo.jar");
			urlList.add(f.toURI().toURL());
			f = new File(installDir + driverDir + "Merlia.jar");
			urlList.add(f.toURI().toURL());
			f = new File(installDir + driverDir + "Fositex.jar");
			urlList.add(f.toURI().toURL());
			f = new File(installDir + driverDir + "mysql-connector-java.jar");
			urlList.add(f.toURI().toURL());
			f = new File(installDir + driverDir + "Syto.jar");
			urlList.add(f.toURI().toURL());
			f = new File(installDir + driverDir + "smallsql.jar");
			urlList.add(f.toURI().toURL());
			f = new File(installDir + driverDir + "LayoutJDBCDriver.jar");
			urlList.add(f.toURI().toURL());
			f = new File(installDir + tempDir + "CCLnF.jar");
			urlList.add(f.toURI().toURL());
		} catch (Exception e) {
			Debug.error(e);
		}
		final int scope = Constants.getScopeValue(scopeName);
		try {
			// importConfiguration only queues the reflective work, so errors from that work are
			// caught inside the queued task rather than here. A HeadlessException is only printed;
			// the other exceptions also go to the installer output.
			importConfiguration(configName, locale, urlList, scope);
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			Debug.error(e);
			logger.printTrace(e);
		} catch (InstantiationException e) {
			Debug.error(e);
			logger.printTrace(e);
		} catch (IllegalAccessException e) {
			Debug.error(e);
			logger.printTrace(e);
		} catch (InvocationTargetException e) {
			Debug.error(e);
			logger.printTrace(e);
		}

	}

	private void importConfiguration(final String configName, String locale, List<URL> urlList, final int scope)
			throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
			HeadlessException {
		// Builds a lookup from column 0 to column 1 of each Constants.LANG_CODES row, which turns
		// the locale argument into the language passed to Locale.
		HashMap<String, String> iso3Toiso2 = new HashMap<String, String>(32);
		for (int i = 0; i < Constants.LANG_CODES.length; i++) {
			iso3Toiso2.put(Constants.LANG_CODES[i][0], Constants.LANG_CODES[i][1]);
		}
		// A code missing from the table yields null, and the Locale constructor then throws
		// NullPointerException, which none of run's catch blocks handle.
		Locale.setDefault(new Locale(iso3Toiso2.get(locale)));
		// No parent loader is given, so the loader uses the default parent and adds the listed
		// jars on top of it.
		final URLClassLoader ucl = URLClassLoader.newInstance(urlList.toArray(new URL[urlList.size()]));
		// The loader is set here for the calling thread and again inside the task, because the
		// task runs on the event dispatch thread, which has its own context class loader.
		Thread.currentThread().setContextClassLoader(ucl);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setContextClassLoader(ucl);
				try {
					// Runs before the checker so that the configuration fetched below already
					// holds the driver entries written by putDll.
					putDll(scope, configName);

					// The checker is reached only by name and reflection. Its (boolean, int,
					// String, String) constructor gets false, the scope, the configuration name
					// and an empty string, and then checkForDLLs is called with the Configuration.
					Class<?> loadClass = LoaderUtils.classForName("com.inet.report.config.gui.swing.ConfigurationImportChecker");
					Constructor<?> constructor = loadClass
							.getConstructor(new Class[] { boolean.class, int.class, String.class, String.class });
					Object newInstance = constructor.newInstance(new Object[] { false, scope, configName, "" });
					Method checkForDll = loadClass.getMethod("checkForDLLs", Configuration.class);
					ConfigurationManager instance = ConfigurationManager.getInstance();
					Configuration configuration = instance.get(scope, configName);
					// When no configuration exists for this scope and name, the checker is still
					// built, but checkForDLLs is not called.
					if (configuration != null) {
						checkForDll.invoke(newInstance, configuration);
					}
				} catch (ClassNotFoundException e1) {
					Debug.error(e1);
					logger.printTrace(e1);
				} catch (SecurityException e) {
					Debug.error(e);
					logger.printTrace(e);
				} catch (NoSuchMethodException e) {
					Debug.error(e);
					logger.printTrace(e);
				} catch (IllegalArgumentException e) {
					Debug.error(e);
					logger.printTrace(e);
				} catch (InstantiationException e) {
					Debug.error(e);
					logger.printTrace(e);
				} catch (IllegalAccessException e) {
					Debug.error(e);
					logger.printTrace(e);
				} catch (InvocationTargetException e) {
					Debug.error(e);
					logger.printTrace(e);
				}
			}
		});
	}

	/**
	 * Fills a fixed table of configuration entries and writes all of them into the configuration
	 * for scope and confName. Keys ending in .dll map a library name to a comma-separated list of
	 * datasource ids. The other keys are <id>.driver, .url, .class, .alias, .supportsSQL92syntax
	 * or .supportsParenthesiseInJoin. For example, pdssql.dll lists sql7 and sql, and sql7 gets
	 * driver com.inet.tds.TdsDriver and url jdbc:inetdae7:{0}?database={1}.
	 */
	private void putDll(int scope, String confName) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pdsodbc.dll", "odbc_sun");
		map.put("pdsmon.dll", "ado_ms,ado_sun");
		map.put("pdssql.dll", "sql7,sql");
		map.put("pdsora7.dll", "oracle_inet,oracle");
		map.put("pdsifmx.dll", "informix_merant,informix");
		map.put("pdssyb10.dll", "sybase_inet,sybase");
		map.put("pdsdb2.dll", "db2_inet,db2,db2_sql,db2_net,as400");
		map.put("pdscsv.dll", "csv");
		map.put("interbase.dll", "interbase");
		map.put("core.dll", "core");
		map.put("mysql.dll", "mysql");
		map.put("polite.dll", "polite");
		map.put("postgresql.dll", "postgre,postgres");
		map.put("sapdb.dll", "sapdb");
		map.put("xml.dll", "xml");
		map.put("hypersonic.dll", "hsql");
		map.put("pervasive.dll", "pervasive");
		map.put("derby.dll", "derby,derbyEmbedded");
		map.put("fourd.dll", "fourd");

		// URL values are stored with their numbered placeholders such as {0} and {1} unfilled. Not
		// every id has every key; polite, for example, has no .class or .alias.
		map.put("odbc_sun.driver", "sun.jdbc.odbc.JdbcOdbcDriver");
		map.put("odbc_sun.url", "jdbc:odbc:{0}");
		map.put("odbc_sun.class", "com.inet.report.DatabaseOdbc");
		map.put("odbc_sun.alias", "AS");

		map.put("ado_ms.driver", "com.ms.jdbc.odbc.JdbcOdbcDriver");
		map.put("ado_ms.url", "jdbc:odbc:{0}");
		map.put("ado_ms.class", "com.inet.report.DatabaseOdbc");
		map.put("ado_ms.alias", "AS");

		map.put("ado_sun.driver", "sun.jdbc.odbc.JdbcOdbcDriver");
		map.put("ado_sun.url", "jdbc:odbc:{0}");
		map.put("ado_sun.class", "com.inet.report.DatabaseOdbc");
		map.put("ado_sun.alias", "AS");

		map.put("polite.driver", "oracle.lite.poljdbc.POLJDBCDriver");
		map.put("polite.url", "jdbc:polite:{0}");

		map.put("oracle_inet.driver", "com.inet.ora.OraDriver");
		map.put("oracle_inet.url", "jdbc:inetora:{0}");
		map.put("oracle_inet.class", "com.inet.report.DatabaseOracle");

		map.put("oracle.driver", "oracle.jdbc.driver.OracleDriver");
		map.put("oracle.url", "jdbc:oracle:thin:@{0}");
		map.put("oracle.class", "com.inet.report.DatabaseOracle");

		map.put("sql7.driver", "com.inet.tds.TdsDriver");
		map.put("sql7.url", "jdbc:inetdae7:{0}?database={1}");
		map.put("sql7.class", "com.inet.report.DatabaseSqlServer");

		map.put("sql.driver", "com.inet.tds.TdsDriver");
		map.put("sql.url", "jdbc:inetdae:{0}?database={1}");
		map.put("sql.class", "com.inet.report.DatabaseSqlServer");

		map.put("csv.driver", "com.inet.csv.CsvDriver");
		map.put("csv.url", "jdbc:csv:{0}");
		map.put("csv.supportsSQL92syntax", "false");

		map.put("informix.driver", "com.informix.jdbc.IfxDriver");
		map.put("informix.url", "jdbc:informix-sqli://{0}/{1}:informixserver={0}");
		map.put("informix.class", "com.inet.report.DatabaseInformix");
		map.put("informix.supportsSQL92syntax", "true");

		map.put("informix_merant.driver", "com.merant.datadirect.jdbc.informix.InformixDriver");
		map.put("informix_merant.url", "jdbc:merant:informix://{0};DatabaseName={1}");
		map.put("informix_merant.class", "com.inet.report.DatabaseInformix");
		map.put("informix_merant.supportsSQL92syntax", "true");

		map.put("sybase_inet.driver", "com.inet.syb.SybDriver");
		map.put("sybase_inet.url", "jdbc:inetsyb:{0}?database={1}");
		map.put("sybase_inet.class", "com.inet.report.DatabaseSybase");
		map.put("sybase_inet.supportsSQL92syntax", "true");

		map.put("sybase.driver", "com.sybase.jdbc.SybDriver");
		map.put("sybase.url", "jdbc:sybase:Tds:{0}/{1}");
		map.put("sybase.class", "com.inet.report.DatabaseSybase");
		map.put("sybase.supportsSQL92syntax", "true");

		map.put("db2.driver", "COM.ibm.db2.jdbc.app.DB2Driver");
		map.put("db2.url", "jdbc:db2:{1}");

		map.put("db2_sql.driver", "ibm.sql.DB2Driver");
		map.put("db2_sql.url", "jdbc:db2:{1}");

		map.put("db2_net.driver", "COM.ibm.db2.jdbc.net.DB2Driver");
		map.put("db2_net.url", "jdbc:db2://{0}/{1}");

		// Entry order does not matter because the values go into a HashMap, so this db2 flag
		// placed among the as400 lines still applies to id db2.
		map.put("db2.supportsSQL92syntax", "true");
		map.put("as400.driver", "com.ibm.as400.access.AS400JDBCDriver");
		map.put("as400.url", "jdbc:as400:{1}");
		map.put("as400.supportsSQL92syntax", "true");

		map.put("db2_inet.driver", "com.inet.drda.DRDADriver");
		map.put("db2_inet.url", "jdbc:inetdb2:{0}?database={1}");
		map.put("db2_inet.supportsSQL92syntax", "true");

		map.put("postgre.driver", "postgresql.Driver");
		map.put("postgre.url", "jdbc:postgresql://{0}/{1}");
		map.put("postgre.supportsSQL92syntax", "true");

		map.put("postgres.driver", "org.postgresql.Driver");
		map.put("postgres.url", "jdbc:postgresql://{0}/{1}");
		map.put("postgres.supportsSQL92syntax", "true");
		map.put("postgres.class", "com.inet.report.DatabasePostgreSql");

		map.put("mysql.driver", "com.mysql.jdbc.Driver");
		map.put("mysql.url", "jdbc:mysql://{0}/{1}");
		map.put("mysql.supportsSQL92syntax", "true");

		map.put("sapdb.driver", "com.sap.dbtech.jdbc.DriverSapDB");
		map.put("sapdb.url", "jdbc:sapdb://{0}/{1}");
		map.put("sapdb.class", "com.inet.report.DatabaseSAPDB");
		map.put("sapdb.supportsSQL92syntax", "true");

		map.put("interbase.driver", "interbase.interclient.Driver");
		map.put("interbase.url", "jdbc:interbase://{0}/{1}");
		map.put("interbase.supportsSQL92syntax", "false");

		map.put("xml.driver", "com.sunopsis.jdbc.driver.xml.SnpsXmlDriver");
		map.put("xml.url", "jdbc:snps:xml?ro=true&{1}");
		map.put("xml.supportsSQL92syntax", "true");
		map.put("xml.supportsParenthesiseInJoin", "false");
		map.put("hsql.driver", "org.hsqldb.jdbcDriver");
		map.put("hsql.url", "jdbc:hsqldb:hsql://{0}");
		map.put("hsql.alias", "AS");
		map.put("hsql.supportsSQL92syntax", "true");

		map.put("pervasive.driver", "com.pervasive.jdbc.v2.Driver");
		map.put("pervasive.url", "jdbc:pervasive://{0}/{1}");
		map.put("pervasive.supportsSQL92syntax", "true");

		map.put("derbyEmbedded.driver", "org.apache.derby.jdbc.EmbeddedDriver");
		map.put("derbyEmbedded.url", "jdbc:derby:{1}");

		map.put("derby.driver", "org.apache.derby.jdbc.ClientDriver");
		map.put("derby.url", "jdbc:derby://{0}/{1}");

		map.put("fourd.driver", "com.fourd.jdbc.DriverImpl");
		map.put("fourd.url", "jdbc:4d:{0}");
		map.put("core.class", "com.inet.report.DatabaseCore");

		ConfigurationManager configurationManager = ConfigurationManager.getInstance();
		Configuration configuration = configurationManager.get(scope, confName);
		// If no configuration exists for scope and confName, nothing is written. Otherwise each
		// put replaces any existing value under the same key, so running the setup again rewrites
		// the same entries.
		if (configuration != null) {
			Set<String> keySet = map.keySet();
			for (String key : keySet) {
				configuration.put(key, map.get(key));
			}
			try {
				// flush persists the puts. A BackingStoreException is only logged and printed, and
				// the import carries on.
				configuration.flush();
			} catch (BackingStoreException e) {
				Debug.error(e);
				e.printStackTrace();
			}
		}
	}
}
