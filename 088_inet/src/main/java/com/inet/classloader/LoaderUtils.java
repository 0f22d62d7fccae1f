package com.inet.classloader;

import com.inet.annotations.InternalApi;
import com.inet.designer.jnlp.BaseUpdateableClassLoader;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.io.URLProtocolManager;
import com.inet.lib.io.data.Handler;
import com.inet.lib.util.DebugUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.DependencyClassLoader;
import com.inet.plugin.InetcoreServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.transform.TransformerFactory;

/**
 * Central class loader that extends the current class loader.<br>
 * This instance is the one to use for loading classes.
 * <p>
 * <h4>Features:</h4>
 * <ol>
 * <li>Register jdbc drivers from the loaded libraries</li>
 * <li>Add libs from jar and other directories</li>
 * <li>Load and track resource bundles for localization</li>
 * </ol>
 * This class is for internal use only and can change at any time.
 */
@InternalApi
public class LoaderUtils {

    /**
     * The {@link java.util.ResourceBundle.Control} without fallback locale and with a short time to live in debug mode.
     */
    public static final ResourceBundle.Control CONTROL = new ResourceBundle.Control() {
        @Override
        public Locale getFallbackLocale( String baseName, Locale locale )
        {
            // do not use a fallback, our translation system have its own fallbacks
            return null;
        }
        @Override
        public long getTimeToLive(String arg0, Locale arg1)
        {
            // In debug mode cached bundles expire after 5 seconds (1000*5 ms), so edited
            // translation files show up without a restart; otherwise the default time to live
            // applies.
            return DebugUtils.DEBUG ? 1000*5 : super.getTimeToLive(arg0, arg1);
        }
    };

    /**
     * Starts as the loader of this class and is replaced in the static initializer by an
     * UpdateableClassLoaderImpl; if that fails with a SecurityException it stays the plain parent
     * loader.
     */
    private static ClassLoader updateableClassLoader = LoaderUtils.class.getClassLoader();
    /**
     * Cached on first call of newSaxParserFactory and shared afterwards; the check-then-set is not
     * synchronized, so two threads may each build one and the last one wins.
     */
    private static SAXParserFactory saxParserFactory;
    private static XMLOutputFactory xmlOutputFactory;

    /**
     * Bundles of plugins. The key is the id of the plugin and the value the fully qualified bundle name without
     * language extension.
     */
    private static final Map<String, Set<String>> loadedBundles = new ConcurrentHashMap<>();

    /**
     * Names of all bundles already registered, so that each bundle is assigned to its plugin only once.
     */
    private static final Set<String> loadedBundleNames = ConcurrentHashMap.newKeySet();

    static {
        // Order matters here: the data URL handler is registered first, then the updateable loader
        // is created, then libraries are added to it, and only after that are JDBC drivers looked
        // up, so drivers from added jars are found.
        final Logger configLogger = LogManager.getConfigLogger();
        AccessController.doPrivileged(new PrivilegedAction<Object>() {

            @Override
            public Object run() {
                URLProtocolManager.register("data", new Handler()); //for data URLs

                try {
                    // An existing BaseUpdateableClassLoader is wrapped directly; any other parent
                    // gets a UrlUpdateableClassLoader in between so that URLs can still be added.
                    if (updateableClassLoader instanceof BaseUpdateableClassLoader) {
                        if (configLogger.isDebug()) {
                            configLogger.debug(
                                    "Use parent classloader as updatable: " + updateableClassLoader.getClass().getName());
                        }
                        updateableClassLoader = new UpdateableClassLoaderImpl((BaseUpdateableClassLoader)updateableClassLoader);
                    } else {
                        if (configLogger.isDebug()) {
                            configLogger.debug(
                                    "Parent classloader is " + updateableClassLoader + ". Use URLUpdateableClassLoader.");
                        }
                        updateableClassLoader = new UpdateableClassLoaderImpl(new UrlUpdateableClassLoader(updateableClassLoader));
                    }
                } catch (SecurityException e2) {
                    if (configLogger.isWarning()) {
                        configLogger.warn("[UpdateableClassLoader] no UpdateableClassLoader available");
                        configLogger.warn(e2);
                    }
                }
                // Must run after the loader is replaced, because addLibDirectories only adds URLs
                // when the loader is an UpdateableClassLoader.
                loadLibraries();
                //init driver manager
                DriverManager.getLoginTimeout();
                //register drivers
                Iterator<Driver> iterator = ServiceLoader.load(Driver.class, updateableClassLoader).iterator();
                // Each driver is registered through a DriverWrapper because DriverManager only
                // hands out drivers visible to the caller's class loader. A failing driver is
                // logged and skipped so the rest still register.
                while( iterator.hasNext() ) {
                    try {
                        Driver item = iterator.next();
                        configLogger.debug( "Register driver: "+item.getClass().getName() );
                        DriverManager.registerDriver(new DriverWrapper(item));
                    } catch( Throwable t ) {
                        configLogger.debug( t.toString() );
                    }
                }
                return null;
            }
        });
    }

