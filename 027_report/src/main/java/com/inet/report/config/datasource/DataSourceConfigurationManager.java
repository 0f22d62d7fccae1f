package com.inet.report.config.datasource;

import com.inet.report.ReportException;
import com.inet.report.ReportLogger;
import com.inet.report.config.datasource.swing.DataSourceDialog;
import com.inet.report.config.datasource.swing.DataSourceManagerDialog;
import com.inet.report.config.datasource.swing.DataSourceStoreDialog;
import com.inet.report.list.ObjectList;

import java.awt.Frame;
import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Does the management for available DataSourceConfigurations. It offers methods
 * for accessing (read and store) data source configurations from and to the system, the user and a temporary
 * preference tree.
 */
public class DataSourceConfigurationManager {

	/**
	 * Created on the first addDataSourceConfigurationListener call. Every notify loop checks it
	 * for null before use.
	 */
	private static ObjectList listeners = null;
	
	/** prefernces scope (root) value for system scope. */
	public static final int SYSTEM_PREFERENCES = 1;

	/** prefernces scope (root) value for user scope. */
	public static final int USER_PREFERENCES = 2;

	/** preferences scope (root) for all scopes. */
	public static final int ALL_PREFERENCES = 3;

	/**
	 * preferences scope (root) value for a temporary preference tree. This value is only used to save
	 * DataSouceConfigurations which are useful only during the same java session. As there is no
	 * mean of storing these values, they won't be shown between sessions.
	 */
	public static final int TEMPORARY_PREFERENCES = 4;
	/**
	 * These are name-to-configuration maps, one per scope. The system and user maps mirror the
	 * preference nodes, while the temporary map lives only in memory.
	 */
	private static HashMap systemConfigs = null;

	private static HashMap userConfigs = null;

	private static HashMap temporaryConfigs = null;

	/**
	 * This is a derived view of the three scope maps. refreshCombinedMap rebuilds it from scratch
	 * after every change, and nothing writes to it directly.
	 */
	private static volatile HashMap allConfigs = new HashMap();

	static {
		// Each scope is read in its own try block. A preference store that throws, for example
		// with a SecurityException, leaves only that scope empty instead of failing class
		// initialization.
		try {
			systemConfigs = readConfigurations(SYSTEM_PREFERENCES);
		} catch (Throwable t) {
			if (ReportLogger.isDebug())
				ReportLogger.printStackTrace(t);
			systemConfigs = new HashMap();
		}
		try {
			userConfigs = readConfigurations(USER_PREFERENCES);
		} catch (Throwable t) {
			if (ReportLogger.isDebug())
				ReportLogger.printStackTrace(t);
			userConfigs = new HashMap();
		}
		// All three maps must be non-null before refreshCombinedMap runs, because it copies each
		// of them.
		temporaryConfigs = new HashMap();

		refreshCombinedMap();
	}

	/**
	 * private constructor ensures that noone instanciates this class directly.
	 */
	private DataSourceConfigurationManager() {
	}

	/**
	 * returns the configuration map for a preference scope.
	 * 
	 * @param preferenceScope
	 *            the preference scope to get to map for, must be one of USER_, SYSTEM_, ALL_ or
	 *            TEMPORARY_PREFERENCES.
	 * @return the preferences data, never null.
	 * @throws IllegalArgumentException
	 *             if the scope is unknown.
	 */
	private static HashMap scopeMap(final int preferenceScope) {
		// This returns the live map, not a copy. Callers in this class only copy its keys or
		// values out.
		HashMap result = null;
		switch (preferenceScope) {
		case SYSTEM_PREFERENCES:
			result = systemConfigs;
			break;
		case USER_PREFERENCES:
			result = userConfigs;
			break;
		case ALL_PREFERENCES:
			result = allConfigs;
			break;
		case TEMPORARY_PREFERENCES:
			result = temporaryConfigs;
			break;
		default:
			throw new IllegalArgumentException(String.valueOf(preferenceScope));
		}

		return result;
	}

