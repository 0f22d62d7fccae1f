/*
 * Builds the request handlers of the ad hoc service and keeps each one attached to a shared
 * LayoutCache whose template store, save store and upload store follow the configuration. In
 * standalone mode the setup is fixed: internal templates, saving into wizardSessions, no uploads.
 * Otherwise the factory listens for configuration changes and runs a ConfigurationTask that
 * creates, reconfigures or stops the cache. Tasks wait for each other, so they apply
 * configurations in the order they started. Each created handler is remembered weakly with its
 * session and identifier, so that refreshHandlers can give it a fresh cache session, or null,
 * whenever the cache is rebuilt or stopped.
 */
package com.inet.adhoc.server;

import com.inet.adhoc.base.model.PasswordData;
import com.inet.adhoc.io.IPathResolver;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.IRequestHandlerFactory;
import com.inet.adhoc.server.cache.LayoutCache;
import com.inet.adhoc.server.cache.impl.hdstore.DiskRoot;
import com.inet.adhoc.server.cache.impl.permissions.PermissionsCache;
import com.inet.adhoc.server.cache.impl.repostore.RepositoryFolderResolver;
import com.inet.adhoc.server.cache.impl.upload.MemoryUploadCache;
import com.inet.adhoc.server.cache.impl.upload.TempFileUploadCache;
import com.inet.adhoc.server.cache.impl.userstore.StorageFactory;
import com.inet.adhoc.server.cache.intf.AccessRule;
import com.inet.adhoc.server.cache.intf.RightsProvider;
import com.inet.adhoc.server.cache.intf.UploadCache;
import com.inet.adhoc.server.cache.intf.UserStoreProvider;
import com.inet.adhoc.server.io.AdHocEngineFactory;
import com.inet.adhoc.server.io.ReportRequestSource;
import com.inet.report.BaseUtils;
import com.inet.report.ReportRenderData;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationChangeEvent;
import com.inet.report.config.ConfigurationChangeListener;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.ConfigurationModificationEvent;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryListener;
import com.inet.report.repository.RepositoryManager;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.WeakHashMap;

import javax.management.ServiceNotFoundException;

/**
 * The {@link IRequestHandlerFactory} For the AdHoc Server
 */
public class AHRequestHandlerFactory extends IRequestHandlerFactory implements ConfigurationChangeListener, RepositoryListener
{

  /**
   * Kinds of data location; the value of adhoc.dataLocation.type is parsed and compared to these.
   * UNDEFINED means no location is applied yet.
   */
  private static final int SOURCE_UNDEFINED = -1;

  private static final int SOURCE_INTERNAL = 0;

  private static final int SOURCE_EXTERNAL = 1;

  private static final int SOURCE_REPO = 2;

  /**
   * Once this kind is active, configureDataLocation leaves the location alone; setDataLocation
   * only records the type.
   */
  private static final int SOURCE_CUSTOM = 3;

  /**
   * Null means the service is disabled; isServiceEnabled and the handler sessions both depend on
   * this.
   */
  private LayoutCache cache;

  /**
   * Last data location kind applied; setDataLocation compares it to skip work that is already
   * done.
   */
  private int dataLocationType = SOURCE_UNDEFINED;

  /**
   * Directory of the template store, or the location of the active repository when the repository
   * is the source.
   */
  private String dataPath;

  private String repositoryKey;

  /**
   * Save directory last applied, null while saving is off; compared so the resolver is only
   * replaced when the directory changes.
   */
  private String savePath;

  /**
   * True exactly while uploadCache has been created and set on the cache.
   */
  private boolean uploadEnabled;

  private UploadCache uploadCache;

  private final boolean standalone;

  /**
   * The thread used in the last applying of configuration.
   */
  private Thread configThread;

  /**
   * Resolves relative names against the user.dir system property until updatePathResovler installs
   * another resolver.
   */
  private IPathResolver pathResolver = new DefaultPathResolver();

  /**
   * Root as seen by the current resolver; updatePathResovler compares against it to detect that
   * the root moved.
   */
  private String rootPath = pathResolver.getRealPath( "." );

  /**
   * Set once a repository location is applied; kept so the listener can be removed when the source
   * switches to a directory.
   */
  private RepositoryManager repository;

  /**
   * Remembered so a rebuilt cache gets the same data view setting as the one it replaces.
   */
  private boolean dataViewsEnabled = true;

