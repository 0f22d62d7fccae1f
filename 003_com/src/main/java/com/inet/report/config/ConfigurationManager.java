package com.inet.report.config;

import com.inet.lib.util.PreferencesUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ConfigurationState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * This class provides access to configurations. For more information, please see the documentation of
 * {@link Configuration}. All operations of the ConfigurationManager might throw a {@link java.lang.SecurityException}
 * if the user lacks a permission to perform the action.
 * <p>
 * The ConfigurationManager allows you to store configurations in a permanent manner in the user's and/or system
 * preferences (scopes 2 and 1) or to only hold them temporarily in memory (scope 4).
 * </p>
 * <p>
 * <b>PLEASE NOTE:</b> The ConfigurationManager is a singleton that is obtained via {@link #getInstance()}.
 * </p>
 */
public class ConfigurationManager {

    /**
     * Display names returned by getScopeName for scopes 1, 2 and 4.
     */
    private static final String NAME_TEMP = "Temp";
    private static final String NAME_USER = "User";
    private static final String NAME_SYSTEM = "System";

    /**
     * Created on the first getInstance call; setInstance can replace it with a manager that uses
     * another PreferencesProvider.
     */
    private static ConfigurationManager instance;

    /** the path of the Preferences node used (identical to Java Preferences class structure) */
    static String PREF_NODE_PATH = createPrefNodeName();

    /**
     * Minimum spacing in milliseconds between license lookups for keys whose length is invalid.
     */
    private static final int LICENSE_KEY_INFO_WAIT = 2000;
    private static long lastLicenseCheckTime = 0;

    /**
     * the name for the default configuration (stored in either user or system preferences as specified by
     * {@link #PREF_NODE_PATH}; managed via Java {@link java.util.prefs})
     */
    public static final String NAME_DEFAULT = "Default";
    /** the name of the temporary default configuration */
    public static final String NAME_TEMP_DEFAULT = "<temporary default>";

    private static final Object lock = new Object();

    /** a marker for "no current configuration scope" */
    private static final int NONE = -1;

    private static final boolean LICENSE_KEY_WAIT = true;

    /**
     * In-memory store for scope 4, keyed by configuration name; nothing in it reaches the
     * preferences.
     */
    private HashMap<String, Configuration> temporaryConfigurations = new HashMap<String, Configuration>();

    /** the current configuration as a (scope, name) tuple, or (NONE, null) if no configuration is current */
    private int currentScope = NONE;

    /**
     * Together with currentScope, names the configuration chosen explicitly; null while
     * currentScope is NONE.
     */
    private String currentName;
    /** this variable contains the current Configuration object and therefore shortens method calls */
    private Configuration current;

    /** the timestamp the current configuration was loaded */
    private long timestamp;
    /** the time the current configuration was last synced to prefs */
    private long lastSyncTime;

    /** the list of registered listeners */
    private ArrayList<ConfigurationChangeListener> changeListeners = new ArrayList<ConfigurationChangeListener>();

    /**
     * determines whether or not change events are fired within this instance (set to true to prevent change events)
     */
    private boolean eventsSuppressed;

    /** the PreferencesProvider that is used by this ConfigurationManager */
    private final PreferencesProvider preferencesProvider;


    /**
     * determine the Preferences node path relative to the package of this class
     */
    private static String createPrefNodeName() {
        // A relative path of "/" falls back to a fixed path so the node never sits directly under
        // the preferences root; any other path gets "/cc" appended.
        String path = PreferencesUtils.getRelativePrefPath(ConfigurationManager.class);
        if (path.equals("/")) {
            return "/com/inet/report/config/cc";
        }
        return path+"/cc";
    }

    /**
     * Creates an instance of the ConfigurationManager.
     *
     * @param preferencesProvider the PreferencesProvider
     */
    ConfigurationManager(PreferencesProvider preferencesProvider) {
        this.preferencesProvider = preferencesProvider;
    }

    /**
     * Creates an instance of the ConfigurationManager and initializes its preferencesProvider.
     */
    private ConfigurationManager() {
        preferencesProvider = new DefaultPreferencesProvider();
    }

    /**
     * Returns the global instance of the ConfigurationManager.
     *
     * @return the configuration manager
     * @see #setInstance(ConfigurationManager)
     */
    public static ConfigurationManager getInstance() {
        if (instance == null) {
            instance = new ConfigurationManager();
        }
        return instance;
    }

    /**
     * Sets the instance of the ConfigurationManager that is used in this VM.
     *
     * @param manager the instance to use
     */
    static void setInstance(ConfigurationManager manager)
    {
        instance = manager;
    }

    /**
     * Checks if given <code>scope</code> refers to the user scope.
     * 
     * @param scope the scope to check
     * @return true if and only if the given scope refers to the user scope.
     */
    private static boolean isUserScope(int scope)
    {
        // Scopes are bit flags: 1 system, 2 user, 4 temporary, so a combined value such as 6
        // counts as a user scope too.
        return (scope & 2) != 0;
    }

    /**
     * Copies the given configuration to another configuration. If a configuration with the given name already exists in
     * given target scope, an {@link IllegalArgumentException} is thrown. In the specification of user and system
     * scopes, a {@link SecurityException} might be thrown, if the user lacks permissions to perform this operation.
     *
     * @param scope the configuration to copy (as a source)
     * @param name the name of the configuration to copy (source)
     * @param targetScope the configuration to copy to (given a destination)
     * @param targetName the name of the configuration to copy to (destination)
     * @throws SecurityException when user/system scope was specified and permissions are missing
     * @throws IllegalArgumentException when the given name the given scope does not exist or the given target name does
     *         exist
     */
    public void copy(int scope, String name, int targetScope, String targetName) throws SecurityException {
        Configuration source = get(scope, name);
        if (source == null) {
            throw new IllegalArgumentException("trying to copy non-existent configuration");
        } else if (get(targetScope, targetName) != null) {
            throw new IllegalArgumentException("trying to copy to already existing configuration");
        }

        // Suppression stops create and putAll from firing their own events, so listeners see one
        // copy event (state 5) once the data is complete. The finally block clears the flag even
        // when create throws.
        eventsSuppressed = true;
        try {
            create(targetScope, targetName).putAll(source.getProperties());
        } finally {
            eventsSuppressed = false;
        }

        fireChangeEvent(targetScope, targetName, 5);
    }

    /**
     * Creates a new configuration object under the given name and scope. If a configuration with the given name already
     * exists in the given scope, a runtime exception is thrown (an {@link IllegalArgumentException}).
     *
     * @param scope the scope parameter (see {@link ConfigurationManager} for details)
     * @param name the name of the configuration to create
     * @return the newly created configuration
     * @throws SecurityException when user/system scope was specified and permissions are missing
     * @throws IllegalArgumentException if a configuration with the given name already exists or if the name is null,
     *         empty or contains a slash
     */
    public Configuration create(int scope, String name) throws SecurityException {
        if (!isValidName(name)) {
            throw new IllegalArgumentException("illegal name: " + name);
        }

        if (get(scope, name) != null) {
            throw new IllegalArgumentException("configuration already exists for scope " + scope + " and name " + name);
        }

        Configuration config = newConfiguration(scope, name);

        // Temporary configurations go straight into the map. Persistent ones are written through
        // put, which also stamps them with the manager's timestamp.
        if (scope == 4) {
            temporaryConfigurations.put(name, config);
        } else {
            put(scope, name, config);
        }

        // Fired through the singleton, so a suppression flag set on this object only applies when
        // it is the singleton.
        instance.notifyChanged(config, 1);
        return config;
    }

    /**
     * Checks whether or not a given string represents a valid configuration name (not null, not empty and without
     * slashes).
     */
    private boolean isValidName(String name) {
        // For example "Default" passes, while null, "" and "a/b" fail, since a slash would address
        // a nested preferences node.
        return name != null && name.length() > 0 && name.indexOf('/') == -1;
    }

    /**
     * Deletes the given configuration from the ConfigurationManager. Because the Configuration object already contains
     * scope and name, this method is essentially a convenience method for {@link #delete(int, String)}.
     *
     * @param configuration the configuration to delete (both from memory or from the persistent location)
     * @throws SecurityException when user/system scope was specified and permissions are missing
     */
    public void delete(Configuration configuration) throws SecurityException {
        delete(configuration.getScope(), configuration.getName());
    }

    /**
     * Deletes the configuration for the given scope and name (if such a configuration exists). This will delete the
     * configuration both from memory or from the persistent location that is to be used (user/system configurations).
     *
     * @param scope the scope parameter to select the configuration to delete from
     * @param name the name of the configuration to delete
     * @throws SecurityException when user/system scope was specified and permissions are missing
     */
    public void delete(int scope, String name) throws SecurityException {
        // A null configuration makes put remove the entry and fire a delete event (state 3); the
        // event fires even when the name did not exist.
        put(scope, name, null);
    }

    /**
     * Exports the given configuration to the given stream. The stream will not be closed by this method, so you need
     * to make sure to close the stream yourself.
     *
     * @param scope the scope of the configuration to export
     * @param name the name of configuration to export
     * @param stream the stream to write to
     * @throws SecurityException when user/system scope was specified and permissions are missing
     * @throws IOException if an IO exception occurs
     */
    public void exportToStream(int scope, String name, OutputStream stream) throws SecurityException, IOException  {
        Configuration config = get(scope, name);
        Properties props = config.getProperties();
        props.store(stream, null);
    }

    /**
     * Returns a Configuration object for the given scope and name, or null if there is no such configuration. To create
     * a new configuration, use the {@link #create(int, String)} method.
     *
     * @param scope the scope of the configuration
     * @param name the name of the configuration to get
     * @return the configuration for the given scope and name, or null if the given configuration does not exist
     * @throws SecurityException if security permissions to access the preferences are not given for this operation
     * @see #getAll(int)
     */
    public Configuration get(int scope, String name) throws SecurityException {
        // Returning the cached current object keeps callers on the same instance as getCurrent. A
        // null name never matches here, because equals is called on the stored name.
        if (current != null && currentScope != NONE && current.getScope() == scope && current.getName().equals(name)) {
            return current;
        }

        return findConfiguration(scope, name);
    }

    /**
     * Finds the given configuration for the passed-in scope and name, or null if no such configuration can be found.
     */
    private Configuration findConfiguration(int scope, String name) throws SecurityException {
        // Temporary configurations are returned as the stored object itself.
        if (scope == 4) {
            return (Configuration) temporaryConfigurations.get(name);
        }

        try {
            Preferences prefs = preferencesProvider.getPreferences(scope);

            try {
                // The check comes first because newConfiguration goes through Preferences.node,
                // which would create a missing node.
                if (prefs.nodeExists(name)) {
                    return newConfiguration(scope, name);
                } else {
                    return null;
                }
            } catch (BackingStoreException e) {
                BaseUtils.printStackTrace(e);
                return null;
            }
        } catch (SecurityException e) {
            // A SecurityException on a scope that reports itself readable counts as "not found";
            // on an unreadable scope it propagates.
            if (preferencesProvider.isReadable(scope)) {
                return null;
            } else {
                throw e;
            }
        }
    }

    /**
     * Returns an array of all configurations in the given scope or combination of scopes.
     *
     * @param scope the scope or combination of scopes to search in (between 1 and 7)
     * @return array of all configurations in the given scope
     */
    public Configuration[] getAll(int scope) {
        // Results come in the order user, then system, then temporary; for example scope 3 lists
        // user and system configurations.
        ArrayList<Configuration> configs = new ArrayList<Configuration>();

        // any combination of the system (1), user (2) and temporary (4) scope is allowed
        if (scope <= 0 || scope > 7)
        {
            // Any bit combination from 1 to 7 is accepted; 0, negative values and values of 8 or
            // more are rejected before any lookup.
            throw new IllegalArgumentException("illegal scope: " + scope);
        }

        if (ConfigurationManager.isUserScope(scope)) {
            // A scope whose preferences cannot be reached is skipped silently, so the array
            // shrinks instead of the call failing.
            try {
                Preferences prefs = preferencesProvider.getPreferences(2);
                for (int i = 0; i < prefs.childrenNames().length; i++) {
                    configs.add(get(2, prefs.childrenNames()[i]));
                }
            } catch (BackingStoreException e) {
                BaseUtils.printStackTrace(e);
            } catch (java.lang.SecurityException e) {
                //hitting a security exception is fine (just no user scope available for this app)
            }
        }
        if (ConfigurationManager.isSystemScope(scope)) {
            try {
                Preferences prefs = preferencesProvider.getPreferences(1);
                for (int i = 0; i < prefs.childrenNames().length; i++) {
                    configs.add(get(1, prefs.childrenNames()[i]));
                }
            } catch (BackingStoreException e) {
                BaseUtils.printStackTrace(e);
            } catch (java.lang.SecurityException e) {
                //hitting a security exception is fine (just no system scope available for this app)
            }
        }
        if (ConfigurationManager.isTempScope(scope)) {
            configs.addAll(temporaryConfigurations.values());

        }

        return configs.toArray(new Configuration[0]);
    }

    /**
     * Retrieves the IPv4 addresses of the network interfaces of this machine, excluding loopback addresses.
     *
     * @return an array of IP addresses present on the current machine, or an empty array if the interfaces cannot be
     *         read
     */
    public InetAddress[] getAvailableIPAddresses() {
        try {
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces ();

            ArrayList<InetAddress> raw = new ArrayList<InetAddress>();
            while (nets.hasMoreElements()) {
                NetworkInterface net = nets.nextElement();
                Enumeration<InetAddress> iaddr = net.getInetAddresses();

                while (iaddr.hasMoreElements ())
                {
                    InetAddress address = iaddr.nextElement();
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        raw.add(address);
                    }
                }

            }

            return raw.toArray(new InetAddress[raw.size()]);
        } catch (SocketException e) {
            // A failure to enumerate the interfaces yields an empty array, not null.
            return new InetAddress[0];
        }
    }

    /**
     * Marks the given configuration as "current". The current configuration is used in all engine calls that require
     * a configuration.
     * <p>
     * Please note that calling <code>setCurrent(Configuration)</code> is also required to make temporary configurations
     * (created via the {@link #create(int, String)} method) the current one.
     * <p>
     * A null value for the configuration is allowed; the current configuration is then determined again as described
     * in {@link #getCurrent()}.
     *
     * @param config the configuration to set as the "current" configuration; if null is supplied here, the
     *        new current configuration is determined automatically
     */
    public void setCurrent(Configuration config) {
        if (config == null) {
            // The explicit choice is cleared before resolveCurrent runs; otherwise it would return
            // the previous configuration again.
            currentScope = NONE;
            currentName = null;

            // With the timestamp reset to 0, the next getCurrent reloads if the resolved
            // configuration stores a different timestamp.
            timestamp = 0;

            Configuration resolved = resolveCurrent();
            current = resolved;

            BaseUtils.status("Setting current configuration to: "+getScopeName(resolved.getScope())+"/"+resolved.getName());
        } else {
            int scope = config.getScope();
            String name = config.getName();
            currentScope = scope;
            currentName = name;
            current = config;

            // The "<temp copy>" set by setTemporaryProperties is not logged, so repeated temporary
            // switches stay out of the status output.
            if (currentScope != 4 || !currentName.equals("<temp copy>")) {
                BaseUtils.status("Setting current configuration to: "+getScopeName(scope)+"/" + name);
            }
        }

        // Both branches notify listeners with state 0, meaning the current configuration changed.
        notifyChanged(current, 0);
    }

    /**
     * This method returns the configuration that is treated as "current". The "current" configuration is determined
     * according to the following scheme: (1) The configuration that was explicitly set using the
     * {@link #setCurrent(Configuration)} method, or (2) the configuration given by the system properties
     * <code>crystalclear.config</code> or <code>crystalclear.configfile</code>, or (3) the "Default" user preferences
     * configuration (if user-readable), or (4) the "Default" system preferences configuration (if system-readable), or
     * (5) the "&lt;temporary default&gt;" configuration (created if it does not exist yet).
     * <p>
     * If the current configuration was not synced for 30 seconds, it is synced with its persistent location and
     * reloaded if its timestamp has changed.
     *
     * @return the current configuration
     */
    public Configuration getCurrent() {
        try {
            // Without a current object, the configuration is resolved on every call. Its stored
            // timestamp is remembered, but the result is not cached in current.
            if (current == null) {
                Configuration result = resolveCurrent();
                String ts = (String) result.get("timestamp");

                if (ts != null) {
                    timestamp = Long.valueOf(ts).longValue();
                }

                return result;
            }

            // Syncs at most once every 30000 ms. lastSyncTime is set before the sync, so a failing
            // sync is not retried on every call.
            if (lastSyncTime + 30000 < System.currentTimeMillis()) {

                try {
                    lastSyncTime = System.currentTimeMillis();
                    current.sync();
                } catch (BackingStoreException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }

            String ts = (String) current.get("timestamp");

            if (ts != null) {
                long tsValue = Long.valueOf(ts).longValue();

                // A stored timestamp that differs from the remembered one means the configuration
                // was rewritten. It is reloaded through findConfiguration, which bypasses the
                // cached object that get would return.
                if (timestamp != tsValue) {
                    timestamp = tsValue;
                    Configuration c = findConfiguration(current.getScope(), current.getName());
                    if (c != null) {
                        current = c;
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure, including a non-numeric timestamp, is logged, and resolution still runs
            // below.
            BaseUtils.error(e);
        }

        return resolveCurrent();
    }

    /**
     * Determines the current configuration to be used.
     */
    private Configuration resolveCurrent() {
        // An explicit setCurrent choice wins over every other source.
        if (currentScope != NONE) {
            return get(currentScope, currentName);
        }

        // try to load config from -Dcrystalclear.config and -Dcrystalclear.configfile system props
        Configuration fromSystemProps = loadFromSystemProperties();
        if (fromSystemProps != null) {
            // Making the property-based configuration explicit means later calls take the first
            // branch instead of reading the system properties again.
            setCurrent(fromSystemProps);
            return fromSystemProps;
        }

        // Readability is checked first so that an inaccessible preferences tree falls through to
        // the next source instead of throwing.
        if (PreferencesUtils.isUserReadable(PREF_NODE_PATH)) {
            Configuration c = get(2, NAME_DEFAULT);
            if (c != null) {
                return c;
            }
        }

        if (PreferencesUtils.isSystemReadable(PREF_NODE_PATH)) {
            Configuration c = get(1, NAME_DEFAULT);
            if (c != null) {
                return c;
            }
        }

        Configuration c = get(4, NAME_TEMP_DEFAULT);
        if (c != null) {
            return c;
        }

        BaseUtils.warning("No Example Reports configuration could be found! Creating a default, temporary(!) Example Reports configuration called <temporary default>...");
        BaseUtils.warning("auto-generating temporary configuration...");

        // Reached only when no other source gave a configuration. newConfiguration enables the
        // remote interface for this temporary default.
        Configuration tmpConfig = create(4, NAME_TEMP_DEFAULT);
        temporaryConfigurations.put(NAME_TEMP_DEFAULT, tmpConfig);
        return tmpConfig;
    }
    
    /**
     * Enables the remote interface within the passed-in configuration.
     * 
     * @param c the configuration to edit
     */
    private void enableRemoteInterface(Configuration c)
    {
        c.put("remoteInterface.enabled", Boolean.TRUE.toString());
    }

    /**
     * Attempts to load a configuration from the -Dcrystalclear.config and -Dcrystalclear.configfile System properties.
     * If unable to find one, it returns null.
     */
    private Configuration loadFromSystemProperties() {
        String config, configfile;

        try {
            config = System.getProperty("crystalclear.config");
            configfile = System.getProperty("crystalclear.configfile");
        } catch (SecurityException e) {
            config = null;
            configfile = null;
        }

        ConfigurationManager instance = ConfigurationManager.getInstance();

        if (config != null) {
            int scope = 0;
            // The prefix match ignores case: "user/myconfig" gives scope 2 and name "myconfig".
            // Any text between the prefix and the first slash is ignored.
            String cfg = config.toUpperCase();
            if (cfg.startsWith("SYSTEM")) {
                scope = 1;
            } else if (cfg.startsWith("USER")) {
                scope = 2;
            } else if (cfg.startsWith("TEMP")) {
                scope = 4;
            }

            if (scope != 0) {
                int slashPos = config.indexOf('/');

                if (slashPos != -1) {
                    // The name is everything after the first slash, trimmed, so "USER/ a/b "
                    // yields "a/b".
                    String name = config.substring(slashPos + 1).trim();

                    BaseUtils.status("setting configuration from system property: " + config);

                    try {
                        Configuration c = instance.get(scope, name);

                        if (c != null) {
                            return c;
                        } else {
                            BaseUtils.error("no config could be found at '"+config+"'!!!");
                        }
                    } catch (SecurityException e) {
                        BaseUtils.error("encountered SecurityException while trying to access " + config + "!");
                        BaseUtils.printStackTrace(e);
                    }
                } else {
                    BaseUtils.error("no slash found in '" + config + "' - crystalclear.config should have a form such as 'USER/myconfig'");
                }
            } else {
                BaseUtils.error("scope could not be parsed from '" + config + "' - crystalclear.config should start with 'SYSTEM' or 'USER', e.g. 'USER/myconfig'");
            }
        }

        // Reached only when crystalclear.config is absent or did not yield a configuration.
        if (configfile != null) {
            URL url = BaseUtils.getURL(configfile);

            if (url != null) {
                try {
                    BaseUtils.status("manually importing " + configfile + " and using as configuration...");
                    // The file becomes the temporary configuration "<imported config>", replacing
                    // any earlier import under that name.
                    instance.importFromStream(4, "<imported config>", url.openStream());

                    Configuration c = instance.get(4, "<imported config>");
                    c.runImportCheck();

                    return c;
                } catch (IOException e) {
                    BaseUtils.printStackTrace(e);
                    return null;
                } catch (SecurityException e) {
                    BaseUtils.printStackTrace(e);
                    return null;
                }
            } else {
                BaseUtils.error("could not find properties file at location given: " + configfile);
            }
        }

        return null;
    }

    /**
     * Imports the given configuration from the given stream. The stream will not be closed by this method, so you need
     * to make sure to close the stream yourself.
     *
     * @param scope the scope of the configuration to import to
     * @param name the name of configuration to import
     * @param stream the stream to import from
     * @throws SecurityException when user/system scope was specified and permissions are missing
     * @throws IOException if an IO exception occurs
     */
    public void importFromStream(int scope, String name, InputStream stream) throws SecurityException, IOException {
        Properties props = new Properties();
        // Loading happens before events are suppressed, so an IOException leaves the flag
        // untouched and stores nothing.
        props.load(stream);

        eventsSuppressed = true;

        try {
            Configuration config = newConfiguration(scope, name);
            config.putAll(props);
            // Unlike create, put replaces an existing configuration of the same name instead of
            // rejecting it.
            put(scope, name, config);
        } finally {
            eventsSuppressed = false;
        }

        // Listeners receive one import event (state 4) after the data is stored.
        fireChangeEvent(scope, name, 4);
    }

    /**
     * Gets all the information of a given license key in this installation. The license key of the current
     * configuration is restored afterwards. For invalid keys, calls are throttled to one per two seconds.
     *
     * @param licKey the license key to get information about, null is treated as an empty key
     * @return a structure with all information valid for the current installation
     */
    public LicenseKeyInfo getLicenseKeyInfo(String licKey) {
        // The static lock serialises callers. The key under test is installed into the global
        // ConfigurationState and must be restored before another call swaps it again.
        synchronized (lock) {

            if (licKey == null) {
                licKey = "";
            }

            String origKey = (String) getCurrent().get(ConfigurationState.LICENSEKEY);

            if (origKey == null) {
                origKey = "";
            }

            // Remembered so the restore below can pass the designer marker back along with the
            // original key.
            boolean wasDesigner = ConfigurationState.isDesignerLicense();

            if (licKey != null) {
                ConfigurationState.setLicenseKey(licKey, "");
            }

            boolean keyValid = false;
            boolean versionValid = false;
            boolean ipValid = false;
            boolean cpuCountValid = false;
            boolean expired = false;
            boolean plus = false;
            boolean site = false;

            try {
                keyValid = ConfigurationState.isValidKeyLength(licKey.length());
            } catch (Exception e) {
                keyValid = false;
            }

            // These checks read the state of the key just installed, so they must run before the
            // original key is restored below.
            versionValid = ConfigurationState.isValidVersion(0);
            ipValid = !ConfigurationState.isIPRestricted();
            cpuCountValid = ConfigurationState.isValidCPUCount();
            expired = ConfigurationState.isExpired((short) licKey.length());
            plus = ConfigurationState.isPlus();
            site = ConfigurationState.isSite();

            Properties theNewOne = new Properties();
            if (licKey != null) {
                theNewOne.put(ConfigurationState.LICENSEKEY, licKey);
            }

            String licenseText = ConfigurationState.getLicenseText();
            String licensee = ConfigurationState.getLicensee();

            // Restores the original key; all results above are already captured.
            ConfigurationState.setLicenseKey(origKey, wasDesigner ? "i-net Designer" : "");

            if (!keyValid) {
                try {
                    if (lastLicenseCheckTime != 0) {
                        // Example: a check 500 ms ago gives min(2000, 1500) = 1500 ms of waiting,
                        // and one 2500 ms ago gives -500, so no wait. If the clock went backwards,
                        // min caps the wait at 2000 ms.
                        int wait = Math.min(LICENSE_KEY_INFO_WAIT, LICENSE_KEY_INFO_WAIT - (int) (System.currentTimeMillis() - lastLicenseCheckTime));

                        if (wait > 0) {
                            // wait releases the lock while pausing, so other callers can enter
                            // during the pause.
                            lock.wait(wait);
                        }
                    }

                    // Only calls with an invalid key length update the throttle time; valid keys
                    // are never delayed.
                    lastLicenseCheckTime = System.currentTimeMillis();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interruption is rethrown unchecked, so no LicenseKeyInfo is returned.
                    throw new RuntimeException(e);
                }
            }

            return new LicenseKeyInfo(keyValid, versionValid, ipValid, cpuCountValid, expired, plus, site, licenseText, licensee);
        }
    }

    /**
     * Stores or replaces a configuration, or removes it when config is null. A non-null config is
     * first stamped with this manager's timestamp.
     */
    public void put(int scope, String name, Configuration config) throws SecurityException {
        if (config != null) {
            config.put("timestamp", String.valueOf(timestamp));
        }

        if (scope == 4) {
            if (config == null) {
                temporaryConfigurations.remove(name);
            } else {
                // The temporary scope stores a fresh copy, so later changes to the passed object
                // do not reach the stored one.
                PropertiesConfiguration temp = new PropertiesConfiguration(name);
                temp.putAll(config.getProperties());

                temporaryConfigurations.put(name, temp);
            }
        } else {
            get(scope, name);

            try {
                Preferences prefs = preferencesProvider.getPreferences(scope);

                if (config != null) {
                    Properties props = config.getProperties();
                    // Existing keys are cleared so that keys missing from the new properties do
                    // not survive.
                    if (prefs.nodeExists(name)) {
                        prefs.node(name).clear();
                    }
                    storeProperties(prefs.node(name), props);
                } else if (prefs.nodeExists(name)) {
                    // removeNode deletes the configuration node together with its children.
                    prefs.node(name).removeNode();
                }
            } catch (BackingStoreException e) {
                BaseUtils.printStackTrace(e);
            }
        }


        // If the affected configuration is current, it is re-resolved after a write, or the
        // current choice is reset after a delete.
        if (current != null) {
            if (current.getName().equals(name) && current.getScope() == scope) {
                if (config != null) {
                    current = resolveCurrent();

                    String rawTimestamp = (String) current.get("timestamp");
                    if (rawTimestamp != null) {
                        long currentTimestamp = Long.valueOf(rawTimestamp).longValue();
                        if (timestamp != currentTimestamp) {
                            timestamp = currentTimestamp;
                        }
                    }
                } else {
                    setCurrent(null);
                }
            }
        }

        // Writes fire no event here; only deletion notifies listeners (state 3).
        if (config == null) {
            fireChangeEvent(scope, name, 3);
        }
    }

    /**
     * Renames a given configuration. This is implemented by copying the configuration to the new name and deleting
     * the old configuration. Therefore, the new configuration must not already exist in the given scope.
     */
    public void rename(int scope, String name, int newScope, String newName) throws SecurityException {
        // Copy runs before delete, so a failed copy leaves the source untouched. The scope may
        // change, for example from 4 to 2.
        copy(scope, name, newScope, newName);
        delete(scope, name);
    }

    /**
     * Use this method to set the current configuration using a set of properties. The Properties are stored as a
     * temporary configuration named "&lt;temp copy&gt;" (replacing a previous one) that is set as current without
     * changing any persistent configuration.
     *
     * @param properties the properties to create the temporary configuration from, that is used to set to current
     * @return the newly created and set temporary configuration
     * @see #getCurrent()
     * @see #setCurrent(Configuration)
     */
    public Configuration setTemporaryProperties(Properties properties) {
        // Any previous "<temp copy>" is deleted first, because create rejects an existing name.
        Configuration previousCurrent = get(4, "<temp copy>");
        if (previousCurrent != null) {
            delete(previousCurrent);
        }

        Configuration itercur = create(4, "<temp copy>");
        itercur.putAll(properties, true);

        setCurrent(itercur);
        return itercur;
    }

    /**
     * Creates a new Configuration object for the given scope and name. Please note that this method does not
     * actually change the configuration in the underlying technology (e.g. Java Preferences API), but merely
     * creates a new instance of a Configuration.
     */
    private Configuration newConfiguration(int scope, String name) {
        Configuration c;

        if (scope == 4) {
            // Only the temporary default gets the extra constructor flag and has its remote
            // interface enabled.
            if (name.equals(NAME_TEMP_DEFAULT)) {
                c = new PropertiesConfiguration(name, true);
                
                enableRemoteInterface(c);
            } else {
                c = new PropertiesConfiguration(name);
            }
        } else {
            // Preferences.node creates the node if it does not exist yet, so this call does add a
            // node to the preferences tree.
            c = new Configuration(preferencesProvider.getPreferences(scope).node(name), scope, name);
        }

        return c;
    }

    /**
     * Replaces the content of the given Preferences node with the given properties and flushes it.
     *
     * @param prefs the Java Preferences to store to (either system or user prefs)
     * @param properties the properties to store in the configuration
     * @throws BackingStoreException if there are BackingStoreExceptions thrown by the Java Preferences API
     */
    private void storeProperties(Preferences prefs, Properties properties) throws BackingStoreException {
        // Clearing first drops stale keys. The flush at the end writes the new content to the
        // backing store before the method returns.
        prefs.clear();

        Iterator it = properties.keySet().iterator();
        while (it.hasNext()) {
            // Every key must be a String; any other key type raises ClassCastException.
            String key = (String) it.next();
            prefs.put(key, properties.getProperty(key));
        }

        prefs.flush();
    }

    /**
     * Returns true if configurations of the given scope are readable.
     */
    public static boolean isReadable(int scope) {
        try {
            // Only single scopes are accepted; a combination such as 3 throws
            // IllegalArgumentException. A SecurityException is reported as false.
            switch (scope) {
                case 1: {
                    return PreferencesUtils.isSystemReadable(PREF_NODE_PATH);
                }

                case 2: {
                    return PreferencesUtils.isUserReadable(PREF_NODE_PATH);
                }

                case 4: {
                    return true;
                }
                
                default: 
                {
                    throw new IllegalArgumentException(String.valueOf(scope));
                }
            }
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Returns true if configurations of the given scope are writeable.
     */
    public static boolean isWriteable(int scope) {
        try {
            // Same scope rules as isReadable: combinations throw, and a SecurityException is
            // reported as false.
            switch (scope) {
                case 1: {
                    return PreferencesUtils.isSystemWriteable(PREF_NODE_PATH);
                }

                case 2: {
                    return PreferencesUtils.isUserWriteable(PREF_NODE_PATH);
                }

                case 4: {
                    return true;
                }

                default: 
                {
                    throw new IllegalArgumentException(String.valueOf(scope));
                }
            }
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Returns a textual name for a given scope (e.g. "System", "User", or "Temp").
     */
    public static String getScopeName(int scope) {
        // Combined or unknown scopes such as 3 or 0 give an empty string.
        StringBuffer sb = new StringBuffer();

        if (scope == 1) {
            sb.append(NAME_SYSTEM);
        }
        if (scope == 2) {
            sb.append(NAME_USER);
        }
        if (scope == 4) {
            sb.append(NAME_TEMP);
        }

        return sb.toString();
    }

    private static boolean isTempScope(int scope) {
        return (scope & 4) != 0;
    }

    private static boolean isSystemScope(int scope) {
        return (scope & 1) != 0;
    }

    /**
     * Adds a {@link ConfigurationChangeListener} that is notified of changes in <b>all</b> configurations (for any
     * scope and any configuration name).
     *
     * @param listener the ConfigurationChangeListener to add
     */
    public void addConfigurationChangeListener(ConfigurationChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("null is not allowed as a listener");
        }

        // Duplicates are not checked, so a listener added twice is notified twice per event.
        changeListeners.add(listener);
    }

    /**
     * Removes a {@link ConfigurationChangeListener} that was added using {@link #addConfigurationChangeListener}
     * before. The listener is no longer notified of any configuration changes after a successful call of this method.
     *
     * @param listener the ConfigurationChangeListener to remove
     */
    public void removeConfigurationChangeListener(ConfigurationChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("null is not allowed as a listener");
        }

        if (changeListeners.contains(listener)) {
            // Removes one registration only; a listener added twice stays registered once.
            changeListeners.remove(listener);
        } else {
            throw new IllegalArgumentException("this listener has not been registered yet and cannot be removed");
        }
    }

    void notifyChanged(Configuration c, int state) {
        fireChangeEvent(c.getScope(), c.getName(), state);
    }

    void fireChangeEvent(int scope, String name, int state) {
        // Suppressed events are dropped, not queued.
        if (eventsSuppressed || changeListeners == null) {
            return;
        }

        // isCurrent is evaluated at firing time, so after the current configuration is deleted it
        // is compared with the newly resolved one.
        ConfigurationChangeEvent event = new ConfigurationChangeEvent(
            name, scope, 
            (current != null && current.getScope() == scope && current.getName().equals(name)), // this is the check for current configuration
            state
        );

        // Dispatch runs over a snapshot, so listeners may add or remove listeners while being
        // notified.
        ConfigurationChangeListener[] l = changeListeners.toArray(new ConfigurationChangeListener[0]);
        for (ConfigurationChangeListener anL : l) {
            anL.configurationChanged(event);
        }
    }

    /**
     * Unlike fireChangeEvent, this ignores eventsSuppressed.
     */
    void fireModificationEvent(Configuration c, List<String> changedKeys) {
        if (changeListeners == null) {
            return;
        }

        String name = c.getName();
        int scope = c.getScope();
        ConfigurationModificationEvent event = new ConfigurationModificationEvent(
            name, scope,
            (current != null && current.getScope() == scope && current.getName().equals(name)), // this is the check for current configuration
            changedKeys
        );

        ConfigurationChangeListener[] l = changeListeners.toArray(new ConfigurationChangeListener[0]);
        for (ConfigurationChangeListener anL : l) {
            anL.configurationChanged(event);
        }
    }

}