	/**
	 * return an unique name for a configuration. This is merely a convenience function and can be used
	 * to avoid the explicit checks for an equal already existing name when saving to a configuration.
	 * 
	 * @param name
	 *            used to base the unique name on.
	 * @return an unused name, based on the name if possible. Otherwise an appended number.
	 */
	public static String getUniqueName(final String name, final int preferenceScope) {
		// This is the suffix counter, so the first suffixed candidate tried is " (1)".
		int ext = 1;
		String nameTemp = name;

		// Names are capped at 80 characters before trimming, so the final base can be shorter than
		// 80.
		if (name.length() > 80)
			nameTemp = nameTemp.substring(0, 80);

		// When no configuration of that name exists in the scope, the trimmed base name is
		// returned unchanged. A null name throws NullPointerException at the length check.
		String result = nameTemp = nameTemp.trim();

		// The lookup goes through getDataSourceConfiguration. ALL_PREFERENCES therefore tests
		// against the combined map, and an unknown scope throws IllegalArgumentException.
		while (getDataSourceConfiguration(result, preferenceScope) != null) {
			String ending = " (" + ext + ")";
			// The base is shortened so that base plus suffix stays within 80. For example, a
			// 78-character base with " (1)" is cut to 76, giving an 80-character result. nameTemp
			// keeps the cut, so later suffixes can only shorten it further.
			if ((nameTemp.length() + ending.length()) > 80)
				nameTemp = nameTemp.substring(0, 80 - ending.length());
			result = nameTemp + ending;
			ext++;
		}
		return result;
	}

	/**
	 * Returns all names of available <code>DataSourceConfiguration</code>s of all scopes. Guarantees
	 * to return a non-<code>null</code> array.
	 * 
	 * @return configurationNames all configuration names in an array, never null, empty if no values
	 *         exist.
	 */
	public static String[] getDataSourceConfigurationNames() {
		return getDataSourceConfigurationNames(ALL_PREFERENCES);
	}

	/**
	 * @param preferenceScope
	 *            determine which configuration(s) to take into account, must be one of
	 *            USER_PREFERENCES, SYSTEM_PREFERENCES, ALL_PREFERENCES or TEMPORARY_PREFERENCES.
	 * @throws IllegalArgumentException
	 *             if value of <code>preferenceScope</code> is unknown.
	 * @return configurationNames all configuration names in an array, never null, empty if
	 *         <code>preferenceScope</code> reveals none.
	 */
	public static String[] getDataSourceConfigurationNames(final int preferenceScope) {
		HashMap configurations = null;
		try {
			configurations = scopeMap(preferenceScope);
		} catch (IllegalArgumentException iae) {
			throw new IllegalArgumentException(
					"[DataSourceConfigurationManager - getDataSourceConfigurationNames(int)] "
							+ "Invalid value for parameter 'preferenceScope'");
		}
		
		// The order follows HashMap iteration and is unspecified.
		String[] result = new String[configurations.size()];
		configurations.keySet().toArray(result);

		return result;
	}

	/**
	 * Returns all <code>DataSourceConfiguration</code>s of a scope. Guarantees to return
	 * a non-<code>null</code> array.
	 * 
	 * @param preferenceScope
	 *            determine which configuration(s) to take into account, must be one of
	 *            USER_PREFERENCES, SYSTEM_PREFERENCES, ALL_PREFERENCES or TEMPORARY_PREFERENCES.
	 * @throws IllegalArgumentException
	 *             if value of <code>preferenceScope</code> is unknown.
	 * @return a DataSourceConfiguration array, never null, empty if no values exist.
	 */
	public static DataSourceConfiguration[] getDataSourceConfigurations(final int preferenceScope) {
		HashMap configurations = null;
		try {
			configurations = scopeMap(preferenceScope);
		} catch (IllegalArgumentException iae) {
			throw new IllegalArgumentException(
					"[DataSourceConfigurationManager - getDataSourceConfigurations(int)] "
							+ "Invalid value for parameter 'preferenceScope'");
		}
		
		DataSourceConfiguration[] result = new DataSourceConfiguration[configurations.size()];
		configurations.values().toArray(result);

		return result;
	}

