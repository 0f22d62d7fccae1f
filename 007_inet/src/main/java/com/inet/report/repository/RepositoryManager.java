package com.inet.report.repository;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.error.ServiceUnavailableException;
import com.inet.lib.io.URLProtocolManager;
import com.inet.protocol.repo.Handler;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractRepository;
import com.inet.report.repository.db.DbRepository;
import com.inet.report.repository.file.FileSystemRepository;
import com.inet.report.repository.i18n.Msg;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Manages the repositories and the active repository. Stores the paths and the active repository in the configuration.
 */
public class RepositoryManager
{

    /**
     * The type of file system repository.
     */
    public static final String HD_TYPE = "file";

    /**
     * The type of database repository.
     */
    public static final String DB_TYPE = "jdbc";

    /**
     * Used between multiple repositories.
     */
    public static final String REPOS_DELIMITER = "|";

    /**
     * Used between the repository URL and its active flag.
     */
    public static final String URL_ACTIVE_DELIMITER = ";";

    /**
     * Used by the repositories jdbc info.
     */
    public static final String JDBC_INFO_DELIMITER = ";";

    /**
     * Not synchronized. Only getActiveRepository locks, so other mutations must not run
     * concurrently.
     */
    private ArrayList<Repository> repositories = new ArrayList<Repository>();

    private Repository activeRepository;

    /**
     * Static and read only in setActiveRepository. Repositories activated while it is false get no
     * indexer and no search engine.
     */
    private static boolean indexingEnabled = false;

    /**
     * Created eagerly. The constructor registers the "repo" URL protocol, so loading this class
     * registers it.
     */
    private static RepositoryManager instance = new RepositoryManager();

    private Set<RepositoryChangeListener> repositoryChangeListeners = new HashSet<RepositoryChangeListener>();

    private RepositoryManager()
    {
        registerUrlProtocol();
    }

    private static void registerUrlProtocol()
    {
        // initialize the URL handler for the repo: protocol
        URLProtocolManager.register( "repo", new Handler() );
    }

    /**
     * Returns the singleton instance of this class.
     *
     * @return the instance
     */
    public static RepositoryManager getInstance()
    {
        if( instance == null )
        {
            instance = new RepositoryManager();
        }
        return instance;
    }

    /**
     * Set the instance to use.
     *
     * @param manager the instance to use
     */
    static void setInstance( RepositoryManager manager )
    {
        // Rejecting null keeps getInstance and the pathListConfig callback from ever using a
        // missing manager.
        if( manager == null )
        {
            throw new NullPointerException();
        }
        instance = manager;
    }

    /**
     * Copies the content of the source repository to a new repository at the target location.
     *
     * @param locationSource the source repository
     * @param target the target URL of the new repository
     * @return the Repository or null if copying fail
     */
    public Repository copyRepository( Repository locationSource, URI target )
    {
        if( locationSource == null )
        {
            throw new NullPointerException( Msg.getMsg( "error.NPE.copy.source" ) );
        }
        else if( target == null )
        {
            throw new NullPointerException( Msg.getMsg( "error.NPE.copy.target" ) );
        }
        else if( locationSource.getLocation().toString().equals( target.toString() ) )
        {
            throw new IllegalArgumentException( Msg.getMsg( "error.IAE.copy" ) );
        }

        // createRepository adds the target to the managed list. It throws IllegalArgumentException
        // for a duplicate, an overlapping location or an unknown scheme, and that exception
        // propagates instead of producing null.
        Repository repositoryTarget = createRepository( target );
        if( repositoryTarget == null )
        {
            RepositoryServerPlugin.LOGGER.error( Msg.getMsg( "error.cclog.copy" ) );
            return null;
        }

        CCFolder sourceRoot = locationSource.getRoot();
        CCFolder targetRoot = repositoryTarget.getRoot();
        // The event is logged before copying, and the result of copyFolderContent is ignored, so a
        // partial copy still returns the target.
        RepositoryEventLog.CopyRepository.log( locationSource.getLocation().getPath(), target );
        sourceRoot.copyFolderContent( targetRoot );
        return repositoryTarget;
    }