    /**
     * @return returns the current {@link UpdateableClassLoader}
     */
    public static ClassLoader getUpdateableClassLoader() {
        return updateableClassLoader;
    }

    /**
     * Load the specified class. This method prefer classes of the current {@link UpdateableClassLoader}.
     *
     * @param classname the class name to load
     * @param owner may be null, a {@link ClassLoader}, a {@link Class} or any other object form which can be resolved the
     *            {@link ClassLoader}.
     * @return Class the class
     * @throws ClassNotFoundException when the class is not found
     */
    public static Class<?> classForName( String classname, @Nullable Object owner ) throws ClassNotFoundException {
        // Lookup order: updateable loader, then the owner's loader, then the thread context
        // loader, then every loaded plugin's loader. A loader equal to one already tried is
        // skipped.
        ClassLoader updaterClassLoader = getUpdateableClassLoader();

        ClassNotFoundException firstException;
        try {
            return loadClass( classname, updaterClassLoader );
        } catch( ClassNotFoundException e ) {
            firstException = e;
        }

        ClassLoader ownerClassLoader = null;
        if( owner != null ) {
            ownerClassLoader = classLoaderOf( owner );
            if( updaterClassLoader != ownerClassLoader ) {
                try {
                    return loadClass( classname, ownerClassLoader );
                } catch( ClassNotFoundException e ) {
                    firstException = e;
                }
            }
        }
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        if( updaterClassLoader != contextClassLoader && ownerClassLoader != contextClassLoader ) {
            try {
                return loadClass( classname, contextClassLoader );
            } catch( ClassNotFoundException e ) {
                firstException = e;
            }
        }
        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        // Errors here are swallowed; if no plugin has the class, the last ClassNotFoundException
        // from the earlier loaders is thrown instead.
        for( String pluginID : serverPluginManager.getLoadedPlugins() ) {
            try {
                ClassLoader classloader = serverPluginManager.getPluginDescription( pluginID ).getClassLoader();
                return loadClass( classname, classloader );
            } catch( Throwable t ) {
                // ignored, try to load with the next plugin
            }
        }
        throw firstException;
    }

    @Nonnull
    private static ClassLoader classLoaderOf(@Nonnull Object owner) {
        // Compared by exact type because a Class owner stands for its own loader, not for the
        // loader of java.lang.Class, which is the bootstrap loader (null).
        if (owner.getClass() == Class.class) {
            return ((Class<?>) owner).getClassLoader();
        }
        if (owner instanceof ClassLoader) {
            return (ClassLoader) owner;
        }
        // For the bootstrap loader this returns null; callers then compare against null and may
        // call methods on it.
        return owner.getClass().getClassLoader();
    }

