package com.inet.report.config;

import com.inet.lib.core.OS;
import com.inet.lib.util.DotNetUtils;
import com.inet.lib.util.PreferencesUtils;
import com.inet.report.BaseUtils;
import com.inet.report.LicenseChecker;
import com.inet.report.config.structure.model.ConfigKey;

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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The configuration manager handles registration of {@link Configuration Configurations} in the
 * user preferences. There are two diffent scope for different rights, SYSTEM (1) and USER (2).
 * A third scope, TEMP (4), holds configurations only in memory.
 * <p>
 * New Configurations can be created within one scope when the user have write rights (the user need setting up permissions).
 * <p>
 * <br>
 * <i>e.g.<br>
 * Here is a minimal example to add a Configuration in the System scope and activate it:</i>
 * <pre>
 * Configuration config;
 * try {
 *     ConfigurationManager cm = ConfigurationManager.getInstance();
 *     cm.create(1, &quot;MyConfiguration&quot;);
 *     Configuration cfg = cm.get(1, &quot;MyConfiguration&quot;);
 *     cfg.put(&quot;LOG_LEVEL&quot;, &quot;1&quot;);
 *     cm.setCurrent(cfg);
 * } catch (SecurityException e) {
 *     e.printStackTrace();
 * }
 * </pre>
 * <i>to find out all Configuration names within the scope USER:</i>
 * <pre>
 * ConfigurationManager manager = ConfigurationManager.getInstance();
 * Configuration[] configs = manager.getAll(2);
 * </pre>
 *
 */
public class ConfigurationManager {

    /**
     * Created lazily by getInstance() without synchronization, so concurrent first calls can each
     * construct an instance and only the last assignment survives.
     */
    private static ConfigurationManager instance;

    static String configPrefPath;

    /**
     * Time of the last invalid-key license check; 0 means no check has been throttled yet, so the
     * first invalid key is never delayed.
     */
    private static long lastLicenseCheck;

    /** The name of the standard, user/system default configuration. Use it like {@link ConfigurationManager#get(int, String)} */
    public static final String NAME_DEFAULT = "Default";

    /** The name of a temporary, automatically generated default configuration. */
    public static final String NAME_TEMP_DEFAULT = "<temporary default>";

    /**
     * lock used for synchronization regarding license checks
     */
    private static final Object licenseLock = new Object();

    private HashMap<String, Configuration> tempConfigs = new HashMap<String, Configuration>();

    /**
     * -1 means "no explicitly chosen configuration": resolveCurrent() then searches system
     * properties, USER, SYSTEM and finally TEMP again on each call.
     */
    private int currentScope = -1;

    private String currentName;

    private Configuration current;

    /**
     * Last seen value of the "timestamp" property of the current configuration; getCurrent()
     * reloads when the stored value differs from this.
     */
    private long timestamp;

    /**
     * Last time getCurrent() synced the current configuration with its store, used to limit syncs
     * to one per 30 seconds.
     */
    private long lastSyncTime;

    private final List<ConfigurationChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * While true, notifyChanged() drops events so that a compound operation (copy, import) fires
     * one summary event instead of the create/put events of its steps.
     */
    private boolean suppressEvents;

    private final PreferencesProvider preferencesProvider = new PreferencesProviderImpl();

    private ConfigurationManager() {
    }

    static {
        // A relative path of "/" would yield "//cc", which is not a valid Preferences path, so a
        // fixed package path is used instead.
        String prefPath = PreferencesUtils.getRelativePrefPath(ConfigurationManager.class);
        if (prefPath.equals("/")) {
            configPrefPath = "/com/inet/report/config/cc";
        } else {
            configPrefPath = prefPath + "/cc";
        }
    }

    /**
     * Gets the single instance of ConfigurationManager.
     *
     * @return single instance of ConfigurationManager
     */
    public static ConfigurationManager getInstance() {
        if (instance == null) {
            instance = new ConfigurationManager();
        }
        return instance;
    }

    /**
     * Scopes are bit flags (1 system, 2 user, 4 temp), so getAll() can take a combination such as
     * 3 or 7.
     */
    private static boolean isUserScope(int scope) {
        return (scope & 2) != 0;
    }