    /**
     * Creates and adds a repository at location.
     *
     * @param location the location of the repository
     * @return the created Repository or null if creating fail
     */
    public Repository createRepository( URI location )
    {
        if( location == null )
        {
            throw new NullPointerException( "location of the repository is null" );
        }

        // The lower-cased copy is used only for the checks. "file:/Repo" and "file:/repo" count as
        // duplicates, while the repository is built from the original location.
        String url = location.toString().toLowerCase();
        // check if the path is correct
        if( url.indexOf( "|" ) != -1 )
        {
            throw new IllegalArgumentException( Msg.getMsg( "error.IAE.create.chraracter", REPOS_DELIMITER ) );
        }

        // check if it already exists
        for( Repository repository : repositories )
        {
            if( url.equals( repository.getLocation().toString().toLowerCase() ) )
            {
                throw new IllegalArgumentException( Msg.getMsg( "error.IAE.create.fail", url ) );
            }
        }

        String scheme = location.getScheme();
        // The scheme is compared case-sensitively, so "FILE" ends in the invalid-scheme exception.
        if( HD_TYPE.equals( scheme ) )
        {
            for( Repository repository : repositories )
            {
                // only file based repositories can overlap
                if( repository.getLocation() != null && HD_TYPE.equals( repository.getLocation().getScheme() ) )
                {
                    if( FileSystemRepository.isScopeOverlapping( location, repository.getLocation() ) )
                    {
                        throw new IllegalArgumentException( Msg.getMsg( "error.IAE.create.fail.parent", url ) );
                    }
                }
            }
            Repository repository = new FileSystemRepository( location );
            repositories.add( repository );
            RepositoryEventLog.CreateRepository.log( repository.getLocation().getPath() );
            return repository;
        }
        else if( DB_TYPE.equals( scheme ) )
        {
            // Database repositories get only the duplicate check, not the overlap check.
            DbRepository rep = new DbRepository( location );
            repositories.add( rep );
            RepositoryEventLog.CreateRepository.log( rep.getLocation().getPath() );
            return rep;
        }
        throw new IllegalArgumentException( Msg.getMsg( "error.IAE.create.invalide", scheme ) );
    }

    /**
     * Deletes a given repository.
     *
     * @param rep the repository to delete
     * @param safe true if the root folder has to be empty.
     * @return true if the repository was deleted
     * @throws IllegalStateException if the repository is null, active or does not exist
     */
    public boolean deleteRepository( Repository rep, boolean safe )
    {
        // Throws IllegalStateException rather than NullPointerException, as declared in the method
        // contract.
        if( rep == null )
        {
            throw new IllegalStateException( Msg.getMsg( "error.ISE.delete.null" ) );
        }
        // The active repository is matched by location, not by identity.
        if( activeRepository != null && activeRepository.getLocation().equals( rep.getLocation() ) )
        {
            throw new IllegalStateException( Msg.getMsg( "error.ISE.delete.active" ) );
        }
        CCFolder root = rep.getRoot();
        if( root == null || !root.exists() )
        {
            throw new IllegalStateException( Msg.getMsg( "error.ISE.delete.notexists" ) );
        }
        else if( root instanceof AbstractFolder )
        {
            List<CCResource> allFiles;
            // Non-safe deletion proceeds only when getAllResources with argument 2 returns exactly
            // as many resources as the call with 0. Otherwise false is returned and nothing is
            // deleted.
            allFiles = ( (AbstractFolder)rep.getRoot() ).getAllResources( 0, true );
            if( allFiles.size() != 0 )
            {
                if( safe )
                {
                    RepositoryServerPlugin.LOGGER.warn( Msg.getMsg( "error.cclog.delete.empty" ) );
                    return false;
                }
                else
                {
                    List<CCResource> allTempFiles = null;
                    if( root instanceof AbstractFolder )
                    {
                        allTempFiles =
                            ( (AbstractFolder)rep.getRoot() ).getAllResources( 2, true );
                    }
                    if( allTempFiles == null || allTempFiles.size() != allFiles.size() )
                    {
                        RepositoryServerPlugin.LOGGER.warn( Msg.getMsg( "error.cclog.delete.unable" ) );
                        return false;
                    }
                }
            }
        }
        else
        {
            // Only AbstractFolder roots can be inspected, so roots of other types are never
            // deleted.
            RepositoryServerPlugin.LOGGER.error( Msg.getMsg( "error.cclog.delete.root" ) );
            return false;
        }
        // A forced delete removes all content. The repository leaves the managed list only if the
        // delete succeeds.
        if( root.delete( true ) )
        {
            RepositoryEventLog.DeleteRepository.log( rep.getLocation().getPath() );
            removeRepository( rep.getLocation() );
            return true;
        }
        else
        {
            RepositoryServerPlugin.LOGGER.error( Msg.getMsg( "error.cclog.delete.root" ) );
            return false;
        }
    }

