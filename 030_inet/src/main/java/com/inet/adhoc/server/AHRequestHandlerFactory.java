/*
 * Builds Ad-Hoc request handlers that share one CacheManager, and keeps that cache's user store,
 * upload cache and layout store in step with the server configuration. In wizard mode the
 * constructor fixes these settings once. Otherwise it registers a configuration listener and runs
 * a ReloadTask, whose applyUserStorage, applyDataLocation and setTemplateLocation calls turn
 * configuration values into user stores (file, repository, Drive) and layout stores (HDStore,
 * ResourceStore, RepoStore, DriveStore). Each created handler is kept in a weak map with its
 * session, so refreshHandlers can rebind it after the cache or permissions factory changes.
 * Reloads are chained through reloadThread, and explicit setters for user and layout storage
 * override the configured values.
 */
package com.inet.adhoc.server;

import com.inet.adhoc.base.model.PasswordData;
import com.inet.adhoc.io.IPathResolver;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.IRequestHandlerFactory;
import com.inet.adhoc.server.cache.CacheManager;
import com.inet.adhoc.server.cache.impl.drive.DriveStore;
import com.inet.adhoc.server.cache.impl.hdstore.HDStore;
import com.inet.adhoc.server.cache.impl.permissions.DefaultPermissionsFactory;
import com.inet.adhoc.server.cache.impl.repostore.RepoStore;
import com.inet.adhoc.server.cache.impl.resourcestore.ResourceStore;
import com.inet.adhoc.server.cache.impl.upload.MemoryUploadCache;
import com.inet.adhoc.server.cache.impl.upload.TempFileUploadCache;
import com.inet.adhoc.server.cache.impl.userstore.DriveUserStore;
import com.inet.adhoc.server.cache.impl.userstore.FileUserStore;
import com.inet.adhoc.server.cache.impl.userstore.RepositoryUserStore;
import com.inet.adhoc.server.cache.intf.IPermission;
import com.inet.adhoc.server.cache.intf.IPermissionsFactory;
import com.inet.adhoc.server.cache.intf.IStore;
import com.inet.adhoc.server.cache.intf.IUserStoreFactory;
import com.inet.adhoc.server.cache.intf.UploadCache;
import com.inet.adhoc.server.cache.webuser.SharedWebUserCacheFactory;
import com.inet.adhoc.server.cache.webuser.WebUserCacheFactory;
import com.inet.adhoc.server.io.AdhocRequestHandler;
import com.inet.adhoc.server.io.SessionRequestAdapter;
import com.inet.annotations.InternalApi;
import com.inet.classloader.BaseLocator;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationChangeEvent;
import com.inet.config.ConfigurationChangeListener;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationModificationEvent;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ResourceFile;
import com.inet.report.BaseUtils;
import com.inet.report.PropertiesChecker;
import com.inet.repository.Repository;
import com.inet.repository.RepositoryChangeListener;
import com.inet.repository.RepositoryManager;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import javax.annotation.SuppressFBWarnings;
import javax.management.ServiceNotFoundException;

/**
 * Factory for AdhocRequestHandler
 */
@InternalApi
public class AHRequestHandlerFactory extends IRequestHandlerFactory
{
    /**
     * Shared cache handed to every handler. It stays null in non-wizard mode until the first
     * ReloadTask reaches applyConfiguration, and the apply methods skip pushing stores into it
     * while it is null.
     */
    private CacheManager cache;

    /**
     * Location type last applied by setTemplateLocation, or 3 after setLayoutStorage. The value -1
     * means nothing has been applied yet, so the first configured type never matches it in the
     * early-return check.
     */
    private int storeType = -1;

    /**
     * Holds a directory path for types 0 and 1, the active repository's location for type 2, and
     * the Drive folder for type 4. It is compared against new values to skip rebuilding an
     * unchanged store.
     */
    private String templateLocation;

    /**
     * Repository folder last used for type 2. The Drive branch sets it to null, and its no-change
     * check relies on that.
     */
    private String repositoryFolder;

    /**
     * Directory of the current FileUserStore. A new FileUserStore is only built when the
     * configured directory differs from this value; non-file modes reset it to null.
     */
    private String lastDataDirectory;

    /**
     * Whether uploadCache is currently set up. It guards against replacing an existing upload
     * cache on each reload.
     */
    private boolean uploadCacheEnabled;

    private UploadCache uploadCache;

    private final boolean wizardMode;

    /**
     * Thread running the most recent ReloadTask. It is read and written only while holding this
     * factory's monitor, and each new task joins the previous one.
     */
    private Thread reloadThread;

