package com.inet.report.repository;

import com.inet.report.BaseUtils;
import com.inet.report.LicenseManager;
import com.inet.report.config.ConfigValue;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractRepository;
import com.inet.report.repository.db.DbRepository;
import com.inet.report.repository.file.FileRepository;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.permission.PermissionsInfo;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Manages the repositories used to store the files and caches the repository objects in memory.</p> <p>Use
 * addRepository to add a repository to the list of repositories handled by this class. Use removeRepository
 * to remove a repository from this list.</p> <p>setActiveRepository sets the active repository; if it is not already
 * present in the list of all registered repositories, it will be added first.<br>
 */
public class RepositoryManager
{

    /** Indicator for a HD based repository **/
    public static final String HD_TYPE = "file";

    /** Indicator for a DB based repository **/
    public static final String DB_TYPE = "jdbc";

    /** Delimiter for multiple repositories. **/
    public static final String REPOS_DELIMITER = "|";

    /** Delimiter for url and active state. **/
    public static final String URL_ACTIVE_DELIMITER = ";";

    /** Delimiter for jdbc info. **/
    public static final String JDBC_INFO_DELIMITER = ";";

    /**
     * Paths are separated by REPOS_DELIMITER and each carries its active flag after
     * URL_ACTIVE_DELIMITER, for example "file:/a;true|file:/b;false".
     */
    private String pathListCache = "";

    private ArrayList<Repository> repositories = new ArrayList<Repository>();

    private Repository activeRepository;

    /**
     * The constructor runs while this field is still null and sets it itself; the assignment then
     * stores the same object again.
     */
    private static RepositoryManager instance = new RepositoryManager();

    private Set<RepositoryListener> listeners = new HashSet<RepositoryListener>();

    private static ConfigValue<String> pathListValue = new ConfigValue<String>( ConfigKey.CCREPOSITORY_PATHLIST )
    {
        @Override
        protected void setValue( String v ) throws IllegalArgumentException
        {
            // The static field is pointed at this instance before the value is stored, so readers
            // of pathListValue see the value being set. The repository list is then rebuilt from
            // it.
            RepositoryManager.pathListValue = this;
            super.setValue( v );
            RepositoryManager.instance.restoreRepositories( v );
        }
    };

    /** Resets the cached global permission of the active repository if the setting changes. **/
    private static final ConfigValue<String> permissionValue = new ConfigValue<String>( ConfigKey.PERMISSION )
    {
        @Override
        protected void setValue( String v ) throws IllegalArgumentException
        {
            super.setValue( v );
            Repository active = instance.activeRepository;
            if( active != null )
            {
                PermissionsInfo perInfo = active.getPermissionsInfo();
                if( perInfo != null )
                {
                    // Setting the cached global permission to null makes the active repository
                    // read the changed setting again.
                    perInfo.setGlobalPermission( null );
                }
            }
        }
    };

    /** Resets the cached user directories permission of the active repository if the setting changes. **/
    private static final ConfigValue<String> userDirectoriesPermissionsValue = new ConfigValue<String>( ConfigKey.USERDIRECTORIES_PERMISSIONS )
    {
        @Override
        protected void setValue( String v ) throws IllegalArgumentException
        {
            super.setValue( v );
            Repository active = instance.activeRepository;
            if( active != null )
            {
                PermissionsInfo perInfo = active.getPermissionsInfo();
                if( perInfo != null )
                {
                    // Setting the cached user directories permission to null makes the active
                    // repository read the changed setting again.
                    perInfo.setVirtualHomePermission( null );
                }
            }
        }
    };

    RepositoryManager()
    {
        // The repository protocol is registered before any repository URI is built through this
        // manager.
        BaseUtils.registerRepositoryProtocol();
        if( instance == null )
        {
            instance = this;
        }
    }

    /**
     * Returns the only available instance of this class (singleton).
     *
     * @return the only available instance of this class
     */
    public static RepositoryManager getInstance()
    {
        return instance;
    }

