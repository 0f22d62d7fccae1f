/*
 * Creates server-side request handlers (ServerEngineFactory) and keeps them supplied with a
 * LayoutCache whose layout provider, user store and upload handler follow the configuration. In
 * standalone mode the constructor sets up internal templates and a directory user store once.
 * Otherwise a configuration listener runs ConfigReloadTask, which builds the cache through
 * applyConfiguration, updates it through applyDataLocation and applySaveSettings, or tears it down
 * with stop. switchProvider picks a directory, internal or repository store from the location type
 * and the state kept in source, location and repositoryPath. Each created engine is remembered in
 * sessionHandlers so refreshHandlers can hand it fresh session layouts when the cache or
 * permissions change.
 */
package com.inet.adhoc.server;

import com.inet.adhoc.base.model.PasswordData;
import com.inet.adhoc.io.IPathResolver;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.IRequestHandlerFactory;
import com.inet.adhoc.server.cache.LayoutCache;
import com.inet.adhoc.server.cache.LayoutCache.LayoutSetting;
import com.inet.adhoc.server.cache.LayoutCache.SessionLayouts;
import com.inet.adhoc.server.cache.impl.hdstore.HDStore;
import com.inet.adhoc.server.cache.impl.permissions.PermissionsFactory;
import com.inet.adhoc.server.cache.impl.repostore.RepoStore;
import com.inet.adhoc.server.cache.impl.upload.FileUploadCache;
import com.inet.adhoc.server.cache.impl.upload.MemoryUploadCache;
import com.inet.adhoc.server.cache.impl.userstore.DirectoryUserStoreFactory;
import com.inet.adhoc.server.cache.impl.userstore.HomeFolderUserStoreFactory;
import com.inet.adhoc.server.cache.intf.IPermission;
import com.inet.adhoc.server.cache.intf.IPermissionsFactory;
import com.inet.adhoc.server.cache.intf.IStore;
import com.inet.adhoc.server.cache.intf.IUserStoreFactory;
import com.inet.adhoc.server.cache.intf.UploadCache;
import com.inet.adhoc.server.cache.webuser.PassThroughWebUserContext;
import com.inet.adhoc.server.cache.webuser.SystemWebUserContext;
import com.inet.adhoc.server.io.HandlerFactory2;
import com.inet.adhoc.server.io.ServerEngineFactory;
import com.inet.report.BaseUtils;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportRenderData;
import com.inet.report.config.ConfigValue;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationChangeEvent;
import com.inet.report.config.ConfigurationChangeListener;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.ConfigurationModificationEvent;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryListener;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.util.ApplicationLocator;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.management.ServiceNotFoundException;

/**
 * The factory for the service.
 */
public class AHRequestHandlerFactory extends IRequestHandlerFactory
{
    /** Templates of the application itself. */
    private static final int SOURCE_INTERNAL = 0;

    /** Some dir was selected. */
    private static final int SOURCE_DIRECTORY = 1;

    /** Value defined by the repository. */
    private static final int SOURCE_REPOSITORY = 2;

    /** No source is set. */
    private static final int SOURCE_NONE = -1;

    /** Templates are provided by an external implementation. */
    private static final int SOURCE_EXTERNAL = 3;

    /** Matches no source, so that the next switch is always done. */
    private static final int SOURCE_ERROR = Integer.MIN_VALUE;

    /**
     * Null while the service is disabled; most methods check it before use, and isServiceEnabled
     * reports it.
     */
    private LayoutCache cache;

    /**
     * Tracks which kind of layout provider is active, so switchProvider can skip a switch to the
     * source already in use.
     */
    private int source = SOURCE_NONE;

    private final boolean standalone;

    /**
     * Thread of the most recent ConfigReloadTask; each new task joins it so reloads apply one
     * after another.
     */
    private Thread configThread;

    private IPermissionsFactory permissionsFactory;

    private PropertiesChecker propertiesChecker;

    /**
     * Keyed weakly by engine, so an entry goes away once the engine is no longer strongly
     * referenced elsewhere; every access synchronizes on the map because WeakHashMap is not thread
     * safe.
     */
    private final WeakHashMap<ServerEngineFactory, HandlerEntry> sessionHandlers = new WeakHashMap<ServerEngineFactory, HandlerEntry>();