    /**
     * Declared before realPath so the field initializer below can call it.
     */
    private IPathResolver pathResolver = new DefaultPathResolver();

    /**
     * Resolved form of the empty path. updatePathResovler compares it with samePath to ignore
     * resolvers that resolve to the same base directory.
     */
    private String realPath = pathResolver.getRealPath( "" );

    /**
     * Holds the RepositoryManager once a type 2 location has been applied with the repository
     * plugin loaded. It is cast back where used, and case 1 uses it to unregister
     * repositoryListener.
     */
    private Object repositoryManager;

    /**
     * RepositoryWatcher, created once on the first type 2 location and reused afterwards.
     */
    private Object repositoryListener;

    /**
     * Remembered so that a cache created later by applyConfiguration gets the same setting.
     */
    private boolean dataViewsEnabled = true;

    /**
     * Null in wizard mode unless set explicitly, which gives handlers a null permission.
     */
    private IPermissionsFactory permissionsFactory;

    private PropertiesChecker propertiesChecker;

    /**
     * Maps each live handler to its session. Keys are weak, so handlers that are no longer
     * referenced drop out without explicit removal. All access synchronizes on this map.
     */
    private final WeakHashMap<AdhocRequestHandler, SessionHolder> requestHandlers = new WeakHashMap<>();

    /**
     * Explicit user store from setUserStorage. When non-null, applySaveSettings uses it and
     * ignores the configured save mode.
     */
    private IUserStoreFactory userStoreFactory;

    /**
     * Explicit or last built layout store. With storeType 3 it is reattached to the cache instead
     * of reading the configured location.
     */
    private IStore layoutStore;

    private boolean passwordCheckEnabled = true;

    /**
     * Null in wizard mode, so finalize has nothing to unregister there.
     */
    private ConfigurationWatcher configurationListener;

    private AHRequestHandlerFactory( boolean wizardMode )
    {
        this.wizardMode = wizardMode;
        // Wizard mode uses its own cache factory and fixed settings, and never listens for
        // configuration changes.
        if( wizardMode )
        {
            cache = new CacheManager( new WebUserCacheFactory() );
            cache.setDataViewsEnabled( false );
            // Type 0 ignores the passed location and resolves the templates directory itself.
            setTemplateLocation( 0, "templates/", null );
            // Saving to the relative directory wizardSessions becomes a FileUserStore whose File
            // is resolved against the working directory. Uploads are off, so no size limit is
            // needed.
            applySaveSettings( "true", "wizardSessions", false, null );
            cache.setDataViewsEnabled( false );
            permissionsFactory = null;
        }
        else
        {
            permissionsFactory = new DefaultPermissionsFactory();
            // The listener is registered before the first reload, so configuration changes made
            // during construction also trigger a ReloadTask.
            configurationListener = new ConfigurationWatcher();
            ConfigurationManager.getInstance().addConfigurationChangeListener( configurationListener );
            // Runs synchronously; the cache is still null here, so the task goes through
            // applyConfiguration and creates the cache.
            reloadConfiguration();
        }
    }