  /**
   * Null in standalone mode, where sessions are created without rights.
   */
  private final RightsProvider permissionProvider;

  private static final String PATH_RESOLVE_TESTER = "";

  private AHRequestHandlerFactory( boolean standalone )
  {
    // In standalone mode the directory passed for the internal location is replaced by the
    // resolved templates/ path inside setDataLocation.
    this.standalone = standalone;
    if( standalone )
    {
      cache = new LayoutCache();
      cache.setDataViewsEnabled( false );
      setDataLocation( SOURCE_INTERNAL, "templates/", null );
      configureStorage( true, "wizardSessions", false, null );
      cache.setDataViewsEnabled( false );
      permissionProvider = null;
    }
    else
    {
      // The provider must exist before init, because building the cache refreshes handlers with
      // rights from it.
      permissionProvider = new PermissionsCache();
      ConfigurationManager.getInstance().addConfigurationChangeListener( this );
      init();
    }
  }

  private void init()
  {
    // Runs on the constructor's thread, so a cache enabled by the configuration is ready when the
    // constructor returns.
    new ConfigurationTask( ConfigurationManager.getInstance().getCurrent() ).run();
  }

  private void rebuildCache( Configuration cfg )
  {
    // The new cache must exist before the configure calls, because they only set stores on a
    // non-null cache.
    cache = new LayoutCache();
    configureSaveAndUpload( cfg );
    configureDataLocation( cfg );
    cache.setDataViewsEnabled( dataViewsEnabled );
    refreshHandlers();
  }

  /**
   * Drops the cache and resets save, upload and location state. Without this reset, a later
   * rebuildCache would think everything was already applied and would leave the new cache without
   * stores.
   */
  private void stop()
  {
    cache.clear();
    cache = null;
    dataPath = null;
    repositoryKey = null;
    savePath = null;
    uploadEnabled = false;
    dataLocationType = dataLocationType == SOURCE_EXTERNAL ? SOURCE_EXTERNAL : SOURCE_UNDEFINED;
    // Hands every registered handler a null cache.
    refreshHandlers();
  }

  /**
   * Weak keys let handlers that nobody else references drop out. All access synchronizes on the
   * map itself.
   */
  private final WeakHashMap<AdHocEngineFactory, HandlerEntry> handlerEntries = new WeakHashMap<AdHocEngineFactory, HandlerEntry>();

  /**
   * Gives every live handler a new session of the current cache, built from its stored settings,
   * identifier, locale and rights; after stop it gives each handler null.
   */
  private void refreshHandlers()
  {
    synchronized( handlerEntries )
    {
      try
      {
        Iterator<Entry<AdHocEngineFactory, HandlerEntry>> iterator = handlerEntries.entrySet().iterator();
        while( iterator.hasNext() )
        {
          Entry<AdHocEngineFactory, HandlerEntry> e = iterator.next();
          AdHocEngineFactory h = e.getKey();
          HandlerEntry he = e.getValue();

          if( h == null || he == null )
          {
            continue;
          }
          if( cache == null )
          {
            h.setCache( null );
          }
          else
          {
            AccessRule rights = permissionProvider.getRights( he.identifier );
            h.setCache( cache.newSession( he.settings, he.identifier, he.settings.getUserLocale(), rights ) );
          }
        }
      }
      catch( Throwable t )
      {
        // Errors are logged only when error logging is on; either way the pass ends at the first
        // failure.
        if( BaseUtils.isError() )
        {
          BaseUtils.error( t );
        }
      }
    }
  }

  private void configureSaveAndUpload( Configuration cfg )
  {
    // Boolean.parseBoolean yields false for a missing key or any text other than true in any case.
    boolean saveEnabled = Boolean.parseBoolean( cfg.get( "adhoc.save.enabled" ) );
    boolean uploadEnabled = Boolean.parseBoolean( cfg.get( "adhoc.upload.enabled" ) );
    configureStorage( saveEnabled, cfg.get( "adhoc.save.directory" ), uploadEnabled, cfg.get( "adhoc.upload.sizeLimit" ) );
  }

