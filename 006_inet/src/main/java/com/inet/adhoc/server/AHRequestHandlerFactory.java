/*
 * Creates server request handlers for the ad hoc service and links each one to a per-user cache
 * taken from a shared CacheManager. In server mode, configuration and repository listeners start
 * reload tasks on new threads. Each task waits for the one started before it. Depending on the
 * configuration, a task creates the cache manager, tears it down, or reconfigures the template
 * location, user storage and upload cache. Every handler is kept in a weak map with its session
 * and user, so refreshSessions can replace its user cache when the cache manager or permissions
 * change. Standalone mode builds a fixed cache at once and registers no listeners.
 */
package com.inet.adhoc.server;

import com.inet.adhoc.base.model.PasswordData;
import com.inet.adhoc.io.IPathResolver;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.IRequestHandlerFactory;
import com.inet.adhoc.server.cache.CacheManager;
import com.inet.adhoc.server.cache.impl.hdstore.HDStore;
import com.inet.adhoc.server.cache.impl.permissions.DefaultPermissionsFactory;
import com.inet.adhoc.server.cache.impl.repostore.RepoStore;
import com.inet.adhoc.server.cache.impl.upload.MemoryUploadCache;
import com.inet.adhoc.server.cache.impl.upload.TempFileUploadCache;
import com.inet.adhoc.server.cache.impl.userstore.DirectoryUserStoreFactory;
import com.inet.adhoc.server.cache.impl.userstore.RepositoryUserStoreFactory;
import com.inet.adhoc.server.cache.intf.IPermission;
import com.inet.adhoc.server.cache.intf.IPermissionsFactory;
import com.inet.adhoc.server.cache.intf.IStore;
import com.inet.adhoc.server.cache.intf.IUploadCache;
import com.inet.adhoc.server.cache.intf.IUserStoreFactory;
import com.inet.adhoc.server.cache.webuser.ServerUserProvider;
import com.inet.adhoc.server.cache.webuser.StandaloneUserProvider;
import com.inet.adhoc.server.io.ServerContext;
import com.inet.adhoc.server.io.ServerRequestHandler;
import com.inet.report.BaseUtils;
import com.inet.report.PropertiesChecker;
import com.inet.report.RequestHandlerContext;
import com.inet.report.config.ConfigValue;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationChangeEvent;
import com.inet.report.config.ConfigurationChangeListener;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.ConfigurationModificationEvent;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryChangeListener;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.util.DirectoryUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.management.ServiceNotFoundException;

/**
 * The factory for handler instances
 */
public class AHRequestHandlerFactory extends IRequestHandlerFactory {

    /**
     * Session data and user of a request handler
     */
    private static class HandlerEntry {
        /**
         * The data of the session
         */
        private ISessionData      session;

        /**
         * The user
         */
        private Object         identifier;

        /**
         * Create a new instance
         *
         * @param session
         *            the session data
         * @param identifier
         *            the user
         */
        public HandlerEntry( ISessionData session, Object identifier ) {
            super();
            this.session = session;
            this.identifier = identifier;
        }
    }

    /**
     * Reload the configuration
     */
    private class ConfigChangeListener implements ConfigurationChangeListener, RepositoryChangeListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void configurationChanged( ConfigurationChangeEvent event ) {
            // Only events for the active configuration can trigger a reload; all other events
            // return here.
            if( !event.isCurrentConfiguration() ) { // ignore other server configs
                return;
            }
            boolean refresh = false;

            // A modification event of type 2 triggers a reload only when a changed key starts with
            // "adhoc.". Type 0 always triggers one, and any other type triggers none.
            if( event.getType() == 2 && event instanceof ConfigurationModificationEvent ) {
                // refresh only our configs
                if( hasAdhocProperty( ( (ConfigurationModificationEvent)event ).getChangedKeys() ) ) {
                    refresh = true;
                }
            } else if( event.getType() == 0 ) {
                refresh = true;
            }