    /**
     * Copies the contents of one {@link Configuration} to a new one with a different scope and or name.
     *
     * @param scopeFrom scope of the source Configuration
     * @param nameFrom name of the source Configuration
     * @param scopeTo scope of the destination Configuration
     * @param nameTo name of the destination Configuration
     * @throws SecurityException if the copy could not be done because of wrong OS rights
     */
    public void copy(int scopeFrom, String nameFrom, int scopeTo, String nameTo) throws SecurityException {
        // The destination is created and filled with events suppressed, so listeners see a single
        // change code 5 for the finished copy rather than a create (1) of an empty configuration.
        Configuration configFrom = get(scopeFrom, nameFrom);

        if (configFrom == null) {
            throw new IllegalArgumentException("trying to copy non-existent configuration");
        }
        if (get(scopeTo, nameTo) != null) {
            throw new IllegalArgumentException("trying to copy to already existing configuration");
        }

        Configuration configTo = null;
        // The flag is reset in finally so a failed create or putAll cannot leave all later events
        // suppressed; no event is fired in that case.
        suppressEvents = true;
        try {
            configTo = create(scopeTo, nameTo);
            configTo.putAll(configFrom.getProperties());
        } finally {
            suppressEvents = false;
        }
        notifyChanged(configTo, 5);
    }

    /**
     * Creates an empty {@link Configuration} with the given name. If a
     * {@link Configuration} with this name already exists, an
     * IllegalArgumentException is thrown.
     *
     * @param scope scope of the configuration: 1 (system), 2 (user) or 4 (temporary)
     * @param name name of the {@link Configuration}
     * @return the new created {@link Configuration}
     * @throws SecurityException if the new Configuration could not be created or saved
     */
    public Configuration create(int scope, String name) throws SecurityException {
        // The existence check runs before any store access, so a duplicate name throws without
        // touching an existing node.
        if (!isValidName(name)) {
            throw new IllegalArgumentException("illegal name: " + name);
        }
        if (get(scope, name) != null) {
            throw new IllegalArgumentException("configuration already exists for scope " + scope + " and name " + name);
        }
        Configuration cfg = newConfiguration(scope, name);
        // Temp configurations live only in tempConfigs; other scopes are written to Preferences
        // through put(), which also stamps the current timestamp.
        if (scope == 4) {
            tempConfigs.put(name, cfg);
        } else {
            put(scope, name, cfg);
        }
        // Goes through the singleton field rather than this; both refer to the same object once
        // getInstance() has run.
        instance.notifyChanged(cfg, 1);
        return cfg;
    }

    /*
     * The Preferences API uses the '/' character to separate nodes and thus
     * can't take names that have the character in there.
     */
    private boolean isValidName(String name) {
        return name != null && name.length() > 0 && name.indexOf('/') == -1;
    }

    /**
     * Deletes the given {@link Configuration}, or throws SecurityException if
     * it couldn't be deleted.
     *
     * @param cfg the {@link Configuration}
     * @throws SecurityException if the Configuration could not be deleted
     */
    public void delete(Configuration cfg) throws SecurityException {
        delete(cfg.getScope(), cfg.getName());
    }

    /**
     * Deletes the {@link Configuration} with the given name and scope,
     * or throws SecurityException if it couldn't be deleted.
     *
     * @param scope scope of the Configuration: 1 (system), 2 (user) or 4 (temporary)
     * @param name the name of the Configuration
     * @throws SecurityException if the Configuration could not be deleted
     */
    public void delete(int scope, String name) throws SecurityException {
        put(scope, name, null);
    }

    /**
     * Export the {@link Configuration} to a stream.
     *
     * @param scope scope of the Configuration: 1 (system), 2 (user) or 4 (temporary)
     * @param name the name of the Configuration
     * @param out the OutputStream
     * @throws SecurityException if the Configuration could not be exported
     * @throws IOException <br>
     *             <i> NOTE:</i> The streams are not closed by this method.
     */
    public void exportToStream(int scope, String name, OutputStream out) throws SecurityException, IOException {
        get(scope, name).getProperties().store(out, null);
    }

    /**
     * Gets the {@link Configuration} with the given scope and name, or null if configuration
     * doesn't exist.
     *
     * @param scope scope of the Configuration: 1 (system), 2 (user) or 4 (temporary)
     * @param name the name of the Configuration
     * @return the Configuration
     * @throws SecurityException if the Configuration could not be loaded
     */
    public Configuration get(int scope, String name) throws SecurityException {
        // Answers from the cached current configuration when scope and name match, so repeated
        // lookups of the active one avoid a Preferences round trip.
        if (current != null && currentScope != -1 && current.getScope() == scope && current.getName().equals(name)) {
            return current;
        }
        return loadConfiguration(scope, name);
    }