  private void configureStorage( boolean saveEnabled, String saveDirectory, boolean uploadEnabled, String sizeLimit )
  {
    // When saving is enabled but the directory is null, the earlier save setting is kept.
    if( saveEnabled )
    {
      if( saveDirectory != null && !saveDirectory.equals( savePath ) )
      {
        File saveDir = new File( saveDirectory );
        if( cache != null )
        {
          cache.setResolver( new StorageFactory( saveDir ) );
        }
        savePath = saveDirectory;
      }
    }
    else
    {
      if( savePath != null )
      {
        if( cache != null )
        {
          cache.setResolver( (UserStoreProvider)null );
        }
        savePath = null;
      }
    }
    if( uploadEnabled )
    {
      if( !this.uploadEnabled )
      {
        // A new upload cache is only created on the switch from off to on; while uploads stay on,
        // only the size limit changes.
        try
        {
          uploadCache = new TempFileUploadCache();
        }
        catch( IllegalStateException e )
        {
          // If the temporary file cache cannot be created, uploads are kept in memory.
          BaseUtils.error( "AHCache can not use the tempfile cache. Fallback to memory." );
          uploadCache = new MemoryUploadCache();
        }
        if( cache != null )
        {
          cache.setUploadStore( uploadCache );
        }
        this.uploadEnabled = true;
      }
      int maxSize;
      try
      {
        // The limit is in kilobytes and defaults to 100 when missing or not a number; for example
        // "250" becomes 250 * 1024 = 256000 bytes.
        maxSize = sizeLimit != null ? Integer.valueOf( sizeLimit ) : 100;
      }
      catch( NumberFormatException e )
      {
        maxSize = 100;
      }
      uploadCache.setMaxSize( maxSize * 1024 ); // setMaxSize need bytes and not kilobytes
    }
    else
    {
      if( this.uploadEnabled )
      {
        if( cache != null )
        {
          cache.setUploadStore( (UploadCache)null );
        }
        this.uploadEnabled = false;
        uploadCache = null;
      }
    }
  }

  private void configureDataLocation( Configuration cfg )
  {
    // A custom location is never replaced by configuration.
    if( dataLocationType == SOURCE_CUSTOM )
    {
      return;
    }
    int dataLocationType;
    String dataLocationTypeSetting = cfg.get( "adhoc.dataLocation.type" );
    try
    {
      dataLocationType = Integer.parseInt( dataLocationTypeSetting );
    }
    catch( NumberFormatException e )
    {
      // A missing or non-numeric type means the internal templates. A number outside 0 to 3
      // matches no case below and is only recorded.
      dataLocationType = SOURCE_INTERNAL;
    }
    String dataLocationDir = cfg.get( "adhoc.dataLocation.directory" );
    // The repository root key defaults to adhoc_root.
    String dataLocationRepoKey = cfg.get( "adhoc.dataLocation.root", "adhoc_root" );
    setDataLocation( dataLocationType, dataLocationDir, dataLocationRepoKey );
  }

  private void setDataLocation( int type, String dir, String repoId )
  {
    // Skips repeated work when the same type is applied again, and for a repository also with the
    // same key. An external type always goes on, so a changed directory is still seen.
    if( dataLocationType == type && dataLocationType != SOURCE_EXTERNAL && ( type != SOURCE_REPO || ( repositoryKey != null ? repositoryKey.equals( repoId ) : repoId == null ) ) )
    {
      return;
    }
    switch( type )
    {
      case SOURCE_INTERNAL :
        // The given directory is ignored; the internal location is always templates/ as resolved
        // by the current path resolver.
        dir = pathResolver.getRealPath( "templates/" );
        //$FALL-THROUGH$
      case SOURCE_EXTERNAL :
        // An unchanged directory returns early, before the type is recorded.
        if( dataPath != null && dataPath.equals( dir ) )
        {
          return;
        }
        dataPath = dir;
        if( cache != null )
        {
          // The old store is cleared before the new one is set; a null directory leaves the cache
          // cleared with no new store.
          cache.clear();
          if( dataPath != null )
          {
            File externalDir = new File( dataPath );
            DiskRoot externalPath = new DiskRoot( externalDir );
            cache.setStore( externalPath );
          }
        }
        if( repository != null )
        {
          repository.removeListener( this );
        }
        break;
      case SOURCE_CUSTOM :
        break;
      case SOURCE_REPO :
        // Registers for repository changes so repositoryChanged can follow a switch of the active
        // repository.
        repository = RepositoryManager.getInstance();
        repository.addListener( this );
        String repoPath = null;
        Repository activeRepo = repository.getActive();
        if( activeRepo != null )
        {
          repoPath = activeRepo.getLocation().toString();
        }
        if( (repoPath != null ? repoPath.equals( dataPath ) : dataPath == null) && ( repositoryKey != null ? repositoryKey.equals( repoId ) : repoId == null ) && dataLocationType == type )
        {
          return;
        }

        dataPath = repoPath;
        repositoryKey = repoId;
        if( cache != null )
        {
          cache.setStore( new RepositoryFolderResolver( repoId ) );
        }
    }
    // Reached only when the location was actually applied or the type needs no work.
    dataLocationType = type;
  }