            if( refresh ) {
                // The changed configuration is looked up by the event's scope and name rather than
                // taken as the current one.
                Configuration newConfig = ConfigurationManager.getInstance().get( event.getChangedConfigurationScope(),
                        event.getChangedConfigurationName() );
                // The listener returns at once; ConfigReloadTask makes overlapping reloads run one
                // after another.
                new Thread( new ConfigReloadTask( newConfig ) ).start(); // reload in thread
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void repositoryChanged( RepositoryChangeListener.ChangeType status, Repository repository ) {
            // Acts only when the data location is the repository (type 2) and the service is
            // active. It updates storeLocation to the active repository's location, or null, and
            // gives the cache a new RepoStore on the unchanged repositoryPath.
            if( dataLocationType == 2 && cacheManager != null ) {
                RepositoryManager rm = RepositoryManager.getInstance();
                Repository activeRepository = rm.getActiveRepository();
                if( activeRepository != null ) {
                    storeLocation = activeRepository.getLocation().toString();
                } else {
                    storeLocation = null;
                }
                cacheManager.setStore( new RepoStore( repositoryPath ) );
            }
        }
    }

    /**
     * Task to start the configuration loading in a thread
     */
    private class ConfigReloadTask implements Runnable {

        /**
         * Configuration snapshot that this task applies.
         */
        private final Configuration configuration;

        /**
         * Create new instance
         *
         * @param newConfig
         *            new config
         */
        public ConfigReloadTask( Configuration newConfig ) {
            super();
            this.configuration = newConfig;
        }

        @Override
        public void run() {
            Thread previousTask = null;
            // Under the factory monitor, each task reads its predecessor and registers itself as
            // the newest one, so tasks form a chain: if A, B and C start in that order, B joins A
            // and C joins B.
            synchronized( AHRequestHandlerFactory.this ) {
                // Initiate the previous task with AHRequestHandlerFactory.this to ensure that only one thread fetches
                // the previous thread.
                previousTask = reloadThread;
                reloadThread = Thread.currentThread();
            }
            if( previousTask != null ) {
                try {
                    // If interrupted while waiting, the task returns without applying its
                    // configuration.
                    previousTask.join();
                } catch( InterruptedException ex ) {
                    return;
                }
            }
            // Any value other than "true" (case ignored), including null, counts as disabled.
            String enable = configuration.get( ConfigKey.ADHOC_ENABLED.getKey(), ConfigKey.ADHOC_ENABLED.getDefault() );
            if( enable == null || !"true".equalsIgnoreCase( enable ) ) {
                // Disabling stops an active service; an already stopped one needs no work.
                if( cacheManager != null ) {
                    stop();
                }
            } else {
                // The first enable builds the cache through applyConfiguration. Later reloads only
                // update the data location and, outside standalone mode, the save and upload
                // settings.
                if( cacheManager == null ) {
                    applyConfiguration( configuration );
                } else {
                    configureDataLocation( configuration );
                    if( !standalone ) {
                        configureSaveAndUpload( configuration );
                    }
                }
            }
            synchronized( AHRequestHandlerFactory.this ) {
                // Cleared only if no later task has registered in the meantime, so a newer task
                // stays visible to the tasks that follow it.
                if( reloadThread == Thread.currentThread() ) {
                    reloadThread = null;
                }
            }
        }
    }

    /**
     * Resolves a relative path against the working directory: "templates/" with user.dir
     * "/opt/app" gives "/opt/app/templates/". An absolute path is returned unchanged.
     */
    private static class DefaultPathResolver implements IPathResolver {

        /**
         * {@inheritDoc}
         */
        @Override
        public String getRealPath( String path ) {
            if( !new File( path ).isAbsolute() ) {
                return System.getProperty( "user.dir" ) + "/" + path;
            }
            return path;
        }
    }

    /**
     * Handlers are weak keys, so a handler no longer referenced elsewhere drops out. All access
     * synchronizes on the map itself.
     */
    private final WeakHashMap<ServerRequestHandler, HandlerEntry> handlerEntries = new WeakHashMap<ServerRequestHandler, HandlerEntry>();

    /**
     * Listener for changes in config
     */
    private ConfigChangeListener                                  configListener;

    /**
     * The caching manager.
     */
    private CacheManager                                          cacheManager;

    /**
     * The factory for the permission handler
     */
    private IPermissionsFactory                                   permissionsFactory;

    /**
     * Sent to each new handler as the "allowPasswordCheck" property; it is read only when a
     * handler is created.
     */
    private boolean                                               enabled = true;

    /**
     * Only true in standalone server
     */
    private final boolean                                         standalone;

    /**
     * -1 means not configured, 0 internal templates, 1 directory, 2 repository and 3 a custom
     * store from setLayoutStorage. updatePathResovler briefly sets Integer.MIN_VALUE to force the
     * location to be applied again.
     */
    private int                                                   dataLocationType;