    /**
     * Initial loads the config and applies it.
     */
    private void reloadConfiguration()
    {
        // Calls run directly on the current thread instead of starting a new one, so the
        // constructor returns only after the configuration is applied.
        new ReloadTask( ConfigurationManager.getInstance().getCurrent() ).run();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void finalize() throws Throwable // NOSONAR
    {
        // Unregisters the watcher when the factory is garbage collected, so the manager does not
        // keep calling back into a discarded factory.
        if( configurationListener != null )
        {
            ConfigurationManager manager = ConfigurationManager.getInstance();
            if( manager != null )
            {
                manager.removeConfigurationChangeListener( configurationListener );
            }
        }
    }

    /**
     * Apply all relevant settings of the configuration
     *
     * @param configuration the configuration to get the settings from
     */
    private void applyConfiguration( Configuration configuration )
    {
        // A fresh cache is assigned first because applyUserStorage and applyDataLocation only push
        // stores into the cache when it is non-null.
        cache = new CacheManager( new SharedWebUserCacheFactory() );
        applyUserStorage( configuration );
        applyDataLocation( configuration );
        cache.setDataViewsEnabled( dataViewsEnabled );
        // Runs last so handlers created before this cache existed get cached sessions from it.
        refreshHandlers();
    }

    /**
     * Refresh permission of all handlers
     */
    private void refreshHandlers()
    {
        // Same lock as in createRequestHandler, so no handler is added to the WeakHashMap while it
        // is being iterated.
        synchronized( requestHandlers )
        {
            try
            {
                // Iterating entrySet gives strong references to the keys for the duration of each
                // step. The null checks still skip entries without a key or a holder.
                for( Map.Entry<AdhocRequestHandler, SessionHolder> entry : requestHandlers.entrySet() )
                {
                    AdhocRequestHandler requestHandler = entry.getKey();
                    SessionHolder holder = entry.getValue();
                    if( requestHandler != null && holder != null )
                    {
                        if( cache == null )
                        {
                            requestHandler.setCachedSession( null );
                        }
                        else
                        {
                            // A permission is requested per handler, so each rebuilt session gets
                            // its own permission object from the current factory.
                            IPermission permission = permissionsFactory != null ? permissionsFactory.getPermission() : null;
                            requestHandler.setCachedSession( cache.getCachedSession( holder.session, holder.session.getUserLocale(),
                                                       permission ) );
                        }
                    }
                }
            }
            catch( Throwable t )
            {
                // Any failure ends the loop, so handlers after the failing one keep their old
                // session. The error is only logged when error logging is enabled.
                if( BaseUtils.isError() )
                {
                    BaseUtils.error( t );
                }
            }
        }
    }

    /**
     * Read configuration for the user storage.
     *
     * @param configuration The configuration to read from
     */
    private void applyUserStorage( Configuration configuration )
    {
        // May be null when not configured; applySaveSettings then takes the final branch and
        // removes the user store.
        String saveEnabled = configuration.get( ConfigKey.ADHOC_SAVE_ENABLED.getKey() );
        boolean uploadEnabled = Boolean.parseBoolean( configuration.get( ConfigKey.ADHOC_UPLOAD_ENABLED.getKey(),
                                                                         ConfigKey.ADHOC_UPLOAD_ENABLED.getDefault() ) );
        applySaveSettings( saveEnabled, configuration.get( ConfigKey.ADHOC_SAVE_DIRECTORY.getKey() ), uploadEnabled,
                           configuration.get( ConfigKey.ADHOC_UPLOAD_SIZELIMIT.getKey(),
                                              ConfigKey.ADHOC_UPLOAD_SIZELIMIT.getDefault() ) );
    }

    /**
     * Directly apply config settings for user storage
     *
     * @param saveEnabled The repository/directory the userstorage should use or whether it should be disabled at all
     * @param saveDirectory The directory if configured to be used
     * @param uploadEnabled whether an upload cache should be used
     * @param uploadSizeLimit The maximal size of the upload cache
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Only admin set the directory" )
    private void applySaveSettings( String saveEnabled, String saveDirectory, boolean uploadEnabled,
                                    String uploadSizeLimit )
    {
        // An explicit factory from setUserStorage wins over every configured save mode.
        if( userStoreFactory != null )
        {
            if( cache != null )
            {
                cache.setUserStoreFactory( userStoreFactory );
            }
        }
        else if( "true".equalsIgnoreCase( saveEnabled ) )
        {
            // userdata is "save" enabled
            if( saveDirectory != null && !saveDirectory.equals( lastDataDirectory ) )
            {
                File saveDir = new File( saveDirectory );
                if( cache != null )
                {
                    cache.setUserStoreFactory( new FileUserStore( saveDir ) );
                }
                lastDataDirectory = saveDirectory;
            }
        }
        else if( "repo".equalsIgnoreCase( saveEnabled ) )
        {
            // The repository store is preferred. Drive is the fallback, and if neither plugin is
            // loaded the cache keeps whatever user store it had.
            if( cache != null )
            {
                if( repositoryPluginLoaded )
                {
                    cache.setUserStoreFactory( new RepositoryUserStore() );
                }
                else if( drivePluginLoaded )
                {
                    cache.setUserStoreFactory( new DriveUserStore() );
                }
            }
            lastDataDirectory = null;
        }
        else if( drivePluginLoaded && "drive".equalsIgnoreCase( saveEnabled ) )
        {
            if( cache != null )
            {
                cache.setUserStoreFactory( new DriveUserStore() );
            }
            lastDataDirectory = null;
        }
        else
        {
            if( cache != null )
            {
                cache.setUserStoreFactory( (IUserStoreFactory)null );
            }
            lastDataDirectory = null;
        }
        // The upload cache is built once when uploads turn on, while the size limit below is
        // applied on every call.
        if( uploadEnabled )
        {
            if( !uploadCacheEnabled )
            {
                try
                {
                    // If the temp-file cache throws IllegalStateException, a memory cache is used
                    // instead, so uploads stay available.
                    uploadCache = new TempFileUploadCache();
                }
                catch( IllegalStateException e )
                {
                    BaseUtils.error( "AHCache can not use the tempfile cache. Fallback to memory." );
                    uploadCache = new MemoryUploadCache();
                }
                if( cache != null )
                {
                    cache.setUploadCache( uploadCache );
                }
                uploadCacheEnabled = true;
            }
            // For example, a configured value of 250 gives 256000 in the cache, while a value of
            // null skips parsing and counts as 100.
            int sizeLimit;
            try
            {
                sizeLimit = uploadSizeLimit != null ? Integer.valueOf( uploadSizeLimit ).intValue() : 100;
            }
            catch( NumberFormatException e )
            {
                sizeLimit = 100;
            }
            // The limit is multiplied by 1024, so the configured value of 100 becomes 102400 in
            // the upload cache; an empty or non-numeric value counts as 100.
            uploadCache.setSizeLimit( sizeLimit * 1024 );
        }
        else
        {
            // Turning uploads off detaches and drops the cache, so turning them on again builds a
            // new one.
            if( uploadCacheEnabled )
            {
                if( cache != null )
                {
                    cache.setUploadCache( (UploadCache)null );
                }
                uploadCacheEnabled = false;
                uploadCache = null;
            }
        }
    }

    /**
     * Apply template location if changed
     *
     * @param configuration the configuration to get the location config from
     */
    private void applyDataLocation( Configuration configuration )
    {
        // After setLayoutStorage the explicit store stays in effect. It is only reattached when
        // the cache has none, for example when the cache was created after the store was set.
        if( storeType == 3 && layoutStore != null )
        {
            if( cache != null && cache.getLayoutStore() == null )
            {
                cache.setLayoutStore( layoutStore );
            }
            //no template location setting applied here
            return;
        }

        String dataType = configuration.get( ConfigKey.ADHOC_DATALOCATION_TYPE.getKey(),
                                             ConfigKey.ADHOC_DATALOCATION_TYPE.getDefault() );
        // A missing or non-numeric type falls back to 0, so, for example, a value of abc is
        // handled as the internal templates directory.
        int type = 0;
        if( dataType != null )
        {
            try
            {
                type = Integer.parseInt( dataType );
            }
            catch( NumberFormatException e )
            {
                // nothing
            }
        }

        int dataLocationType = type;
        String dataLocationDirectory = configuration.get( ConfigKey.ADHOC_DATALOCATION_DIRECTORY.getKey() );
        String dataLocationRepositoryFolder = configuration.get( ConfigKey.ADHOC_DATALOCATION_ROOT.getKey(),
                                                                 ConfigKey.ADHOC_DATALOCATION_ROOT.getDefault() );

        setTemplateLocation( dataLocationType, dataLocationDirectory, dataLocationRepositoryFolder );
    }

    /**
     * Set the location of the templates. The internal type is resolved to the templates directory and then handled
     * like the directory type.
     *
     * @param locationType The type to set
     * @param location The location to set, only used for the directory type.
     * @param repositoryFolder The folder in the repository or on Drive, only used for those types.
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Only admin set the directory" )
    private void setTemplateLocation( int locationType, String location, String repositoryFolder )
    {
        // The early return skips rebuilding only when the type is unchanged. Type 1 is always
        // processed and then compared by directory in its case, and type 2 also needs an equal
        // repository folder. For example, going from 2 with folder A to 2 with folder B passes
        // through.
        if( storeType == locationType
            && storeType != 1
            && (locationType != 2
                || (this.repositoryFolder != null ? this.repositoryFolder.equals( repositoryFolder )
                                                  : repositoryFolder == null)) )
        {
            return;
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "Ad-Hoc: update template and storage location" );
        }
        // Non-null only when case 0 found a base directory. Case 1 then builds a ResourceStore
        // from it instead of an HDStore.
        ResourceFile loc = null;
        switch( locationType )
        {
            case 0:
                // Without a base directory the path resolver decides the location; the default
                // resolver prefixes relative paths with the user.dir property.
                ResourceFile base = BaseLocator.getBaseDirectory();
                if( base != null )
                {
                    loc = base.createChild( "templates" );
                    location = loc.getAbsolutePath();
                }
                else
                {
                    // use the old method for the servlet code source
                    location = pathResolver.getRealPath( "templates/" );
                }
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Ad-Hoc: Internal dir: " + location );
                    BaseUtils.debug( "Ad-Hoc: Internal by code: "
                                     + getClass().getProtectionDomain().getCodeSource().getLocation() );
                }
                //$FALL-THROUGH$
            case 1:
                // An unchanged directory returns before storeType is reassigned at the end of the
                // method.
                if( templateLocation != null && templateLocation.equals( location ) )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "Ad-Hoc: No change in locations" );
                    }
                    return;
                }
                this.templateLocation = location;
                if( cache != null )
                {
                    if( loc != null )
                    {
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( "Ad-Hoc: Internal templates at " + loc );
                        }
                        layoutStore = new ResourceStore( loc );
                        cache.setLayoutStore( layoutStore );
                    }
                    else if( location != null )
                    {
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( "Ad-Hoc: External templates at " + location );
                        }
                        File dir = new File( location );
                        layoutStore = new HDStore( dir );
                        cache.setLayoutStore( layoutStore );
                    }
                    else
                    {
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( "Ad-Hoc: No location set, clearing cache" );
                        }
                        // With neither a resource nor a directory there is no store to set, so the
                        // cache is only cleared.
                        cache.clearCache();
                    }
                }
                // Leaving a repository location unregisters the repository watcher, so repository
                // events stop replacing the layout store.
                if( repositoryManager != null )
                {
                    ((RepositoryManager)repositoryManager).removeRepositoryChangeListener( (RepositoryChangeListener)repositoryListener );
                }
                break;
            case 2:
                // Without the repository plugin, control falls through to the Drive case and then
                // to default.
                if( repositoryPluginLoaded )
                {
                    RepositoryManager manager = RepositoryManager.getInstance();
                    repositoryManager = manager;
                    if( repositoryListener == null )
                    {
                        repositoryListener = new RepositoryWatcher();
                    }
                    // The listener is added before the no-change check, so the watcher is
                    // registered even when the location is unchanged.
                    manager.addRepositoryChangeListener( (RepositoryChangeListener)repositoryListener );

                    Repository repository = manager.getActiveRepository();
                    String repositorylocation = null;
                    if( repository != null )
                    {
                        repositorylocation = repository.getLocation().toString();
                    }
                    // Both the repository location and the folder must be unchanged, along with
                    // the type, to keep the existing RepoStore.
                    if( Objects.equals( repositorylocation, templateLocation )
                        && Objects.equals( this.repositoryFolder, repositoryFolder )
                        && storeType == locationType )
                    {
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( "Ad-Hoc: No change in locations" );
                        }
                        return;
                    }
                    this.templateLocation = repositorylocation;
                    this.repositoryFolder = repositoryFolder;
                    if( cache != null )
                    {
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug(
                                             "Ad-Hoc: External templates at repository folder '" + repositoryFolder + "'" );
                        }
                        layoutStore = new RepoStore( repositoryFolder );
                        cache.setLayoutStore( layoutStore );
                    }
                    break;
                }
                //$FALL-THROUGH$
            case 4:
                // The Drive folder is stored in templateLocation and repositoryFolder is set to
                // null. The no-change check below depends on that pairing.
                if( drivePluginLoaded )
                {
                    if( cache != null )
                    {
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( "Ad-Hoc: External templates at Drive folder '" + repositoryFolder + "'" );
                        }
                        if( this.repositoryFolder == null
                            && Objects.equals( this.templateLocation, repositoryFolder ) //check Drive path
                            && storeType == locationType )
                        {
                            if( BaseUtils.isDebug() )
                            {
                                BaseUtils.debug( "Ad-Hoc: No change in locations, still '" + repositoryFolder
                                                 + "' on Drive" );
                            }
                            return;
                        }
                        this.templateLocation = repositoryFolder;
                        this.repositoryFolder = null;
                        layoutStore = new DriveStore( repositoryFolder );
                        cache.setLayoutStore( layoutStore );
                    }
                    break;
                }
                //$FALL-THROUGH$
            default:
                // Reached when a type's plugin is missing or the type is unknown. No layout store
                // is set, but storeType is still updated below.
                this.templateLocation = null;
                this.repositoryFolder = repositoryFolder;
                if( BaseUtils.isError() )
                {
                    BaseUtils.error(
                                     "Ad-Hoc: Templates location set to repository, but repository plugin is missing" );
                }
        }
        // Recording the type lets the next call skip unchanged locations through the check at the
        // top.
        storeType = locationType;
    }

    /**
     * Create a new factory or return the shared factory instance.
     *
     * @param singleton -
     *            return a singleton when true.
     * @param wizardMode true to configure for wizard, otherwise
     * @return the factory instance
     */
    public static IRequestHandlerFactory getInstance( boolean wizardMode, boolean singleton )
    {
        // Without the singleton flag each call builds an independent factory, with its own
        // listener in non-wizard mode.
        if( !singleton )
        {
            return new AHRequestHandlerFactory( wizardMode );
        }
        // Double-checked creation: the second lookup inside the lock ensures only one thread
        // creates and stores the shared instance. A later call with a different wizardMode still
        // receives the existing instance.
        IRequestHandlerFactory factory = getStaticInstance();
        if( factory == null )
        {
            synchronized( "false" )
            {
                factory = getStaticInstance();
                if( factory == null )
                {
                    factory = new AHRequestHandlerFactory( wizardMode );
                    setStaticInstance( factory );
                }
            }
        }
        return factory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IRequestHandler createRequestHandler( Locale userLocale ) throws ServiceNotFoundException
    {
        return createRequestHandler( userLocale, null );
    }

    @Override
    public AdhocRequestHandler createRequestHandler( Locale userLocale, PasswordData passwords )
                                                                                                throws ServiceNotFoundException
    {
        // The binder is created before the handler because the adapter needs it, and it is bound
        // to the handler once the handler exists.
        RequestHandlerBinder binder = new RequestHandlerBinder();
        ISessionData session = new SessionData( passwords );
        session.setUserLocale( userLocale );

        // With no cache, the handler gets a null cached session; refreshHandlers fills it in once
        // a cache exists.
        IPermission permission = permissionsFactory != null ? permissionsFactory.getPermission() : null;
        CacheManager.CachedSession cachedSession = null;
        if( cache != null )
        {
            cachedSession = cache.getCachedSession( session, userLocale, permission );
        }
        AdhocRequestHandler handler = new AdhocRequestHandler( new SessionRequestAdapter( binder, cachedSession,
                                                                                          permission ),
                                                               cachedSession, userLocale, session );
        binder.setRequestHandler( handler );
        synchronized( requestHandlers )
        {
            // Registering the handler lets later configuration or permission changes rebind its
            // cached session.
            requestHandlers.put( handler, new SessionHolder( session ) );
        }
        // Read at creation time, so setPasswordCheckEnabled only affects handlers created
        // afterwards.
        handler.getModel().getCustomData().setProperty( "allowPasswordCheck", Boolean.toString( passwordCheckEnabled ) );
        // Likewise taken from the field at creation, so existing handlers keep the checker they
        // were given.
        handler.setPropertiesChecker( propertiesChecker );
        return handler;
    }

    /**
     * Determine whether the List of String contains a key starting with "adhoc."
     *
     * @param changedKeys the keys to check
     * @return true if any key starts with "adhoc."
     */
    private boolean hasAdhocKey( List<String> changedKeys )
    {
        // A null or empty list returns false, as does a list whose keys all lack the prefix.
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
        // True once a cache exists. In non-wizard mode that is after the first reload has run
        // applyConfiguration.
        return cache != null;
    }

    /**
     * Applies one configuration snapshot. Tasks started in quick succession run their apply steps
     * one after another because each waits for the task registered before it.
     */
    private class ReloadTask implements Runnable
    {
        private final Configuration configuration;

        public ReloadTask( Configuration configuration )
        {
            super();
            this.configuration = configuration;
        }

        @Override
        public void run()
        {
            Thread before = null;
            // Swapping reloadThread under the factory monitor makes each task wait for exactly the
            // task registered just before it.
            synchronized( AHRequestHandlerFactory.this )
            {
                before = reloadThread;
                reloadThread = Thread.currentThread();
            }
            if( before != null )
            {
                try
                {
                    // An interrupted wait returns without applying anything. The dead thread left
                    // in reloadThread lets the next join return at once.
                    before.join();
                }
                catch( InterruptedException e )
                {
                    return;
                }
            }
            // The first run creates the cache. Later runs update only locations and, outside
            // wizard mode, user storage on the existing cache.
            if( cache == null )
            {
                applyConfiguration( configuration );
            }
            else
            {
                applyDataLocation( configuration );
                if( !wizardMode )
                {
                    applyUserStorage( configuration );

                }
            }
            synchronized( AHRequestHandlerFactory.this )
            {
                // Cleared only when no newer task has replaced this thread in the meantime.
                if( reloadThread == Thread.currentThread() )
                {
                    reloadThread = null;
                }
            }
        }

    }

    /**
     * Decide whether two directory path are the same
     *
     * @param loc1 a dir path
     * @param loc2 another dir path
     * @return true if they are the same
     */
    private boolean samePath( String loc1, String loc2 )
    {
        // A null first path matches only a null second path. A null second path with a non-null
        // first gives false, because the stripped first path does not equal null.
        return loc1 == null ? loc2 == null
            : stripTrailingSeparator( loc1 ).equals( stripTrailingSeparator( loc2 ) );
    }

    /**
     * Strip trailing \ or / and /. for comparison
     *
     * @param path The path to strip, if null it is returned
     * @return The stripped path
     */
    private String stripTrailingSeparator( String path )
    {
        if( path == null )
        {
            return path;
        }
        // For example, C:\data\. becomes C:\data and /srv/app/ becomes /srv/app. Only one trailing
        // dot segment and one separator are removed.
        if( path.endsWith( "\\." ) || path.endsWith( "/." ) )
        {
            path = path.substring( 0, path.length() - 2 );
        }
        if( path.endsWith( "\\" ) || path.endsWith( "/" ) )
        {
            // Windows, Linux
            path = path.substring( 0, path.length() - 1 );
        }
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updatePathResovler( IPathResolver pathResolver )
    {
        // A null resolver is ignored, and so is one whose empty path resolves to the same base
        // directory, ignoring a trailing separator.
        if( pathResolver != null )
        {
            if( samePath( realPath, pathResolver.getRealPath( "" ) ) )
            {
                return;
            }
            this.pathResolver = pathResolver;
            this.realPath = pathResolver.getRealPath( "" );
            // Only the internal location type depends on the resolver, so other types keep their
            // stores.
            if( storeType == 0 )
            {
                // reload the templates with the new path
                storeType = Integer.MIN_VALUE; // force reload
                // The location is passed on, but case 0 recomputes it from the base directory or
                // the new resolver. Clearing templateLocation keeps case 1 from returning early on
                // an equal path.
                String loc = templateLocation;
                templateLocation = null;
                setTemplateLocation( 0, loc, null );
            }
        }
    }

    /**
     * Default path resolver that resolves relative paths against the working directory.
     */
    private static class DefaultPathResolver implements IPathResolver
    {
        /**
         * {@inheritDoc}
         */
        @Override
        @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Only admin set the directory" )
        public String getRealPath( String path )
        {
            // For example, templates/ becomes the user.dir value followed by /templates/, and an
            // empty path becomes user.dir followed by a slash.
            File file = new File( path );
            if( !file.isAbsolute() )
            {
                // Correct relative pathnames. System dependend!
                return System.getProperty( "user.dir" ) + "/" + path;
            }
            return path;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shutDown()
    {
        if( cache != null )
        {
            this.cache.shutDown();
        }
    }

    /**
     * restart the cache manager
     */
    public void restart()
    {
        if( cache != null )
        {
            this.cache.restart();
        }
    }

    /**
     * Sets if data views are enabled or not.
     *
     * @see CacheManager#setDataViewsEnabled(boolean)
     * @param enabled new state
     */
    public void setDataViewsEnabled( boolean enabled )
    {
        // Stored for caches created later by applyConfiguration, and pushed into the current cache
        // at once.
        this.dataViewsEnabled = enabled;
        if( cache != null )
        {
            this.cache.setDataViewsEnabled( enabled );
        }
    }

    /**
     * Set if the password check is enabled. Session passwords are then needed for some functions (e.g. export)
     *
     * @param enabled the new enabled state
     */
    public void setPasswordCheckEnabled( boolean enabled )
    {
        this.passwordCheckEnabled = enabled;
    }

    /**
     * Waits until the cache has started; returns early if interrupted.
     */
    public void waitForCacheStartup()
    {
        if( cache != null )
        {
            try
            {
                // The fixed 50 ms sleep runs before waiting on the cache. An interrupt during it
                // returns without waiting for startup.
                Thread.sleep( 50 );
            }
            catch( InterruptedException e )
            {
                return;
            }
            // A throwaway session with the default locale and no permission is used only to block
            // until the cache has started.
            cache.getCachedSession( new SessionData(), Locale.getDefault(), null ).waitForStartup();
        }
    }

    /**
     * Set the user storage, the config option will be ignored
     *
     * @param storage The User storage
     */
    public void setUserStorage( IUserStoreFactory storage )
    {
        // Stored even without a cache, so applySaveSettings uses it once the cache exists.
        this.userStoreFactory = storage;
        if( cache != null )
        {
            if( storage != null )
            {
                cache.setUserStoreFactory( storage );
            }
            else
            {
                // A null store hands control back to the configuration, which rebuilds the
                // configured user store.
                applyUserStorage( ConfigurationManager.getInstance().getCurrent() );
            }
        }
    }

    /**
     * Set the store where all layouts (templates, views and snapshots) are read/written from, the config option will be
     * ignored.
     *
     * @param store The store to get the layouts from
     */
    public void setLayoutStorage( IStore store )
    {
        this.layoutStore = store;
        // Type 3 makes applyDataLocation keep this store. Resetting to -1 on null lets the
        // configured location be applied again without the early return.
        this.storeType = store == null ? -1 : 3;
        if( cache != null )
        {
            if( store != null )
            {
                cache.setLayoutStore( store );
            }
            else
            {
                applyDataLocation( ConfigurationManager.getInstance().getCurrent() );
            }
        }
    }

    /**
     * Get the store where all layouts (templates, views and snapshots) are read/written from.
     *
     * @return the store to use
     */
    public IStore getLayoutStorage()
    {
        // The cache's store is returned when present; it may be a RepoStore that RepositoryWatcher
        // installed without updating layoutStore.
        return cache != null ? cache.getLayoutStore() : layoutStore;
    }

    /**
     * Value in the weak handler map. It keeps the handler's session so refreshHandlers can request
     * a new cached session with the same session and its locale.
     */
    private static class SessionHolder
    {
        private ISessionData session;

        /**
         * @param session the session data of the handler
         */
        public SessionHolder( ISessionData session )
        {
            this.session = session;
        }

    }

    /**
     * Set the permissions factory; null restores the default one (none in wizard mode).
     *
     * @param permissions The permissions granted for every new session
     */
    public void setPermissionsFactory( IPermissionsFactory permissions )
    {
        // A null argument restores the mode's default: no permissions in wizard mode, a
        // DefaultPermissionsFactory otherwise.
        if( permissions == null )
        {
            if( wizardMode )
            {
                permissionsFactory = null;
            }
            else
            {
                permissionsFactory = new DefaultPermissionsFactory();
            }
        }
        else
        {
            this.permissionsFactory = permissions;
        }
        // Every live handler gets a new cached session built with a permission from the new
        // factory.
        refreshHandlers();
    }

    /**
     * Passes the properties checker to all Ad-Hoc Handlers.
     *
     * @param checker The props checker
     */
    public void setPropertiesChecker( PropertiesChecker checker )
    {
        // The checker is only stored; createRequestHandler gives it to each handler created after
        // this call.
        this.propertiesChecker = checker;
    }

    private class ConfigurationWatcher implements ConfigurationChangeListener
    {
        @Override
        public void configurationChanged( ConfigurationChangeEvent evt )
        {
            // Only events for the current configuration count. Type 2 events need a modification
            // event with an adhoc. key, type 0 always reloads, and other types are ignored.
            if( evt.isCurrentConfiguration() )
            {
                boolean reload = false;
                if( evt.getType() == 2 )
                {
                    if( !(evt instanceof ConfigurationModificationEvent) )
                    {
                        return;
                    }
                    ConfigurationModificationEvent modEvent = (ConfigurationModificationEvent)evt;
                    if( !hasAdhocKey( modEvent.getChangedKeys() ) )
                    {
                        return;
                    }
                    reload = true;
                }
                if( evt.getType() == 0 )
                {
                    reload = true;
                }
                if( reload )
                {
                    // The changed configuration is looked up by scope and name and applied on a
                    // new thread, so the listener returns without waiting for the reload.
                    Configuration config = ConfigurationManager.getInstance().get( evt.getChangedConfigurationScope(),
                                                                                   evt.getChangedConfigurationName() );
                    new Thread( new ReloadTask( config ) ).start();
                }
            }
        }
    }

    private class RepositoryWatcher implements RepositoryChangeListener
    {
        @Override
        public void repositoryChanged( EventType type, Repository repository )
        {
            // Reacts to any repository event, but only while the repository location type is
            // active and a cache exists. It re-reads the active repository's location and installs
            // a new RepoStore for the same folder.
            if( storeType == 2 && cache != null )
            {
                RepositoryManager manager = RepositoryManager.getInstance();
                Repository repo = manager.getActiveRepository();
                if( repo != null )
                {
                    templateLocation = repo.getLocation().toString();
                }
                else
                {
                    templateLocation = null;
                }
                cache.setLayoutStore( new RepoStore( repositoryFolder ) );
            }
        }
    }

    /**
     * Evaluated once when the class is initialized, so plugin state is not rechecked on later
     * reloads.
     */
    private static final boolean repositoryPluginLoaded = ServerPluginManager.getInstance().isPluginLoaded( "repository" ); //$NON-NLS-1$

    private static final boolean drivePluginLoaded = ServerPluginManager.getInstance().isPluginLoaded( "drive" ); //$NON-NLS-1$
}