    private Configuration loadConfiguration(int scope, String name) throws SecurityException {
        if (scope == 4) {
            return tempConfigs.get(name);
        }
        try {
            Preferences prefs = preferencesProvider.getPreferences(scope);
            try {
                // Only checks node existence; the returned Configuration reads its values from the
                // node through its backing store.
                if (prefs.nodeExists(name)) {
                    return newConfiguration(scope, name);
                } else {
                    return null;
                }
            } catch (BackingStoreException e) {
                // A store failure is reported as "not found" rather than propagated.
                BaseUtils.printStackTrace(e);
                return null;
            }
        } catch (SecurityException e) {
            // A SecurityException is only rethrown when the whole scope is unreadable; a readable
            // scope turns it into null.
            if (preferencesProvider.isReadable(scope)) {
                // if <scope> is readable but an attempt to get conf <name> throws an exception
                // then it just means that such a conf does not exist
                return null;
            } else {
                throw e;
            }
        }
    }

    /**
     * Get all {@link Configuration} in the requested scope.
     *
     * @param scope bit mask of the scopes: 1 (system), 2 (user) and/or 4 (temporary)
     * @return {@link Configuration}s which where found at the target scope, or an empty Array if no Configuration did exits.
     */
    public Configuration[] getAll(int scope) {
        List<Configuration> results = new ArrayList<Configuration>();
        // Only combinations of the three bits 1, 2 and 4 are accepted, i.e. 1 to 7.
        if (scope <= 0 || scope > 7) {
            throw new IllegalArgumentException("illegal scope: " + scope);
        }
        try {
            // Each scope is read in its own try block, so an unreadable user scope still lets
            // system and temp configurations be returned; results are ordered user, system, temp.
            if (isUserScope(scope)) {
                Preferences prefs = preferencesProvider.getPreferences(2);
                String[] childNames = prefs.childrenNames();
                for (String childName : childNames) {
                    // get() may return null if a child node vanishes between listing and loading,
                    // so the array can contain null entries.
                    results.add(get(2, childName));
                }
            }
        } catch (BackingStoreException e) {
            BaseUtils.printStackTrace(e);
        } catch (SecurityException se) {
        }
        try {
            if (isSystemScope(scope)) {
                Preferences prefs = preferencesProvider.getPreferences(1);
                String[] childNames = prefs.childrenNames();
                for (String childName : childNames) {
                    results.add(get(1, childName));
                }
            }
        } catch (BackingStoreException e) {
            BaseUtils.printStackTrace(e);
        } catch (SecurityException se) {
        }
        if (isTempScope(scope)) {
            results.addAll(tempConfigs.values());
        }
        return results.toArray(new Configuration[0]);
    }