	/**
	 * Returns the <code>DataSourceConfiguration</code> with the specified
	 * <code>configurationName</code>. If preferenceScope is ALL_PREFERENCES the user preferences
	 * will be taken in prio.
	 * 
	 * @param configurationName
	 *            the textual description.
	 * @param preferenceScope
	 *            determine which configuration(s) to take into account, must be one of
	 *            USER_PREFERENCES, SYSTEM_PREFERENCES, ALL_PREFERENCES or TEMPORARY_PREFERENCES.
	 * @throws IllegalArgumentException
	 *             if value of <code>preferenceScope</code> is unknown.
	 * @return the DataSourceConfiguration or null if it wasn't found.
	 */
	public static DataSourceConfiguration getDataSourceConfiguration(final String configurationName,
			final int preferenceScope) {
		// With ALL_PREFERENCES the combined map answers. For a name present in several scopes,
		// temporary wins over user and user wins over system, following the putAll order in
		// refreshCombinedMap.
		HashMap configurations = null;
		try {
			configurations = scopeMap(preferenceScope);
		} catch (IllegalArgumentException iae) {
			throw new IllegalArgumentException(
					"[DataSourceConfigurationManager - getDataSourceConfiguration(String, int)] "
							+ "Invalid value for parameter 'preferenceScope'");
		}
		return (DataSourceConfiguration) configurations.get(configurationName);
	}

	/**
	 * Returns if a configuration with a specified <code>configurationName</code> can be found. If
	 * configuration names are equal but their scopes <code>SYSTEM</code> and <code>USER</code>,
	 * the user preferences will be taken in prio.
	 * 
	 * @param configurationName
	 *            the textual description.
	 * @return if the <code>DataSourceConfiguration</code> exists.
	 */
	public static boolean exists(final String configurationName) {
		return exists(configurationName, ALL_PREFERENCES);
	}

	// specific methods
	/**
	 * Is the preference tree which correlates to preferenceScope is writable.
	 * 
	 * @param preferenceScope
	 *            the <code>Preferences</code> to check.
	 * @return wether the preferences tree is writable or not.
	 */
	public static boolean isWriteable(final int preferenceScope) {
		try {
			// Writability is probed by actually writing a "dummy" key, flushing, removing it and
			// flushing again. The flushes force the backing store to be touched, so a missing
			// permission surfaces here as BackingStoreException or SecurityException.
			Preferences writingPrefs = null;
			switch (preferenceScope) {
			case SYSTEM_PREFERENCES:
				writingPrefs = Preferences
						.systemNodeForPackage(classRef != null ? classRef : (classRef = loadClass("com.inet.report.config.datasource.DataSourceConfigurationManager")));
				break;
			case USER_PREFERENCES:
				writingPrefs = Preferences
						.userNodeForPackage(classRef != null ? classRef : (classRef = loadClass("com.inet.report.config.datasource.DataSourceConfigurationManager")));
				break;
			// The combined scope is not one store and cannot be written. The temporary scope is
			// memory only and is always reported writable.
			case ALL_PREFERENCES:
				return false;
			case TEMPORARY_PREFERENCES:
				return true;
			// Unknown scopes are not caught below and reach the caller as
			// IllegalArgumentException.
			default:
				throw new IllegalArgumentException(String.valueOf(preferenceScope));
			}
			writingPrefs.put("dummy", "nothing");
			writingPrefs.flush();
			writingPrefs.remove("dummy");
			writingPrefs.flush();
		} catch (BackingStoreException bse) {
			return false;
		} catch (SecurityException se) {
			return false;
		}

		return true;
	}

	/**
	 * Is the preference tree which correlates to preferenceScope is readable.
	 * 
	 * @param preferenceScope
	 *            the <code>Preferences</code> to check.
	 * @return wether the preferences tree is readabel or not.
	 */
	public static boolean isReadable(final int preferenceScope) {
		try {
			// Only obtaining the node is checked and no key is read. A SecurityException is the
			// only failure reported as unreadable.
			Preferences readingPrefs = null;
			switch (preferenceScope) {
			case SYSTEM_PREFERENCES:
				readingPrefs = Preferences
						.systemNodeForPackage(classRef != null ? classRef : (classRef = loadClass("com.inet.report.config.datasource.DataSourceConfigurationManager")));
				break;
			case USER_PREFERENCES:
				readingPrefs = Preferences
						.userNodeForPackage(classRef != null ? classRef : (classRef = loadClass("com.inet.report.config.datasource.DataSourceConfigurationManager")));
				break;
			case ALL_PREFERENCES:
			case TEMPORARY_PREFERENCES:
				return true;
			default:
				throw new IllegalArgumentException(String.valueOf(preferenceScope));
			}
		} catch (SecurityException se) {
			return false;
		}

		return true;
	}