    /**
     * Test if a repositories exists.
     *
     * @param location to the repository
     * @return true if the repository exists
     */
    public boolean existsRepository( URI location )
    {
        return getRepository( location ) != null;
    }

    /**
     * Searches the repository in it's locations.
     *
     * @param location of the repository
     * @return the located Repository
     */
    public Repository getRepository( URI location )
    {
        if( location != null )
        {
            for( Repository repository : repositories )
            {
                if( location.equals( repository.getLocation() ) )
                {
                    return repository;
                }
            }
        }
        return null;
    }

    /**
     * Gets the repositories locations
     *
     * @return a list with all Repositores
     */
    public List<Repository> getRepositories()
    {
        if( repositories == null )
        {
            repositories = new ArrayList<>();
        }
        // Returns a shallow copy, so callers cannot change the managed list through it.
        return (ArrayList<Repository>)repositories.clone();
    }

    /**
     * Sets the repository to be used as active repository.
     *
     * @param newRepository the repository to set as active or a null if no repsoitory is selected as active
     * @return true if a repository was activated, false if the active repository was removed
     */
    public boolean setActiveRepository( Repository newRepository )
    {
        // Captured before any change, so the notification in finally compares against the state on
        // entry.
        Repository oldRepository = activeRepository;
        // stop the indexing
        if( oldRepository != null )
        {
            // active repository was changed, so stop indexing
            oldRepository.stopIndexer();
        }

        try {
            LicenseKeyInfo keyinfo = LicenseKeyInfo.getCurrent();
            // An invalid license or a license without the plus flag forces deactivation, whatever
            // was passed in.
            if( !keyinfo.isValid() )
            {
                RepositoryServerPlugin.LOGGER.error( keyinfo.getErrorMessage() );
                newRepository = null;
            }
            // By setting activeRepository to null the indexing is also stopped
            if( !keyinfo.isPlus() )
            {
                RepositoryServerPlugin.LOGGER.error( Msg.getMsg( "error.cclog.activate.noplus" ) );
                newRepository = null;
            }

            // check if the current repository is not set or null
            if( newRepository == null )
            {
                if( activeRepository != null )
                {
                    activeRepository.stopIndexer();
                    activeRepository = null;
                }
                if( RepositoryServerPlugin.LOGGER.isDebug() )
                {
                    RepositoryServerPlugin.LOGGER.debug( Msg.getMsg( "error.cclog.activate.deactivate" ) );
                }
                // When nothing was active, an empty id is logged.
                String oldId = "";
                if( oldRepository != null )
                {
                    oldId = oldRepository.getLocation().getPath();
                }
                RepositoryEventLog.DeactivateRepository.log( oldId );
                return false;
            }
            else if( !existsRepository( newRepository.getLocation() ) )
            {
                // If the new repository was not be added, add it!
                repositories.add( newRepository );
            }
            activeRepository = newRepository;
            String newId = activeRepository.getLocation().getPath();
            if( activeRepository instanceof DbRepository )
            {
                // for a database repository the event log shows the URI with only the database part of the query
                String sURI = activeRepository.getLocation().toString();
                int indexURI = sURI.indexOf( '?' );
                if( indexURI > -1 )
                {
                    String sub1 = sURI.substring( 0, indexURI );
                    int index1 = sURI.indexOf( "database" );
                    int index2 = sURI.length();
                    if( index1 > -1 && sURI.indexOf( ';', index1 ) > -1 )
                    {
                        index2 = sURI.indexOf( ';', index1 );
                    }
                    // Without a "database" part, the id ends with a bare "?".
                    String database = index1 > -1 ? sURI.substring( index1, index2 ) : "";
                    newId = sub1 + "?" + database;
                }
            }
            RepositoryEventLog.ChangeActiveRepository.log( newId );

            // start indexing
            if( indexingEnabled )
            {
                // If the service is unavailable, this is logged at info level only. Activation
                // still returns true, and the active search engine stays unchanged.
                try
                {
                    activeRepository.startIndexer();

                    RepositorySearchEngine.setActiveSearchEngine( activeRepository.getSearchEngine() );
                }
                catch( ServiceUnavailableException ex )
                {
                    RepositoryServerPlugin.LOGGER.info( ex.getMessage() );
                }
                RepositoryServerPlugin.LOGGER.info( Msg.getMsg( "error.cclog.activate.location",
                                                            activeRepository.getLocation() ) );
            }
            return true;
        }
        finally
        {
            // Runs on every exit, including exceptions, so listeners always see the final
            // activeRepository.
            notifyRepositoryChanged( oldRepository, activeRepository );
        }
    }