    /**
     * storeLocation holds the template directory for types 0 and 1, or the active repository's
     * location for type 2. repositoryPath is the path inside the repository for type 2.
     */
    private String                                                storeLocation, repositoryPath;

    /**
     * Last directory given to DirectoryUserStoreFactory, used to skip rebuilding it; null in every
     * other storage mode.
     */
    private String                                                userStoragePath;

    /**
     * True while uploadCache exists, so enabling upload again keeps the same cache and only
     * updates its limit.
     */
    private boolean                                               uploadCacheActive;

    private IUploadCache                                          uploadCache;

    /**
     * Thread of the most recently started reload task, guarded by this factory's monitor.
     */
    private Thread                                                reloadThread;

    private IPathResolver                                         pathResolver = new DefaultPathResolver();

    /**
     * What the current resolver returns for the base path; updatePathResovler compares against it
     * to detect a changed resolver.
     */
    private String                                                basePath;

    private RepositoryManager                                     repositoryManager;

    private boolean                                               dataViewsEnabled = true;

    /**
     * Externally set user store factory; while non-null it overrides the configured save mode.
     */
    private IUserStoreFactory                                        userStoreFactory;

    /**
     * Store currently given to the cache, or the external store when dataLocationType is 3.
     */
    private IStore                                             layoutStore;

    /**
     * Passed to each handler created afterwards.
     */
    private PropertiesChecker                                     propertiesChecker;

    /**
     * Create a new instance
     *
     * @param standalone
     *            true for standalone
     */
    private AHRequestHandlerFactory( boolean standalone ) {
        // -1 matches no real type, so the first setDataLocation call never takes its early return.
        this.dataLocationType = -1;
        this.standalone = standalone;
        this.configListener = new ConfigChangeListener();
        this.basePath = pathResolver.getRealPath( "." );

        if( standalone ) {
            // Standalone mode builds the cache manager at once: data views off, internal
            // templates, directory storage in "wizardSessions", upload off and no permissions
            // factory, so handlers get a null permission.
            cacheManager = new CacheManager( new StandaloneUserProvider() );
            cacheManager.setFeatureEnabled( CacheManager.Feature.dataview, false );
            // For type 0 the directory argument is replaced inside setDataLocation.
            setDataLocation( 0, "templates/", null );

            configureUserStorage( "true", "wizardSessions", false, null );

            cacheManager.setFeatureEnabled( CacheManager.Feature.dataview, false );
            permissionsFactory = null;
        } else {
            // Server mode uses default permissions and listens for configuration changes. init
            // then reads the current configuration.
            permissionsFactory = new DefaultPermissionsFactory();
            ConfigurationManager.getInstance().addConfigurationChangeListener( configListener );

            init();
        }
    }

    private void init() {
        // force the initial config read
        new ConfigReloadTask( ConfigurationManager.getInstance().getCurrent() ).run();

        // Each setValue override forwards the parsed boolean to the cache's downloadState or
        // downloadRPT feature, and is skipped while the cache manager is null.
        new ConfigValue<Boolean>( ConfigKey.ADHOC_DOWNLOAD_STATE_ENABLED ) {

            @Override
            protected void setValue( String value ) throws IllegalArgumentException {
                super.setValue( value );
                if( cacheManager != null ) {
                    cacheManager.setFeatureEnabled( CacheManager.Feature.downloadState, get().booleanValue() );
                }
            }
        };
        new ConfigValue<Boolean>( ConfigKey.ADHOC_DOWNLOAD_RPT_ENABLED ) {

            @Override
            protected void setValue( String value ) throws IllegalArgumentException {
                super.setValue( value );
                if( cacheManager != null ) {
                    cacheManager.setFeatureEnabled( CacheManager.Feature.downloadRPT, get().booleanValue() );
                }
            }
        };
    }

    /**
     * If the factory is configured, create the cache.
     */
    private void applyConfiguration( Configuration configuration ) {
        // The settings are pushed after the manager exists, because configureUserStorage and
        // setDataLocation only reach the cache when cacheManager is non-null. Sessions are
        // refreshed last, so existing handlers get user caches from the fully configured manager.
        cacheManager = new CacheManager( new ServerUserProvider() );
        configureSaveAndUpload( configuration );
        configureDataLocation( configuration );
        cacheManager.setFeatureEnabled( CacheManager.Feature.dataview, dataViewsEnabled );

        refreshSessions();
    }

