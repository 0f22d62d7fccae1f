package com.inet.report.config.datasource;

import com.inet.lib.util.PreferencesUtils;
import com.inet.report.BaseUtils;
import com.inet.report.FieldErrors;
import com.inet.report.ReportException;
import com.inet.report.config.datasource.swing.DataSourceConfigurationDialog;
import com.inet.report.config.datasource.swing.DataSourceManagerDialog;
import com.inet.report.config.datasource.swing.ReportDataSourceDialog;
import com.inet.report.servlets.RequestContext;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.servlet.http.HttpSession;

/**
 * Manages the data source configurations stored in the preferences, in the temporary scope and in the http session.
 */
public class DataSourceConfigurationManager
{

    /**
     * registered change listeners
     */
    private static ArrayList<DataSourceConfigurationChangeListener> listeners;

    /**
     * Constant for the configuration scope
     */
    public static final int SYSTEM_PREFERENCES = 1;

    /**
     * Constant for the configuration scope
     */
    public static final int USER_PREFERENCES = 2;

    /**
     * Constant for the configuration scope
     */
    public static final int ALL_PREFERENCES = 3;

    /**
     * Constant for the configuration scope. Changes in this scope are not saved into the Java Preferences API!
     */
    public static final int TEMPORARY_PREFERENCES = 4;

    /**
     * Session scope for the servlet engine. Configurations are saved into the http session object.
     */
    public static final int USER_SESSION = 6;

    private static HashMap<String, DataSourceConfiguration> systemConfigurations;
    private static HashMap<String, DataSourceConfiguration> userConfigurations;
    private static HashMap<String, DataSourceConfiguration> temporaryConfigurations = new HashMap();
    private static volatile HashMap<String, DataSourceConfiguration> allConfigurations = new HashMap();

    private static final String preferencesPath = PreferencesUtils.getRelativePrefPath(DataSourceConfigurationManager.class);

    private static long[] lastTimestamps = new long[2];
    private static long[] lastCheckTimes = new long[2];

    private static DataSourceConfigurationManager instance = new DataSourceConfigurationManager();

    static {
        // Loads the system and user caches once at class load. This must come after the static
        // field initializers above, because it uses preferencesPath, the timestamp arrays and the
        // temporary and all maps.
        refreshCache(DataSourceConfigurationManager.ALL_PREFERENCES);
    }

    /**
     * Private contructor to prevent class instantiation
     */
    private DataSourceConfigurationManager()
    {
    }

    /**
     * Gets all configurations stored in the given scope.
     *
     * @param preferenceScope the scope to retrieve the configurations from.
     * @return the configurations.
     */
    private static HashMap<String, DataSourceConfiguration> getConfigurations(int preferenceScope)
    {
        // update/refresh cache
        refreshCache(preferenceScope);

        switch (preferenceScope) {
            case SYSTEM_PREFERENCES:
                return systemConfigurations;
            case USER_PREFERENCES:
                return userConfigurations;
            case ALL_PREFERENCES:
                try {
                    HttpSession session = RequestContext.getHttpSession();
                    if (session != null) {
                        HashMap<String, DataSourceConfiguration> sessionConfigurations;
                        try {
                            // getAttribute throws IllegalStateException on an invalidated session.
                            // The session is then ignored and only the cached scopes are returned.
                            sessionConfigurations = (HashMap)session.getAttribute(preferencesPath);
                        } catch (IllegalStateException ex) {
                            if (BaseUtils.isDebug()) {
                                BaseUtils.debug("Can't use session datasources: " + ex.getMessage());
                            }
                            sessionConfigurations = null; // session is invalid => do not use the session scope
                        }
                        // With a non-empty session map, a new merged map is returned in which
                        // session entries replace same-named ones. Otherwise the shared
                        // allConfigurations map itself is returned.
                        if (sessionConfigurations != null && sessionConfigurations.size() > 0) {
                            HashMap<String, DataSourceConfiguration> result = new HashMap<>(allConfigurations);
                            result.putAll(sessionConfigurations);
                            return result;
                        }
                    }
                } catch (NoClassDefFoundError ex) {
                    // no servlet support
                }
                return allConfigurations;
            case TEMPORARY_PREFERENCES:
                return temporaryConfigurations;
            case USER_SESSION:
                try {
                    HttpSession session = RequestContext.getHttpSession();
                    if (session == null) {
                        throw new IllegalStateException("No HttpSession avialable. You use the scope USER_SESSION outside of a servlet call.");
                    }
                    @SuppressWarnings("unchecked")
                    HashMap<String, DataSourceConfiguration> sessionConfigurations = (HashMap)session.getAttribute(preferencesPath);
                    if (sessionConfigurations == null) {
                        sessionConfigurations = new HashMap<>();
                        session.setAttribute(preferencesPath, sessionConfigurations);

                    }
                    return sessionConfigurations;
                } catch (NoClassDefFoundError ex) {
                    throw new IllegalStateException("No HttpSession avialable. You use the scope USER_SESSION outside of a servlet call.");
                }
            default:
                throw new IllegalArgumentException("Invalid value for scope: " + String.valueOf(preferenceScope));
        }
    }