    /**
     * Returns the active repository.
     *
     * @return the active repository or null if no repository was activated.
     */
    public Repository getActiveRepository()
    {
        // Without the plus license this is always null, whatever is stored.
        if( !LicenseKeyInfo.getCurrent().isPlus() )
        {
            return null;
        }
        // restore the repositories from the configuration if none is active yet
        synchronized( this )
        {
            // Restores lazily, and only if some trimmed entry ends with ";true" (any case).
            // restoreRepositories replaces the whole repository list.
            if( activeRepository == null )
            {
                String paths = pathListConfig.get();
                if( paths != null && paths.length() > 0 )
                {
                    // find active repository from paths
                    String[] repositories = paths.split( Pattern.quote( REPOS_DELIMITER ) );

                    for( String repository : repositories )
                    {
                        String repositorySub = repository.trim();

                        if( repositorySub.toLowerCase().endsWith( ";true" ) )
                        {
                            restoreRepositories( paths );
                            break;
                        }
                    }
                }
            }
        }
        return activeRepository;
    }

    /**
     * Adds a repository. The repository is not stored as active repository.
     *
     * @param location the URL of the repository.
     * @return the added repository, the existing repository with this location, or null if adding fails
     */
    public Repository addRepository( URI location )
    {
        if( location == null )
        {
            RepositoryServerPlugin.LOGGER.error( Msg.getMsg( "error.cclog.add.null" ) );
            return null;
        }
        else
        {
            for( Repository repo : repositories )
            {
                // Uses exact URI equality, unlike the case-insensitive duplicate check in
                // createRepository.
                if( repo.getLocation().equals( location ) )
                {
                    return repo;
                }
            }
        }
        String scheme = location.getScheme();
        if( HD_TYPE.equals( scheme ) )
        {
            // checks if the repository exists
            String file = location.getPath();
            // A file repository is added only if its path exists on disk and it has a root. No
            // overlap check is done here.
            if( new File( file ).exists() )
            {
                Repository rep = new FileSystemRepository( location );
                if( rep.getRoot() == null )
                {
                    return null;
                }
                repositories.add( rep );
                RepositoryEventLog.AddRepository.log( rep.getLocation().getPath() );
                return rep;
            }
            RepositoryServerPlugin.LOGGER.error( Msg.getMsg( "error.cclog.add.notexist", location.toString() ) );
        }
        else if( DB_TYPE.equals( scheme ) )
        {
            Repository rep = new DbRepository( location );
            if( rep.getRoot() == null )
            {
                return null;
            }
            repositories.add( rep );
            // Logs the full URI, whereas the file branch logs only the path.
            RepositoryEventLog.AddRepository.log( rep.getLocation() );
            return rep;
        }
        return null;
    }

    /**
     * Removes a repository
     *
     * @param location URL to the repository
     * @return true if the repository was removed
     */
    public boolean removeRepository( URI location )
    {
        if( location == null )
        {
            return false;
        }
        Repository rep = getRepository( location );
        if( rep != null )
        {
            // an active repository is deactivated first
            boolean isActive = location.equals( activeRepository == null ? null : activeRepository.getLocation() );
            if( isActive )
            {
                setActiveRepository( null );
            }
            repositories.remove( rep );
            RepositoryEventLog.RemoveRepository.log( rep.getLocation().getPath() );
            return true;
        }
        return false;
    }