    /**
     * Reset the cache and remove internal objects.
     */
    private void stop() {
        // Clearing the remembered paths and the upload flag makes the next applyConfiguration
        // install the user store, upload cache and template store again instead of treating them
        // as unchanged.
        cacheManager.clear();
        cacheManager = null;
        storeLocation = null;
        repositoryPath = null;
        userStoragePath = null;
        uploadCacheActive = false;

        // force a reinit of the data location, a directory location (1) is kept
        dataLocationType = dataLocationType == 1 ? 1 : -1;

        // With cacheManager now null, each handler's user cache is set to null.
        refreshSessions();
    }

    /**
     * Reset all this data for all active sessions.
     */
    private void refreshSessions() {
        // Runs under the map lock. Without a cache manager every handler gets null; otherwise each
        // gets a new user cache built from its stored session, user and session locale and from
        // the current permission. A Throwable is logged only when error logging is on, and the
        // handlers left in the loop are skipped.
        try {
            synchronized( handlerEntries ) {
                for( Map.Entry<ServerRequestHandler, HandlerEntry> entry : handlerEntries.entrySet() ) {
                    ServerRequestHandler handler = entry.getKey();
                    HandlerEntry value = entry.getValue();
                    // Weakly held entries can yield null.
                    if( handler != null && value != null ) { // may be GCed
                        if( cacheManager == null ) {
                            handler.setUserCache( null );
                        } else {
                            IPermission permission = permissionsFactory.getPermission( value.identifier );
                            CacheManager.UserCache datas = cacheManager.getUserCache( value.session, value.identifier, value.session.getUserLocale(), permission );
                            handler.setUserCache( datas );
                        }
                    }
                }
            }
        } catch( Throwable t ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( t );
            }
        }
    }

    private void configureSaveAndUpload( Configuration configuration ) {
        // The save mode has no default, so a missing key gives null and removes server storage.
        // Upload counts as on only for "true" (case ignored); the size limit falls back to its
        // default.
        String enableServerStorages = configuration.get( ConfigKey.ADHOC_SAVE_ENABLED.getKey() );

        boolean enableUpload = Boolean.parseBoolean( configuration.get( ConfigKey.ADHOC_UPLOAD_ENABLED.getKey(), ConfigKey.ADHOC_UPLOAD_ENABLED.getDefault() ) );
        String saveDirectory = configuration.get( ConfigKey.ADHOC_SAVE_DIRECTORY.getKey() );
        String uploadLimit = configuration.get( ConfigKey.ADHOC_UPLOAD_SIZELIMIT.getKey(), ConfigKey.ADHOC_UPLOAD_SIZELIMIT.getDefault() );

        configureUserStorage( enableServerStorages, saveDirectory, enableUpload, uploadLimit );
    }

    /**
     * Set the current user data store
     *
     * @param enableServerStorages
     *            true to enable user storage
     * @param saveDirectory
     *            the directory for the storage only for directory storage
     * @param enableUpload
     *            true to enable user upload
     * @param uploadLimit
     *            limit in kB for the uploaded files (default 100kB)
     */
    private void configureUserStorage( String enableServerStorages, String saveDirectory, boolean enableUpload, String uploadLimit ) {
        // A user store factory set from outside takes priority and leaves userStoragePath
        // untouched. Otherwise "true" selects directory storage, "repo" repository storage, and
        // anything else removes storage.
        if( userStoreFactory != null ) {
            if( cacheManager != null ) {
                cacheManager.setUserStoreFactory( userStoreFactory );
            }
        } else if( "true".equalsIgnoreCase( enableServerStorages ) ) {
            // The directory factory is rebuilt only when the directory differs from the last one.
            // A null directory in "true" mode leaves the current setting in place.
            if( saveDirectory != null && !saveDirectory.equals( userStoragePath ) ) {
                File saveDir = new File( saveDirectory );
                if( cacheManager != null ) {
                    cacheManager.setUserStoreFactory( new DirectoryUserStoreFactory( saveDir ) );
                }
                userStoragePath = saveDirectory;
            }
        } else if( "repo".equalsIgnoreCase( enableServerStorages ) ) {
            if( cacheManager != null ) {
                cacheManager.setUserStoreFactory( new RepositoryUserStoreFactory() );
            }
            userStoragePath = null;
        } else {
            if( cacheManager != null ) {
                cacheManager.setUserStoreFactory( (IUserStoreFactory)null );
            }
            userStoragePath = null;
        }

        if( enableUpload ) {
            if( !uploadCacheActive ) {
                // If the temp-file cache throws IllegalStateException, a memory cache is used
                // instead.
                try {
                    uploadCache = new TempFileUploadCache();
                } catch( IllegalStateException e ){
                    // the tempfile cache is not usable, use the memory cache instead
                    BaseUtils.error( "AHCache can not use the tempfile cache. Fallback to memory." );
                    uploadCache = new MemoryUploadCache();
                }

                if( cacheManager != null ) {
                    cacheManager.setUploadCache( uploadCache );
                }
                uploadCacheActive = true;
            }
            // The limit is applied on every call: "250" gives 250 * 1024 = 256000 bytes, and null
            // gives 100 * 1024 = 102400. A non-numeric value throws NumberFormatException to the
            // caller.
            int kb = uploadLimit != null ? Integer.valueOf( uploadLimit ).intValue() : 100;
            uploadCache.setSizeLimit( kb * 1024 );
        } else if( uploadCacheActive ) {
            // Disabling detaches the cache and drops it, so a later enable creates a fresh one.
            if( cacheManager != null ) {
                cacheManager.setUploadCache( (IUploadCache)null );
            }
            uploadCacheActive = false;
            uploadCache = null;
        }
    }