    /**
     * Holds the session data and user identifier an engine was created with, which refreshHandlers
     * needs to rebuild its session layouts.
     */
    private static class HandlerEntry
    {
        private ISessionData session;

        private Object identifier;

        public HandlerEntry( ISessionData session, Object identifier )
        {
            this.session = session;
            this.identifier = identifier;
        }

    }

    /**
     * When set from outside, this takes precedence over the configured save settings in
     * configureUserStorage.
     */
    private IUserStoreFactory userStoreFactory;

    private boolean enabled = true;

    private AHRequestHandlerFactory( boolean standalone )
    {
        this.standalone = standalone;

        // Standalone mode uses no configuration listener: the cache passes the web user through,
        // serves internal templates and stores sessions in the relative directory "wizardSessions"
        // with uploads disabled. Field initializers such as pathResolver and configListener have
        // already run, so both branches can use them here.
        if( standalone )
        {
            cache = new LayoutCache( new PassThroughWebUserContext() );
            cache.setEnabled( LayoutSetting.dataview, false );
            switchProvider( SOURCE_INTERNAL, "templates/", null );
            configureUserStorage( "true", "wizardSessions", false, null );
            cache.setEnabled( LayoutSetting.dataview, false );
            permissionsFactory = null;
        }
        else
        {
            // The server variant gets a default permissions factory and registers for
            // configuration changes before loading the current configuration once.
            permissionsFactory = new PermissionsFactory();
            ConfigurationManager.getInstance().addConfigurationChangeListener( configListener );
            init();
        }
    }

    private void init()
    {
        // run is called directly, so the current configuration is applied synchronously on the
        // constructing thread before the constructor returns.
        new ConfigReloadTask( ConfigurationManager.getInstance().getCurrent() ).run();

        new ConfigValue<Boolean>( ConfigKey.ADHOC_DOWNLOAD_STATE_ENABLED )
        {
            // Each override keeps the normal value handling and then pushes the new flag to the
            // cache, if one exists at that moment.
            @Override
            protected void setValue( String value ) throws IllegalArgumentException
            {
                super.setValue( value );
                if( cache != null )
                {
                    cache.setEnabled( LayoutSetting.downloadState, get() );
                }
            }
        };

        new ConfigValue<Boolean>( ConfigKey.ADHOC_DOWNLOAD_RPT_ENABLED )
        {
            @Override
            protected void setValue( String value ) throws IllegalArgumentException
            {
                super.setValue( value );
                if( cache != null )
                {
                    cache.setEnabled( LayoutSetting.downloadRPT, get() );
                }
            }
        };
    }

    /**
     * The cache must exist before the save and location settings are applied, because both only
     * install their stores on a non-null cache; refreshHandlers then gives every registered engine
     * session layouts from the new cache.
     */
    private void applyConfiguration( Configuration configuration )
    {
        cache = new LayoutCache( new SystemWebUserContext() );
        applySaveSettings( configuration );
        applyDataLocation( configuration );
        cache.setEnabled( LayoutSetting.dataview, dataViewsEnabled );
        refreshHandlers();
    }

    private void stop()
    {
        cache.clear();
        cache = null;
        // Clearing location, repositoryPath and userStoreDirectory makes the next
        // applyConfiguration install a fresh provider and user store on its new cache instead of
        // returning early on values that look unchanged; resetting uploadStoreActive does the same
        // for the upload handler.
        location = null;
        repositoryPath = null;
        userStoreDirectory = null;
        uploadStoreActive = false;
        // A directory source is kept; any other source becomes SOURCE_NONE, so the next
        // switchProvider call with a configured type is not skipped.
        source = source != SOURCE_DIRECTORY ? SOURCE_NONE : SOURCE_DIRECTORY;
        // With cache now null, each registered engine receives a null cache.
        refreshHandlers();
    }