    /**
     * Copies the selected source repository into a target repository. The source will not be changed.
     *
     * @param source the repository to copy from.
     * @param target where the repository has been copied to.
     * @return the new target repository.
     * @throws NullPointerException If the source or target is null
     * @throws IllegalArgumentException If the source is the same as the target reports repository
     */
    public Repository copyRepository( Repository source, URI target )
    {
        if( source == null )
        {
            throw new NullPointerException( Messages.getMsg( "error.NPE.copy.source" ) ); //$NON-NLS-1$
        }
        if( target == null )
        {
            throw new NullPointerException( Messages.getMsg( "error.NPE.copy.target" ) ); //$NON-NLS-1$
        }
        // The locations are compared as exact strings, so a case difference alone does not count
        // as the same repository here.
        if( source.getLocation().toString().equals( target.toString() ) )
        {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.copy" ) ); //$NON-NLS-1$
        }

        // The target is created and registered before any content is copied; a failed copy still
        // leaves it registered.
        Repository targetRepository = createRepository( target );
        if( targetRepository != null )
        {
            source.getRoot().copyFolderContent( targetRepository.getRoot() );
            return targetRepository;
        }
        BaseUtils.error( Messages.getMsg( "error.cclog.copy" ) ); //$NON-NLS-1$
        return null;
    }

    /**
     * Creates a new repository in the specified place and registers it.
     *
     * @param location the path to create the new repository in
     * @return the new repository object.
     * @throws NullPointerException If the location for the new repository is null
     * @throws IllegalArgumentException If the new repository path conflicts with an existing repository
     * @throws IllegalArgumentException If the location of the new repository could conflict with the path of an
     *                                  already registered repository
     */
    public Repository createRepository( URI location )
    {
        if( location == null )
        {
            throw new NullPointerException( "location of the repository is null" ); //$NON-NLS-1$
        }

        // Lowercased so the duplicate check is case-insensitive: "file:/C:/Rep" and "file:/c:/rep"
        // conflict.
        String path = location.toString().toLowerCase();
        // A location holding REPOS_DELIMITER would split into two entries when the path list is
        // parsed.
        if( path.indexOf( REPOS_DELIMITER ) != -1 )
        {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.create.chraracter", REPOS_DELIMITER ) ); //$NON-NLS-1$
        }

        Repository repository;
        for( int index = 0; index < repositories.size(); index++ )
        {
            repository = repositories.get( index );
            if( path.equals( repository.getLocation().toString().toLowerCase() ) )
            {
                throw new IllegalArgumentException( Messages.getMsg( "error.IAE.create.fail", path ) ); //$NON-NLS-1$
            }
        }

        String type = location.getScheme();
        if( HD_TYPE.equals( type ) )
        {
            // We need to guarantee that we don't allow to create repositories inside other existing repositories.
            // Note that here we are looking only at the file type repositories.
            for( int index = 0; index < repositories.size(); index++ )
            {
                repository = repositories.get( index );
                if( repository.getLocation() == null || !HD_TYPE.equals( repository.getLocation().getScheme() ) )
                {
                    // Repository that is not a file type...
                    continue;
                }

                // Only file repositories are compared for nesting; repositories with no location
                // or another scheme were skipped above.
                boolean isInScope = FileRepository.isInScope( location, repository.getLocation() );
                if( isInScope )
                {
                    throw new IllegalArgumentException( Messages.getMsg( "error.IAE.create.fail.parent", path ) );
                }
            }

            FileRepository fileRepository = new FileRepository( location );
            repositories.add( fileRepository );
            return fileRepository;
        }

        if( DB_TYPE.equals( type ) )
        {
            DbRepository repository2 = new DbRepository( location );
            repositories.add( repository2 );
            return repository2;
        }

        // Only the "file" and "jdbc" schemes are supported; any other scheme, or none, is
        // rejected.
        throw new IllegalArgumentException( Messages.getMsg( "error.IAE.create.invalide", type ) ); //$NON-NLS-1$
    }