    /**
     * Set the default configuration of the data location type
     *
     * @param newConfig
     *            the current config
     */
    private void configureDataLocation( Configuration newConfig ) {
        // if a custom storage is given (via setLayoutStorage(...) call) this storage should be used
        if( dataLocationType != 3 || layoutStore == null ) {
            // A missing or non-numeric type, such as "abc", falls back to 0 (internal templates).
            int type = 0;
            String newTypeStr = newConfig.get( ConfigKey.ADHOC_DATALOCATION_TYPE.getKey(), ConfigKey.ADHOC_DATALOCATION_TYPE.getDefault() );

            if( newTypeStr != null ) {
                try {
                    type = Integer.parseInt( newTypeStr );
                } catch( NumberFormatException nfe ) {
                    // default
                }
            }
            // The directory key has no default, while the repository root does.
            String newDir = newConfig.get( ConfigKey.ADHOC_DATALOCATION_DIRECTORY.getKey() );
            String newRepository = newConfig.get( ConfigKey.ADHOC_DATALOCATION_ROOT.getKey(), ConfigKey.ADHOC_DATALOCATION_ROOT.getDefault() );
            setDataLocation( type, newDir, newRepository );
        } else if( cacheManager != null ) {
            // Reached only for type 3 with a custom store, which is handed to the cache again.
            cacheManager.setStore( layoutStore );
        }
    }

    /**
     * Configure the template storeLocation
     *
     * @param type
     *            0: internal template, 1: directory, 2: repository, 3: storage
     * @param newDir
     *            the directory for the templates if enabled
     * @param newRepo
     *            The path in the repository
     */
    private void setDataLocation( int type, String newDir, String newRepo ) {
        // A repeated type returns early, with two exceptions: type 1 always goes on to its own
        // directory check, and type 2 returns early only when repositoryPath is unchanged.
        if( dataLocationType == type && type != 1 ) {
            if( type != 2 || ( repositoryPath != null ? repositoryPath.equals( newRepo ) : newRepo == null ) ) {
                // nothing to do
                return;
            }
        }

        switch( type ) {
            case 0 :
                // The internal directory is the application directory plus "templates", or else
                // the resolver's "templates/". Control then falls into the directory case with
                // that path.
                File srcDir = DirectoryUtils.getApplicationDirectory();
                if( srcDir != null ) {
                    File srcFile = new File( srcDir, "templates" );
                    newDir = srcFile.getAbsolutePath();
                } else {
                    newDir = pathResolver.getRealPath( "templates/" );
                }
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "Internal dir: " + newDir ); // NOI18N
                    BaseUtils.debug( "Internal by code: " + getClass().getProtectionDomain().getCodeSource().getLocation() ); // NOI18N
                }
                //$FALL-THROUGH$ NOSONAR
            case 1 :
                // A same directory returns early, and dataLocationType is not updated in that
                // case.
                if( storeLocation != null && storeLocation.equals( newDir ) ) {
                    // nothing to do
                    return;
                }
                storeLocation = newDir;
                if( cacheManager != null ) {
                    // The cache is cleared before the store is swapped. If storeLocation is null,
                    // the cache is cleared but no new store is set.
                    cacheManager.clear();
                    if( storeLocation != null ) {
                        File dir = new File( storeLocation );

                        layoutStore = new HDStore( dir );
                        cacheManager.setStore( layoutStore );
                    }
                }
                // Leaving repository mode unregisters the repository listener.
                if( repositoryManager != null ) {
                    repositoryManager.removeRepositoryChangeListener( configListener );
                }
                break;
            case 2 :
                // Repository mode listens for repository switches so the store can follow the
                // active repository.
                repositoryManager = RepositoryManager.getInstance();
                repositoryManager.addRepositoryChangeListener( configListener );
                Repository activeRepository = repositoryManager.getActiveRepository();
                String newRepo2 = null;
                if( activeRepository != null ) {
                    newRepo2 = activeRepository.getLocation().toString();
                }
                // Returns early only when the repository location, the path and the type are all
                // unchanged.
                if( newRepo2 != null ? newRepo2.equals( storeLocation ) : storeLocation == null ) {
                    if( repositoryPath != null ? repositoryPath.equals( newRepo ) : newRepo == null ) {
                        if( dataLocationType == type ) {
                            // nothing to do
                            return;
                        }
                    }
                }
                storeLocation = newRepo2;
                repositoryPath = newRepo;