  /**
   * Creates a IRequestHandleFactory.
   *
   * @param standalone
   *          if the factory runs standalone, without the configuration
   *          manager.
   * @param makeCurrent
   *          if the instance should be setted to {@link IRequestHandlerFactory}
   *          , only if no {@link IRequestHandlerFactory} already is set.
   * @return a new {@link IRequestHandlerFactory} if <code>makeCurrent</code> is
   *         <code>false</code>, or the current {@link IRequestHandlerFactory}
   *         if <code>makeCurrent</code> is <code>true</code>.
   */
  public static IRequestHandlerFactory getInstance( boolean standalone, boolean makeCurrent )
  {
    // With makeCurrent, the first instance created becomes the shared one, and later calls return
    // it whatever standalone flag they pass.
    IRequestHandlerFactory instance;
    if( !makeCurrent )
    {
      instance = new AHRequestHandlerFactory( standalone );
    }
    else
    {
      instance = IRequestHandlerFactory.getStaticInstance();
      if( instance == null )
      {
        instance = new AHRequestHandlerFactory( standalone );
        IRequestHandlerFactory.setStaticInstance( instance );
      }
    }
    return instance;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IRequestHandler createRequestHandler( Locale locale, final Object identifier ) throws ServiceNotFoundException
  {
    // Same as the three-argument form with no password data.
    return createRequestHandler( locale, identifier, null );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IRequestHandler createRequestHandler( Locale locale, final Object identifier, PasswordData passwordData ) throws ServiceNotFoundException
  {
    ReportRenderData engine = new ReportRenderData();
    ServerSession settings = new ReportSession( passwordData );
    settings.setUserLocale( locale );
    // Rights and cache session are null in standalone mode or while the service is disabled.
    AccessRule rights = permissionProvider != null ? permissionProvider.getRights( identifier ) : null;
    LayoutCache.LayoutSession cacheSession = cache != null ? cache.newSession( settings, identifier, locale, rights ) : null;
    AdHocEngineFactory handler = new AdHocEngineFactory( new ReportRequestSource( engine, cacheSession, rights ), cacheSession, locale, settings );
    // Links the engine back to the handler that wraps it.
    engine.setEngineCreator( handler );
    synchronized( handlerEntries )
    {
      // Registering the handler is what lets later cache rebuilds and stops reach it.
      handlerEntries.put( handler, new HandlerEntry( settings, identifier ) );
    }
    return handler;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void configurationChanged( ConfigurationChangeEvent e )
  {
    // Events for configurations other than the current one are ignored.
    if( e.isCurrentConfiguration() )
    {
      boolean reinitCache = false;
      // A type 2 modification counts only if a changed key starts with adhoc.; a type 0 event
      // always counts; other types do nothing.
      if( e.getType() == 2 && e instanceof ConfigurationModificationEvent )
      {
        if( !containsAdhocKey( ( (ConfigurationModificationEvent)e ).getChangedKeys() ) )
        {
          return;
        }
        reinitCache = true;
      }
      if( e.getType() == 0 )
      {
        reinitCache = true;
      }
      if( reinitCache )
      {
        Configuration current = ConfigurationManager.getInstance().get( e.getChangedConfigurationScope(), e.getChangedConfigurationName() );
        // Applied on a new thread so the listener returns at once; ConfigurationTask keeps these
        // threads in order.
        new Thread( new ConfigurationTask( current ) ).start();
      }
    }
  }

  /**
   * Ensures, that only one thread at a time sets the configuration to the cache
   * instance.
   */
  private class ConfigurationTask implements Runnable
  {

    private final Configuration configuration;

    /**
     * Creates a new Task with the given {@link Configuration} to set.
     *
     * @param configuration
     *          the {@link Configuration} to set
     */
    public ConfigurationTask( Configuration configuration )
    {
      this.configuration = configuration;
    }

    /**
     * Each task puts its thread into configThread under the factory lock and joins the thread it
     * replaced. This forms a chain in which configurations are applied one at a time, in start
     * order.
     */
    @Override
    public void run()
    {
      Thread sync = null;
      synchronized( AHRequestHandlerFactory.this )
      {
        sync = configThread;
        configThread = Thread.currentThread();
      }
      if( sync != null )
      {
        try
        {
          sync.join();
        }
        catch( InterruptedException ill )
        {
          // If interrupted while waiting, this configuration is dropped; a later task joining this
          // finished thread continues normally.
          return;
        }
      }
      String adhocEnabled = configuration.get( "adhoc.enabled" );
      // Only a value equal to true, ignoring case, enables the service.
      if( adhocEnabled != null && "true".equalsIgnoreCase( adhocEnabled ) )
      {
        if( cache == null )
        {
          // A missing cache means the service was off, so everything is built from scratch.
          rebuildCache( configuration );
        }
        else
        {
          configureDataLocation( configuration );
          if( !standalone )
          {
            configureSaveAndUpload( configuration );
          }
        }
      }
      else
      {
        if( cache != null )
        {
          stop();
        }
      }
      synchronized( AHRequestHandlerFactory.this )
      {
        // Clears the slot only if no later task has taken it, so a waiting successor stays
        // registered.
        if( configThread == Thread.currentThread() )
        {
          configThread = null;
        }
      }
    }
  }

  private boolean containsAdhocKey( List<String> data )
  {
    // A null or empty key list counts as no ad hoc change.
    if( data != null && data.size() > 0 )
    {
      for( String s : data )
      {
        if( s.startsWith( "adhoc." ) )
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
    return cache != null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void repositoryChanged( RepositoryListener.RepositoryChangeType repositoryChangeType, Repository repository )
  {
    // Only matters while the repository is the data source and the service runs. The store is
    // rebuilt with the same root key over the now active repository.
    if( dataLocationType == SOURCE_REPO && cache != null )
    {
      Repository activeRepo = RepositoryManager.getInstance().getActive();
      if( activeRepo != null )
      {
        dataPath = activeRepo.getLocation().toString();
      }
      else
      {
        dataPath = null;
      }
      cache.setStore( new RepositoryFolderResolver( repositoryKey ) );
    }
  }

  /**
   * Two nulls are equal; a null and a non-null value are not.
   */
  private boolean equalsNullable( String s1, String s2 )
  {
    return s1 == null ? s2 == null : s1.equals( s2 );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updatePathResovler( IPathResolver pathResolver )
  {
    // Does nothing for a null resolver, or for one that resolves to the same root as before.
    if( pathResolver != null && !equalsNullable( rootPath, pathResolver.getRealPath( PATH_RESOLVE_TESTER ) ) )
    {
      this.pathResolver = pathResolver;
      rootPath = pathResolver.getRealPath( PATH_RESOLVE_TESTER );
      if( dataLocationType == SOURCE_INTERNAL )
      {
        String dir = dataPath;
        // force the internal location to be applied again
        dataLocationType = Integer.MIN_VALUE;
        dataPath = null;
        setDataLocation( SOURCE_INTERNAL, dir, null );
      }
    }
  }

  private static class DefaultPathResolver implements IPathResolver
  {

    /**
     * {@inheritDoc}
     */
    public String getRealPath( String filename )
    {
      // Absolute names come back unchanged; relative ones are prefixed with user.dir and a slash,
      // for example templates/ with user.dir /opt/app gives /opt/app/templates/.
      File f = new File( filename );
      if( !f.isAbsolute() )
      {
        filename = System.getProperty( "user.dir" ) + "/" + filename;
      }
      return filename;
    }

  }

  /**
   * Holds the session settings and the identifier of a created request
   * handler, to give it a new cache session when the cache changes.
   */
  private static class HandlerEntry
  {

    /**
     * The same session object given to the handler, so its current user locale is used when the
     * handler is refreshed.
     */
    private ServerSession settings;

    private Object identifier;

    public HandlerEntry( ServerSession settings, Object identifier )
    {
      this.settings = settings;
      this.identifier = identifier;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void shutDownInstance()
  {
    // Does nothing while the service is disabled.
    if( cache != null )
    {
      cache.shutDown();
    }
  }

  /**
   * Enables or disables the data views of the cache.
   *
   * @param enabled true to enable the data views
   */
  public void setDataViewsEnabled( boolean enabled )
  {
    // Stored first so a cache built later gets the same setting.
    dataViewsEnabled = enabled;
    if( cache != null )
    {
      cache.setDataViewsEnabled( enabled );
    }
  }


}