    /**
     * Returns an array of available IP addresses for this host.
     * Should be used to present an option to users of i-net Clear Reports to select one,
     * e.g. in the ConfigUtil.
     * Don't try to determine this for normal Configuration access via getProperty methods!!!
     *
     * @return the available addresses. The array is zero-length if no IP addresses could be found.
     */
    public InetAddress[] getAvailableIPAddresses() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            List<InetAddress> result = new ArrayList<InetAddress>();
            while (en.hasMoreElements()) {
                Enumeration<InetAddress> eAddr = en.nextElement().getInetAddresses();
                while (eAddr.hasMoreElements()) {
                    InetAddress addr = eAddr.nextElement();
                    // Only IPv4 non-loopback addresses are offered; IPv6 and 127.x addresses are
                    // skipped.
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        result.add(addr);
                    }
                }
            }
            return result.toArray(new InetAddress[result.size()]);
        } catch (SocketException socketEx) {
            return new InetAddress[0];
        }
    }

    /**
     * Sets the {@link Configuration} that is used to configure the Runtime behaviour.
     *
     * @param cfg the current Configuration, if <code>null</code> the System wide Configuration will be used.
     */
    public void setCurrent(Configuration cfg) {
        if (cfg == null) {
            BaseUtils.debug("setCurrent(null) was called");
            // Clearing the scope first makes resolveCurrent() perform a fresh search instead of
            // returning the old selection.
            this.currentScope = -1;
            this.currentName = null;
            this.timestamp = 0;
            this.current = resolveCurrent();
            BaseUtils.status("Setting current configuration to: " + getScopeName(current.getScope()) + "/" + current.getName());
        } else {
            int scope = cfg.getScope();
            String name = cfg.getName();
            this.currentScope = scope;
            this.currentName = name;
            this.current = cfg;

            // The "<temp copy>" created by setTemporaryProperties() is switched to silently; every
            // other selection is logged.
            if (!(currentScope == 4 && currentName.equals("<temp copy>"))) {
                BaseUtils.status("Setting current configuration to: " + getScopeName(scope) + "/" + name);
            }
        }
        // Change code 0 is fired for every activation, including when the same configuration is
        // set again.
        notifyChanged(current, 0);
    }

    /**
     * Gets the current {@link Configuration}.
     *
     * @return the current Configuration
     *
     */
    public Configuration getCurrent() {
        try {
            // If we have a current configuration check if it has been modified on the disk
            if (current != null) {
                // Syncs with the backing store at most once every 30000 ms; lastSyncTime is
                // updated before sync() so a failing sync is not retried on every call.
                if (lastSyncTime + 30000 < System.currentTimeMillis()) {
                    try {
                        lastSyncTime = System.currentTimeMillis();
                        current.sync();
                    } catch (BackingStoreException bsEx) {
                        BaseUtils.printStackTrace(bsEx);
                    } catch (SecurityException sec) {
                        BaseUtils.printStackTrace(sec);
                    }
                }
                String mod = current.get("timestamp");
                if (mod != null) {
                    // Throws NumberFormatException on a non-numeric timestamp; the outer catch
                    // logs it and the method still returns resolveCurrent().
                    long modStamp = Long.valueOf(mod);
                    if (timestamp != modStamp) {
                        // The configuration has been modified so reload
                        BaseUtils.debug("timestamp has changed ... fetching new configuration");
                        timestamp = modStamp;
                        // If reloading yields null (the configuration was removed), the old object
                        // stays current, but timestamp is already updated so the reload is not
                        // attempted again.
                        Configuration newConfig = loadConfiguration(current.getScope(), current.getName());

                        if (newConfig != null) {
                            current = newConfig;
                        }
                    }
                }
            } else {
                BaseUtils.debug("currentConfig was null");
                Configuration cfg = resolveCurrent();

                String stamp = cfg.get("timestamp");
                if (stamp != null) {
                    this.timestamp = Long.valueOf(stamp);
                }

                setCurrent(cfg);
            }
        } catch (Throwable th) {
            BaseUtils.error(th);
        }
        // The result is always re-resolved rather than returning the cached field; for a selected
        // scope/name this goes through get(), which returns the cached object when it matches.
        return resolveCurrent();
    }

    private Configuration resolveCurrent() {
        if (currentScope != -1) {
            return get(currentScope, currentName);
        }
        // An explicit choice through system properties takes precedence over the user/system
        // defaults; setCurrent() pins it so later calls skip this search.
        Configuration result = loadFromSystemProperties();
        if (result != null) {
            setCurrent(result);
            return result;
        }

        boolean systemAccount = false;

        if (OS.isWindows()) {
            try {
                String systemUserName = System.getProperty("user.name").toUpperCase();
                // A name ending in "$" and starting with the host name is treated as the Windows
                // machine account; such processes skip the user scope and use the system default.
                if (systemUserName.endsWith("$") && systemUserName.startsWith(InetAddress.getLocalHost().getHostName().toUpperCase())) {
                    systemAccount = true;
                } else if (DotNetUtils.isDotNet() && systemUserName.equals("SYSTEM")) {
                    // on some systems it is configured to use the name SYSTEM as "machine account"!
                    systemAccount = true;
                }
            } catch (Exception ex) {
            }
        }

        // Lookup order: user default, then system default, then the temporary default; each stage
        // is skipped when its scope is unreadable.
        if (!systemAccount && PreferencesUtils.isUserReadable(configPrefPath)) {
            Configuration cfg = get(2, NAME_DEFAULT);
            if (cfg != null) {
                return cfg;
            }
        }

        if (PreferencesUtils.isSystemReadable(configPrefPath)) {
            Configuration cfg = get(1, NAME_DEFAULT);
            if (cfg != null) {
                return cfg;
            }
        }

        Configuration cfg = get(4, NAME_TEMP_DEFAULT);
        if (cfg != null) {
            return cfg;
        }

        // we have to generate an (unpermanent) Configuration
        BaseUtils.setLogLevel(3);
        BaseUtils.warning("No i-net Clear Reports configuration could be found! Creating a default, temporary(!) i-net Clear Reports configuration called <temporary default>...");
        BaseUtils.warning("auto-generating temporary configuration...");

        // create() already registers it in tempConfigs; the put below registers the same object
        // again.
        cfg = create(4, NAME_TEMP_DEFAULT);
        cfg.put(ConfigKey.LOG_LEVEL.getKey(), "3");
        tempConfigs.put(NAME_TEMP_DEFAULT, cfg);

        return cfg;
    }

    private void enableRemoteInterface(Configuration config) {
        config.put(ConfigKey.REMOTEINTERFACE_ENABLED.getKey(), "true");
    }

    private Configuration loadFromSystemProperties() {
        String configFile = null;
        String config = null;

        // finds the default Configuration, i.e. a set scope/name (e.g. USER/myconfig), or a file
        try {
            config = System.getProperty("clearreports.config");
            configFile = System.getProperty("clearreports.configfile");
        } catch (SecurityException sec) {
            // not allowed to see property - avoid failing
            config = null;
            configFile = null;
        }

        ConfigurationManager cm = getInstance();

        if (config != null) {
            // Scope 0 marks an unrecognised prefix; the prefix match ignores case but the name
            // after the first '/' is taken as written, trimmed.
            int scope = 0;
            String upperConfig = config.toUpperCase();
            if (upperConfig.startsWith("SYSTEM")) {
                scope = 1;
            } else if (upperConfig.startsWith("USER")) {
                scope = 2;
            } else if (upperConfig.startsWith("TEMP")) {
                scope = 4;
            }

            if (scope != 0) {
                int sep = config.indexOf('/');
                if (sep != -1) {
                    // For "USER/myconfig" the separator is at index 4, giving name "myconfig".
                    String name = config.substring(sep + 1).trim();
                    BaseUtils.status("setting configuration from system property: " + config);
                    // check if we can actually read it
                    try {
                        if (!isReadable(scope)) {
                            BaseUtils.error("scope '" + getScopeName(scope) + "' not readable!!!");
                        } else {
                            Configuration cfg = cm.get(scope, name);
                            if (cfg != null) {
                                return cfg;
                            } else {
                                BaseUtils.error("no config could be found at '" + config + "'!!!");
                            }
                        }
                    } catch (SecurityException e) {
                        BaseUtils.error("encountered SecurityException while trying to access " + config + "!");
                        BaseUtils.printStackTrace(e);
                    }
                } else {
                    BaseUtils.error("no slash found in '" + config + "' - ClearReports.config should have a form such as 'USER/myconfig'");
                }
            } else {
                BaseUtils.error("scope could not be parsed from '" + config + "' - ClearReports.config should start with 'SYSTEM' or 'USER', e.g. 'USER/myconfig'");
            }
        }

        if (configFile != null) {
            URL url = BaseUtils.getURL(configFile);
            if (url != null) {
                try {
                    BaseUtils.status("manually importing " + configFile + " and using as configuration...");
                    // import into a fake Configuration in the temporary scope
                    cm.importFromStream(4, "<imported config>", url.openStream());
                    // take the just imported config
                    Configuration cfg = cm.get(4, "<imported config>");
                    cfg.prepareImported();
                    return cfg;
                } catch (IOException e) {
                    BaseUtils.printStackTrace(e);
                    // An IOException ends the search with null, while a SecurityException falls
                    // through to the same null return after logging.
                    return null;
                } catch (SecurityException e) {
                    BaseUtils.printStackTrace(e);
                }
            } else {
                BaseUtils.error("could not find properties file at location given: " + configFile);
            }
        }
        // nothing found as requested
        return null;
    }

    /**
     * Imports {@link Configuration Configurations} from a {@link InputStream}.
     * The stream is not closed by this method.
     *
     * @param scope scope of the Configuration: 1 (system), 2 (user) or 4 (temporary)
     * @param targetName the name of the Configuration where the properties will be imported
     * @param in the InputStream (from File)
     * @throws SecurityException if the Configuration could not be created
     * @throws IOException <br>
     *             <i> NOTE:</i> The stream is not closed by this method!
     */
    public void importFromStream(int scope, String targetName, InputStream in) throws SecurityException, IOException {

        Properties props = new Properties();
        props.load(in);

        // remove every name containing '/' if we want to import a file
        for (String key : props.stringPropertyNames()) {
            if (key.contains("/")) {
                props.remove(key);
            }
        }

        Configuration target = null;
        suppressEvents = true;
        try {
            target = newConfiguration(scope, targetName);
            target.putAll(props);
            // Unlike create(), no existence check is made; an existing configuration of that name
            // is overwritten and one event with code 4 is fired.
            put(scope, targetName, target);
        } finally {
            suppressEvents = false;
        }
        notifyChanged(target, 4);
    }

    /**
     * Gets the {@link LicenseKeyInfo} belonging to a license key.
     *
     * @param licenseKey the license key
     * @return a filled {@link LicenseKeyInfo}
     */
    public LicenseKeyInfo getLicenseKeyInfo(String licenseKey) {
        boolean licenseKeyIsValid;
        boolean isDemo;
        boolean isLimitedRuntime;
        boolean validCPUCount;
        boolean maxPrintingJobsReached;
        boolean plusVersion;
        boolean site;

        synchronized (licenseLock) {
            // A null key is treated as the empty string so that length() calls below cannot fail.
            if (licenseKey == null) {
                licenseKey = ""; //$NON-NLS-1$
            }
            LicenseChecker licenseChecker = new LicenseChecker();
            licenseChecker.init(licenseKey, ""); //$NON-NLS-1$
            try {
                // Any exception from validation is treated as an invalid key.
                licenseKeyIsValid = licenseChecker.isValidKey(licenseKey.length());
            } catch (Exception e) {
                licenseKeyIsValid = false;
            }
            isDemo = licenseChecker.isDemo(0);
            isLimitedRuntime = !licenseChecker.hasUnlimitedRuntime();
            validCPUCount = licenseChecker.isValidCPUCount();
            maxPrintingJobsReached = licenseChecker.isMaxPrintingJobsReached((short) licenseKey.length());
            plusVersion = licenseChecker.isPlusVersion();
            site = licenseChecker.isSite();
            Properties configurationProps = new Properties();
            configurationProps.put(LicenseChecker.LICENSE_KEY, licenseKey);
            String licenseText = licenseChecker.getLicenseText();
            String licensee = licenseChecker.getLicensee();
            if (!licenseKeyIsValid) {
                // throttle repeated checks of invalid keys
                try {
                    if (lastLicenseCheck != 0) {
                        // Spaces invalid-key checks at least 2000 ms apart: a check 500 ms after
                        // the last one waits 1500 ms. wait() releases licenseLock, so other
                        // callers may run during the delay.
                        int toWait = Math.min(2000, 2000 - (int) (System.currentTimeMillis() - lastLicenseCheck));
                        if (toWait > 0) {
                            licenseLock.wait(toWait);
                        }
                    }
                    lastLicenseCheck = System.currentTimeMillis();
                } catch (InterruptedException ex) {
                    BaseUtils.printStackTrace(ex);
                    // Interruption aborts the check with an unchecked exception instead of
                    // returning a result.
                    throw new RuntimeException(ex);
                }
            }
            return new LicenseKeyInfo(licenseKeyIsValid, isDemo, isLimitedRuntime, validCPUCount, maxPrintingJobsReached, plusVersion, site, licenseText, licensee);
        }
    }

    /**
     * Sets the values of a {@link Configuration}, in a storage media.
     *
     * @param scope scope of the Configuration: 1 (system), 2 (user) or 4 (temporary)
     * @param name name of the Configuration
     * @param value the properties, or <code>null</code> to delete the Configuration
     * @throws SecurityException if the Configuration could not be saved
     */
    public void put(int scope, String name, Configuration value) throws SecurityException {

        if (value != null) {
            // Every stored configuration is stamped with the manager's current timestamp, mutating
            // the passed object before it is stored.
            value.put("timestamp", String.valueOf(timestamp));
        }

        Configuration prev;
        if (scope == 4) {
            if (value == null) {
                prev = tempConfigs.remove(name);
            } else {
                // The temp scope stores a copy, so later changes to the passed object do not reach
                // tempConfigs; prev refers to the new copy, not the replaced one.
                Configuration tc = new MapConfiguration(name);
                prev = tc;
                tc.putAll(value.getProperties());
                tempConfigs.put(name, tc);
            }
        } else {
            prev = get(scope, name);
            try {
                Preferences prefs = preferencesProvider.getPreferences(scope);
                if (value != null) {
                    Properties properties = value.getProperties();
                    // clear an already existing node before saving
                    if (prefs.nodeExists(name)) {
                        prefs.node(name).clear();
                    }
                    savePreferences(prefs.node(name), properties);
                } else if (prefs.nodeExists(name)) {
                    prefs.node(name).removeNode();
                }
            } catch (BackingStoreException e) {
                BaseUtils.printStackTrace(e);
            }
        }
        // When the stored configuration is the active one, it is re-resolved after a save so
        // current reflects the stored data, or reset to the default search after a delete.
        if (current != null && current.getName().equals(name) && current.getScope() == scope) {
            if (value != null) {
                current = resolveCurrent();
                // Reset the timestamp
                String modStamp = current.get("timestamp");
                if (modStamp != null) {
                    long mod = Long.valueOf(modStamp);
                    if (timestamp != mod) {
                        timestamp = mod;
                    }
                }
            } else {
                setCurrent(null);
            }
        }
        // Only deletions of an existing configuration fire an event here (code 3); saves fire none
        // from this method.
        if (value == null && prev != null) {
            notifyChanged(prev, 3);
        }
    }

    /**
     * Renames the {@link Configuration} frome one scope to an other.
     *
     * @param scopeFrom scope of the source Configuration: 1 (system), 2 (user) or 4 (temporary)
     * @param nameFrom name of the source Configuration
     * @param scopeTo scope of the target Configuration: 1 (system), 2 (user) or 4 (temporary)
     * @param nameTo name of the target Configuration
     * @throws SecurityException if the {@link Configuration} could not be renamed
     */
    public void rename(int scopeFrom, String nameFrom, int scopeTo, String nameTo) throws SecurityException {
        // Not atomic: if delete fails after the copy, both configurations exist.
        copy(scopeFrom, nameFrom, scopeTo, nameTo);
        delete(scopeFrom, nameFrom);
    }

    /**
     * Uses given {@link Properties} to create a temporary {@link Configuration},
     * and makes it the current Configuration. Temporary properties will live while the
     * VM lives, and can for example be used so modify a server config on-the-fly through the
     * properties GUI.
     *
     * @param tempProps the temporary properties
     * @return the temporary Configuration
     */
    public Configuration setTemporaryProperties(Properties tempProps) {
        Configuration tmpConfig = newConfiguration(4, "<temp copy>");
        // The temp copy is registered before filling so it can be found by name; each call
        // replaces the previous "<temp copy>".
        tempConfigs.put("<temp copy>", tmpConfig);
        tmpConfig.putAll(tempProps, true);
        setCurrent(tmpConfig);
        return tmpConfig;
    }

    private Configuration newConfiguration(int scope, String name) {
        Configuration result;
        if (scope == 4) {
            // Only the automatically generated temporary default gets the remote interface
            // enabled.
            if (name.equals(NAME_TEMP_DEFAULT)) {
                result = new MapConfiguration(name, true);
                enableRemoteInterface(result);
            } else {
                result = new MapConfiguration(name);
            }
        } else {
            ConfigurationStore store = createBackingStore(preferencesProvider.getPreferences(scope).node(name));
            result = new Configuration(store, scope, name);
        }
        return result;
    }

    /**
     * Gets the backing configuration store for the provided preferences.
     * By default this is of class {@link PreferencesStore}.
     *
     * @param prefs The preferences of the configuration
     * @return The backing configuration store
     */
    protected ConfigurationStore createBackingStore(Preferences prefs) {
        return new PreferencesStore(prefs);
    }

    /**
     * Actually saves the information to the {@link Preferences} (remote or filesystem)
     * belonging to a Configuration.
     */
    void savePreferences(Preferences pref, Properties props) throws BackingStoreException {
        // Clears the node so the store holds exactly the given properties, and flushes so they
        // reach the backing store before returning.
        pref.clear();
        ConfigurationStore store = createBackingStore(pref);
        for (Iterator<Object> iter = props.keySet().iterator(); iter.hasNext();) {
            // Assumes all keys are Strings; a non-String key raises ClassCastException.
            String key = (String) iter.next();
            store.put(key, props.getProperty(key));
        }
        pref.flush();
    }

    /**
     * Reliably figure out whether the given scope is readable or not.
     *
     * @param scope the scope to check, either 1 (system), 2 (user) or 4 (temporary)
     * @return <code>true</code> if we can safely read from the given scope, <code>false</code> otherwise
     */
    public static boolean isReadable(int scope) {
        try {
            switch (scope) {
                case 4:
                    return true; // we can always read from the temporary configuration
                case 2:
                    return PreferencesUtils.isUserReadable(configPrefPath);
                case 1:
                    return PreferencesUtils.isSystemReadable(configPrefPath);
                default:
                    // Scope combinations such as 3 are rejected; this method takes a single scope
                    // only.
                    throw new IllegalArgumentException(String.valueOf(scope));
            }
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Reliably figure out whether the given scope is writeable or not.
     *
     * @param scope the scope to check, either 1 (system), 2 (user) or 4 (temporary)
     * @return <code>true</code> if we can safely write to the given scope, <code>false</code> otherwise
     */
    public static boolean isWriteable(int scope) {
        try {
            switch (scope) {
                case 4:
                    return true; // we can always write the temporary configuration
                case 2:
                    return PreferencesUtils.isUserWriteable(configPrefPath);
                case 1:
                    return PreferencesUtils.isSystemWriteable(configPrefPath);
                default:
                    throw new IllegalArgumentException(String.valueOf(scope));
            }
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Gets the scope name.
     *
     * @param scope the scope
     * @return the scope name
     */
    public static String getScopeName(int scope) {
        // Combined bit masks or unknown values give an empty string.
        StringBuffer name = new StringBuffer();
        if (scope == 1) {
            name.append("System");
        }
        if (scope == 2) {
            name.append("User");
        }
        if (scope == 4) {
            name.append("Temp");
        }
        return name.toString();
    }

    private static boolean isTempScope(int scope) {
        return (scope & 4) != 0;
    }

    private static boolean isSystemScope(int scope) {
        return (scope & 1) != 0;
    }

    /**
     * Add a listener to the configuration manager to detect changes.
     *
     * @param listener the listener that should be added
     */
    public void addConfigurationChangeListener(ConfigurationChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("null is not allowed as a listener");
        }
        // Duplicate registration is rejected so a listener is never notified twice per event.
        if (listeners.contains(listener)) {
            throw new IllegalArgumentException("listener has already been added");
        }
        listeners.add(listener);
    }

    /**
     * Remove a listener that should no longer be informed of
     * changes to the configurations.
     *
     * @param listener the listener that should be removed
     */
    public void removeConfigurationChangeListener(ConfigurationChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("null can not be removed");
        }
        listeners.remove(listener);
    }

    void notifyChanged(Configuration config, int change) {
        String name = config.getName();
        int scope = config.getScope();
        // Name and scope are read before the suppress check, so a null config throws even while
        // events are suppressed.
        if (suppressEvents) {
            return;
        }
        boolean activated = isCurrent(config, scope, name);
        fireEvent(new ConfigurationChangeEvent(name, scope, activated, change));
    }

    private void fireEvent(ConfigurationChangeEvent evt) {
        RuntimeException firstRE = null;
        // All listeners are called even if one throws; the first RuntimeException is rethrown
        // afterwards and the rest are only logged.
        ConfigurationChangeListener[] ls = listeners.toArray(new ConfigurationChangeListener[0]);
        for (ConfigurationChangeListener cl : ls) {
            try {
                cl.configurationChanged(evt);
            } catch (RuntimeException re) {
                if (firstRE == null) {
                    firstRE = re;
                }
                BaseUtils.printStackTrace(re);
            }
        }
        if (firstRE != null) {
            throw firstRE;
        }
    }

    /**
     * Not checked against suppressEvents, so property modifications are reported even during copy
     * or import.
     */
    void notifyModified(Configuration config, List<String> keys) {
        String name = config.getName();
        int scope = config.getScope();
        boolean activated = isCurrent(config, scope, name);
        fireEvent(new ConfigurationModificationEvent(name, scope, activated, keys));
    }

    private boolean isCurrent(Configuration config, int scope, String name) {
        boolean activated = current != null && current.getScope() == scope && current.getName().equals(name);
        // Temp configurations can share a name (e.g. re-imported under the same name), so only the
        // identical object counts as active.
        if (config.getScope() == 4) {
            // if it is a temp config activated is only here, if activated is the same object
            // as the configuration
            activated &= (config == current);
        }
        return activated;
    }
}