	/**
	 * Returns if a configuration with a specified <code>configurationName</code> can be found in
	 * the specified scope.
	 * 
	 * @param configurationName
	 *            the textual description.
	 * @param preferenceScope
	 *            the <code>Preferences</code> path to search.
	 * @return if the <code>DataSourceConfiguration</code> exists.
	 * @throws IllegalArgumentException
	 *             if value of <code>preferenceScope</code> is unknown.
	 */
	public static boolean exists(final String configurationName, final int preferenceScope) {
		if (getDataSourceConfiguration(configurationName, preferenceScope) != null)
			return true;

		return false;
	}

	/**
	 * Saves the <code>DataSourceConfiguration</code>s into a preference file of scop specified by
	 * <code>preferenceScope</code>. If a configuration name already exists in the specified scop,
	 * the configuration is skipped if <code>overwrite</code> is set, otherwise it is added with a
	 * " (nn)" extension.
	 * 
	 * @param dsc
	 *            the DataSourceConfiguration to save.
	 * @param preferenceScope
	 *            the <code>Preferences</code> path to save to.
	 */
	private static void saveConfigurations(final DataSourceConfiguration[] dsc, final int preferenceScope,
			final boolean overwrite) {
		// With overwrite set, a configuration whose name already exists in the scope is skipped
		// and the stored one is kept. Otherwise a renamed copy is saved and replaces the element
		// in the caller's array.
		for (int i = 0; i < dsc.length; i++) {

			if (exists(dsc[i].getConfigurationName(), preferenceScope)) {
				if (overwrite) {
					// the existing configuration is kept, this one is skipped
					continue;
				} else {
					DataSourceConfiguration savingDsc = new DataSourceConfiguration(getUniqueName(dsc[i]
							.getConfigurationName(), preferenceScope));
					savingDsc.addProperties(dsc[i].getProperties());
					dsc[i] = savingDsc;
				}
			}

			// saveDataSourceConfiguration sends no events, so each saved configuration is
			// announced here.
			saveDataSourceConfiguration(dsc[i], preferenceScope);
			// notify listeners
			if (listeners != null) {
				for (int iter = 0; iter < listeners.size(); iter++) {
					((DataSourceConfigurationChangeListener) listeners.get(iter))
							.addedDataSourceConfiguration(dsc[i]);
				}
			}
		}
	}

	/**
	 * Saves the <code>DataSourceConfiguration</code> into a preference file of scop specified by
	 * <code>preferenceScope</code>. If a configuration name already exists in the specified scop,
	 * it will be overwritten.
	 * 
	 * @param dsc
	 *            the DataSourceConfiguration to save.
	 * @param preferenceScope
	 *            the <code>Preferences</code> path to save to.
	 * @throws IllegalArgumentException
	 *             if value of <code>preferenceScope</code> is unknown or <code>preferenceScope</code>
	 *             param is of value ALL_PREFERENCES.
	 * @throws NullPointerException
	 *             if <code>dsc</code> is null.
	 */
	public static void saveDataSourceConfiguration(final DataSourceConfiguration dsc, final int preferenceScope) {
		if (dsc == null)
			throw new NullPointerException(
					"[DataSourceConfigurationManager - saveDataSourceConfiguration(DataSourceConfiguration, int)]"
							+ " Parameter 'dsc' must not bo null");

		// ALL_PREFERENCES falls to the default branch and throws. TEMPORARY_PREFERENCES leaves
		// writingStore null, so nothing is persisted.
		Preferences writingStore = null;
		HashMap configurations = null;
		Preferences dscNode = null;
		switch (preferenceScope) {
		case SYSTEM_PREFERENCES:
			configurations = systemConfigs;
			writingStore = Preferences
					.systemNodeForPackage(classRef != null ? classRef : (classRef = loadClass("com.inet.report.config.datasource.DataSourceConfigurationManager")));
			break;
		case USER_PREFERENCES:
			configurations = userConfigs;
			writingStore = Preferences
					.userNodeForPackage(classRef != null ? classRef : (classRef = loadClass("com.inet.report.config.datasource.DataSourceConfigurationManager")));
			break;
		case TEMPORARY_PREFERENCES:
			configurations = temporaryConfigs;
			break;
		default:
			throw new IllegalArgumentException(
					"[DataSourceConfigurationManager - saveDataSourceConfiguration(DataSourceConfiguration, int)] "
							+ "Invalid value for parameter 'preferenceScope'");
		}

		if (writingStore != null) {
			// Each configuration is stored as a child node named after the configuration, under
			// this package's node. readConfigurations reads the same layout back.
			dscNode = writingStore.node(dsc.getConfigurationName());

			Properties dscProps = dsc.getProperties();
			boolean savePassword = dsc.isSavePassword();
			Enumeration keys = dscProps.keys();
			while (keys.hasMoreElements()) {
				// Property keys are cast to String, so a Properties object holding a non-String
				// key fails here with ClassCastException.
				String key = (String) keys.nextElement();
				String value = dscProps.getProperty(key);
				// With savePassword off, the stored password is deleted from the node rather than
				// kept from an earlier save. Otherwise it is stored encoded and decoded again in
				// readConfigurations.
				if (key.equals("password")) {
					if (!savePassword) {
						dscNode.remove(key);
						continue;
					} else
						value = ReportLogger.encodePassword(value);
				}
				// just to be sure
				if (key.length() > 0)
					dscNode.put(key, value);
			}
		}

		// If the same object is already stored it is left as is. A different object with an
		// existing name replaces the old entry for that name.
		if (!(configurations.containsValue(dsc)))
			configurations.put(dsc.getConfigurationName(), dsc);

		//in any case update the intermediate data source map
		refreshCombinedMap();
	}