                if( cacheManager != null ) {
                    layoutStore = new RepoStore( repositoryPath );
                    cacheManager.setStore( layoutStore );
                }
                break;
            // Other types change no store, but the type is still recorded below.
            default :
                break;
        }
        dataLocationType = type;
    }

    /**
     * Get an instance.
     *
     * @param standalone
     *            true for the single user
     * @param staticInstance
     *            true to get the static instance, false to create a new instance
     * @return the factory instance
     */
    public static IRequestHandlerFactory getInstance( boolean standalone, boolean staticInstance ) {
        // With staticInstance false, every call builds a new factory. Otherwise the shared
        // instance is created once, and later callers get it whatever standalone flag they pass.
        if( !staticInstance ) {
            return new AHRequestHandlerFactory( standalone );
        }

        IRequestHandlerFactory instance = getStaticInstance();
        if( instance == null ) {
            instance = new AHRequestHandlerFactory( standalone );
            setStaticInstance( instance );
        }
        return instance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IRequestHandler createRequestHandler( Locale locale, Object authID ) throws ServiceNotFoundException {
        return createRequestHandler( locale, authID, null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServerRequestHandler createRequestHandler( Locale locale, Object authID, PasswordData passwordData ) throws ServiceNotFoundException {
        // The session, permission (null without a factory) and user cache (null while the service
        // is off) are built first. The report context then points back to the handler. Registering
        // the handler in the map lets refreshSessions replace its cache later.
        RequestHandlerContext reportContext = new RequestHandlerContext();
        ISessionData sessionData = new SessionData( passwordData );
        sessionData.setUserLocale( locale );
        IPermission permission = permissionsFactory != null ? permissionsFactory.getPermission( authID ) : null;
        CacheManager.UserCache datas = cacheManager != null ? cacheManager.getUserCache( sessionData, authID, locale, permission ) : null;
        ServerContext context = new ServerContext( reportContext, datas, permission );
        ServerRequestHandler handler = new ServerRequestHandler( context, datas, locale, sessionData );
        reportContext.setRequestHandler( handler );
        synchronized( handlerEntries ) {
            handlerEntries.put( handler, new HandlerEntry( sessionData, authID ) );
        }
        // Stored as the string "true" or "false".
        handler.getEngine().getCustomData().setProperty( "allowPasswordCheck", Boolean.toString( enabled ) );
        handler.setPropertiesChecker( propertiesChecker );
        return handler;
    }

    /**
     * Check if given list has a value with the prefix adhoc.
     *
     * @param changedKeys
     *            the value to search in
     * @return if there is a adhoc value in the param array
     */
    private boolean hasAdhocProperty( List<String> changedKeys ) {
        // ["report.x", "adhoc.save.enabled"] returns true; null or an empty list returns false.
        if( changedKeys != null && changedKeys.size() > 0 ) {
            for( String key : changedKeys ) {
                if( key.startsWith( "adhoc." ) ) { // NOI18N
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
    public boolean isServiceEnabled() {
        // The service counts as enabled exactly while a cache manager exists.
        return cacheManager != null;
    }

    /**
     * Compare two string with null values.
     *
     * @param a
     *            string a
     * @param b
     *            string b
     * @return true if both string are null or equal.
     */
    private boolean equalsNullSafe( String a, String b ) {
        return a == null ? b == null : a.equals( b );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updatePathResovler( IPathResolver pathResolver ) {
        if( pathResolver != null ) {
            // Acts only when the new resolver maps "" differently. For internal templates,
            // Integer.MIN_VALUE defeats the same-type return and a null storeLocation defeats the
            // directory check, so the template directory is worked out again with the new
            // resolver.
            if( !equalsNullSafe( basePath, pathResolver.getRealPath( "" ) ) ) {
                this.pathResolver = pathResolver;
                this.basePath = pathResolver.getRealPath( "" );
                if( dataLocationType == 0 ) {
                    dataLocationType = Integer.MIN_VALUE;
                    String newDir = this.storeLocation;
                    this.storeLocation = null;
                    setDataLocation( 0, newDir, null );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shutDownInstance() {
        // The manager is shut down but not set to null, so isServiceEnabled still returns true.
        if( cacheManager != null ) {
            cacheManager.shutDown();
        }
    }

    public void setDataViewsEnabled( boolean dataViewsEnabled ) {
        // Remembered so that a later applyConfiguration uses it.
        this.dataViewsEnabled = dataViewsEnabled;
        if( cacheManager != null ) {
            cacheManager.setFeatureEnabled( CacheManager.Feature.dataview, dataViewsEnabled );
        }
    }

    /**
     * Enable the password check for the external server.
     *
     * @param b
     *            the enabled flag
     */
    public void setPasswordCheckEnabled( boolean b ) {
        // Affects only handlers created afterwards.
        enabled = b;
    }

    public void waitForCacheStartup() {
        // Sleeps 50 ms, then loads the entries of a dummy user's cache, blocking until they are
        // loaded. An interrupt during the sleep returns early.
        if( cacheManager != null ) {
            // Delay the test for a short time to give the cache manager a bit of time to start.
            try {
                Thread.sleep( 50 );
            } catch( InterruptedException e ) {
                return;
            }
            // make any cache operation with some return value
            CacheManager.UserCache cacheData = cacheManager.getUserCache( new SessionData(), WebUserInfoFactory.DUMMY_WEBUSERINFO, Locale.getDefault(), null );
            cacheData.loadEntries();
        }
    }

    public void setUserStorage( IUserStoreFactory userStorage ) {
        // A non-null factory overrides the configured mode; null restores the current
        // configuration's save and upload settings. Without a cache manager, the factory is only
        // remembered.
        userStoreFactory = userStorage;

        if( cacheManager != null ) {
            if( userStorage != null ) {
                cacheManager.setUserStoreFactory( userStorage );
            } else {
                configureSaveAndUpload( ConfigurationManager.getInstance().getCurrent() );
            }
        }
    }

    public void setLayoutStorage( IStore layoutStorage ) {
        this.layoutStore = layoutStorage;
        // Type 3 makes configureDataLocation keep the custom store. Null gives -1, so the location
        // is taken from the current configuration again.
        dataLocationType = layoutStorage != null ? 3 : -1;

        if( cacheManager != null ) {
            if( layoutStorage != null ) {
                cacheManager.setStore( layoutStorage );
            } else {
                configureDataLocation( ConfigurationManager.getInstance().getCurrent() );
            }
        }
    }

    /**
     * @return the layoutStorage
     */
    public IStore getLayoutStorage() {
        return layoutStore;
    }

    public void setPermissionsFactory( IPermissionsFactory permissionsFactory ) {
        // Null restores the default for the mode. Sessions are then refreshed so handlers pick up
        // the new permissions.
        if( permissionsFactory == null ) {
            if( standalone ) {
                this.permissionsFactory = null;
            } else {
                this.permissionsFactory = new DefaultPermissionsFactory();
            }
        } else {
            this.permissionsFactory = permissionsFactory;
        }
        refreshSessions();
    }

    public void setPropertiesChecker( PropertiesChecker propertiesChecker ) {
        this.propertiesChecker = propertiesChecker;
    }
}