    /**
     * Restores loaded repositories from the pathList. Removes all old repositories.
     *
     * @param pathList the configured list of repositories
     */
    private void restoreRepositories( String pathList )
    {
        String oldActiveLocation = null;
        // The list is cleared before parsing, so entries that fail to build are dropped for good.
        repositories.clear();
        if( pathList == null || pathList.length() == 0 )
        {
            if( getActiveRepository() != null )
            {
                setActiveRepository( null );
            }
            if( RepositoryServerPlugin.LOGGER.isDebug() )
            {
                RepositoryServerPlugin.LOGGER.debug( Msg.getMsg( "error.cclog.restore.notexist" ) );
            }
            return;
        }

        // restore all repositories from the pathList
        String[] repositories = pathList.split( Pattern.quote( REPOS_DELIMITER ) );
        for( String repository : repositories )
        {
            String repositorySub = repository.trim();
            // the first part of the string is the repository URI, the second
            // is the active bit
            if( repositorySub.indexOf( URL_ACTIVE_DELIMITER ) != -1 )
            {
                int index = repositorySub.lastIndexOf( URL_ACTIVE_DELIMITER );
                String loadRepUrl = repositorySub.substring( 0, index );
                String activeWord = repositorySub.substring( index + 1 );
                // jdbc locations are database repositories, all others file system repositories
                boolean isDB = false;
                // The prefix test is case-sensitive. Any other prefix is built as a file system
                // repository.
                if( loadRepUrl.startsWith( DB_TYPE ) )
                {
                    isDB = true;
                }
                Repository loadRepo = null;
                try
                {
                    loadRepo = createRepositoryFromString( loadRepUrl, isDB );
                }
                catch( Throwable e )
                {
                    if( RepositoryServerPlugin.LOGGER.isDebug() )
                    {
                        RepositoryServerPlugin.LOGGER.debug( e.getMessage() );
                    }
                }
                if( loadRepo != null )
                {
                    if( activeWord.equalsIgnoreCase( "true" ) )
                    {
                        // If several entries are flagged true, the last one wins.
                        oldActiveLocation = loadRepo.getLocation().toString(); // for creating the repos
                    }
                    this.repositories.add( loadRepo );
                }
            }
        }
        if( oldActiveLocation == null || oldActiveLocation.trim().length() == 0 )
        {
            if( activeRepository != null )
            {
                // no repository is marked as active
                setActiveRepository( null );
                RepositorySearchEngine.setActiveSearchEngine( null );
            }
            return;
        }
        URI oldActiveRepository;
        Repository activeRepo = null;
        try
        {
            oldActiveRepository = new URI( oldActiveLocation );
            activeRepo = getRepository( oldActiveRepository );

            // Activates only if the restored repository differs by location string. This avoids
            // restarting the indexer and sending a duplicate notification.
            String oldLocation = activeRepository == null ? "" : activeRepository.getLocation().toString();
            String oldActiveRep = activeRepo == null ? "" : activeRepo.getLocation().toString();
            if( oldActiveRep.length() > 0 && !oldLocation.equals( oldActiveRep ) )
            {
                setActiveRepository( activeRepo );
            }
        }
        catch( URISyntaxException e )
        {
            RepositoryServerPlugin.LOGGER.debug( e );
        }
    }