	/**
	 * Creates a new <code>DataSourceConfiguration</code> and writes it to a preference file of
	 * scope specified by <code>preferenceScope</code>. If a configuration name already exists in
	 * the specified scop, the configuration is not overwritten, but added with a " (nn)" extension.
	 * 
	 * @param configurationName
	 *            the textual desctription of the configuration
	 * @param preferenceScope
	 *            the <code>Preferences</code> path to write to.
	 * @exception NullPointerException
	 *                if <code>configurationName</code> is null.
	 * @exception IllegalArgumentException
	 *                if <code>configurationName</code> is empty or contains only
	 *                whitespace.
	 * @exception IllegalArgumentException
	 *                if <code>preferenceScope</code> is ALLPREFERENCES.
	 * @return the newly created DataSourceConfiguration.
	 */
	public static DataSourceConfiguration createDataSourceConfiguration(final String configurationName,
			final int preferenceScope) {
		if (configurationName == null)
			throw new NullPointerException(
					"[DataSourceConfigurationManager - createDataSourceConfiguration(String, int)] "
							+ "The parameter 'configurationName' must not be  null.");

		// The name is trimmed before use, so "  a " is stored as "a".
		String configName = configurationName.trim();
		if (configName.length() == 0)
			throw new IllegalArgumentException(
					"[DataSourceConfigurationManager - createDataSourceConfiguration(String, int)] "
							+ "The parameter 'configurationName' must not be empty.");

		// Other unknown scopes are rejected by the lookup below with IllegalArgumentException.
		if (preferenceScope == ALL_PREFERENCES)
			throw new IllegalArgumentException(
					"[DataSourceConfigurationManager - createDataSourceConfiguration(String, int)] "
							+ "Invalid value for parameter 'preferenceScope'");
		
		// A taken name is replaced by a suffixed one, for example "db" becomes "db (1)". Callers
		// must therefore read the name back from the result.
		if (getDataSourceConfiguration(configName, preferenceScope) != null)
			configName = getUniqueName(configName, preferenceScope);

		DataSourceConfiguration result = new DataSourceConfiguration(configName);
		// Listeners are notified only after the configuration is stored and present in the maps.
		saveDataSourceConfiguration(result, preferenceScope);

		// notify listeners
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				((DataSourceConfigurationChangeListener) listeners.get(i))
						.addedDataSourceConfiguration(result);
			}
		}
		return result;
	}

	/**
	 * Removes all specified <code>DataSourceConfiguration</code>s.
	 * 
	 * @param configs
	 *            the configurations to be removed.
	 * @param preferenceScope
	 *            the <code>Preferences</code> path to remove from.
	 * @throws IllegalArgumentException
	 *             if the name of a configuration is null or empty.
	 */
	public static void removeDatasourceConfigurations(final DataSourceConfiguration[] configs,
			final int preferenceScope) {
		// Removal is by name only. A configuration of that name in the scope is removed even if it
		// is a different object from the one in the array.
		for (int iter = 0; iter < configs.length; iter++) {
			removeDatasourceConfiguration(configs[iter].getConfigurationName(), preferenceScope);
		}
	}

	/**
	 * Removes the specified <code>DataSourceConfiguration</code>.
	 * 
	 * @param datasourceName
	 *            contains the name of the configuration to be removed.
	 * @param preferenceScope
	 *            the <code>Preferences</code> path to remove from.
	 * @throws IllegalArgumentException
	 *             if <code>datasourceName</code> param is null or empty.
	 */
	public static void removeDatasourceConfiguration(final String datasourceName, final int preferenceScope) {
		// Only null and "" are rejected. A name made of spaces is looked up as it stands.
		if (datasourceName == null || datasourceName.length() == 0)
			throw new IllegalArgumentException(
					"[DataSourceConfigurationManager - removeDatasourceConfiguration(String, int)] "
							+ "The parameter 'configurationName' must not be empty or null");
		
		// A name not found in the scope returns silently and fires no event. With ALL_PREFERENCES,
		// a name that is found reaches the default branch below and throws.
		DataSourceConfiguration dsc = getDataSourceConfiguration(datasourceName, preferenceScope);
		if (dsc == null)
			return;
		
		Preferences removingStore = null;
		HashMap configurations = null;
		Preferences dscNode = null;

		switch (preferenceScope) {
		case SYSTEM_PREFERENCES:
			configurations = systemConfigs;
			removingStore = Preferences
					.systemNodeForPackage(classRef != null ? classRef : (classRef = loadClass("com.inet.report.config.datasource.DataSourceConfigurationManager")));
			break;
		case USER_PREFERENCES:
			configurations = userConfigs;
			removingStore = Preferences
					.userNodeForPackage(classRef != null ? classRef : (classRef = loadClass("com.inet.report.config.datasource.DataSourceConfigurationManager")));
			break;
		case TEMPORARY_PREFERENCES:
			configurations = temporaryConfigs;
			break;
		default:
			throw new IllegalArgumentException(
					"[DataSourceConfigurationManager - removeDataSourceConfiguration(DataSourceConfiguration, int)] "
							+ "Invalid value for parameter 'preferenceScope'");
		}

		if (ReportLogger.isInfo())
			ReportLogger.info((Object) ("[DataSourceConfigurationManager] remove configuration \""
					+ datasourceName + "\""));

		// A failure to remove the node is only logged. The memory entry is still removed and
		// listeners are still told.
		if (removingStore != null) {
			try {
				dscNode = removingStore.node(dsc.getConfigurationName());
				// remove the DSC from the store as we remove it from memory map
				dscNode.removeNode();
			} catch (BackingStoreException bse) {
				if (ReportLogger.isError())
					ReportLogger.error("[DataSourceConfigurationManager] remove configuration failed");
			}
		}

		// After removal from the scope map, the combined map is rebuilt. A same-named
		// configuration from another scope then becomes visible there again.
		configurations.remove(dsc.getConfigurationName());

		//in any case update the intermediate data source map
		refreshCombinedMap();
		
		// notify listeners
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				((DataSourceConfigurationChangeListener) listeners.get(i))
						.removedDataSourceConfiguration(dsc);
			}
		}
	}

	// import export methods
	/**
	 * Imports a XML file into a specific of <code>DataSourceConfigurations</code>s into the
	 * <code>Preferences</code> defined by <code>preferenceScope</code>.
	 * 
	 * @param preferenceScope
	 *            the <code>Preferences</code> to write to.
	 * @param importFile
	 *            the File to read from.
	 * @throws ReportException
	 *             if reading from the specified file fails.
	 */
	public static void importDataSourceConfigurations(final int preferenceScope, final File importFile)
			throws ReportException {
		// This delegates with overwrite false, so imported names that clash are saved under a
		// suffixed name.
		importDataSourceConfigurations(preferenceScope, importFile, false);
	}

	/**
	 * Imports a XML file into a specific of <code>DataSourceConfigurations</code>s into the
	 * <code>Preferences</code> defined by <code>preferenceScope</code>.
	 * 
	 * @param preferenceScope
	 *            the <code>Preferences</code> to write to.
	 * @param importFile
	 *            the File to read from.
	 * @param overwrite
	 *            if true, imported DataSouceConfigurations whose names already exist are skipped.
	 *            Otherwise they will be renamed on write.
	 * @throws ReportException
	 *             if reading from the specified file fails.
	 */
	public static void importDataSourceConfigurations(final int preferenceScope, final File importFile,
			final boolean overwrite) throws ReportException {
		// The same class reads and writes the file. Load failures propagate as ReportException
		// before anything is saved.
		DataSourceConfigurationWriter reader = new DataSourceConfigurationWriter(importFile);
		DataSourceConfiguration[] dscs = reader.load();
		saveConfigurations(dscs, preferenceScope, overwrite);
	}

	/**
	 * Exports a specific of <code>DataSourceConfigurations</code>s to a XML file.
	 * 
	 * @param toExport
	 *            the DataSourceConfigurations to export.
	 * @param exportFile
	 *            the File to write to.
	 */
	public static void exportDataSourceConfigurations(final DataSourceConfiguration[] toExport,
			final File exportFile) {
		DataSourceConfigurationWriter writer = new DataSourceConfigurationWriter(exportFile);
		// Export failures are only logged, so the caller gets no signal that the file was not
		// written.
		try {
			writer.save(toExport);
		} catch (ReportException cwe) {
			if (ReportLogger.isError())
				ReportLogger.error("[DataSourceConfigurationManager] data source configuration export failed");
		}
	}

	/**
	 * Read all <code>DataSourceConfiguration</code>s from preference store of scope
	 * <code>preferenceScope</code>.
	 * 
	 * @return the read configuration objects, never null.
	 * @param preferenceScope
	 *            which configurations to read.
	 * @throws IllegalArgumentException
	 *             if value of <code>preferenceScope</code> is unknown.
	 */
	private static HashMap readConfigurations(final int preferenceScope) {
		// Only SYSTEM_ and USER_PREFERENCES are backed by a preference tree; any other scope
		// throws.
		HashMap result = new HashMap();

		Preferences readingPrefs = null;
		if (preferenceScope == SYSTEM_PREFERENCES)
			readingPrefs = Preferences
					.systemNodeForPackage(classRef != null ? classRef : (classRef = loadClass("com.inet.report.config.datasource.DataSourceConfigurationManager")));
		else if (preferenceScope == USER_PREFERENCES)
			readingPrefs = Preferences
					.userNodeForPackage(classRef != null ? classRef : (classRef = loadClass("com.inet.report.config.datasource.DataSourceConfigurationManager")));
		else
			throw new IllegalArgumentException(
					"[DataSourceConfigurationManager - readDataSourceConfigurations(DataSourceConfiguration, int)] "
							+ "Invalid value for parameter 'preferenceScope'");

		try {
			// Every child node of the package node counts as one configuration, named after the
			// node, with each key of the node as a property.
			String[] availableConfigurations = readingPrefs.childrenNames();

			if (availableConfigurations.length > 0) {
				for (int i = 0; i < availableConfigurations.length; i++) {
					String configName = availableConfigurations[i];
					DataSourceConfiguration dscTemp = new DataSourceConfiguration(configName);
					result.put(configName, dscTemp);

					Preferences dscPrefs = readingPrefs.node(configName);
					String[] availableProps = dscPrefs.keys();
					for (int j = 0; j < availableProps.length; j++) {
						// The default "" only applies when a listed key has no value by the time
						// it is read.
						String value = dscPrefs.get(availableProps[j], "");
						if (availableProps[j].equals("password")) {
							// This reverses the encoding applied in saveDataSourceConfiguration.
							value = ReportLogger.decodePassword(value);
						}
						dscTemp.addProperty(availableProps[j], value);
					}
				}
			} else if (ReportLogger.isInfo()) {
				String scope = preferenceScope == SYSTEM_PREFERENCES ? " system " : " user ";
				ReportLogger.info((Object) ("no datasource configuration for" + scope + "scope"));
			}
		} catch (BackingStoreException e) {
			// On a store failure, the configurations read so far are kept and returned.
			if (ReportLogger.isError())
				ReportLogger.error("[DataSourceConfigurationManager] - load configuration failed");
		}
		return result;
	}

	/**
	 * catch any changes to the user or system maps to refresh the ALL Map.
	 */
	private static void refreshCombinedMap() {
		// The order sets precedence: a later putAll overwrites an equal name, so temporary beats
		// user and user beats system.
		HashMap all = new HashMap(systemConfigs);
		all.putAll(userConfigs);
		all.putAll(temporaryConfigs);
		allConfigs = all;
	}

	/**
	 * Adds a <code>DataSourceConfigurationChangeListener</code> to the manager.
	 * 
	 * @param listener
	 *            the new <code>DataSourceConfigurationChangeListener</code>.
	 */
	public static void addDataSourceConfigurationListener(final DataSourceConfigurationChangeListener listener) {
		// The list is created on first use, and removeDataSourceConfigurationListener tolerates
		// its absence.
		if (listeners == null)
			listeners = new ObjectList();
		listeners.add(listener);
	}

	/**
	 * Removes a <code>DataSourceConfigurationChangeListener</code> to the manager.
	 * 
	 * @param listener
	 *            the <code>DataSourceConfigurationChangeListener</code> to remove.
	 */
	public static void removeDataSourceConfigurationListener(final DataSourceConfigurationChangeListener listener) {
		if (listeners == null)
			return;
		listeners.removeElement(listener);
	}

	/**
	 * Null values count as "", so a change from null to "" fires no event. Equal values fire none
	 * either.
	 */
	static void notifyPropertyChanged(final DataSourceConfiguration dsc, final String propertyKey,
			String oldPropertyValue, String newPropertyValue) {
		if (oldPropertyValue == null)
			oldPropertyValue = "";
		if (newPropertyValue == null)
			newPropertyValue = "";

		if (listeners != null && !oldPropertyValue.equals(newPropertyValue)) {
			// notify listeners
			for (int i = 0; i < listeners.size(); i++) {
				((DataSourceConfigurationChangeListener) listeners.get(i)).propertyChanged(dsc, propertyKey,
						oldPropertyValue, newPropertyValue);
			}
		}
	}

	// various use methods
	/**
	 * Starts the Data Source Manager Dialog. When <code>dsc</code> is not null it will be shown
	 * as the current selection.
	 * 
	 * @param owner
	 *            the parent frame. 
	 * @param dsc
	 *            selects this DataSourceConfiguration as default.
	 */
	public static void openDataSourceManagerDialog(final Frame owner, final DataSourceConfiguration dsc) {
		DataSourceManagerDialog.execute(owner, dsc);
	}

	/**
	 * Starts the Data Source Storage Dialog. It allows user to choose one DataSouceConfiguration
	 * for the report. When <code>dsc</code> is not null it will be shown as the current selection.
	 * 
	 * @param owner
	 *            the parent frame. 
	 * @param dsc
	 *            selects this DataSourceConfiguration as default.
	 * @return the DataSourceConfiguration which was selected.
	 */
	public static DataSourceConfiguration openReportDataSourceDialog(final Frame owner,
			final DataSourceConfiguration dsc) {
		return DataSourceStoreDialog.showDialog(owner, dsc);
	}

	/**
	 * Starts the Data Source Configuration Dialog. It allows user to edit the <code>DataSourceConfiguration</code>
	 * and returns it after the dialog is closed.
	 * 
	 * @param owner
	 *            the parent frame. 
	 * @param dsc
	 *            the DataSourceConfiguration to edit.
	 * @return the changed version of the DataSourceConfiguration
	 */
	public static DataSourceConfiguration openDataSourceConfigurationDialog(final Frame owner,
			final DataSourceConfiguration dsc) {
		return DataSourceDialog.edit(owner, dsc);
	}

    /**
     * This caches the Class of this manager, filled on first use by the preference lookups.
     * Preferences derives the node path from its package.
     */
    static Class classRef;

    /**
     * This turns the checked ClassNotFoundException into an Error, so callers need no handler. In
     * the static initializer it is caught like any other Throwable.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
}