    /**
     * Try to set a new {@link SessionLayouts} in the engines.
     */
    private void refreshHandlers()
    {
        synchronized( sessionHandlers )
        {
            try
            {
                for( Map.Entry<ServerEngineFactory, HandlerEntry> entry : sessionHandlers.entrySet() )
                {
                    ServerEngineFactory factory = entry.getKey();
                    HandlerEntry handlerInfos = entry.getValue();
                    if( factory != null && handlerInfos != null )
                    {
                        if( cache == null )
                        {
                            factory.setCache( null );
                        }
                        else
                        {
                            IPermission perms = permissionsFactory != null
                                            ? permissionsFactory.getPermission( handlerInfos.identifier ) : null;
                            // The local name hides the field, so this.cache is the LayoutCache and
                            // the local value is the engine's new SessionLayouts, built from its
                            // stored session, identifier, locale and current permissions.
                            SessionLayouts cache = this.cache.getSessionLayouts( handlerInfos.session, handlerInfos.identifier,
                                                                      handlerInfos.session.getUserLocale(), perms );
                            factory.setCache( cache );
                        }
                    }
                }
            }
            catch( Throwable t )
            {
                // A failure stops the loop for the remaining engines and is only logged, and only
                // when error logging is on.
                if( BaseUtils.isError() )
                {
                    BaseUtils.error( t );
                }
            }
        }
    }

    private void applySaveSettings( Configuration configuration )
    {
        // saveEnabled is read without a default; a null or unknown value ends in the branch that
        // removes the user store.
        String saveEnabled = configuration.get( ConfigKey.ADHOC_SAVE_ENABLED.getKey() );
        boolean uploadEnabled = Boolean.parseBoolean( configuration.get( ConfigKey.ADHOC_UPLOAD_ENABLED.getKey(),
                                                   ConfigKey.ADHOC_UPLOAD_ENABLED.getDefault() ) );
        configureUserStorage( saveEnabled, configuration.get( ConfigKey.ADHOC_SAVE_DIRECTORY.getKey() ),
                              uploadEnabled,
                              configuration.get( ConfigKey.ADHOC_UPLOAD_SIZELIMIT.getKey(),
                                                 ConfigKey.ADHOC_UPLOAD_SIZELIMIT.getDefault() ) );
    }

    /**
     * Selection order: an externally set userStoreFactory wins, then "true" for a directory store,
     * "repo" for the repository home folder store, anything else for none; the comparisons ignore
     * case.
     */
    private void configureUserStorage( String saveEnabled, String saveDirectory, boolean uploadEnabled,
                                       String sizeLimitKB )
    {
        if( userStoreFactory != null )
        {
            if( cache != null )
            {
                cache.setUserStoreFactory( userStoreFactory );
            }
        }
        else if( "true".equalsIgnoreCase( saveEnabled ) )
        {
            // The directory store is only rebuilt when the directory differs from the last one
            // applied, which is tracked in userStoreDirectory.
            if( saveDirectory != null && !saveDirectory.equals( userStoreDirectory ) )
            {
                File dir = new File( saveDirectory );
                if( cache != null )
                {
                    cache.setUserStoreFactory( new DirectoryUserStoreFactory( dir ) );
                }
                userStoreDirectory = saveDirectory;
            }
        }
        else if( "repo".equalsIgnoreCase( saveEnabled ) )
        {
            if( cache != null )
            {
                cache.setUserStoreFactory( new HomeFolderUserStoreFactory() );
            }
            userStoreDirectory = null;
        }
        else
        {
            if( cache != null )
            {
                cache.setUserStoreFactory( (IUserStoreFactory)null );
            }
            userStoreDirectory = null;
        }

        if( uploadEnabled )
        {
            if( !uploadStoreActive )
            {
                try
                {
                    // A file-backed upload cache is preferred; if it throws IllegalStateException
                    // the memory cache is used instead.
                    uploadStore = new FileUploadCache();
                }
                catch( IllegalStateException e )
                {
                    BaseUtils.error( "AHCache can not use the tempfile cache. Fallback to memory." );
                    uploadStore = new MemoryUploadCache();
                }

                if( cache != null )
                {
                    cache.setUploadHandler( uploadStore );
                }
                uploadStoreActive = true;
            }
            int size;
            try
            {
                // The limit is read in kilobytes and defaults to 100 when absent or not a number,
                // so "250" gives 256000 bytes and "abc" gives 102400.
                size = sizeLimitKB != null ? Integer.valueOf( sizeLimitKB ).intValue() : 100;
            }
            catch( NumberFormatException e )
            {
                size = 100;
            }
            uploadStore.setMaxSize( size * 1024 );
        }
        else if( uploadStoreActive )
        {
            // Turning uploads off removes the handler from the cache and drops the store, so a
            // later enable creates a new one.
            if( cache != null )
            {
                cache.setUploadHandler( (UploadCache)null );
            }
            uploadStoreActive = false;
            uploadStore = null;
        }
    }