    /**
     * Create a valid unique configuration name
     *
     * @param name the wishing name
     * @param preferenceScope the value specifies where to get the exisiting configurations from
     * @return the unique assigned name
     */
    public static String getUniqueName(String name, int preferenceScope)
    {
        String newName = name;
        // The length limit is 80 characters; the name is cut first and then trimmed.
        if (newName.length() > 80) {
            newName = newName.substring(0, 80);
        }
        newName = newName.trim();

        String currentName = newName;
        int i = 1;

        // The lookup uses only the given scope, so for ALL_PREFERENCES session names also count.
        // Suffixes count up from 1: if "Sales" and "Sales (1)" exist, the result is "Sales (2)".
        while (getDataSourceConfiguration(currentName, preferenceScope) != null) {
            String ext = " (" + i + ")";
            // Keeps the total at 80 or less. An 80-character base with " (1)" is cut to 76. The
            // cut sticks, so the five-character " (10)" cuts it to 75.
            if (newName.length() + ext.length() > 80) {
                newName = newName.substring(0, 80 - ext.length());
            }
            currentName = newName + ext;
            i++;
        }
        return currentName;
    }

    /**
     * Get the list of allready defined data source configurations for all scopes
     *
     * @return the list of configurations
     */
    public static String[] getDataSourceConfigurationNames()
    {
        return getInstance().listNames(ALL_PREFERENCES);
    }

    /**
     * Get the list of allready defined data source configurations for a specifies scope
     *
     * @param preferenceScope the value specifies where to get the exisiting configurations from
     * @return the list of configurations
     */
    public static String[] getDataSourceConfigurationNames(int preferenceScope)
    {
        return getInstance().listNames(preferenceScope);
    }

    String[] listNames(int preferenceScope)
    {
        HashMap<String, DataSourceConfiguration> configurations = getConfigurations(preferenceScope);
        String[] names = new String[configurations.size()];
        // The order of the names follows HashMap iteration and is not sorted.
        configurations.keySet().toArray(names);
        return names;
    }

    /**
     * Gets the list of all configurations for the specified scope.
     *
     * @param preferenceScope the value specifies where to get the existing configurations from
     * @return the list of DataSourceConfiguration objects
     */
    public static DataSourceConfiguration[] getDataSourceConfigurations(int preferenceScope)
    {
        HashMap<String, DataSourceConfiguration> configurations = getConfigurations(preferenceScope);
        DataSourceConfiguration[] result = new DataSourceConfiguration[configurations.size()];
        configurations.values().toArray(result);
        return result;
    }

    /**
     * Gets the config by name.
     *
     * @param configurationName Name of the Configuration
     * @param preferenceScope the value specifies where to get the exisiting configurations from
     * @return DataSourceConfiguration
     */
    public static DataSourceConfiguration getDataSourceConfiguration(String configurationName, int preferenceScope)
    {
        return getConfigurations(preferenceScope).get(configurationName);
    }

    /**
     * Gets the information if the datasource exists.
     *
     * @param configurationName Name of the configuration.
     * @return true, if the datasource exists, else false.
     */
    public static boolean exists(String configurationName)
    {
        return exists(configurationName, ALL_PREFERENCES);
    }

    /**
     * Gets the info if the preferences in the specified scope are writable.
     *
     * @return true if preferences in specified scope all writable
     */
    public static boolean isWriteable(int preferenceScope)
    {
        return canWrite(preferenceScope, preferencesPath);
    }

