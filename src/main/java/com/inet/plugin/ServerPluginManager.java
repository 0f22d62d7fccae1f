package com.inet.plugin;

import com.inet.annotations.InternalApi;
import com.inet.classloader.BaseLocator;
import com.inet.lib.util.DebugUtils;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.fs.ResourceFile;
import com.inet.plugin.help.HelpProvider;
import com.inet.plugin.veto.VetoManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Loads the plugins of the application, holds the extensions they register and runs their life cycle.
 * <p>
 * The plugins of the build are listed in the resource {@value #PLUGIN_LIST}, one class name a line. Each class
 * implements {@link ServerPlugin} and is annotated with {@link PluginInfo}. On {@link #init(ServerPluginDescription)}
 * the manager drops the plugins that are deactivated, filtered or lack a dependency, orders the rest by
 * {@link PluginInfo#dependencies()}, {@link PluginInfo#optionalDependencies()} and {@link PluginInfo#initAfter()},
 * and calls {@link ServerPlugin#registerHelp(HelpProviderContainer)}, {@link ServerPlugin#registerExtension(ServerPluginManager)}
 * and {@link ServerPlugin#init(ServerPluginManager)} of each in that order.
 */
@InternalApi
public class ServerPluginManager
{

    /**
     * The states of the manager.
     */
    public enum ServerPluginManagerState
    {
        /** The plugins are not loaded yet. */
        PRE_INIT,
        /** The plugins are loaded. */
        INIT,
        /** The plugins were loaded and are reset. */
        RESET
    }

    /**
     * The resource that lists the plugin classes of the build.
     */
    public static final String PLUGIN_LIST = "META-INF/services/com.inet.plugin.ServerPlugin";

    /**
     * True if the servlet API is on the class path.
     */
    public static final boolean IS_SERVLET_API = isClassAvailable( "javax.servlet.http.HttpServlet" );

    /**
     * True if the server runs in a debugger.
     */
    public static final boolean DEBUG = DebugUtils.DEBUG;

    private static final ServerPluginManager INSTANCE = new ServerPluginManager();

    private volatile ServerPluginManagerState state = ServerPluginManagerState.PRE_INIT;

    /** True while init() runs and has not yet switched to INIT; registrations are static then. */
    private volatile boolean registering;

    private volatile boolean initFinish;

    /** Lock to wait on for the end of init. */
    private final Object initLock = new Object();

    private volatile String corePluginId;

    private volatile Throwable throwable;

    private final Properties startProperties = new Properties( System.getProperties() );

    /** The loaded plugins in the order of initialization. */
    private volatile Map<String, ServerPluginDescription> loadedPlugins = Collections.emptyMap();

    private volatile List<String> availablePlugins = Collections.emptyList();

    private final Map<String, String> loadErrors = new ConcurrentHashMap<>();

    private final Map<Class<?>, List<Object>> staticExtensions = new ConcurrentHashMap<>();

    private final List<String> extractedPlugins = new CopyOnWriteArrayList<>();

    private volatile Map<String, Boolean> activated = Collections.emptyMap();

    private volatile PluginFilter pluginFilter;

    private volatile ResourceFile pluginDir;

    /**
     * Singleton.
     */
    private ServerPluginManager()
    {
        // use getInstance()
    }

    /**
     * @return the single instance of the manager
     */
    @Nonnull
    public static ServerPluginManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * @return the current state
     */
    @Nonnull
    public ServerPluginManagerState getState()
    {
        return state;
    }

    /**
     * @return true if the manager is in state INIT and all plugins are initialized
     */
    public boolean isInitFinish()
    {
        return initFinish;
    }

    /**
     * Wait until all plugins are initialized.
     * 
     * @param seconds the maximum time to wait
     */
    public void waitOnInitState( int seconds )
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        synchronized( initLock )
        {
            while( !( state == ServerPluginManagerState.INIT && initFinish ) )
            {
                long wait = end - System.currentTimeMillis();
                if( wait <= 0 )
                {
                    return;
                }
                try
                {
                    initLock.wait( wait );
                }
                catch( InterruptedException e )
                {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * @return the error that stopped the last init or null
     */
    @Nullable
    public Throwable getThrowable()
    {
        return throwable;
    }

    /**
     * @return the id of the core plugin of the running application or null before init
     */
    @Nullable
    public String getCorePluginId()
    {
        return corePluginId;
    }

    /**
     * The properties for the start of the server, e.g. "serverPort", "bindAddress" and "autodetectPort" for the web
     * server. The system properties are their defaults.
     * 
     * @return the modifiable start properties
     */
    @Nonnull
    public Properties getStartProperties()
    {
        return startProperties;
    }

    /**
     * Set a filter for the plugins of the next init.
     * 
     * @param filter the filter, null for all plugins
     */
    public void setPluginFilter( @Nullable PluginFilter filter )
    {
        this.pluginFilter = filter;
    }

    /**
     * Set which plugins are active on the next init. A plugin mapped to false is not loaded.
     * 
     * @param activated plugin id to activation
     */
    public void setActived( @Nullable Map<String, Boolean> activated )
    {
        this.activated = activated == null ? Collections.emptyMap() : new HashMap<>( activated );
    }

    /**
     * Add a plugin class to load on the next init, additional to the plugins listed in {@value #PLUGIN_LIST}.
     * 
     * @param className the name of the plugin class
     */
    public void addExtractedPlugin( @Nonnull String className )
    {
        if( !extractedPlugins.contains( className ) )
        {
            extractedPlugins.add( className );
        }
    }

    /**
     * @return the directory with plugin files
     */
    @Nonnull
    public ResourceFile getPluginDir()
    {
        ResourceFile dir = pluginDir;
        return dir != null ? dir : BaseLocator.getBaseDirectory().createChild( "plugins" );
    }

    /**
     * Set the directory with plugin files.
     * 
     * @param pluginDir the directory
     */
    public void setPluginDir( @Nullable ResourceFile pluginDir )
    {
        this.pluginDir = pluginDir;
    }

    /**
     * @return the directory with custom translations of the plugins
     */
    @Nonnull
    public ResourceFile getTranslationsDir()
    {
        return BaseLocator.getBaseDirectory().createChild( "translations" );
    }

    /**
     * Get a file that belongs to a plugin. It is found in the sub directory of the plugin id in the plugin
     * directory.
     * 
     * @param pluginId the id of the plugin
     * @param name the name of the file
     * @return the file
     * @throws IOException if the file does not exist
     */
    @Nonnull
    public ResourceFile getPluginFile( @Nonnull String pluginId, @Nonnull String name ) throws IOException
    {
        ResourceFile file = getPluginDir().createChild( pluginId ).createChild( name );
        if( !file.exists() )
        {
            throw new FileNotFoundException( file.getPath() );
        }
        return file;
    }

    /**
     * Find the description of the core plugin that starts the server.
     * 
     * @param id the id of the core plugin or null for the first plugin of the build with the flag "core"
     * @return the description or null if not found
     */
    @Nullable
    public ServerPluginDescription loadCoreServerPluginDescriptionForServerStart( @Nullable String id )
    {
        for( String className : readPluginList() )
        {
            try
            {
                Class<?> clazz = Class.forName( className, false, getClass().getClassLoader() );
                PluginInfo info = clazz.getAnnotation( PluginInfo.class );
                if( info == null )
                {
                    continue;
                }
                boolean match = id != null ? id.equalsIgnoreCase( info.id() ) : ( ";" + info.flags() + ";" ).contains( ";core;" );
                if( match )
                {
                    return ServerPluginDescription.create( (ServerPlugin)clazz.getDeclaredConstructor().newInstance(), null );
                }
            }
            catch( Throwable th )
            {
                loadErrors.put( className, th.toString() );
                LogManager.getConfigLogger().error( th );
            }
        }
        return null;
    }

    /**
     * Load and initialize the plugins.
     * 
     * @param core the core plugin of the application
     * @throws IllegalStateException if the manager is already initialized or the core plugin fails
     */
    public void init( @Nonnull ServerPluginDescription core ) throws IllegalStateException
    {
        init( 0, core );
    }

    /**
     * Load and initialize the plugins.
     * 
     * @param caller a number that names the caller in the log
     * @param core the core plugin of the application
     * @throws IllegalStateException if the manager is already initialized or the core plugin fails
     */
    public synchronized void init( int caller, @Nonnull ServerPluginDescription core ) throws IllegalStateException
    {
        if( state == ServerPluginManagerState.INIT )
        {
            throw new IllegalStateException( "Plugins are already initialized" + getDiagnostic() );
        }
        Logger log = LogManager.getConfigLogger();
        log.info( "Initialize plugins with core plugin '" + core.getId() + "'" + ( caller != 0 ? " (" + caller + ")" : "" ) );
        throwable = null;
        initFinish = false;
        corePluginId = core.getId();
        loadErrors.clear();
        try
        {
            Map<String, ServerPluginDescription> candidates = loadCandidates( core );
            availablePlugins = Collections.unmodifiableList( new ArrayList<>( candidates.keySet() ) );
            Map<String, ServerPluginDescription> plugins = selectPlugins( candidates, core );
            List<ServerPluginDescription> ordered = PluginOrder.sort( new ArrayList<>( plugins.values() ), core );
            Map<String, ServerPluginDescription> loaded = new LinkedHashMap<>();
            for( ServerPluginDescription desc : ordered )
            {
                loaded.put( desc.getId(), desc );
            }
            loadedPlugins = Collections.unmodifiableMap( loaded );
            log.info( "Plugins to load: " + loaded.keySet() );

            registering = true;
            for( ServerPluginDescription desc : ordered )
            {
                if( desc.getServerPlugin() instanceof CoreServerPlugin )
                {
                    ( (CoreServerPlugin)desc.getServerPlugin() ).preInit( desc );
                }
            }
            registerHelp( ordered );
            for( ServerPluginDescription desc : ordered )
            {
                runPluginStep( desc, core, "register extensions", () -> desc.getServerPlugin().registerExtension( this ) );
            }
            registerApplicationDescription( ordered );
            for( ServerPluginManagerListener listener : get( ServerPluginManagerListener.class ) )
            {
                listener.initStarted( new PluginEvent( core.getId() ) );
            }

            synchronized( staticExtensions )
            {
                registering = false;
                state = ServerPluginManagerState.INIT;
            }
            DynamicExtensionManager.getInstance().notifyAllListeners();
            for( ServerPluginDescription desc : ordered )
            {
                if( isPluginLoaded( desc.getId() ) )
                {
                    runPluginStep( desc, core, "init", () -> desc.getServerPlugin().init( this ) );
                }
            }
            synchronized( initLock )
            {
                initFinish = true;
                initLock.notifyAll();
            }
            log.info( "Plugins loaded: " + loadedPlugins.keySet() );
            for( ServerPluginManagerListener listener : get( ServerPluginManagerListener.class ) )
            {
                try
                {
                    listener.initFinished();
                }
                catch( Throwable th )
                {
                    log.error( th );
                }
            }
            // starts the vetoes of the plugins
            VetoManager.getInstance();
        }
        catch( Throwable th )
        {
            throwable = th;
            registering = false;
            if( state != ServerPluginManagerState.INIT )
            {
                loadedPlugins = Collections.emptyMap();
                staticExtensions.clear();
            }
            log.error( th );
            throw th instanceof IllegalStateException ? (IllegalStateException)th : new IllegalStateException( th.toString(), th );
        }
    }

    /**
     * Run a step of a plugin. An error of the core plugin stops the init. A plugin with another error is logged and
     * counts as not loaded; the extensions it registered before stay.
     * 
     * @param desc the plugin
     * @param core the core plugin
     * @param step the name of the step for the log
     * @param action the step
     */
    private void runPluginStep( ServerPluginDescription desc, ServerPluginDescription core, String step, Runnable action )
    {
        try
        {
            action.run();
        }
        catch( Throwable th )
        {
            if( desc == core )
            {
                throw th;
            }
            loadErrors.put( desc.getId(), step + ": " + th );
            LogManager.getConfigLogger().error( "Plugin '" + desc.getId() + "' failed to " + step + ", it is not loaded" );
            LogManager.getConfigLogger().error( th );
            Map<String, ServerPluginDescription> loaded = new LinkedHashMap<>( loadedPlugins );
            loaded.remove( desc.getId() );
            loadedPlugins = Collections.unmodifiableMap( loaded );
        }
    }

    /**
     * Collect the help providers of the plugins and register them as extension.
     * 
     * @param ordered the loaded plugins
     */
    private void registerHelp( List<ServerPluginDescription> ordered )
    {
        HelpProviderContainer container = new HelpProviderContainer( new HashSet<>( loadedPlugins.keySet() ), null );
        for( ServerPluginDescription desc : ordered )
        {
            try
            {
                desc.getServerPlugin().registerHelp( container );
            }
            catch( Throwable th )
            {
                LogManager.getConfigLogger().error( th );
            }
        }
        for( HelpProvider provider : container.getHelpProviders() )
        {
            register( HelpProvider.class, provider );
        }
    }

    /**
     * If no plugin has registered an {@link ApplicationDescription}, register the one of the first core plugin.
     * 
     * @param ordered the loaded plugins
     */
    private void registerApplicationDescription( List<ServerPluginDescription> ordered )
    {
        if( !getStaticExtensions( ApplicationDescription.class ).isEmpty() )
        {
            return;
        }
        for( ServerPluginDescription desc : ordered )
        {
            if( desc.getServerPlugin() instanceof CoreServerPlugin )
            {
                register( ApplicationDescription.class, ( (CoreServerPlugin)desc.getServerPlugin() ).getApplicationDescription() );
                return;
            }
        }
    }

    /**
     * Create the descriptions of all plugins of the build, the core plugin first.
     * 
     * @param core the core plugin
     * @return id to description
     */
    private Map<String, ServerPluginDescription> loadCandidates( ServerPluginDescription core )
    {
        Map<String, ServerPluginDescription> candidates = new LinkedHashMap<>();
        candidates.put( core.getId(), core );
        List<String> classNames = readPluginList();
        classNames.addAll( extractedPlugins );
        ClassLoader loader = getClass().getClassLoader();
        for( String className : classNames )
        {
            if( className.equals( core.getServerPlugin().getClass().getName() ) )
            {
                continue;
            }
            try
            {
                Class<?> clazz = Class.forName( className, false, loader );
                PluginInfo info = clazz.getAnnotation( PluginInfo.class );
                if( info == null )
                {
                    throw new IllegalArgumentException( "Missing @PluginInfo on " + className );
                }
                if( candidates.containsKey( info.id() ) )
                {
                    continue;
                }
                ServerPlugin plugin = (ServerPlugin)clazz.getDeclaredConstructor().newInstance();
                candidates.put( info.id(), ServerPluginDescription.create( plugin, null ) );
            }
            catch( Throwable th )
            {
                loadErrors.put( className, th.toString() );
                LogManager.getConfigLogger().error( "Plugin class '" + className + "' can not be loaded: " + th );
            }
        }
        return candidates;
    }

    /**
     * Remove the plugins that are deactivated, filtered or lack a dependency.
     * 
     * @param candidates all plugins
     * @param core the core plugin, it is never removed
     * @return the plugins to load
     */
    private Map<String, ServerPluginDescription> selectPlugins( Map<String, ServerPluginDescription> candidates, ServerPluginDescription core )
    {
        Map<String, ServerPluginDescription> plugins = new LinkedHashMap<>();
        PluginFilter filter = pluginFilter;
        for( ServerPluginDescription desc : candidates.values() )
        {
            if( desc != core )
            {
                if( Boolean.FALSE.equals( activated.get( desc.getId() ) ) )
                {
                    loadErrors.put( desc.getId(), "deactivated" );
                    continue;
                }
                if( filter != null && !filter.accept( desc ) )
                {
                    loadErrors.put( desc.getId(), "filtered" );
                    continue;
                }
            }
            plugins.put( desc.getId(), desc );
        }
        boolean removed;
        do
        {
            removed = false;
            for( ServerPluginDescription desc : new ArrayList<>( plugins.values() ) )
            {
                for( String dependency : desc.getDependencies() )
                {
                    if( !plugins.containsKey( dependency ) && desc != core )
                    {
                        loadErrors.put( desc.getId(), "missing dependency '" + dependency + "'" );
                        LogManager.getConfigLogger().warn( "Plugin '" + desc.getId() + "' is not loaded, it needs plugin '" + dependency + "'" );
                        plugins.remove( desc.getId() );
                        removed = true;
                        break;
                    }
                }
            }
        }
        while( removed );
        return plugins;
    }

    /**
     * Read the list of plugin classes of the build.
     * 
     * @return the class names
     */
    @Nonnull
    private List<String> readPluginList()
    {
        List<String> classNames = new ArrayList<>();
        try
        {
            Enumeration<URL> lists = getClass().getClassLoader().getResources( PLUGIN_LIST );
            while( lists.hasMoreElements() )
            {
                try( InputStream stream = lists.nextElement().openStream();
                     BufferedReader reader = new BufferedReader( new InputStreamReader( stream, StandardCharsets.UTF_8 ) ) )
                {
                    String line;
                    while( ( line = reader.readLine() ) != null )
                    {
                        int comment = line.indexOf( '#' );
                        if( comment >= 0 )
                        {
                            line = line.substring( 0, comment );
                        }
                        line = line.trim();
                        if( !line.isEmpty() && !classNames.contains( line ) )
                        {
                            classNames.add( line );
                        }
                    }
                }
            }
        }
        catch( IOException e )
        {
            LogManager.getConfigLogger().error( e );
        }
        return classNames;
    }

    /**
     * Reset all plugins and remove their extensions. A following init loads the plugins again.
     */
    public synchronized void reset()
    {
        if( state != ServerPluginManagerState.INIT )
        {
            return;
        }
        List<ServerPluginDescription> loaded = new ArrayList<>( loadedPlugins.values() );
        Collections.reverse( loaded );
        for( ServerPluginDescription desc : loaded )
        {
            try
            {
                desc.getServerPlugin().reset();
            }
            catch( Throwable th )
            {
                LogManager.getConfigLogger().error( th );
            }
        }
        staticExtensions.clear();
        loadedPlugins = Collections.emptyMap();
        initFinish = false;
        state = ServerPluginManagerState.RESET;
    }

    /**
     * Call the uninstall of the core plugin and of all plugins of the build.
     * 
     * @param core the core plugin
     * @param isFullUninstall true to remove all data of the plugins
     */
    public void uninstall( @Nonnull ServerPluginDescription core, boolean isFullUninstall )
    {
        if( corePluginId == null )
        {
            // the uninstall runs without a server start: the plugins' data belong to this core plugin
            corePluginId = core.getId();
        }
        for( ServerPluginDescription desc : loadCandidates( core ).values() )
        {
            try
            {
                desc.getServerPlugin().uninstall( isFullUninstall );
            }
            catch( Throwable th )
            {
                LogManager.getConfigLogger().error( th );
            }
        }
    }

    /**
     * @param pluginId the id of a plugin
     * @return true if the plugin is loaded
     */
    public boolean isPluginLoaded( @Nonnull String pluginId )
    {
        return loadedPlugins.containsKey( pluginId );
    }

    /**
     * Run code only if a plugin is loaded.
     * 
     * @param pluginId the id of the plugin
     * @param executable the code
     */
    public void runIfPluginLoaded( @Nonnull String pluginId, @Nonnull Executable executable )
    {
        if( isPluginLoaded( pluginId ) )
        {
            executable.execute();
        }
    }

    /**
     * Run code only if a plugin is loaded. The code is only created if the plugin is loaded, so it can use classes
     * of the plugin.
     * 
     * @param pluginId the id of the plugin
     * @param executable creates the code
     */
    public void runIfPluginLoaded( @Nonnull String pluginId, @Nonnull Supplier<Executable> executable )
    {
        if( isPluginLoaded( pluginId ) )
        {
            executable.get().execute();
        }
    }

    /**
     * @param pluginId the id of a plugin
     * @return the description of the loaded plugin or null
     */
    @Nullable
    public ServerPluginDescription getPluginDescription( @Nonnull String pluginId )
    {
        return loadedPlugins.get( pluginId );
    }

    /**
     * @return the ids of the loaded plugins in the order of initialization
     */
    @Nonnull
    public String[] getLoadedPlugins()
    {
        return loadedPlugins.keySet().toArray( new String[0] );
    }

    /**
     * @return the ids of all plugins of the build that were found on the last init
     */
    @Nonnull
    public String[] getAvailablePlugins()
    {
        return availablePlugins.toArray( new String[0] );
    }

    /**
     * @param pluginId the id of a plugin or the name of a plugin class
     * @return why the plugin was not loaded or failed, null if there was no error
     */
    @Nullable
    public String getPluginLoadError( @Nonnull String pluginId )
    {
        String error = loadErrors.get( pluginId );
        if( error == null && !isPluginLoaded( pluginId ) && state == ServerPluginManagerState.INIT )
        {
            return "not found";
        }
        return error;
    }

    /**
     * Register an extension.
     * 
     * @param <T> the type of the extension
     * @param interfacz the interface of the extension
     * @param instance the extension
     */
    public <T> void register( @Nonnull Class<T> interfacz, @Nullable T instance )
    {
        if( instance == null )
        {
            return;
        }
        synchronized( staticExtensions )
        {
            if( state != ServerPluginManagerState.INIT || registering )
            {
                staticExtensions.computeIfAbsent( interfacz, key -> new CopyOnWriteArrayList<>() ).add( instance );
                return;
            }
        }
        DynamicExtensionManager.getInstance().register( interfacz, instance );
    }

    /**
     * Get the extensions registered for an interface.
     * 
     * @param <T> the type of the extension
     * @param interfacz the interface
     * @return a new list of the extensions
     */
    @Nonnull
    public <T> List<T> get( @Nonnull Class<T> interfacz )
    {
        return DynamicExtensionManager.getInstance().get( interfacz );
    }

    /**
     * Get the extensions registered by the plugins while loading.
     * 
     * @param <T> the type of the extension
     * @param interfacz the interface
     * @return a new modifiable list of the extensions
     */
    @Nonnull
    @SuppressWarnings( "unchecked" )
    public <T> List<T> getStaticExtensions( @Nonnull Class<T> interfacz )
    {
        List<Object> list = staticExtensions.get( interfacz );
        return list == null ? new ArrayList<>() : new ArrayList<>( (List<T>)list );
    }

    /**
     * Get the only extension of an interface.
     * 
     * @param <T> the type of the extension
     * @param interfacz the interface
     * @return the extension
     * @throws IllegalStateException if there is no or more than one extension
     */
    @Nonnull
    public <T> T getSingleInstance( @Nonnull Class<T> interfacz ) throws IllegalStateException
    {
        T instance = getOptionalInstance( interfacz );
        if( instance == null )
        {
            throw new IllegalStateException( "No extension for " + interfacz.getName() + getDiagnostic() );
        }
        return instance;
    }

    /**
     * Get the only extension of an interface if there is one.
     * 
     * @param <T> the type of the extension
     * @param interfacz the interface
     * @return the extension or null
     * @throws IllegalStateException if there is more than one extension
     */
    @Nullable
    public <T> T getOptionalInstance( @Nonnull Class<T> interfacz ) throws IllegalStateException
    {
        List<T> list = get( interfacz );
        switch( list.size() )
        {
            case 0:
                return null;
            case 1:
                return list.get( 0 );
            default:
                throw new IllegalStateException( "More than one extension for " + interfacz.getName() + ": " + list );
        }
    }

    /**
     * Get the extension of an interface with a name.
     * 
     * @param <T> the type of the extension
     * @param interfacz the interface
     * @param instanceName the name of the extension
     * @param emptyInstanceMapsToDefault if true an empty name selects the only extension
     * @return the extension
     * @throws IllegalStateException if no single extension matches
     */
    @Nonnull
    public <T extends NamedExtension> T getSingleInstanceByName( @Nonnull Class<T> interfacz, @Nullable String instanceName, boolean emptyInstanceMapsToDefault ) throws IllegalStateException
    {
        return selectSingleInstanceByName( get( interfacz ), interfacz, instanceName, emptyInstanceMapsToDefault );
    }

    /**
     * Select the extension with a name.
     * 
     * @param <T> the type of the extension
     * @param instances the extensions
     * @param interfacz the interface
     * @param instanceName the name of the extension
     * @param emptyInstanceMapsToDefault if true an empty name selects the only extension
     * @return the extension
     * @throws IllegalStateException if no single extension matches
     */
    @Nonnull
    public static <T extends NamedExtension> T selectSingleInstanceByName( @Nonnull List<T> instances, @Nonnull Class<T> interfacz, @Nullable String instanceName, boolean emptyInstanceMapsToDefault ) throws IllegalStateException
    {
        if( instanceName == null || instanceName.isEmpty() )
        {
            if( emptyInstanceMapsToDefault && instances.size() == 1 )
            {
                return instances.get( 0 );
            }
            throw new IllegalStateException( "No name given for an extension of " + interfacz.getName() );
        }
        T found = null;
        for( T instance : instances )
        {
            if( instanceName.equalsIgnoreCase( instance.getExtensionName() ) )
            {
                if( found != null )
                {
                    throw new IllegalStateException( "More than one extension '" + instanceName + "' for " + interfacz.getName() );
                }
                found = instance;
            }
        }
        if( found == null )
        {
            throw new IllegalStateException( "No extension '" + instanceName + "' for " + interfacz.getName() );
        }
        return found;
    }

    /**
     * @return a text about the state of the manager to add to error messages
     */
    @Nonnull
    public static String getDiagnostic()
    {
        ServerPluginManager spm = INSTANCE;
        return " (plugin manager: " + spm.state + ", core plugin: " + spm.corePluginId + ", loaded: " + spm.loadedPlugins.keySet() + ")";
    }

    /**
     * Test if a class can be loaded.
     * 
     * @param name the class name
     * @return true if available
     */
    private static boolean isClassAvailable( String name )
    {
        try
        {
            Class.forName( name, false, ServerPluginManager.class.getClassLoader() );
            return true;
        }
        catch( Throwable th )
        {
            return false;
        }
    }
}