    /**
     * Delegate a get Resource request to the current {@link UpdateableClassLoader}.
     *
     * @param resource The resource
     * @param owner may be null, a {@link ClassLoader}, a {@link Class} or any other object form which can be resolved the
     *            {@link ClassLoader}.
     * @return url of the resource or null
     * @throws IOException if a I/O error occur
     */
    public static Enumeration<URL> getResources( String resource, @Nullable Object owner ) throws IOException {
        // A set merges URLs found by more than one loader, so each appears only once; the order of
        // the result is not defined.
        HashSet<URL> urls = new HashSet<>();

        ClassLoader updaterClassLoader = getUpdateableClassLoader();
        Enumeration<URL> resources = updaterClassLoader.getResources( resource );
        while (resources.hasMoreElements()) {
            urls.add( resources.nextElement() );
        }

        ClassLoader ownerClassLoader = null;
        if( owner != null ) {
            ownerClassLoader = classLoaderOf( owner );
            if( updaterClassLoader != ownerClassLoader ) {
                resources = ownerClassLoader.getResources( resource );
                while (resources.hasMoreElements()) {
                    urls.add( resources.nextElement() );
                }
            }
        }
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        if( updaterClassLoader != contextClassLoader && ownerClassLoader != contextClassLoader ) {
            resources = contextClassLoader.getResources( resource );
            while (resources.hasMoreElements()) {
                urls.add( resources.nextElement() );
            }
        }
        return Collections.enumeration( urls );
    }


    /**
     * Delegate a get Resource request to the current {@link UpdateableClassLoader}. Search for the first resource only.
     *
     * @param resource The resource
     * @param owner may be null, a {@link ClassLoader}, a {@link Class} or any other object form which can be resolved the
     *            {@link ClassLoader}.
     * @return url of the resource or null
     */
    public static URL getResource( String resource, @Nullable Object owner ) {
        // Unlike getResources, this stops at the first loader that finds the resource, in the
        // order updateable, owner, context.
        ClassLoader updaterClassLoader = getUpdateableClassLoader();
        URL resourceUrl = updaterClassLoader.getResource( resource );
        if( resourceUrl != null ) {
            return resourceUrl;
        }
        ClassLoader ownerClassLoader = null;
        if( owner != null ) {
            ownerClassLoader = classLoaderOf( owner );
            if( updaterClassLoader != ownerClassLoader ) {
                resourceUrl = ownerClassLoader.getResource( resource );
                if( resourceUrl != null ) {
                    return resourceUrl;
                }
            }
        }
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        if( updaterClassLoader != contextClassLoader && ownerClassLoader != contextClassLoader ) {
            return contextClassLoader.getResource( resource );
        }
        return null;
    }

    /**
     * Load the specific ResourceBundle. This method prefer classes of the current {@link UpdateableClassLoader}.
     *
     * @param resourceBundleName name of the resource bundle
     * @param locale the locale to load
     * @param owner may be null, a {@link ClassLoader}, a {@link Class} or any other object form which can be resolved the
     *            {@link ClassLoader}.
     * @return the ResourceBundle
     * @throws MissingResourceException when the bundle is not found
     */
    public static ResourceBundle getBundle( String resourceBundleName, Locale locale,
            @Nullable Object owner ) throws MissingResourceException {

        MissingResourceException firstException = null;
        ClassLoader ownerClassLoader = null;
        if( owner != null ) {
            ownerClassLoader = classLoaderOf( owner );
            // The core plugin's bundles are looked up through its plugin class loader instead of
            // the class loader of InetcoreServerPlugin, so that they are assigned to that plugin.
            if( ownerClassLoader == InetcoreServerPlugin.class.getClassLoader() ) {
                ServerPluginDescription pluginDescription =
                        ServerPluginManager.getInstance().getPluginDescription( "inetcore" );
                if( pluginDescription != null ) {
                    ownerClassLoader = pluginDescription.getClassLoader();
                }
            }
            try {
                // The owner's loader is tried first here, unlike in classForName and getResource,
                // so a plugin's own translation takes precedence.
                ResourceBundle retval = ResourceBundle.getBundle( resourceBundleName, locale, ownerClassLoader, CONTROL );
                registerBundle( ownerClassLoader, resourceBundleName, retval );
                return retval;
            } catch( MissingResourceException e ) {
               firstException = e;
            }
        }
        ClassLoader updaterClassLoader = getUpdateableClassLoader();
        if( updaterClassLoader != ownerClassLoader ) {
            try {
                ResourceBundle retval =
                        ResourceBundle.getBundle( resourceBundleName, locale, updaterClassLoader, CONTROL );
                registerBundle( updaterClassLoader, resourceBundleName, retval );
                return retval;
            } catch( MissingResourceException e ) {
                firstException = e;
            }
        }
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        // The context loader is the last try and its MissingResourceException goes straight to the
        // caller; its bundle is not registered. If no loader was tried at all, firstException is
        // null and throw raises a NullPointerException.
        if( updaterClassLoader != contextClassLoader && ownerClassLoader != contextClassLoader
            && contextClassLoader != null ) {
            return ResourceBundle.getBundle( resourceBundleName, locale, contextClassLoader, CONTROL );
        }
        throw firstException;
    }

