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
import com.inet.report.repository.filesystem.FileRepository;
import com.inet.report.repository.persistence.PersistenceRepository;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Singleton class for all the repository operations.
 *
 * @see Repository
 *
 */
public class RepositoryManager {

    /**
     * The type of a {@link FileRepository}.
     */
    public static final String HD_TYPE = "file";

    /**
     * The type of a {@link DbRepository}.
     */
    public static final String DB_TYPE = "jdbc";

    /**
     * The delimiter of repositories inside the configuration
     */
    public static final String REPOS_DELIMITER = "|";

    /**
     * The delimiter between repository-location and boolean that tells if it is the active repository or not.
     */
    public static final String URL_ACTIVE_DELIMITER = ";";

    /**
     * The delimiter for jdbcInfos.
     */
    public static final String JDBC_INFO_DELIMITER = ";";

    private ArrayList<Repository> repositories = new ArrayList<Repository>();
    private Repository activeRepository;
    private static boolean indexingEnabled = false;
    private static RepositoryManager instance = new RepositoryManager();

    private Set<RepositoryChangeListener> listeners = new HashSet<RepositoryChangeListener>();

    private static ConfigValue<String> pathListValue = new ConfigValue<String>( ConfigKey.CCREPOSITORY_PATHLIST )
    {

        @Override
        protected void setValue( String pathlist ) throws IllegalArgumentException {
            pathListValue = this;
            super.setValue( pathlist );
            instance.loadRepositories( pathlist );
        }
    };

    /**
     * Constructor. It is private because this is a Singleton
     */
    private RepositoryManager() {
        registerUrlProtocol();
    }

    private static void registerUrlProtocol() {
        URLProtocolManager.register( "repo", new Handler() );
    }

    /**
     * Returns the singleton instance of RepositoryManager
     *
     * @return instance
     */
    public static RepositoryManager getInstance() {
        if( instance == null ) {
            instance = new RepositoryManager();
        }
        return instance;
    }

    /**
     * Allow replacing the RepositoryManager instance.
     *
     * @param repositoryManager the replacing instance
     */
    static void setInstance( RepositoryManager repositoryManager ) {
        if( repositoryManager == null ) {
            throw new NullPointerException();
        }
        instance = repositoryManager;
    }