    /**
     * Updates config with current repositories state.
     */
    public void updateRepositoryConfig()
    {
        // Writes entries such as "file:/a;true|jdbc:x;false". At most one entry is true, and all
        // are false when nothing is active.
        StringBuilder newValue = new StringBuilder();
        URI activeRepo = activeRepository == null ? null : activeRepository.getLocation();
        for( int i = 0; i < repositories.size(); i++ )
        {
            Repository repo = (Repository)repositories.get( i );
            URI repoURI = repo.getLocation();
            newValue.append( repoURI ).append( URL_ACTIVE_DELIMITER ).append( activeRepo == null ? "false"
                            : Boolean.toString( activeRepo.equals( repoURI ) ) );
            if( i != repositories.size() - 1 )
            {
                newValue.append( REPOS_DELIMITER );
            }
        }
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.CCREPOSITORY_PATHLIST.getKey(),
                                                             newValue.toString() );
    }

    /**
     * Returns null for null input or on any failure building the URI or repository. Failures are
     * logged, never thrown.
     */
    private Repository createRepositoryFromString( String toCreate, boolean isDB )
    {
        AbstractRepository repo = null;
        if( toCreate != null )
        {
            toCreate = toCreate.trim();
            if( isDB )
            {
                try
                {
                    URI repoURI = new URI( toCreate );
                    repo = new DbRepository( repoURI );
                }
                catch( Throwable e )
                {
                    if( RepositoryServerPlugin.LOGGER.isWarning() )
                    {
                        RepositoryServerPlugin.LOGGER.warn( e.getMessage() );
                    }
                    if( RepositoryServerPlugin.LOGGER.isDebug() )
                    {
                        RepositoryServerPlugin.LOGGER.debug( e );
                    }
                }
            }
            else
            {
                try
                {
                    URI sub1 = new URI( toCreate );
                    repo = new FileSystemRepository( sub1 );
                }
                catch( Throwable e )
                {
                    if( RepositoryServerPlugin.LOGGER.isWarning() )
                    {
                        RepositoryServerPlugin.LOGGER.warn( e.getMessage() );
                    }
                    if( RepositoryServerPlugin.LOGGER.isDebug() )
                    {
                        RepositoryServerPlugin.LOGGER.debug( e );
                    }
                }
            }
        }
        return repo;
    }

    /**
     * Clears the configured repository list, deactivates the active repository and removes all repositories.
     */
    public void clearConfig()
    {
        // The configured list is emptied before deactivating, so a later getActiveRepository finds
        // nothing to restore.
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.CCREPOSITORY_PATHLIST.getKey(), "" );
        setActiveRepository( null );
        repositories.clear();
    }

    /**
     * Adds a {@link RepositoryChangeListener listener} to be called when the active repository is changed.
     *
     * @param listener the listener to be called (if null then it is ignored).
     */
    public void addRepositoryChangeListener( RepositoryChangeListener listener )
    {
        if( listener != null )
        {
            repositoryChangeListeners.add( listener );
        }
    }

    /**
     * Removes a {@link RepositoryChangeListener listener} to be called when the active repository is changed.
     *
     * @param listener the listener to be removed (if null then it is ignored).
     */
    public void removeRepositoryChangeListener( RepositoryChangeListener listener )
    {
        if( listener != null )
        {
            repositoryChangeListeners.remove( listener );
        }
    }

    /**
     * Calls all registered {@link RepositoryChangeListener listeners} that a change in the repository has occurred.
     *
     * @param oldRepository the previously active repository.
     * @param newRepository the new active repository
     */
    private void notifyRepositoryChanged( Repository oldRepository, Repository newRepository )
    {
        // Compares references, so re-activating the same repository notifies nobody.
        if( oldRepository == newRepository )
        {
            // nothing changed
            return;
        }
        RepositoryChangeListener.EventType eventType;
        // if old repository is null then a repository was activated
        if( oldRepository == null )
        {
            eventType = RepositoryChangeListener.EventType.activated;
        }
        else
        {
            // else if newRepository is not null then the repository was changed
            // else a repository was removed
            eventType = newRepository == null ? RepositoryChangeListener.EventType.removed
                            : RepositoryChangeListener.EventType.changed;
        }
        if( repositoryChangeListeners.size() > 0 )
        {
            // Listeners are held in a HashSet, so their call order is unspecified.
            for( RepositoryChangeListener listener : repositoryChangeListeners )
            {
                listener.repositoryChanged( eventType, newRepository );
            }
        }
    }

    /**
     * Enables indexing and starts the indexer of the active repository.
     */
    public void signalAllVetosDone()
    {
        // Starts the indexer of the current active repository but does not set the active search
        // engine, unlike setActiveRepository.
        indexingEnabled = true;
        if( activeRepository != null )
        {
            activeRepository.startIndexer();
        }

    }

    /**
     * Disables the indexing of repositories that are activated later.
     */
    public static void disableRepoIndexing()
    {
        // Does not stop an indexer that is already running. It affects only later activations.
        indexingEnabled = false;
    }

    /**
     * The configured repository list; a new value restores the repositories from it.
     */
    private static ConfigValue<String> pathListConfig = new ConfigValue<String>( ConfigKey.CCREPOSITORY_PATHLIST )
    {
        @Override
        protected void setValue( String newValue ) throws IllegalArgumentException
        {
            pathListConfig = this;
            super.setValue( newValue );
            // Every newly set configured value rebuilds the repository list and the active
            // repository through the current singleton.
            instance.restoreRepositories( newValue );
        }
    };
}