    private static void registerBundle(@Nonnull ClassLoader classloader, String resourceBundleName,
            ResourceBundle bundle) {
        // Only the first registration of a bundle name counts; later loads through other loaders
        // or locales do not change the plugin it belongs to.
        if (loadedBundleNames.contains(resourceBundleName)) {
            return;
        }
        loadedBundleNames.add(resourceBundleName);
        // The name is marked as seen before this check, so a class based bundle is never
        // registered later under the same name.
        if (!(bundle instanceof PropertyResourceBundle)) { // filter out java bundles
            return;
        }
        String pluginID;
        if (classloader.getClass() == DependencyClassLoader.class) {
            // Example: bundle name "com.a.Msgs" becomes the resource "com/a/Msgs.properties", used
            // to find which plugin's loader actually holds the file.
            String rname = resourceBundleName.replace('.', '/') + ".properties";
            ClassLoader resourceClassLoader = ((DependencyClassLoader)classloader).getClassLoaderOfResource(rname);
            if (resourceClassLoader != null
                && resourceClassLoader.getClass() == DependencyClassLoader.class) {
                pluginID = ((DependencyClassLoader)resourceClassLoader).getPluginId();
            } else {
                pluginID = ((DependencyClassLoader)classloader).getPluginId();
            }

        } else {
            // Any loader that is not exactly a DependencyClassLoader is counted as the core
            // plugin.
            pluginID = "inetcore";
        }
        Set<String> bundles = loadedBundles.get(pluginID);
        // The get-then-put is not atomic; two threads may each create a set for a new plugin id
        // and one of the added names can be lost.
        if (bundles == null) {
            loadedBundles.put(pluginID, bundles = ConcurrentHashMap.newKeySet());
        }
        bundles.add(resourceBundleName);
    }

    /**
     * Bundles of plugins. The key is the id of the plugin and the value the fully qualified bundle name without
     * language extension.
     * @return returns the map
     */
    @Nonnull
    public static Map<String, Set<String>> getLoadedBundles() {
        // The live map is returned, not a copy, and keeps changing while bundles are loaded.
        return loadedBundles;
    }

    /**
     * Clear the translation cache for all resource bundles of the given plugin.
     *
     * @param pluginId The plugin id for which the translation should be cleared.
     */
    public static void clearTranslationCache( String pluginId )
    {
        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        ServerPluginDescription description = serverPluginManager.getPluginDescription( pluginId );
        if (description != null) {
            ClassLoader classLoader = description.getClassLoader();
            if (classLoader instanceof DependencyClassLoader) {
                ((DependencyClassLoader)classLoader).clearTranslation();
            }
            // Clears the JDK bundle cache for this loader as well, so the next getBundle reads the
            // files again.
            ResourceBundle.clearCache(classLoader);
        }
    }

    private static Class<?> loadClass( String classname, ClassLoader classLoader ) throws ClassNotFoundException {
        // The name is trimmed and the class is initialized when loaded.
        return Class.forName( classname.trim(), true, classLoader );
    }