    private String location;

    private String repositoryPath;

    private String userStoreDirectory;

    private boolean uploadStoreActive;

    private UploadCache uploadStore;

    private void applyDataLocation( Configuration configuration )
    {
        // An externally set store stays in place; the configured location type is ignored until
        // setLayoutStorage is called with null.
        if( source == SOURCE_EXTERNAL && layoutStorage != null )
        {
            if( cache != null )
            {
                cache.setProvider( layoutStorage );
            }
            return;
        }
        String locationTypeString = configuration.get( ConfigKey.ADHOC_DATALOCATION_TYPE.getKey(),
                                                       ConfigKey.ADHOC_DATALOCATION_TYPE.getDefault() );
        // A missing or unparsable type falls back to 0, which is SOURCE_INTERNAL.
        int locationType = 0;
        if( locationTypeString != null )
        {
            try
            {
                locationType = Integer.parseInt( locationTypeString );
            }
            catch( NumberFormatException e )
            {
                // ignore
            }
        }

        switchProvider( locationType, configuration.get( ConfigKey.ADHOC_DATALOCATION_DIRECTORY.getKey() ),
                        configuration.get( ConfigKey.ADHOC_DATALOCATION_ROOT.getKey(),
                                           ConfigKey.ADHOC_DATALOCATION_ROOT.getDefault() ) );
    }