    /**
     * Gets the info if the given node is writable in the specified scope.
     *
     * @return true if preferences in specified scope all writable
     */
    private static boolean canWrite(int preferenceScope, String node)
    {
        switch (preferenceScope) {
            default:
                throw new IllegalArgumentException("Invalid value for scope: " + String.valueOf(preferenceScope));
            case SYSTEM_PREFERENCES:
                return PreferencesUtils.isSystemWriteable(node);
            case USER_PREFERENCES:
                return PreferencesUtils.isUserWriteable(node);
            case ALL_PREFERENCES:
                // The merged ALL view is read only; writes must name a concrete scope.
                return false; // read only
            case TEMPORARY_PREFERENCES:
                return true;
            case USER_SESSION:
                try {
                    // Only tests whether a session is available; getConfigurations throws
                    // IllegalStateException outside a servlet call.
                    return getConfigurations(preferenceScope) != null; // will throw IllegalStateException if the session is not supported
                } catch (IllegalStateException ex) {
                    return false;
                }
        }
    }

    /**
     * Gets the info if the datasource is readable in the specified scope.
     *
     * @param preferenceScope the value specifies where to get the exisiting configurations from
     * @return true if preferences in specified scope all readable
     */
    public static boolean isReadable(int preferenceScope)
    {
        switch (preferenceScope) {
            default:
                throw new IllegalArgumentException("Invalid value for scope: " + String.valueOf(preferenceScope));
            case SYSTEM_PREFERENCES:
                return PreferencesUtils.isSystemReadable(preferencesPath);
            case USER_PREFERENCES:
                return PreferencesUtils.isUserReadable(preferencesPath);
            case ALL_PREFERENCES:
                // ALL is readable only when both the system and the user node are readable.
                return PreferencesUtils.isSystemReadable(preferencesPath) && PreferencesUtils.isUserReadable(preferencesPath);
            case TEMPORARY_PREFERENCES:
                return true;
            case USER_SESSION:
                try {
                    return getConfigurations(preferenceScope) != null; // will throw IllegalStateException if the session is not supported
                } catch (IllegalStateException ex) {
                    return false;
                }
        }
    }

    /**
     * Gets the info if the datasource exists with the given scope.
     *
     * @param configurationName Name of the configuration.
     * @param preferenceScope the value specifies where to get the exisiting configurations from
     * @return true, if the datasource exists, else false.
     */
    public static boolean exists(String configurationName, int preferenceScope)
    {
        return getDataSourceConfiguration(configurationName, preferenceScope) != null;
    }

    /**
     * Saves configuration set and fires events on successful saved DatabaseConfigurations.
     *
     * @param configurations are configurations to save
     * @param preferenceScope the scope the configurations are saved to
     * @param overwrite if true, configurations with an already existing name are skipped, otherwise they are saved
     *             under a unique name
     * @throws SecurityException
     */
    private static void saveConfigurations(DataSourceConfiguration[] configurations, int preferenceScope, boolean overwrite)
            throws SecurityException
    {
        for (int i = 0; i < configurations.length; i++) {
            boolean newConfig = !exists(configurations[i].getConfigurationName(), preferenceScope);
            // With overwrite true, an existing name is skipped and nothing is saved or fired for
            // it. With overwrite false, a copy under a unique name is saved instead.
            if (!newConfig) {
                if (overwrite) {
                    // do not import the configuration, it will overwrite another configuration
                    continue;
                }
                // import the configuration under a unique modified configuration name
                DataSourceConfiguration newConf = new DataSourceConfiguration(getUniqueName(
                        configurations[i].getConfigurationName(), preferenceScope));
                newConf.addProperties(configurations[i].getProperties());
                // Replaces the array element, so the caller's array holds the renamed
                // configuration after the call.
                configurations[i] = newConf;
            }
            saveDataSourceConfiguration(configurations[i], preferenceScope);
            if (listeners != null) {
                for (int j = 0; j < listeners.size(); j++) {
                    listeners.get(j).addedDataSourceConfiguration(configurations[i]);
                }
            }
        }
    }