    /**
     * Copy the content of a repository to a different location. This operation includes only
     * the content of the repository.<br>
     * This operation is logged by {@link RepositoryEventLog#CopyRepository} with the source path and the target
     * location as parameters.
     *
     * @param repositorySource The source repository to copy
     * @param target the location of the target repository. If the location exists already an exception is throws.
     * @return the copy-result.
     */
    @SuppressWarnings( "resource" )
    public Repository copyRepository( Repository repositorySource, URI target ) {
        Repository abstractTarget = null;
        if( repositorySource == null ) {
            throw new NullPointerException( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.NPE.copy.source" ) );
        }
        if( target == null ) {
            throw new NullPointerException( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.NPE.copy.target" ) );
        }
        if( repositorySource.getLocation().toString().equals( target.toString() ) ) {
            throw new IllegalArgumentException( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.IAE.copy" ) );
        }
        abstractTarget = createRepository( target );
        if( abstractTarget == null ) {
            RepositoryServerPlugin.LOGGER.error( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.cclog.copy" ) );
            return null;
        }
        CCFolder srcRoot = repositorySource.getRoot();
        CCFolder abstractRoot = abstractTarget.getRoot();
        RepositoryEventLog.CopyRepository.log( repositorySource.getLocation().getPath(), target );
        srcRoot.copyFolderContent( abstractRoot );
        return abstractTarget;
    }

    /**
     * Create a new repository element which is placed either in the file system or in a database. This is differentiated by the scheme
     * of the passed location. The location has to be unique. If there already is a repository with the same location (ignoring case)
     * then an exception is thrown.<br>
     * This operation is logged by {@link RepositoryEventLog#CreateRepository} with the new location as
     * parameter.
     *
     * @param location of the new repository
     * @throws IllegalArgumentException if the location contains the repository delimiter, has an unknown scheme or
     *             another repository exists already by this path
     * @throws NullPointerException if location is null
     * @return new repository
     */
    public Repository createRepository( URI location ) {
        if( location == null ) {
            throw new NullPointerException( "location of the repository is null" );
        }
        Repository repositoryImpl = null;
        String urlString = location.toString().toLowerCase();
        if( urlString.indexOf( REPOS_DELIMITER ) != -1 ) {
            throw new IllegalArgumentException( RepositoryServerPlugin.REPOSITORY_MSG.getMsg(
                    "error.IAE.create.chraracter", REPOS_DELIMITER ) );
        }
        for( Repository repository : repositories ) {
            if( urlString.equals( repository.getLocation().toString().toLowerCase() ) ) {
                throw new IllegalArgumentException( RepositoryServerPlugin.REPOSITORY_MSG.getMsg(
                        "error.IAE.create.fail", urlString ) );
            }
        }

        String hierarchicalPart = location.getScheme();
        if( HD_TYPE.equals( hierarchicalPart ) ) {
            for( Repository repository : repositories ) {
                if( repository.getLocation() != null && HD_TYPE.equals( repository.getLocation().getScheme() ) ) {
                    if( FileRepository.scopesOverlap( location, repository.getLocation() ) ) {
                        throw new IllegalArgumentException(
                                RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.IAE.create.fail.parent",
                                        urlString ) );
                    }
                }
            }
            repositoryImpl = new FileRepository( location );
            repositories.add( repositoryImpl );
            RepositoryEventLog.CreateRepository.log( repositoryImpl.getLocation().getPath() );
        } else if( DB_TYPE.equals( hierarchicalPart ) ) {
            repositoryImpl = new DbRepository( location );
            repositories.add( repositoryImpl );
            RepositoryEventLog.CreateRepository.log( repositoryImpl.getLocation().getPath() );
        } else {
            throw new IllegalArgumentException( RepositoryServerPlugin.REPOSITORY_MSG.getMsg(
                    "error.IAE.create.invalide", hierarchicalPart ) );
        }
        return repositoryImpl;
    }

    /**
     * Delete a repository.<br>
     * This operation is logged by {@link RepositoryEventLog#DeleteRepository}.
     *
     * @param repository to delete
     * @param onlyEmpty if the repository should be deleted only if it is empty
     * @throws IllegalStateException If the repository is active, does not exist or if repository is <code>null</code>
     * @return <code>true</code> if the repository was deleted
     */
    public boolean deleteRepository( Repository repository, boolean onlyEmpty ) {
        if( repository == null ) {
            throw new IllegalStateException( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.ISE.delete.null" ) );
        }
        if( activeRepository != null && activeRepository.getLocation().equals( repository.getLocation() ) ) {
            throw new IllegalStateException(
                    RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.ISE.delete.active" ) );
        }
        CCFolder rootFolder = repository.getRoot();
        if( rootFolder != null && rootFolder.exists() ) {
            if( rootFolder instanceof AbstractFolder ) {
                List<?> fileList = ((AbstractFolder)repository.getRoot()).getAllResources( 0, true );
                if( fileList.size() != 0 ) {
                    if( onlyEmpty ) {
                        RepositoryServerPlugin.LOGGER.warn( RepositoryServerPlugin.REPOSITORY_MSG
                                .getMsg( "error.cclog.delete.empty" ) );
                        return false;
                    }
                    List<?> dirList = null;
                    if( rootFolder instanceof AbstractFolder ) {
                        dirList = ((AbstractFolder)repository.getRoot()).getAllResources( 2, true );
                    }
                    if( dirList == null || dirList.size() != fileList.size() ) {
                        RepositoryServerPlugin.LOGGER.warn( RepositoryServerPlugin.REPOSITORY_MSG
                                .getMsg( "error.cclog.delete.unable" ) );
                        return false;
                    }
                }
                if( rootFolder.delete( true ) ) {
                    RepositoryEventLog.DeleteRepository.log( repository.getLocation().getPath() );
                    removeRepository( repository.getLocation() );
                    return true;
                }
                RepositoryServerPlugin.LOGGER.error( RepositoryServerPlugin.REPOSITORY_MSG
                        .getMsg( "error.cclog.delete.root" ) );
            } else {
                RepositoryServerPlugin.LOGGER.error( RepositoryServerPlugin.REPOSITORY_MSG
                        .getMsg( "error.cclog.delete.root" ) );
            }
        } else {
            throw new IllegalStateException(
                    RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.ISE.delete.notexists" ) );
        }
        return false;
    }

    /**
     * Check if a repository with this URI exists yet.
     *
     * @param location of the repository
     * @return true if a repository already exists with that location
     */
    public boolean existsRepository( URI location ) {
        return getRepository( location ) != null;
    }

    /**
     * Returns the repository with this URI.
     *
     * @param location of the repository
     * @return the repository, or null if a repository with that location does not exist
     * @see #existsRepository(URI)
     */
    public Repository getRepository( URI location ) {
        if( location == null ) {
            return null;
        }
        for( Repository repository : repositories ) {
            URI repoLocation = repository.getLocation();
            if( (repoLocation != null) && (location.equals( repoLocation )) ) {
                return repository;
            }
        }
        return null;
    }

    /**
     * Returns All repositories
     *
     * @return A List with all repositories
     */
    public List<Repository> getRepositories() {
        if( repositories == null ) {
            repositories = new ArrayList<Repository>();
        }
        return (ArrayList<Repository>)repositories.clone();
    }

    /**
     * Set the active repository
     *
     * @param repository the repository to activate
     * @return true if activated
     */
    public boolean setActiveRepository( Repository repository ) {
        Repository oldRepository = activeRepository;
        if( activeRepository != null ) {
            activeRepository.stopIndexer();
        }

        try {
            LicenseKeyInfo lk = LicenseKeyInfo.getCurrent();
            if( !lk.isValid() ) {
                RepositoryServerPlugin.LOGGER.error( lk.getErrorMessage() );
                repository = null;
            }
            if( !lk.isPlus() ) {
                RepositoryServerPlugin.LOGGER.error( RepositoryServerPlugin.REPOSITORY_MSG
                        .getMsg( "error.cclog.activate.noplus" ) );
                repository = null;
            }
            if( repository == null ) {
                if( activeRepository != null ) {
                    activeRepository.stopIndexer();
                    activeRepository = repository;
                }
                if( RepositoryServerPlugin.LOGGER.isDebug() ) {
                    RepositoryServerPlugin.LOGGER.debug( RepositoryServerPlugin.REPOSITORY_MSG
                            .getMsg( "error.cclog.activate.deactivate" ) );
                }
                String oldRepositoryString = "";
                if( oldRepository != null ) {
                    oldRepositoryString = oldRepository.getLocation().getPath();
                }
                RepositoryEventLog.DeactivateRepository.log( oldRepositoryString );
                return false;
            }
            if( !existsRepository( repository.getLocation() ) ) {
                repositories.add( repository );
            }
            activeRepository = repository;
            try {
                String newRepositoryString = activeRepository.getLocation().getPath();
                if( activeRepository instanceof DbRepository ) {
                    String fullUrl = activeRepository.getLocation().toString();
                    String url = fullUrl;
                    if( fullUrl.indexOf( '?' ) > -1 ) {
                        url = fullUrl.substring( 0, fullUrl.indexOf( '?' ) );
                    } else if( fullUrl.indexOf( ';' ) > -1 ) {
                        url = fullUrl.substring( 0, fullUrl.indexOf( ';' ) );
                    }

                    int dbIndex = fullUrl.indexOf( "database=" );
                    if( dbIndex > -1 ) {
                        String database = fullUrl.substring( dbIndex );
                        int ampIndex = database.indexOf( '&' );
                        if( ampIndex > -1 ) {
                            database = database.substring( 0, ampIndex );
                        }
                        int semicolonIndex = database.indexOf( ';' );
                        if( semicolonIndex > -1 ) {
                            database = database.substring( 0, semicolonIndex );
                        }
                        newRepositoryString = url + '?' + database;
                    } else {
                        newRepositoryString = url;
                    }
                }
                if( oldRepository != null
                    && !oldRepository.getLocation().toString().equalsIgnoreCase( newRepositoryString ) ) {
                    RepositoryEventLog.ChangeActiveRepository.log( newRepositoryString );
                }
            } catch( Throwable e ) {
                // ignored, a failure here only affects the event log entry
            }

            if( indexingEnabled ) {
                try {
                    activeRepository.startIndexer();
                    RepositorySearchEngine.setInstance( activeRepository.getSearchEngine() );
                } catch( ServiceUnavailableException ex ) {
                    RepositoryServerPlugin.LOGGER.info( ex.getMessage() );
                }
                RepositoryServerPlugin.LOGGER.info( RepositoryServerPlugin.REPOSITORY_MSG.getMsg(
                        "error.cclog.activate.location", activeRepository.getLocation() ) );
            }
            return true;
        } finally {
            notifyRepositoryChanged( oldRepository, activeRepository );
        }
    }

    /**
     * Returns the active repository. It can be null if there is no active repository.
     *
     * @return the currently active repository
     */
    public Repository getActiveRepository() {
        if( !LicenseKeyInfo.getCurrent().isPlus() ) {
            return null;
        }
        synchronized( this ) {
            if( activeRepository == null ) {
                String pathlist = pathListValue.get();
                if( pathlist != null && pathlist.length() > 0 ) {
                    String[] repositories = pathlist.split( Pattern.quote( REPOS_DELIMITER ) );
                    for( String repository : repositories ) {
                        if( repository.trim().toLowerCase().endsWith( URL_ACTIVE_DELIMITER + Boolean.TRUE.toString() ) ) {
                            loadRepositories( pathlist );
                            break;
                        }
                    }
                }
            }
        }
        return activeRepository;
    }

    /**
     * Adds an existing repository
     *
     * @param location of the repository
     * @return the repository or null
     */
    public Repository addRepository( URI location ) {
        if( location == null ) {
            RepositoryServerPlugin.LOGGER.error( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.cclog.add.null" ) );
            return null;
        }
        for( Repository repository : repositories ) {
            if( repository.getLocation().equals( location ) ) {
                return repository;
            }
        }
        if( HD_TYPE.equals( location.getScheme() ) ) {
            String filePath = location.getPath();
            File folder = new File( filePath );
            if( folder.exists() ) {
                Repository repository = new FileRepository( location );
                if( repository.getRoot() == null ) {
                    return null;
                }
                repositories.add( repository );
                RepositoryEventLog.AddRepository.log( repository.getLocation().getPath() );
                return repository;
            }
            RepositoryServerPlugin.LOGGER.error( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.cclog.add.notexist",
                    location.toString() ) );
        } else if( DB_TYPE.equals( location.getScheme() ) ) {
            Repository repository = new DbRepository( location );
            if( repository.getRoot() == null ) {
                return null;
            }
            repositories.add( repository );
            RepositoryEventLog.AddRepository.log( repository.getLocation() );
            return repository;
        }
        return null;
    }

    /**
     * Remove a repository from the list of known repositories.
     *
     * @param location of the repository which should be removed
     * @return true if the repository could be removed
     */
    public boolean removeRepository( URI location ) {
        if( location == null ) {
            return false;
        }
        Repository repository = getRepository( location );
        if( repository != null ) {
            if( location.equals( activeRepository == null ? null : activeRepository.getLocation() ) ) {
                setActiveRepository( null );
            }
            repositories.remove( repository );
            RepositoryEventLog.RemoveRepository.log( repository.getLocation().getPath() );
            return true;
        }
        return false;
    }

    /**
     * Tries to load the repositories by the given Pathlist. If the Pathlist has a value, then it tries for each
     * repositorypath to create a Repository Object.
     *
     * @param pathList string with paths
     */
    private void loadRepositories( String pathList ) {
        String activeRepositoryURL = null;
        repositories.clear();

        if( pathList != null && pathList.length() != 0 ) {
            // we have some list of repositories
            String[] repos = pathList.split( Pattern.quote( REPOS_DELIMITER ) );
            for( String singleRepo : repos ) {
                singleRepo = singleRepo.trim();
                if( singleRepo.indexOf( URL_ACTIVE_DELIMITER ) != -1 ) {
                    // split the url from the info whether the repository is active
                    int lastindex = singleRepo.lastIndexOf( URL_ACTIVE_DELIMITER );
                    String url = singleRepo.substring( 0, lastindex );
                    String remaining = singleRepo.substring( lastindex + 1 );
                    // check if database repository
                    boolean isDBRepository = false;
                    if( url.startsWith( DB_TYPE ) ) {
                        isDBRepository = true;
                    }

                    // check if filesystem repository
                    boolean isFileRepository = false;
                    if( url.startsWith( HD_TYPE ) ) {
                        isFileRepository = true;
                    }
                    Repository repository = null;

                    // create the repository object
                    try {
                        repository = createRepositoryFromEntry( url, isDBRepository, isFileRepository );
                    } catch( Throwable t ) {
                        if( RepositoryServerPlugin.LOGGER.isDebug() ) {
                            RepositoryServerPlugin.LOGGER.debug( t.getMessage() );
                        }
                    }
                    if( repository != null ) {
                        // if this repository is active as stored in the config
                        if( remaining.equalsIgnoreCase( Boolean.TRUE.toString() ) ) {
                            activeRepositoryURL = repository.getLocation().toString();
                        }
                        repositories.add( repository );
                    }
                }
            }
            // now if we have an active repository
            if( activeRepositoryURL == null || activeRepositoryURL.trim().length() == 0 ) {
                if( activeRepository != null ) {
                    setActiveRepository( null );
                    RepositorySearchEngine.setInstance( (RepositorySearchEngine)null );
                }
            } else {
                Repository activeRepo = null;
                try {
                    Repository repository = getRepository( new URI( activeRepositoryURL ) );
                    if( repository != null ) {
                        activeRepo = repository;
                    }
                    String activeURL = activeRepository == null ? "" : activeRepository.getLocation().toString();
                    String tempURL = activeRepo == null ? "" : activeRepo.getLocation().toString();
                    if( tempURL.length() > 0 && !activeURL.equals( tempURL ) ) {
                        setActiveRepository( activeRepo );
                    }
                } catch( URISyntaxException uriSyntaxException ) {
                    RepositoryServerPlugin.LOGGER.debug( uriSyntaxException );
                }
            }
        } else {
            // we do not have some list of repositories
            if( getActiveRepository() != null ) {
                setActiveRepository( null );
            }
            if( RepositoryServerPlugin.LOGGER.isDebug() ) {
                RepositoryServerPlugin.LOGGER
                        .debug( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.cclog.restore.notexist" ) );
            }
        }
    }

    /**
     * Update the repository-list inside the config.
     *
     */
    public void updateRepositoryConfig() {
        StringBuilder sb = new StringBuilder();
        // get the active repository
        URI activeURI = (activeRepository == null ? null : activeRepository.getLocation());
        for( int i = 0; i < repositories.size(); i++ ) {
            // Append the repositories, followed by the boolean, whether it is the active one.
            URI location = repositories.get( i ).getLocation();
            sb.append( location );
            sb.append( URL_ACTIVE_DELIMITER );
            sb.append( activeURI == null ? "false" : Boolean.toString( activeURI.equals( location ) ) );
            if( i != repositories.size() - 1 ) {
                sb.append( REPOS_DELIMITER );
            }
        }
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.CCREPOSITORY_PATHLIST.getKey(), sb.toString() );
    }

    /**
     * Creates either a DbRepository or a file system repository out of the passed String if it represents a db-repository
     * or a filesystem repository. It returns a PersistenceStore if the String represents neither of them and
     * <code>null</code> if the String is <code>null</code> or the creation fails.
     *
     * @param value represents a db-repo or a file-repo or the persistence repo
     * @param dbRepository indicates whether the passed value is a db-repo
     * @param fileRepository indicates if the passed value is a filesystem repo
     * @return a db-repo, a file-repo, the persistence repo or null
     */
    private Repository createRepositoryFromEntry( String value,
                                                  boolean dbRepository, boolean fileRepository ) {
        AbstractRepository repository = null;
        if( value != null ) {
            String urlString = value.trim();
            if( dbRepository ) {
                try {
                    URI dbUri = new URI( urlString );
                    repository = new DbRepository( dbUri );
                } catch( Throwable t ) {
                    if( RepositoryServerPlugin.LOGGER.isWarning() ) {
                        RepositoryServerPlugin.LOGGER.warn( t.getMessage() );
                    }
                    if( RepositoryServerPlugin.LOGGER.isDebug() ) {
                        RepositoryServerPlugin.LOGGER.debug( t );
                    }
                }
            } else if( fileRepository ) {
                try {
                    URI fsUri = new URI( urlString );
                    repository = new FileRepository( fsUri );
                } catch( Throwable t ) {
                    if( RepositoryServerPlugin.LOGGER.isWarning() ) {
                        RepositoryServerPlugin.LOGGER.warn( t.getMessage() );
                    }
                    if( RepositoryServerPlugin.LOGGER.isDebug() ) {
                        RepositoryServerPlugin.LOGGER.debug( t );
                    }
                }
            } else {
                try {
                    repository = new PersistenceRepository();
                } catch( Throwable t ) {
                    if( RepositoryServerPlugin.LOGGER.isWarning() ) {
                        RepositoryServerPlugin.LOGGER.warn( t.getMessage() );
                    }
                    if( RepositoryServerPlugin.LOGGER.isDebug() ) {
                        RepositoryServerPlugin.LOGGER.debug( t );
                    }
                }
            }
        }
        return repository;
    }

    /**
     * Clears the config to remove all the repositories and deactivates the active repository.
     *
     */
    public void clearConfig() {
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.CCREPOSITORY_PATHLIST.getKey(), "" );
        setActiveRepository( null );
        repositories.clear();
    }

    /**
     * Adds a Listener which is called when the activeRepository changes
     *
     * @param l Listener which communicates Events to its Listeners
     */
    public void addRepositoryChangeListener( RepositoryChangeListener l ) {
        if( l != null ) {
            listeners.add( l );
        }
    }

    /**
     * Removes a listener which listens for activating repositories
     *
     * @param l listener to remove
     */
    public void removeRepositoryChangeListener( RepositoryChangeListener l ) {
        if( l != null ) {
            listeners.remove( l );
        }
    }

    /**
     * Send events if another repository is active.
     *
     * @param oldRepository the old repository
     * @param newRepository the new repository
     */

    private void notifyRepositoryChanged( Repository oldRepository, Repository newRepository ) {
        if( oldRepository == newRepository ) {
            return;
        }
        RepositoryChangeListener.EventType eventType;
        if( oldRepository == null ) {
            eventType = RepositoryChangeListener.EventType.activated;
        } else if( newRepository == null ) {
            eventType = RepositoryChangeListener.EventType.removed;
        } else {
            eventType = RepositoryChangeListener.EventType.changed;
        }

        if( listeners.size() > 0 ) {
            // iterate over a copy so that listeners may modify the set while being notified.
            RepositoryChangeListener[] listenerArray = listeners.toArray( new RepositoryChangeListener[0] );
            for( RepositoryChangeListener listener : listenerArray ) {
                listener.repositoryChanged( eventType, newRepository );
            }
        }
    }

    /**
     * Indicate that each call to a repository must continue normal (no veto). After
     * this indexing is enabled and the indexer of the active repository is started.
     */
    public void signalAllVetosDone() {
        indexingEnabled = true;
        if( activeRepository != null ) {
            activeRepository.startIndexer();
        }
    }

    /**
     * Disable indexing.
     */
    public static void disableRepoIndexing() {
        indexingEnabled = false;
    }

}