    /**
     * Removes the selected repository and all children elements from the logical structure of the repository.<br>
     * The method will use {@link Repository#getRoot()} to get the root folder of the repository.<br>
     *
     * @param path the repository to delete
     * @param all if true, a repository that still contains resources is not deleted.
     * @return true if the deletion is successful, or false if at least one element cannot be deleted for any reason
     * @throws IllegalStateException If the repository is null, active or does not exist
     */
    public boolean deleteRepository( Repository path, boolean all )
    {
        if( path == null )
        {
            throw new IllegalStateException( Messages.getMsg( "error.ISE.delete.null" ) ); //$NON-NLS-1$
        }

        // the active repository can not be deleted
        if( activeRepository != null && activeRepository.getLocation().equals( path.getLocation() ) )
        {
            throw new IllegalStateException( Messages.getMsg( "error.ISE.delete.active" ) ); //$NON-NLS-1$
        }

        CCFolder root = path.getRoot();
        if( root == null || !root.exists() )
        {
            throw new IllegalStateException( Messages.getMsg( "error.ISE.delete.notexists" ) ); //$NON-NLS-1$
        }
        // Resource listing below needs AbstractFolder; other roots are reported and left
        // untouched.
        if( !(root instanceof AbstractFolder) )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.delete.root" ) ); //$NON-NLS-1$
            return false;
        }

        List<CCResource> existing = null;
        if( root instanceof AbstractFolder )
        {
            existing = ( (AbstractFolder)path.getRoot() ).getAllResources( 0, true );
        }
        // With all set to true, a repository that still holds any resource is refused and nothing
        // is deleted.
        if( existing.size() != 0 )
        {
            if( all )
            {
                BaseUtils.warning( Messages.getMsg( "error.cclog.delete.empty" ) ); //$NON-NLS-1$
                return false;
            }
            else
            {
                // not all files are able to be deleted...
                List<CCResource> existing2 = null;
                if( root instanceof AbstractFolder )
                {
                    existing2 = ( (AbstractFolder)path.getRoot() ).getAllResources( 2, true );
                }
                // Deletion goes ahead only if the second listing has the same number of entries as
                // the first.
                if( existing2 == null || existing2.size() != existing.size() )
                {
                    BaseUtils.warning( Messages.getMsg( "error.cclog.delete.unable" ) ); //$NON-NLS-1$
                    return false;
                }
            }
        }