    /**
     * Saves a configuration into the preferences again.
     *
     * @param dsc DataSourceConfiguration
     * @param preferenceScope the value specifies where to get the existing configurations from
     * @throws SecurityException if the node is not not writable
     */
    @Deprecated
    public static void saveDataSourceConfiguration(DataSourceConfiguration dsc, int preferenceScope)
            throws SecurityException
    {
        if (dsc == null) {
            throw new NullPointerException(
                    "[DataSourceConfigurationManager - saveDataSourceConfiguration(DataSourceConfiguration, int)] "
                            + "Parameter 'dsc' must not bo null");
        }

        if (preferenceScope == ALL_PREFERENCES) {
            throw new IllegalArgumentException("Invalid value for parameter 'preferenceScope'");
        }

        // Both the scope node and the configuration's own child node must be writable.
        if (!isWriteable(preferenceScope) || !canWrite(preferenceScope, preferencesPath + '/' + dsc.getConfigurationName())) {
            throw new SecurityException("Preferences node for data source '" + dsc.getConfigurationName()
                    + "' was write protected!");
        }

        //store the values
        HashMap<String, DataSourceConfiguration> configurations = getConfigurations(preferenceScope);
        // createNew = true yields null for TEMPORARY_PREFERENCES and USER_SESSION, so those scopes
        // are kept only in the in-memory map.
        Preferences node = getPreferencesNode(preferenceScope, true);

        if (node != null) {
            Preferences configNode = node.node(dsc.getConfigurationName());
            Properties pro = dsc.getProperties();
            boolean savePassword = dsc.isSavePassword();

            Enumeration<?> enu = pro.keys();

            while (enu.hasMoreElements()) {
                String key = (String)enu.nextElement();
                String value = pro.getProperty(key);
                // When savePassword is off, any previously stored password is deleted from the
                // node instead of being written. Otherwise it is stored through BaseUtils.encrypt
                // and read back through BaseUtils.decrypt in loadConfigurations.
                if ("password".equals(key)) {
                    if (!savePassword) {
                        configNode.remove(key);
                        continue;
                    } else {
                        value = BaseUtils.encrypt(value);
                    }
                }
                // Properties with an empty key are not written.
                if (key.length() > 0) {
                    configNode.put(key, value);
                }
            }
            // The timestamp goes on the scope node, not on the configuration's child node.
            // refreshCache reads it there, and loadConfigurations only turns child nodes into
            // configurations.
            node.put("timestamp", String.valueOf(System.currentTimeMillis()));
            // A failed flush is only logged; the in-memory cache below is still updated.
            try {
                node.flush();
            } catch (BackingStoreException e) {
                if (BaseUtils.isError()) {
                    BaseUtils.error("[DataSourceConfigurationManager] save configuration failed");
                }
            }
        }
        // The entry is added only if no equal configuration is cached in this scope.
        // updateAllConfigurations then rebuilds the merged view so the change shows up in ALL.
        if (!configurations.containsValue(dsc)) {
            configurations.put(dsc.getConfigurationName(), dsc);
        }
        // No listener is fired here; createDataSourceConfiguration and saveConfigurations notify
        // listeners themselves.
        updateAllConfigurations();
    }

    /**
     * Creates a new configuration object and returns it.
     * <p/>
     * Note: You must fill the configuration with standard data for the database
     * connection in order to work for the viewer properly.
     * <p/>
     * Note: If the configuration name isn't unique, a modified version of the name
     * is chosen.
     *
     * @param configurationName Name of the configuration.
     * @param preferenceScope the value specifies in which scope the configuration is saved to
     * @return DataSourceConfiguration
     * @throws SecurityException if the preferences node, where the new configuration is saved, is write protected.
     */
    public static DataSourceConfiguration createDataSourceConfiguration(
            String configurationName,
            int preferenceScope)
            throws SecurityException
    {
        if (configurationName == null) {
            throw new NullPointerException(
                    "[DataSourceConfigurationManager - createDataSourceConfiguration(String, int)] "
                            + "The parameter 'configurationName' must not be  null.");
        }
        // The name is trimmed before the empty check, so a blank name is rejected.
        configurationName = configurationName.trim();
        if (configurationName.length() == 0) {
            throw new IllegalArgumentException(
                    "[DataSourceConfigurationManager - createDataSourceConfiguration(String, int)] "
                            + "The parameter 'configurationName' must not be empty.");
        }

        if (preferenceScope == ALL_PREFERENCES) {
            throw new IllegalArgumentException(
                    "[DataSourceConfigurationManager - createDataSourceConfiguration(String, int)] "
                            + "Invalid value for parameter 'preferenceScope'");
        }

        // The conflict check covers only the target scope, so a name used in another scope is kept
        // unchanged.
        if (getDataSourceConfiguration(configurationName, preferenceScope) != null) {
            configurationName = getUniqueName(configurationName, preferenceScope);
        }

        DataSourceConfiguration configuration = new DataSourceConfiguration(configurationName);
        saveDataSourceConfiguration(configuration, preferenceScope);
        if (listeners != null) {
            for (int j = 0; j < listeners.size(); j++) {
                listeners.get(j).addedDataSourceConfiguration(configuration);
            }
        }
        return configuration;
    }