    /**
     * Add all jars or lib directories from the comma separated string to the classpath. If a path points to a file,
     * this file is added to the class path. If a path is a directory, every sub directory is searched for jar, zip,
     * dll or exe files and these resources are added to the class path.
     *
     * @param libdirectories a comma separated string with jar or lib pathes.
     */
    private static void addLibDirectories( String libdirectories ) {
        // Nothing is added when the loader could not be replaced or while the system property
        // inetuninstall is "true"; the libraries loaded event is then not fired either.
        if (!(updateableClassLoader instanceof UpdateableClassLoader)
            || "true".equals(System.getProperty("inetuninstall"))) {
            return;
        }
        for (URL url : getLibDirectoryJars(libdirectories)) {
            if (updateableClassLoader instanceof UpdateableClassLoader) {
                ((UpdateableClassLoader)updateableClassLoader).addUrl(url);
            } else {
                Logger configLogger = LogManager.getConfigLogger();
                if (configLogger.isDebug()) {
                    configLogger.debug("[UpdateableClassLoader] NO UpdateableClassLoader available: can not add "
                            + url.toString() + " to the classpath");
                }
            }
        }
        if (updateableClassLoader instanceof UpdateableClassLoader) {
            ((UpdateableClassLoader)updateableClassLoader).fireLibrariesLoadedEvent();
        }
    }

    /**
     * Get all URL jars from the comma separated string containing jar, libs, paths or URL.
     *
     * @param libdirectories comma separated string containing jar, libs, paths or URL.
     * @return List of URL.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    public static List<URL> getLibDirectoryJars(String libdirectories) {
        if (libdirectories == null) {
            libdirectories = "";
        }
        HashSet<String> paths = new HashSet<>();
        for (String lib : libdirectories.split(",")) {
            lib = lib.trim();
            // Entries of one character or empty ones are dropped. A set removes duplicates, so the
            // order of the returned URLs is not defined.
            if (lib.length() > 1) {
                paths.add(lib);
            }
        }
        List<URL> jars = new ArrayList<>();
        for (String path : paths) {
            // The suffix test is case sensitive here, unlike in scanDirectory. A path that parses
            // as a URL is added and not checked for existence.
            if (path.endsWith(".jar") || path.endsWith(".zip") || path.endsWith(".dll") || path.endsWith(".exe")) { // jar file
                try {
                    jars.add(new URL(path));
                    continue;
                } catch (MalformedURLException e) {
                    // not a URL, try it as a file path
                }
                File file = new File(path);
                if (file.isFile()) {
                    try {
                        jars.add(file.toURI().toURL());
                    } catch (MalformedURLException e) {
                        LogManager.getConfigLogger().error(e);
                    }
                }
            }
            // A matching file path also falls through to here; it is not a directory, so it only
            // produces a "not found" debug message.
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
                scanDirectory(jars, file);
            } else {
                Logger configLogger = LogManager.getConfigLogger();
                if (configLogger.isDebug()) {
                    configLogger.debug("file or directory at location " + path + " not found.");
                }
            }
        }
        return jars;
    }

    private static void scanDirectory(List<URL> jars, File path) {
        Logger configLogger = LogManager.getConfigLogger();
        File[] files = path.listFiles();
        if (files != null) {
            if (configLogger.isDebug()) {
                configLogger.debug("scan: " + path);
            }
            // Every entry that is not a regular file is descended into, with no depth limit and no
            // guard against linked directory loops.
            for (File file : files) { // go in recursive in every sub directory
                if (!file.isFile()) {
                    scanDirectory(jars, file);
                } else {
                    final String lowercaseString = file.getName().toLowerCase();
                    if (lowercaseString.endsWith(".jar") || lowercaseString.endsWith(".zip")
                        || lowercaseString.endsWith(".dll") || lowercaseString.endsWith(".exe")) {
                        try {
                            jars.add(file.toURI().toURL());
                        } catch (MalformedURLException e) {
                            // Cannot occur, as we already have a valid filepath
                        }
                    }
                }
            }
        }
    }

    /**
     * @param classnames Comma separated list of classnames
     * @param clazz the class type of the result
     * @param <T> class type
     * @return instances of the requested classnames
     */
    public static <T> List<T> objectsForNames( String classnames, Class<T> clazz ) {
        ArrayList<T> impl = new ArrayList<>();
        if( classnames == null ) {
            return impl;
        }
        // Both comma and semicolon separate names, so "a.B; c.D" gives two classes. Each needs a
        // public no-argument constructor; any failure is logged and that name skipped.
        for( String classname : classnames.split( ",|;" ) ) {
            classname = classname.trim();
            if (!classname.isEmpty()) {
                try {
                    // The requested type is passed as owner so its loader is among those tried.
                    Class<?> cls = classForName(classname, clazz);
                    if (clazz.isAssignableFrom(cls)) {
                        impl.add((T) cls.newInstance());
                    } else {
                        LogManager.getConfigLogger().warn(
                            "Loading of Class \"" + classname + "\" failed. Reason: Not an instance of : " + clazz.getName());
                    }
                } catch (Throwable t) {
                    LogManager.getConfigLogger().warn("Loading of Class \"" + classname + "\" failed. Reason: " + t);
                }
            }
        }
        return impl;
    }