    /**
     * Switches the layout store based on the given parameters.
     * 
     * @param locationType The new source of the templates
     * @param newLocation The path to the location of the templates or {@code null}
     * @param newRepositoryPath The path to the repository ( if repository).
     */
    private void switchProvider( int locationType, String newLocation, String newRepositoryPath )
    {
        // Skips the switch when the source is unchanged, except that directory sources always go
        // on to their own location check and repository sources only skip when the root path is
        // also unchanged; for example source 2 with root "a" skips for "a" but switches for "b".
        if( this.source == locationType && this.source != SOURCE_DIRECTORY
            && ( locationType != SOURCE_REPOSITORY || ( repositoryPath != null ? repositoryPath.equals( newRepositoryPath )
                            : newRepositoryPath == null ) ) )
        {
            return;
        }
        switch( locationType )
        {
            case SOURCE_INTERNAL: // internal templates
            {
                // The internal case ignores the passed location and computes the templates folder
                // beside the application directory, or through pathResolver when that directory is
                // unknown, then falls through to the directory case.
                File appDir = ApplicationLocator.getApplicationDirectory();
                if( appDir != null )
                {
                    newLocation = new File( appDir, "templates" ).getAbsolutePath();
                }
                else
                {
                    newLocation = pathResolver.getRealPath( "templates/" );
                }
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Internal dir: " + newLocation );
                    BaseUtils.debug( "Internal by code: "
                                     + getClass().getProtectionDomain().getCodeSource().getLocation() );
                }
            }
            // continue like a directory
            case SOURCE_DIRECTORY: // dir
                // An unchanged directory ends the switch here, leaving source as it was.
                if( location != null && location.equals( newLocation ) )
                {
                    return;
                }
                location = newLocation;
                if( cache != null )
                {
                    // The cache is cleared before the new HDStore is installed; without a cache
                    // only location is recorded.
                    cache.clear();
                    if( newLocation != null )
                    {
                        File path = new File( newLocation );
                        layoutStorage = new HDStore( path );
                        cache.setProvider( layoutStorage );
                    }
                }
                // Leaving repository mode unregisters the repository listener, if one was ever
                // registered.
                if( repositoryManager != null )
                {
                    repositoryManager.removeRepositoryChangeListener( configListener );
                }
                break;
            case SOURCE_REPOSITORY: // repository
            {
                // The listener is registered on each repository switch so onChange can replace the
                // provider when the active repository changes.
                repositoryManager = RepositoryManager.getInstance();
                repositoryManager.addRepositoryChangeListener( configListener );
                Repository activeRepo = repositoryManager.getActiveRepository();
                String active = null;
                if( activeRepo != null )
                {
                    active = activeRepo.getLocation().toString();
                }
                // Returns early only when the active repository location, the root path and the
                // source are all unchanged.
                if( ( active != null ? active.equals( location ) : location == null )
                    && ( this.repositoryPath != null ? repositoryPath.equals( newRepositoryPath )
                                    : newRepositoryPath == null ) && this.source == locationType )
                {
                    return;
                }

                location = active;
                repositoryPath = newRepositoryPath;
                if( cache != null )
                {
                    // location and repositoryPath are updated even without a cache, but a
                    // RepoStore is only built when a cache exists.
                    layoutStorage = new RepoStore( newRepositoryPath );
                    cache.setProvider( layoutStorage );
                }
                break;
            }
            default:
                break;
        }
        // The source is recorded only when the switch completes; the early returns keep the
        // previous value.
        this.source = locationType;
    }

    /**
     * Get the instance of this service.
     * 
     * @param standalone <code>true</code> for a factory without server integration, <code>false</code> for a factory with server integration
     * @param getStaticInstance true: Return a singelt instace of the service, false: return a own instance
     * @return the factory instance.
     */
    public static IRequestHandlerFactory getInstance( boolean standalone, boolean getStaticInstance )
    {
        // With getStaticInstance false, each call builds an independent factory; otherwise the
        // shared instance is created on first use and reused, and later calls ignore the
        // standalone flag.
        if( !getStaticInstance )
        {
            return new AHRequestHandlerFactory( standalone );
        }
        IRequestHandlerFactory factory = IRequestHandlerFactory.getStaticInstance();
        if( factory == null )
        {
            factory = new AHRequestHandlerFactory( standalone );
            IRequestHandlerFactory.setStaticInstance( factory );
        }
        return factory;
    }

    @Override
    public IRequestHandler createRequestHandler( Locale locale, Object id ) throws ServiceNotFoundException
    {
        return createRequestHandler( locale, id, null );
    }

    @Override
    public ServerEngineFactory createRequestHandler( Locale locale, Object id, PasswordData data )
            throws ServiceNotFoundException
    {
        ReportRenderData renderData = new ReportRenderData();
        ISessionData sessionData = new SessionData( data );
        sessionData.setUserLocale( locale );
        IPermission permission;
        SessionLayouts sessionLayouts;

        // Permissions and session layouts may both be null: standalone factories have no
        // permissions factory, and a disabled service has no cache.
        permission = permissionsFactory != null ? permissionsFactory.getPermission( id ) : null;
        sessionLayouts = cache != null ? cache.getSessionLayouts( sessionData, id, locale, permission ) : null;

        ServerEngineFactory engine = new ServerEngineFactory( new HandlerFactory2( renderData, sessionLayouts,
                                                                                  permission ), sessionLayouts,
                                                              locale, sessionData );
        // The render data needs the engine that owns it, so it is linked after construction.
        renderData.setEngineCreator( engine );

        synchronized( sessionHandlers )
        {
            // Registering the engine lets refreshHandlers replace its session layouts later.
            sessionHandlers.put( engine, new HandlerEntry( sessionData, id ) );
        }

        // The password check flag is stored as the string "true" or "false" in the session's
        // custom data.
        engine.getSessionData().getCustomData().setProperty( "allowPasswordCheck",
                                                             Boolean.toString( enabled ) );
        engine.setPropertiesChecker( propertiesChecker );

        return engine;
    }

    private boolean hasAdhocKey( List<String> changedKeys )
    {
        // Returns true on the first key in the "adhoc." namespace; null or empty lists give false.
        if( changedKeys != null && changedKeys.size() > 0 )
        {
            for( String key : changedKeys )
            {
                if( key.startsWith( "adhoc." ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isServiceEnabled()
    {
        // The cache only exists while the service is enabled by configuration or was built in
        // standalone mode.
        return cache != null;
    }

    private class ConfigReloadTask implements Runnable
    {
        private final Configuration configuration;

        /**
         * Create a new config reload task for the given configuration.
         */
        public ConfigReloadTask( Configuration configuration )
        {
            this.configuration = configuration;
        }

        @Override
        public void run()
        {
            Thread currentThread;
            Thread threadToWaitFor;
            // Swaps this thread in as the latest reload under the factory lock, remembering the
            // previous one to wait for, so overlapping reloads run in the order they started.
            synchronized( AHRequestHandlerFactory.this )
            {
                threadToWaitFor = configThread;
                configThread = currentThread = Thread.currentThread();
            }
            if( threadToWaitFor != null )
            {
                try
                {
                    threadToWaitFor.join();
                }
                catch( InterruptedException e )
                {
                    // An interrupt while waiting abandons this reload without applying the
                    // configuration.
                    return;
                }
            }
            String enabledString = configuration.get( ConfigKey.ADHOC_ENABLED.getKey(),
                                                      ConfigKey.ADHOC_ENABLED.getDefault() );
            if( enabledString != null && "true".equalsIgnoreCase( enabledString ) )
            {
                // A first enable builds the whole cache; later reloads only update the data
                // location and, outside standalone mode, the save settings.
                if( cache == null )
                {
                    applyConfiguration( configuration );
                }
                else
                {
                    applyDataLocation( configuration );
                    if( !standalone )
                    {
                        applySaveSettings( configuration );
                    }
                }
            }
            else if( cache != null )
            {
                stop();
            }

            synchronized( AHRequestHandlerFactory.this )
            {
                // Clears the marker only when no newer task has replaced it, so a later task's
                // wait target is not lost.
                if( configThread == currentThread )
                {
                    configThread = null;
                }
            }
        }
    }

    private class ConfigChangeListener implements ConfigurationChangeListener, RepositoryListener
    {

        @Override
        public void configurationChanged( ConfigurationChangeEvent evt )
        {
            // Only changes to the current configuration trigger a reload.
            if( evt.isCurrentConfiguration() )
            {
                boolean isChange = false;
                // A type 2 modification counts only if some changed key starts with "adhoc.",
                // while a type 0 event counts regardless of keys.
                if( evt.getType() == 2 && evt instanceof ConfigurationModificationEvent )
                {
                    ConfigurationModificationEvent modEvent = (ConfigurationModificationEvent)evt;
                    if( hasAdhocKey( modEvent.getChangedKeys() ) )
                    {
                        isChange = true;
                    }
                }
                else if( evt.getType() == 0 )
                {
                    isChange = true;
                }
                if( isChange )
                {
                    Configuration config = ConfigurationManager.getInstance().get( evt.getChangedConfigurationScope(),
                                                                                   evt.getChangedConfigurationName() );
                    // Each reload runs on its own thread, which orders itself after earlier
                    // reloads inside ConfigReloadTask.
                    new Thread( new ConfigReloadTask( config ) ).start();
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onChange( RepositoryListener.RepositoryEvent event, Repository repository )
        {
            // Repository events are handled only when layouts come from the repository and the
            // cache is active; the provider is rebuilt for the same root path, and location
            // follows the active repository.
            if( source == SOURCE_REPOSITORY && cache != null )
            {
                Repository activeRepo = RepositoryManager.getInstance().getActiveRepository();
                if( activeRepo != null )
                {
                    location = activeRepo.getLocation().toString();
                }
                else
                {
                    location = null;
                }
                cache.setProvider( new RepoStore( repositoryPath ) );
            }

        }

    }

    private RepositoryManager repositoryManager;

    private ConfigChangeListener configListener = new ConfigChangeListener();

    private boolean dataViewsEnabled = true;

    private String rootPath;

    /**
     * The default resolver resolves relative paths against the working directory; the instance
     * initializer records its root so updatePathResovler can tell when a new resolver points
     * elsewhere.
     */
    private IPathResolver pathResolver = new DefaultPathResolver();
    {
        rootPath = pathResolver.getRealPath( "." );
    }

    /** Check if the path have changed. */
    private boolean equalsNullSafe( String root, String newRoot )
    {
        // Two null paths count as equal.
        if( root == null )
        {
            return newRoot == null;
        }

        return root.equals( newRoot );
    }

    @Override
    public void updatePathResovler( IPathResolver resolver )
    {
        // A null resolver or one with the same root is ignored.
        if( resolver != null && !equalsNullSafe( rootPath, resolver.getRealPath( "" ) ) )
        {
            pathResolver = resolver;
            rootPath = resolver.getRealPath( "" );
            // Setting source to SOURCE_ERROR and clearing location defeats both early returns in
            // switchProvider, so the internal templates are looked up again through the new
            // resolver.
            if( source == SOURCE_INTERNAL )
            {
                source = SOURCE_ERROR;
                String loc = location;
                location = null;
                switchProvider( SOURCE_INTERNAL, loc, null );
            }
        }
    }

    private static class DefaultPathResolver implements IPathResolver
    {
        @Override
        public String getRealPath( String resource )
        {
            if( !new File( resource ).isAbsolute() )
            {
                // For example "templates/" becomes the working directory followed by
                // "/templates/".
                return System.getProperty( "user.dir" ) + '/' + resource;
            }
            return resource;
        }
    }

    @Override
    public void shutDownInstance()
    {
        if( cache != null )
        {
            cache.shutDown();
        }
    }

    public void setDataViewsEnabled( boolean enabled )
    {
        dataViewsEnabled = enabled;
        if( cache != null )
        {
            cache.setEnabled( LayoutSetting.dataview, enabled );
        }
    }

    public void setPasswordCheckEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }

    public void waitForCacheStartup()
    {
        if( cache != null )
        {
            try
            {
                // After a short pause, loading the layout tree for a dummy user forces the cache
                // to build its layouts; an interrupt skips this.
                Thread.sleep( 50 );
            }
            catch( InterruptedException e )
            {
                return;
            }
            cache.getSessionLayouts( new SessionData(), WebUserInfoFactory.DUMMY_WEBUSERINFO, Locale.getDefault(), null )
                    .getLayoutTree();
        }
    }

    public void setUserStorage( IUserStoreFactory userStoreFactory )
    {
        // A non-null factory is installed directly; null falls back to the current configuration's
        // save settings.
        this.userStoreFactory = userStoreFactory;
        if( cache != null )
        {
            if( userStoreFactory != null )
            {
                cache.setUserStoreFactory( userStoreFactory );
            }
            else
            {
                applySaveSettings( ConfigurationManager.getInstance().getCurrent() );
            }
        }
    }

    private IStore layoutStorage;

    public void setLayoutStorage( IStore store )
    {
        this.layoutStorage = store;
        // An external store marks the source as SOURCE_EXTERNAL so applyDataLocation keeps it;
        // null resets to SOURCE_NONE so the configured location is applied again.
        this.source = store != null ? SOURCE_EXTERNAL : SOURCE_NONE;
        if( cache != null )
        {
            if( store != null )
            {
                cache.setProvider( store );
            }
            else
            {
                applyDataLocation( ConfigurationManager.getInstance().getCurrent() );
            }
        }
    }

    public IStore getLayoutStorage()
    {
        return layoutStorage;
    }

    public void setPermissionsFactory( IPermissionsFactory permissionsFactory )
    {
        // Null restores the default for the mode: none when standalone, a new PermissionsFactory
        // otherwise.
        if( permissionsFactory == null )
        {
            if( standalone )
            {
                this.permissionsFactory = null;
            }
            else
            {
                this.permissionsFactory = new PermissionsFactory();
            }
        }
        else
        {
            this.permissionsFactory = permissionsFactory;
        }
        // Registered engines get session layouts rebuilt with the new permissions.
        refreshHandlers();
    }

    /**
     * Set properties checker
     * 
     * @param propertiesChecker class that decide is user password can be sent
     */
    public void setPropertiesChecker( PropertiesChecker propertiesChecker )
    {
        // Only engines created after this call receive the checker.
        this.propertiesChecker = propertiesChecker;
    }
}