    /**
     * Removes all given data source configurations from preferences.
     *
     * @param configurations The configuration objects.
     * @param preferenceScope the value specifies where to get the exisiting configurations from
     */
    public static void removeDatasourceConfigurations(
            DataSourceConfiguration[] configurations,
            int preferenceScope)
    {
        for (int i = 0; i < configurations.length; i++) {
            removeDatasourceConfiguration(configurations[i].getConfigurationName(), preferenceScope);
        }
    }

    /**
     * Removes the given data source configuration from preferences.
     *
     * @param configurationName the name of the configuration to remove
     * @param preferenceScope the value specifies where to get the exisiting configurations from
     * @throws SecurityException if the preferences node, where the new defined configuration is saved, is write
     *             protected.
     */
    public static void removeDatasourceConfiguration(String configurationName, int preferenceScope)
    {
        if (configurationName == null || configurationName.length() == 0) {
            throw new IllegalArgumentException(
                    "[DataSourceConfigurationManager - removeDatasourceConfiguration(String, int)] "
                            + "The parameter 'configurationName' must not be empty or null");
        }

        DataSourceConfiguration configuration = getDataSourceConfiguration(configurationName, preferenceScope);
        // An unknown name returns silently before the scope check. So ALL_PREFERENCES raises
        // IllegalArgumentException only when the name exists.
        if (configuration == null) {
            return;
        }
        if (preferenceScope == ALL_PREFERENCES) {
            throw new IllegalArgumentException("Invalid value for parameter 'preferenceScope'");
        }
        if (isWriteable(preferenceScope) && canWrite(preferenceScope, preferencesPath + '/' + configuration.getConfigurationName())) {

            HashMap<String, DataSourceConfiguration> configurations = getConfigurations(preferenceScope);
            Preferences node = getPreferencesNode(preferenceScope, true);
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("[DataSourceConfigurationManager] remove configuration \"" + configurationName + "\"");
            }
            if (node != null) {
                try {
                    // Removes the whole child node, then bumps the scope timestamp so other
                    // readers reload.
                    node.node(configuration.getConfigurationName()).removeNode();
                    node.put("timestamp", String.valueOf(System.currentTimeMillis()));
                    node.flush();
                } catch (BackingStoreException e) {
                    if (BaseUtils.isError()) {
                        BaseUtils.error("[DataSourceConfigurationManager] remove configuration failed");
                    }
                }
            }
            configurations.remove(configuration.getConfigurationName());
            updateAllConfigurations();
            // fire change event
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    // Null listener entries are skipped here but not in the add and property
                    // events.
                    if (listeners.get(i) != null) {
                        listeners.get(i).removedDataSourceConfiguration(configuration);
                    }
                }
            }
        } else {
            throw new SecurityException("Preferences node for data source '"
                    + configuration.getConfigurationName() + "' was write protected!");
        }
    }

    /**
     * Imports data source configurations from a specified file into the data source preferences.
     * Existing configurations with the same name are removed before the import.
     *
     * @param preferenceScope the value specifies into which scope the data sources are imported
     * @param file the file to read from
     * @throws ReportException on invalid file content
     * @throws SecurityException
     */
    public static void forceImportDataSourceConfigurations(
            int preferenceScope,
            File file)
            throws ReportException, SecurityException
    {
        DataSourceConfigurationFile dcFile = new DataSourceConfigurationFile(file);
        DataSourceConfiguration[] configs = dcFile.read();
        for (DataSourceConfiguration dsc : configs) {
            // Existence is checked across all scopes, but removal happens only in the target
            // scope. removeDatasourceConfiguration returns quietly when the name is not there.
            if (exists(dsc.getConfigurationName())) {
                removeDatasourceConfiguration(dsc.getConfigurationName(), preferenceScope);
            }
        }
        // The clashing names were just removed from the target scope, so they are saved again
        // under their original names.
        saveConfigurations(configs, preferenceScope, true);
    }

    /**
     * Imports data source configurations from a specified file into the data source preferences.
     * Configurations with an already existing name are imported under a unique name.
     *
     * @param preferenceScope the value specifies into which scope the data sources are imported
     * @param file the file to read from
     * @throws ReportException on invalid file content
     */
    public static void importDataSourceConfigurations(int preferenceScope, File file)
            throws ReportException
    {
        importDataSourceConfigurations(preferenceScope, file, false);
    }

    /**
     * Imports data source configurations from a specified file into the data source preferences.
     *
     * @param preferenceScope the value specifies into which scope the data sources are imported
     * @param file the file to read from
     * @param alwaysOverwrite true, skip data sources with an already existing name, otherwise import them under a
     *             unique name.
     * @throws ReportException on invalid file content
     * @throws SecurityException
     */
    public static void importDataSourceConfigurations(int preferenceScope, File file, boolean alwaysOverwrite)
            throws ReportException, SecurityException
    {
        DataSourceConfigurationFile dcFile = new DataSourceConfigurationFile(file);
        saveConfigurations(dcFile.read(), preferenceScope, alwaysOverwrite);
    }

    /**
     * Writes the given data source configurations to a file.
     *
     * @param dscs the data source configurations to export
     * @param outputFile the output file
     */
    public static void exportDataSourceConfigurations(DataSourceConfiguration[] dscs, File outputFile)
    {
        DataSourceConfigurationFile configFile = new DataSourceConfigurationFile(outputFile);
        try {
            configFile.write(dscs);
        } catch (ReportException e) {
            if (BaseUtils.isError()) {
                BaseUtils.error("[DataSourceConfigurationManager] data source configuration export failed");
            }
        }
    }

    /**
     * Gets the Node where the configurations are stored for the given scope.
     *
     * @param preferenceScope the scope to get the node from
     * @param createNew <code>true</code> if the node should be created.
     * @return the preferences node
     * @throws IllegalArgumentException
     */
    private static Preferences getPreferencesNode(int preferenceScope, boolean createNew)
            throws IllegalArgumentException
    {
        switch (preferenceScope) {
            case SYSTEM_PREFERENCES:
                return PreferencesUtils.systemRoot().node(preferencesPath);
            case USER_PREFERENCES:
                return PreferencesUtils.userRoot().node(preferencesPath);
            case TEMPORARY_PREFERENCES:
            case USER_SESSION:
                // The empty TEMPORARY_PREFERENCES case falls through to this one.
                if (createNew) {
                    return null;
                }
        }
        // Reached for ALL_PREFERENCES, for unknown scopes, and for TEMPORARY_PREFERENCES or
        // USER_SESSION when createNew is false. Those two scopes have no preferences node to read.
        throw FieldErrors.invalidValue(preferenceScope, "preferenceScope", null);
    }

    /**
     * Gets all configurations for the specified scope.
     *
     * @param preferenceScope the scope to get the configurations from
     * @return the configurations
     */
    private static HashMap<String, DataSourceConfiguration> loadConfigurations(
            int preferenceScope)
    {
        HashMap<String, DataSourceConfiguration> configurations = new HashMap();

        // An unreadable scope yields an empty map, not an exception.
        if (!isReadable(preferenceScope)) {
            BaseUtils.warning("can not read from Preferences to get datasource info!");
            return configurations;
        }
        Preferences node = getPreferencesNode(preferenceScope, false);
        try {
            // Only child nodes are configurations; values on the scope node itself, such as the
            // timestamp, are skipped.
            String[] names = node.childrenNames();
            if (names.length > 0) {
                for (int i = 0; i < names.length; i++) {
                    String name = names[i];
                    Preferences child = node.node(name);
                    child.sync();
                    String[] keys = child.keys();
                    // A child node without keys is removed as empty data; errors from that removal
                    // are only printed.
                    if (keys.length == 0) {
                        // delete node (no data)
                        try {
                            child.removeNode();
                            child.flush();
                        } catch (Throwable th) { // eat any error
                            BaseUtils.printStackTrace(th);
                        }
                    } else {
                        // read a configuration
                        DataSourceConfiguration dc = new DataSourceConfiguration(name);
                        dc.setQuiet(true);
                        configurations.put(name, dc);
                        for (int j = 0; j < keys.length; j++) {
                            String key = keys[j];
                            String value = child.get(key, "");
                            if (key.equals("password")) {
                                value = BaseUtils.decrypt(value);
                            }
                            dc.addProperty(key, value);
                        }
                        dc.setQuiet(false);
                    }
                }
            } else {
                if (BaseUtils.isDebug()) {
                    // Only the system and user scopes reach this method through refreshCache, so
                    // two labels are enough.
                    String scope = preferenceScope == SYSTEM_PREFERENCES ? " system " : " user ";
                    BaseUtils.debug("no datasource configuration for" + scope + "scope");
                }
            }
        } catch (BackingStoreException e) {
            if (BaseUtils.isError()) {
                BaseUtils.error("[DataSourceConfigurationManager] - load configuration failed");
            }
        }
        return configurations;
    }

    private static synchronized void updateAllConfigurations()
    {
        // Later putAll calls win on equal names, so the precedence is temporary over user over
        // system. Session entries are merged on top only in getConfigurations.
        HashMap<String, DataSourceConfiguration> all = new HashMap<>(systemConfigurations);
        all.putAll(userConfigurations);
        all.putAll(temporaryConfigurations);
        allConfigurations = all;
    }

    /**
     * Read stored data from preferences.
     * The preferences are checked at most every 30 seconds and only reloaded if their timestamp has changed.
     *
     * @param preferenceScope
     * @throws IllegalArgumentException
     */
    private static void refreshCache(int preferenceScope)
            throws IllegalArgumentException
    {
        // get index from preference scope
        int index = 0;
        switch (preferenceScope) {
            case SYSTEM_PREFERENCES:
                index = 0;
                break;
            case USER_PREFERENCES:
                index = 1;
                break;
            case ALL_PREFERENCES:
                refreshCache(SYSTEM_PREFERENCES);
                refreshCache(USER_PREFERENCES);
                return;
            case USER_SESSION:
            case TEMPORARY_PREFERENCES:
                // These scopes are changed directly in the cache, so there is nothing to reload.
                return; // changes are done directly to the cache when using this scope
            default:
                throw FieldErrors.invalidValue(preferenceScope, "preferenceScope", null);
        }

        // Throttles store access per scope to one check every 30000 ms. For example, if the last
        // check was at 1000, a call at 20000 is skipped and a call at 31001 checks again.
        // lastCheckTimes starts at 0, so the first call always checks.
        if (lastCheckTimes[index] + 30000 < System.currentTimeMillis()) {
            try {
                // The check time is set before sync and load, so a failing store is retried at
                // most once per 30 seconds.
                lastCheckTimes[index] = System.currentTimeMillis();
                Preferences prefs = getPreferencesNode(preferenceScope, false);
                if (isReadable(preferenceScope)) {
                    prefs.sync();
                }
                // When the scope node has no "timestamp" key this yields -1. lastTimestamps starts
                // at 0, so the first check always loads, even from an empty store.
                long timestamp = Long.parseLong(prefs.get("timestamp", "-1"));

                // Reloads only when the timestamp changes. Save and remove write this key on the
                // scope node, which makes other readers reload after their next check.
                if (lastTimestamps[index] != timestamp) {
                    lastTimestamps[index] = timestamp;
                    HashMap<String, DataSourceConfiguration> configurations;
                    try {
                        configurations = DataSourceConfigurationManager.loadConfigurations(preferenceScope);
                    } catch (Throwable th) {
                        if (BaseUtils.isWarnEnabled()) {
                            BaseUtils.warning(th);
                        }
                        configurations = new HashMap<>();
                        // Long.MAX_VALUE minus 300000 leaves room for the later "+ 30000" check,
                        // which then stays false for any real clock time, so this scope is never
                        // refreshed again. Setting Long.MAX_VALUE itself would wrap to a negative
                        // sum and force a check on every call.
                        lastCheckTimes[index] = Long.MAX_VALUE - 300000; // no further refresh of this scope after an error
                    }
                    setCache(preferenceScope, configurations);
                }
            } catch (BackingStoreException e) {
                // On a store failure the scope is cached as empty and lastTimestamps is kept, so
                // the next check after 30 seconds tries again.
                setCache(preferenceScope, new HashMap());
                BaseUtils.printStackTrace(e);
            } catch (SecurityException e) {
                setCache(preferenceScope, new HashMap());
                BaseUtils.printStackTrace(e);
            }
        }
    }

    /**
     * Updates the internal cache of DataSourceConfigurations
     *
     * @param preferenceScope
     * @param configurations
     */
    private static void setCache(int preferenceScope, HashMap<String, DataSourceConfiguration> configurations)
    {
        switch (preferenceScope) {
            case SYSTEM_PREFERENCES:
                systemConfigurations = configurations;
                break;
            case USER_PREFERENCES:
                userConfigurations = configurations;
                break;
        }
        // updateAllConfigurations calls putAll on both maps. During class loading the system cache
        // is set before the user cache, so the merge waits until both exist.
        if (systemConfigurations != null && userConfigurations != null) {
            updateAllConfigurations();
        }
    }

    /**
     * Add a DataSourceConfigurationChangeListener
     *
     * @param listener the listener to add
     */
    public static void addDataSourceConfigurationListener(DataSourceConfigurationChangeListener listener)
    {
        // The list is created on the first registration; until then the event loops skip
        // notification.
        if (listeners == null) {
            listeners = new ArrayList<DataSourceConfigurationChangeListener>();
        }
        listeners.add(listener);
    }

    /**
     * Get a DataSourceConfigurationChangeListener
     *
     * @return the listener
     */
    public static DataSourceConfigurationChangeListener[] getDataSourceConfigurationListeners()
    {
        if (listeners == null) {
            return new DataSourceConfigurationChangeListener[0];
        }
        // Returns a copy, so changing the array does not change the registered listeners.
        return listeners.toArray(new DataSourceConfigurationChangeListener[listeners.size()]);
    }

    /**
     * Remove a DataSourceConfigurationChangeListener
     *
     * @param listener the listener to remove
     */
    public static void removeDataSourceConfigurationListener(DataSourceConfigurationChangeListener listener)
    {
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
    }

    /**
     * Fire info about a changed DataSourceConfiguration
     *
     * @param dsc the configuration
     * @param key the changed key
     * @param oldValue the old value
     * @param newValue the new value
     */
    static void firePropertyChanged(DataSourceConfiguration dsc, String key, String oldValue, String newValue)
    {
        // Events fire only for instances cached in the temporary, user or system maps; session
        // configurations produce none.
        if (temporaryConfigurations != null && temporaryConfigurations.containsValue(dsc)
                || userConfigurations != null && userConfigurations.containsValue(dsc)
                || systemConfigurations != null && systemConfigurations.containsValue(dsc)) {
            // Null is treated as an empty string, so a change from null to "" fires no event.
            if (oldValue == null) {
                oldValue = "";
            }
            if (newValue == null) {
                newValue = "";
            }
            if (listeners != null && !oldValue.equals(newValue)) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).propertyChanged(dsc, key, oldValue, newValue);
                }
            }
        }
    }

    /**
     * Open the Data Source manager dialog.
     *
     * @param parent parent frame of dialog
     * @param dsc the prefered configuration
     */
    public static void openDataSourceManagerDialog(Frame parent, DataSourceConfiguration dsc)
    {
        DataSourceManagerDialog.execute(parent, dsc);
    }

    /**
     * Open the Data Source manager dialog.
     *
     * @param modalDialog for modal dialogs
     * @param dsc the prefered configuration
     */
    public static void openDataSourceManagerDialog(Dialog modalDialog, DataSourceConfiguration dsc)
    {
        DataSourceManagerDialog.execute(modalDialog, dsc);
    }

    /**
     * Get the baseic attribures for an report.
     *
     * @param parent parent frame of dialog
     * @param dsc the prefered configuration
     * @return the defined configuration
     */
    public static DataSourceConfiguration openReportDataSourceDialog(Frame parent, DataSourceConfiguration dsc)
    {
        return ReportDataSourceDialog.open(parent, dsc);
    }

    /**
     * Opens a dialog to add or edit the given data source configuration. Never use the same configuration instance for another dialog or edit.
     *
     * @param dialog the parent frame
     * @param dsc the configuration that should be edited or null to create a new configuration
     * @param preferredDriverName the driver id "Servelt.jdbcID"
     * @return The new or modified configuration object if the user has made a valid selection.<br>
     *         If the user cancels the operation, the method will return null.
     * @deprecated use {@link #openDataSourceManagerDialog(java.awt.Dialog, com.inet.report.config.datasource.DataSourceConfiguration)} instead
     */
    @Deprecated
    public static DataSourceConfiguration openDataSourceConfigurationDialog(Frame dialog,
            DataSourceConfiguration dsc, String preferredDriverName)
    {
        return instance.showConfigurationDialog(dialog, dsc, preferredDriverName);
    }

    /**
     * Opens a dialog to add or edit the given data source configuration. Never use the same configuration instance for another dialog or edit.
     *
     * @param dialog the parent frame
     * @param dsc the configuration that should be edited or null to create a new configuration
     * @param preferredDriverName the driver id "Servelt.jdbcID"
     * @return The new or modified configuration object if the user has made a valid selection.<br>
     *         If the user cancels the operation, the method will return null.
     * @deprecated use {@link #openDataSourceManagerDialog(java.awt.Dialog, com.inet.report.config.datasource.DataSourceConfiguration)} instead
     */
    @Deprecated
    DataSourceConfiguration showConfigurationDialog(Frame dialog,
            DataSourceConfiguration dsc, String preferredDriverName)
    {
        return DataSourceConfigurationDialog.execute(dialog, dsc, preferredDriverName);
    }

    static DataSourceConfigurationManager getInstance()
    {
        return instance;
    }
}