    /**
     * Returns the given comma separated list of jar files, classes and directories in which the class loader searches
     * for additional classes and resources.
     *
     * @return the given comma separated list of jar files, classes
     */
    @Nonnull
    public static String getLibDirectories() {
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        // Lookup local configurations
        String libdirectories = config.get( ConfigKey.LIB_DIRECTORY.getKey() );

        // Lookup local relative to basedir /lib/
        String module = "";
        // The default lib directory is the base directory plus "/lib", only when the base
        // directory is a plain file system directory; the system property clearreports.lib
        // overrides it.
        ResourceFile baseDirectory = BaseLocator.getBaseDirectory();
        if( baseDirectory instanceof FileResourceFile ) {
            module = baseDirectory + "/lib";
        }
        try {
            module = System.getProperty( "clearreports.lib", module );
        } catch( SecurityException se ) {
            // no permission to read property
        }
        // skip the lib directory if the jar of this library is located inside of it
        if (!module.isEmpty()) {
            File jar;
            try {
                jar = IOFunctions.getFile(BaseLocator.class.getProtectionDomain().getCodeSource().getLocation());
                // A plain string prefix test: with module "/opt/app/lib" a jar in "/opt/app/lib2"
                // also matches and the lib directory is dropped.
                if (jar.getParent().startsWith(module)) {
                    module = "";
                }
            } catch (Throwable e) {
                // ignore
            }
        }
        // Backslashes are turned into slashes only in the configured value, not in the module path
        // or the later additions.
        if (libdirectories != null && libdirectories.trim().length() != 0) {
            libdirectories = libdirectories.replace('\\', '/');
            if (module.length() > 0) {
                libdirectories += "," + module;
            }
        } else {
            libdirectories = module;
        }

        // read designer libraries from the configuration
        String designerLibraries = config.get( "designerLibraries" );
        if( designerLibraries != null ) {
            // When libdirectories is empty this yields a leading comma; getLibDirectoryJars
            // ignores the empty entry.
            libdirectories += "," + designerLibraries;
        }

        // read HOME libs
        String userhome = System.getProperty("UserHome");
        String libDir = System.getProperty("LibraryDirectory");
        if(userhome != null && libDir != null) {
            // The user home lib directory is added only when the library directory lies inside the
            // user home.
            if(libDir.startsWith(userhome)) {
                File libdir = new File(userhome, "lib");
                if(libdir.exists()) {
                    libdirectories += "," + libdir;
                }
            }
        }

        return libdirectories;
    }