        // The indexer is stopped before the files are deleted.
        path.stopIndexer();
        if( root.delete( true ) )
        {
            // Deregistered only after the root was deleted; on failure the repository stays in the
            // list.
            removeRepository( path.getLocation() );
            return true;
        }
        BaseUtils.error( Messages.getMsg( "error.cclog.delete.root" ) ); //$NON-NLS-1$
        return false;
    }

    /**
     * Checks if a repository with the given location is registered<br>
     *
     * @param path the location of the repository
     * @return true or false depending on whether the repository exists or not.
     */
    public boolean existsRepository( URI path )
    {
        return getRepository( path ) != null;
    }

    /**
     * Gets the repository specified by the given location.
     *
     * @param location the URI to the repository
     * @return the repository or null if it doesn't exist
     */
    public Repository getRepository( URI location )
    {
        if( location == null )
        {
            return null;
        }

        Repository repository;
        for( int index = 0; index < repositories.size(); index++ )
        {
            repository = repositories.get( index );
            // Exact URI equality, unlike the case-insensitive check in createRepository.
            if( location.equals( repository.getLocation() ) )
            {
                return repository;
            }
        }

        return null;
    }

    /**
     * Returns a list of handled repositories.
     *
     * @return a copy of the list of repositories handled by this class
     */
    public List<Repository> getRepositories()
    {
        if( repositories == null )
        {
            repositories = new ArrayList<Repository>();
        }
        // A shallow copy: changing the returned list leaves the managed list alone, but the
        // repositories are the same objects.
        return (ArrayList<Repository>)repositories.clone();
    }

    /**
     * Sets the repository to use.
     *
     * @param newActiveRepository the repository to use as the active repository.
     * @return false if no repository was activated, true otherwise
     */
    public boolean setActiveRepository( Repository newActiveRepository )
    {
        Repository oldActiveRepository = activeRepository;
        try
        {
            // Without a Plus license, or with an expired trial, any request becomes a deactivation
            // and the method returns false.
            if( !LicenseManager.getInstance().isPlusVersion() )
            {
                BaseUtils.error( Messages.getMsg( "error.cclog.activate.noplus" ) ); //$NON-NLS-1$
                newActiveRepository = null;
            }

            if( LicenseManager.getInstance().isTrialExpired( (short)0 ) )
            {
                BaseUtils.error( Messages.getMsg( "error.cclog.activate.expired" ) ); //$NON-NLS-1$
                newActiveRepository = null;
            }

            // Deactivating stops the old indexer first; the listeners are still told of the change
            // in the finally block.
            if( newActiveRepository == null )
            {
                if( activeRepository != null )
                {
                    activeRepository.stopIndexer();
                }
                activeRepository = newActiveRepository;
                BaseUtils.debug( Messages.getMsg( "error.cclog.activate.deactivate" ) ); //$NON-NLS-1$
                return false;
            }

            // register the new active repository if it is not known yet
            if( !existsRepository( newActiveRepository.getLocation() ) )
            {
                repositories.add( newActiveRepository );
            }

            // The old indexer is stopped before the new repository starts a full index.
            if( activeRepository != null )
            {
                activeRepository.stopIndexer();
            }
            activeRepository = newActiveRepository;
            activeRepository.startIndexer( true );
            BaseUtils.info( Messages.getMsg( "error.cclog.activate.location", activeRepository.getLocation() ) ); //$NON-NLS-1$
        }
        finally
        {
            // Runs on every path, including failures and deactivation. It does nothing when the
            // active repository object did not change.
            notifyActiveRepositoryChanged( oldActiveRepository, activeRepository );
        }
        return true;
    }

    /**
     * Returns the active repository (one of the possibly many elements of the list of repositories handled by this
     * class).
     *
     * @return the active repository
     */
    public Repository getActiveRepository()
    {
        // The license check comes first, so an unlicensed call returns null without restoring
        // anything from the configuration.
        if( !LicenseManager.getInstance().isPlusVersion() || LicenseManager.getInstance().isTrialExpired( (short)0 ) )
        {
            return null;
        }

        // Synchronized so that concurrent callers restore the saved repositories only once.
        synchronized( this )
        {
            if( activeRepository == null )
            {
                // retrieves the paths to the active repositories
                String pathlist = pathListValue.get();
                if( pathlist != null && pathlist.length() > 0 )
                {
                    // need to restore all repositories if there is an active repository
                    String[] localRepositories = pathlist.split( Pattern.quote( REPOS_DELIMITER ) );
                    for( int index = 0; index < localRepositories.length; index++ )
                    {
                        // An entry counts as active when, after trimming and lowercasing, it ends
                        // with ";true".
                        if( localRepositories[index].trim().toLowerCase().endsWith( URL_ACTIVE_DELIMITER + "true" ) )
                        {
                            // there is an active repository
                            restoreRepositories( pathlist );
                            break;
                        }
                    }
                }
            }
        }
        if( activeRepository != null )
        {
            // Called on every access. Passing false asks the indexer for no full index.
            activeRepository.startIndexer( false );
        }
        return activeRepository;
    }

    /**
     * Adds an existing repository into the list managed by this class.
     *
     * @param uri the location of the repository
     * @return the repository, or null if it could not be added.
     */
    public Repository addRepository( URI uri )
    {
        if( uri == null )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.add.null" ) ); //$NON-NLS-1$
            return null;
        }

        // An already registered location is returned as it is, without checking that it still
        // exists.
        for( int i = 0; i < repositories.size(); i++ )
        {
            Repository repository = repositories.get( i );
            if( repository.getLocation().equals( uri ) )
            {
                return repository;
            }
        }

        if( HD_TYPE.equals( uri.getScheme() ) )
        {
            String path = uri.getPath();
            // check if the path exists
            if( new File( path ).exists() )
            {
                Repository repository = new FileRepository( uri );
                // A repository without a root is not registered and null is returned.
                if( repository.getRoot() == null )
                {
                    return null;
                }
                repositories.add( repository );
                return repository;
            }
            BaseUtils.error( Messages.getMsg( "error.cclog.add.notexist", uri.toString() ) ); //$NON-NLS-1$
        }
        else if( DB_TYPE.equals( uri.getScheme() ) )
        {
            DbRepository repository2 = new DbRepository( uri );
            if( repository2.getRoot() == null )
            {
                return null;
            }
            repositories.add( repository2 );
            return repository2;
        }
        // Other schemes are not supported and give null without a log entry.
        return null;
    }

    /**
     * Removes a repository from the managed repositories
     *
     * @param uri the location of the repository
     * @return true if successful, false otherwise.
     */
    public boolean removeRepository( URI uri )
    {
        if( uri == null )
        {
            return false;
        }

        Repository repository = getRepository( uri );
        if( repository != null )
        {
            // Deactivating through setActiveRepository stops the indexer and notifies listeners
            // before the repository is removed.
            if( uri.equals( activeRepository == null ? null : activeRepository.getLocation() ) )
            {
                setActiveRepository( null );
            }
            repositories.remove( repository );
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the list of repositories from the given path list and activates the repository flagged as active.
     *
     * @param repositoryPaths the list of paths of each repository, separated in the list by RepositoryManager.REPOS_DELIMITER.
     */
    private void restoreRepositories( String repositoryPaths )
    {
        // the location of the repository that is flagged as active in the path list
        String pathUrlLocation = null;

        // The list is emptied first, so entries that fail to parse are dropped rather than kept
        // from before.
        repositories.clear();
        if( repositoryPaths == null || repositoryPaths.length() == 0 )
        {
            if( getActiveRepository() != null )
            {
                setActiveRepository( null );
            }
            BaseUtils.debug( Messages.getMsg( "error.cclog.restore.notexist" ) ); //$NON-NLS-1$
            return;
        }

        String[] localRepositories = repositoryPaths.split( Pattern.quote( REPOS_DELIMITER ) );
        for( int localRepositoryIndex = 0; localRepositoryIndex < localRepositories.length; localRepositoryIndex++ )
        {
            String pathUrlWithType = localRepositories[localRepositoryIndex].trim();
            // An entry without URL_ACTIVE_DELIMITER has no active flag and is skipped entirely.
            if( pathUrlWithType.indexOf( URL_ACTIVE_DELIMITER ) != -1 )
            {
                // lastIndexOf keeps any ';' inside a jdbc URL in the path: "jdbc:x;user=a;true"
                // gives path "jdbc:x;user=a" and flag "true".
                int delimiter = pathUrlWithType.lastIndexOf( URL_ACTIVE_DELIMITER );
                String pathUrl = pathUrlWithType.substring( 0, delimiter );
                String active = pathUrlWithType.substring( delimiter + 1 );
                boolean jdbcType = false;
                // The type is chosen by the "jdbc" prefix of the path; everything else is treated
                // as a file repository.
                if( pathUrl.startsWith( DB_TYPE ) )
                {
                    jdbcType = true;
                }
                Repository repository = null;
                try
                {
                    repository = createRepositoryFromPath( pathUrl, jdbcType );
                }
                catch( Throwable e )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( e.getMessage() );
                    }
                }
                if( repository != null )
                {
                    // If several entries are flagged true, the last one parsed wins.
                    if( active.equalsIgnoreCase( "true" ) )
                    {
                        pathUrlLocation = repository.getLocation().toString();
                    }
                    repositories.add( repository );
                }
            }
        }

        Repository newActiveRepository = null;
        // no repository is flagged as active
        if( pathUrlLocation == null || pathUrlLocation.trim().length() == 0 )
        {
            if( activeRepository != null )
            {
                setActiveRepository( null );
            }
        }
        else
        {
            try
            {
                Repository foundRepository = getRepository( new URI( pathUrlLocation ) );
                if( foundRepository != null )
                {
                    newActiveRepository = foundRepository;
                }
                String pathA = activeRepository == null ? "" : activeRepository.getLocation().toString();
                String pathB = newActiveRepository == null ? "" : newActiveRepository.getLocation().toString();
                // setActiveRepository is called only when the location differs, which avoids a
                // second full index of the same repository.
                if( pathB.length() > 0 && !pathA.equals( pathB ) )
                {
                    // activate only if the active repository changed
                    setActiveRepository( newActiveRepository );
                }
            }
            catch( URISyntaxException e )
            {
                // ignore an invalid location
            }
        }
    }

    /**
     * Returns null for a null path or a location that cannot be parsed or opened; the error is
     * logged only at warning or paranoid level.
     */
    private Repository createRepositoryFromPath( String pathUrl, boolean jdbcType )
    {

        AbstractRepository repository = null;
        if( pathUrl != null )
        {
            pathUrl = pathUrl.trim();
            if( jdbcType )
            {
                try
                {
                    URI uri = new URI( pathUrl );
                    repository = new DbRepository( uri );
                }
                catch( Throwable e )
                {
                    //ignore invalid repository urls, if not in warning or paranoid mode
                    if( BaseUtils.isWarning() )
                    {
                        BaseUtils.warning( e.getMessage() );
                    }
                    if( BaseUtils.isParanoid() )
                    {
                        BaseUtils.paranoid( e );
                    }
                }
            }
            else
            {
                try
                {
                    URI uri = new URI( pathUrl );
                    repository = new FileRepository( uri );
                }
                catch( Throwable e )
                {
                    //ignore invalid repository urls, if not in warning or paranoid mode
                    if( BaseUtils.isWarning() )
                    {
                        BaseUtils.warning( e.getMessage() );
                    }
                    if( BaseUtils.isParanoid() )
                    {
                        BaseUtils.paranoid( e );
                    }
                }
            }
        }
        return repository;
    }

    /**
     * Clears the repository config.
     */
    public void clearConfig()
    {
        // Writes an empty path list straight to the current configuration, then deactivates and
        // forgets all repositories.
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.CCREPOSITORY_PATHLIST.getKey(), "" ); //$NON-NLS-1$
        setActiveRepository( null );
        repositories.clear();
    }

    /**
     * Adds a RepositoryListener that will be notified if the active repository changes.
     *
     * @param l RepositoryListener A repository listener
     */
    public void addRepositoryChangeListener( RepositoryListener l )
    {
        if( l != null )
        {
            // A HashSet: adding the same listener twice registers it once, and the order of
            // notification is unspecified.
            listeners.add( l );
        }
    }

    /**
     * Removes a listener that has been added previously.
     * 
     * @param l RepositoryListener A listener that has been added previously
     */
    public void removeRepositoryChangeListener( RepositoryListener l )
    {
        if( l != null )
        {
            listeners.remove( l );
        }
    }

    /**
     * Notifies all listeners about a change of the active repository.
     * 
     * @param oldActiveRepository Repository
     * @param newRepository Repository
     */
    private void notifyActiveRepositoryChanged( Repository oldActiveRepository, Repository newRepository )
    {
        // Identity comparison: reactivating the same object sends no event.
        if( oldActiveRepository == newRepository )
        {
            return;
        }

        RepositoryListener.RepositoryEvent evt;
        // No previous repository gives activated, no new repository gives removed, and a switch
        // between two gives changed.
        if( oldActiveRepository == null )
        {
            evt = RepositoryListener.RepositoryEvent.activated;
        }
        else if( newRepository == null )
        {
            evt = RepositoryListener.RepositoryEvent.removed;
        }
        else
        {
            evt = RepositoryListener.RepositoryEvent.changed;
        }

        // Informs all listeners in the list
        if( listeners.size() > 0 )
        {
            Iterator<RepositoryListener> i = listeners.iterator();
            while( i.hasNext() )
            {
                ( i.next() ).onChange( evt, newRepository );
            }
        }
    }

}