    /**
     * Load all libraries using the LIB_DIRECTORY configuration entry. Read the lib directory from the configuration
     * entry LIB_DIRECTORY and include local relative to basedir /lib/ to the classpath. Each sub-directory will also
     * be searched for libraries and they will also be included.
     */
    private static void loadLibraries() {
        // Lookup local configurations and relative /lib/ directory
        String libDirectory = getLibDirectories();

        Logger configLogger = LogManager.getConfigLogger();
        if (configLogger.isDebug()) {
            configLogger.debug("libraries loaded from the lib-directory/-ies " + libDirectory + " :");
        }
        addLibDirectories(libDirectory);
    }

    /**
     * Create a {@link SAXParserFactory}.
     *
     * @return the factory instance
     */
    public static SAXParserFactory newSaxParserFactory() {
        SAXParserFactory factory = saxParserFactory;
        if(factory != null){
            return factory;
        }
        // The JDK internal Xerces implementation is preferred; if it is not available the default
        // lookup is used.
        try {
            factory = SAXParserFactory.newInstance(
                "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", null);
        } catch( Throwable e ) {
            LogManager.getConfigLogger().info("SAXParserFactory: " + e);
            factory = SAXParserFactory.newInstance();
        }
        try {
            // DOCTYPE declarations are rejected and secure processing is on, so external entities
            // are not resolved. If a feature is unsupported the error is logged and the factory is
            // still returned.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (Throwable e) {
            LogManager.getConfigLogger().error(e);
        }
        saxParserFactory = factory;
        return factory;
    }

    /**
     * Create a {@link XMLOutputFactory}.
     *
     * @return the factory instance
     */
    public static XMLOutputFactory newXMLOutputFactory() {
        XMLOutputFactory factory = xmlOutputFactory;
        if (factory != null) {
            return factory;
        }
        try {
            String xmlOutputFactoryIml = "com.sun.xml.internal.stream.XMLOutputFactoryImpl";
            String original = System.getProperty(xmlOutputFactoryIml);
            // The property is set only for this lookup and restored or cleared afterwards, so
            // other code sees its previous value.
            System.setProperty(xmlOutputFactoryIml, "com.sun.xml.internal.stream.XMLOutputFactoryImpl");
            factory = XMLOutputFactory.newFactory(xmlOutputFactoryIml, null);
            if (original == null) {
                System.clearProperty(xmlOutputFactoryIml);
            } else {
                System.setProperty(xmlOutputFactoryIml, original);
            }
        } catch (Throwable e) {
            LogManager.getConfigLogger().info("SAXParserFactory: " + e);
            factory = XMLOutputFactory.newInstance();
        }
        xmlOutputFactory = factory;
        return factory;
    }

    /**
     * Create a {@link DocumentBuilderFactory}.
     *
     * @return the factory instance
     */
    public static DocumentBuilderFactory newDocumentBuilderFactory() {
        // A new factory is built on every call; unlike the SAX and output factories it is not
        // cached.
        DocumentBuilderFactory factory;
        try {
            factory = DocumentBuilderFactory.newInstance(
                  "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", null);
        } catch (Throwable e) {
            LogManager.getConfigLogger().info("DocumentBuilderFactory: " + e);
            factory = DocumentBuilderFactory.newInstance();
        }
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Throwable e) {
            LogManager.getConfigLogger().error(e);
        }
        return factory;
    }

    /**
     * Create a {@link TransformerFactory}.
     *
     * @return the factory instance
     */
    public static TransformerFactory newTransformerFactory() {
        TransformerFactory factory;
        try {
            factory = TransformerFactory.newInstance(
                "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", null);
        } catch( Throwable e ) {
            LogManager.getConfigLogger().info("TransformerFactory: " + e);
            factory = TransformerFactory.newInstance();
        }
        // Empty strings forbid every protocol for external DTDs and stylesheets.
        factory.setAttribute( XMLConstants.ACCESS_EXTERNAL_DTD, "" );
        factory.setAttribute( XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "" );
        return factory;
    }

}
