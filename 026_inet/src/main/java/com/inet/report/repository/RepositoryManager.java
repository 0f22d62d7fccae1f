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
import com.inet.report.repository.db.DatabaseRepository;
import com.inet.report.repository.hd.FileRepository;
import com.inet.report.repository.i18n.Messages;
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
 * The RepositoryManager is the factory for repository objects.
 */
public class RepositoryManager {

    /**
     * Repository type.
     */
    public static final String           HD_TYPE                      = "file";

    /**
     * Repository type.
     */
    public static final String           DB_TYPE                      = "jdbc";

    /**
     * Global used delimiter to separate saved url.
     */
    public static final String           REPOS_DELIMITER              = "|";

    /**
     * Global used delimiter to separate saved url string from the active flag.
     */
    public static final String           URL_ACTIVE_DELIMITER         = ";";

    /**
     * Global used delimiter to separate the different information in a JDBC URL.
     */
    public static final String           JDBC_INFO_DELIMITER          = ";";

    private ArrayList<Repository>        repositories                 = new ArrayList<Repository>();

    private Repository                   activeRepository;

    private static boolean               allVetosDone                 = false;

    /**
     * Building the singleton registers the "repo" URL protocol handler as soon as the class is
     * initialized.
     */
    private static RepositoryManager     instance                     = new RepositoryManager();

    private Set<RepositoryChangeListener> changeListeners             = new HashSet<RepositoryChangeListener>();

    // pathListConfig saves the last config value
    private static ConfigValue<String>   pathListConfig               = new ConfigValue<String>(
                                                                              ConfigKey.CCREPOSITORY_PATHLIST)
                                                                      {
                                                                          @Override
                                                                          protected void setValue(String pathlist)
                                                                              throws IllegalArgumentException
                                                                          {
                                                                              // The anonymous subclass points the static field at
                                                                              // itself before storing, so later get() calls go
                                                                              // through this same instance.
                                                                              pathListConfig = this;
                                                                              // The value must be stored before loading, because
                                                                              // loadRepositories can reach getActiveRepository,
                                                                              // which reads pathListConfig.get() again.
                                                                              super.setValue(pathlist);
                                                                              // Each configuration change rebuilds the whole
                                                                              // repository list from the new path list.
                                                                              instance.loadRepositories(pathlist);
                                                                          }
                                                                      };

    private RepositoryManager()
    {
        registerProtocolHandler();
    }

    private static void registerProtocolHandler()
    {
        // register our protocol handler
        URLProtocolManager.register("repo", new Handler());
    }

    /**
     * Get the instance of the RepositoryManager.
     *
     * @return the instance.
     */
    public static RepositoryManager getInstance()
    {
        // A new instance is created only if instance is null. Normally instance is already set
        // during class initialization, or replaced through setInstance.
        if (instance == null) {
            instance = new RepositoryManager();
        }
        return instance;
    }

    /**
     * Set the instance of the RepositoryManager.
     *
     * @param newInstance the new instance
     */
    static void setInstance(RepositoryManager newInstance)
    {
        if (newInstance == null) {
            throw new NullPointerException();
        }
        instance = newInstance;
    }

    /**
     * Copies the content of a repository into a new repository that is created at the target location.
     *
     * @param original the repository to copy
     * @param targetLocation the URI of the repository to be target
     * @return the new target repository; null if a problem occurs
     */
    public Repository copyRepository( Repository original, URI targetLocation )
    {
        CCFolder rootSource;
        CCFolder rootTarget;
        Repository targetRepo = null;

        if (original == null) {
            throw new NullPointerException(Messages.getMessage("error.NPE.copy.source"));
        }
        if (targetLocation == null) {
            throw new NullPointerException(Messages.getMessage("error.NPE.copy.target"));
        }
        // Locations are compared as strings, so a repository cannot be copied onto itself. The
        // target must be a new location that createRepository accepts.
        if (original.getLocation().toString().equals(targetLocation.toString())) {
            throw new IllegalArgumentException(Messages.getMessage("error.IAE.copy"));
        }
        targetRepo = createRepository(targetLocation);
        if (targetRepo == null) {
            RepositoryServerPlugin.LOGGER.error(Messages.getMessage("error.cclog.copy"));
            return null;
        }

        rootSource = original.getRoot();
        rootTarget = targetRepo.getRoot();
        RepositoryEventLog.CopyRepository.log(original.getLocation().getPath(), targetLocation);

        // Content is copied only after the target has been created and the copy has been logged.
        rootSource.copyFolderContent(rootTarget);
        return targetRepo;
    }

    /**
     * Create an new repository object.
     *
     * @param location the location of the repository to create.
     * @return the new repository.
     */
    public Repository createRepository( URI location )
    {
        Repository repo = null;

        if (location == null) {
            throw new NullPointerException("location of the repository is null");
        }
        // the delimiter is not allowed, it separates the locations in the saved configuration
        String lowerCaseLocation = location.toString().toLowerCase();
        if (lowerCaseLocation.indexOf(REPOS_DELIMITER) != -1) {
            throw new IllegalArgumentException(Messages.getMessage("error.IAE.create.chraracter", REPOS_DELIMITER));
        }

        for( Repository repository : repositories ) {
            if (lowerCaseLocation.equals(repository.getLocation().toString().toLowerCase())) {
                throw new IllegalArgumentException(Messages.getMessage("error.IAE.create.fail", lowerCaseLocation));
            }
        }

        String protocol = location.getScheme();
        if (HD_TYPE.equals(protocol)) {
            //check if no other repo of same type exists which has scope overlapping with this one
            for( Repository r : repositories ) {
                if (r.getLocation() != null && HD_TYPE.equals(r.getLocation().getScheme())) {
                    if (FileRepository.isScopeOverlapping(location, r.getLocation())) {
                        throw new IllegalArgumentException(
                                               Messages.getMessage("error.IAE.create.fail.parent", lowerCaseLocation));
                    }
                }
            }
            repo = new FileRepository(location);
            repositories.add(repo);
            RepositoryEventLog.CreateRepository.log(repo.getLocation().getPath());
        } else if (DB_TYPE.equals(protocol)) {
            repo = new DatabaseRepository(location);
            repositories.add(repo);
            RepositoryEventLog.CreateRepository.log(repo.getLocation().getPath());
        } else {
            // Only the "file" and "jdbc" schemes are accepted. A null scheme also ends up here.
            throw new IllegalArgumentException(Messages.getMessage("error.IAE.create.invalide", protocol));
        }

        return repo;
    }

    /**
     * Delete a repository and its resources.
     *
     * @param repository repository to be deleted
     * @param onlyEmpty if {@code true} delete only if repository is empty, without any folder/file.
     * @return {@code true} if delete successful
     */
    public boolean deleteRepository( Repository repository, boolean onlyEmpty )
    {
        CCFolder folder;
        if (repository == null) {
            throw new IllegalStateException(Messages.getMessage("error.ISE.delete.null"));
        }

        // The active repository can never be deleted. It must be deactivated first.
        if (activeRepository != null) {
            if (activeRepository.getLocation().equals(repository.getLocation())) {
                throw new IllegalStateException(Messages.getMessage("error.ISE.delete.active"));
            }
        }

        folder = repository.getRoot();
        // A missing root is treated as an error, not as an already deleted repository.
        if (folder == null || folder.exists() == false) {
            throw new IllegalStateException(Messages.getMessage("error.ISE.delete.notexists")); //$NON-NLS-1$
        }

        List<?> allResources = null;
        if (folder instanceof AbstractFolder) {
            // The contents are counted twice with different first arguments. Deletion of a
            // non-empty repository goes ahead only when both counts match.
            allResources = ((AbstractFolder)repository.getRoot()).getAllResources(0, true);
            if (allResources.size() != 0) {
                // the repository is not empty
                if (onlyEmpty) {
                    RepositoryServerPlugin.LOGGER.warn(Messages.getMessage("error.cclog.delete.empty"));
                    return false;
                }
                List<?> xrrs = null;
                if (folder instanceof AbstractFolder) {
                    xrrs = ((AbstractFolder)repository.getRoot()).getAllResources(2, true);
                }
                // do not attempt to delete if the second lookup does not find the same number of resources
                if (xrrs == null || xrrs.size() != allResources.size()) {
                    RepositoryServerPlugin.LOGGER.warn(Messages.getMessage("error.cclog.delete.unable"));
                    return false;
                }
            }
        } else {
            RepositoryServerPlugin.LOGGER.error(Messages.getMessage("error.cclog.delete.root"));
            return false;
        }

        // After the content is deleted, the repository is also removed from the stored list.
        if (folder.delete(true)) {
            RepositoryEventLog.DeleteRepository.log(repository.getLocation().getPath());
            removeRepository(repository.getLocation());
            return true;
        }
        RepositoryServerPlugin.LOGGER.error(Messages.getMessage("error.cclog.delete.root"));
        return false;
    }

    /**
     * Does a given repository exists.
     *
     * @param location the location.
     * @return {@code true} the repository exists.
     */
    public boolean existsRepository( URI location )
    {
        return getRepository(location) != null;
    }

    /**
     * Gets the repository stored under the location.
     *
     * @param location the location.
     * @return the stored repository. If is not stored then returns {@code null}.
     */
    public Repository getRepository( URI location )
    {
        if (location == null) {
            return null;
        }
        for( Repository repository : repositories ) {
            if (location.equals(repository.getLocation())) {
                return repository;
            }
        }
        return null;
    }

    /**
     * Gets all stored repositories.
     *
     * @return the list of stored repositories. Empty list if no repository is stored.
     */
    public List<Repository> getRepositories()
    {
        if (repositories == null) {
            repositories = new ArrayList<Repository>();
        }
        // Callers receive a copy, so changing it does not affect the stored list.
        return new ArrayList<Repository>(repositories);
    }

    /**
     * Set the repository that is active.
     *
     * @param repository the repository.
     * @return {@code true} if active repository is set.
     */
    public boolean setActiveRepository( Repository repository )
    {
        // The previous repository is remembered so that listeners receive the before and after
        // state. Its indexer is stopped before any checks run.
        Repository oldRepository = activeRepository;
        if (oldRepository != null) {
            oldRepository.stopIndexer();
        }
        try {
            // An invalid or non-plus license turns the call into a deactivation, whatever
            // repository was passed in.
            LicenseKeyInfo key = LicenseKeyInfo.getCurrent();
            if (!key.isValid()) {
                RepositoryServerPlugin.LOGGER.error(key.getErrorMessage());
                repository = null;
            }
            // do not store an active repository if no plus license exists
            if (!key.isPlus()) {
                RepositoryServerPlugin.LOGGER.error(Messages.getMessage("error.cclog.activate.noplus"));
                repository = null;
            }

            if (repository == null) {
                if (activeRepository != null) {
                    activeRepository.stopIndexer();
                    activeRepository = repository;
                }
                if (RepositoryServerPlugin.LOGGER.isDebug()) {
                    RepositoryServerPlugin.LOGGER.debug(Messages.getMessage("error.cclog.activate.deactivate"));
                }
                String path = "";
                if (oldRepository != null)
                    path = oldRepository.getLocation().getPath();
                RepositoryEventLog.DeactivateRepository.log(path);
                return false;
            }

            // Activating an unknown repository also registers it in the stored list.
            if (existsRepository(repository.getLocation()) == false) {
                repositories.add(repository);
            }
            activeRepository = repository;
            try {
                String log = activeRepository.getLocation().getPath();
                if (activeRepository instanceof DatabaseRepository) {
                    String dbPathFull = activeRepository.getLocation().toString();
                    String dbPathSimple = dbPathFull;
                    if (dbPathFull.indexOf('?') > -1) {
                        dbPathSimple = dbPathFull.substring(0, dbPathFull.indexOf('?'));
                    } else if (dbPathFull.indexOf(';') > -1) {
                        dbPathSimple = dbPathFull.substring(0, dbPathFull.indexOf(';'));
                    }
                    int iDB = dbPathFull.indexOf("database=");
                    if (iDB > -1) {
                        String db = dbPathFull.substring(iDB);
                        int iAnd = db.indexOf('&');
                        if (iAnd > -1)
                            db = db.substring(0, iAnd);
                        int iSemi = db.indexOf(';');
                        if (iSemi > -1)
                            db = db.substring(0, iSemi);
                        log = dbPathSimple + '?' + db;
                    } else
                        log = dbPathSimple;
                }
                // A failure while writing the event log must not prevent activation, so any
                // Throwable is swallowed.
                RepositoryEventLog.ChangeActiveRepository.log(log);
            } catch (Throwable t) {
                // ignore
            }

            // start the indexer only after all vetos are done
            if (allVetosDone) {
                try {
                    activeRepository.startIndexer();
                    RepositorySearchEngine.setInstance(activeRepository.getSearchEngine());
                } catch (ServiceUnavailableException e) {
                    RepositoryServerPlugin.LOGGER.info(e.getMessage());
                }
                RepositoryServerPlugin.LOGGER.info(Messages.getMessage("error.cclog.activate.location",
                                                                       activeRepository.getLocation()));
            }
            return true;
        } finally {
            fireChangeEvent(oldRepository, activeRepository);
        }
    }

    /**
     * Gets the current active repository.
     *
     * @return the current active repository. {@code null} if no active repository.
     */
    public Repository getActiveRepository()
    {
        // only report active repository if we have plus
        if (LicenseKeyInfo.getCurrent().isPlus() == false) {
            return null;
        }

        // the configuration may not have been loaded yet
        synchronized (this) {
            if (activeRepository == null) {
                String pathList = pathListConfig.get();
                if (pathList != null && pathList.length() > 0) {
                    String[] repoArray = pathList.split(Pattern.quote(REPOS_DELIMITER));
                    for( String repo : repoArray ) {
                        repo = repo.trim().toLowerCase();
                        if (repo.endsWith(URL_ACTIVE_DELIMITER + true)) {
                            // an active repository is configured, load the configuration
                            loadRepositories(pathList);
                            break;
                        }
                    }
                }
            }
        }
        return activeRepository;
    }

    /**
     * Add a repository to the stored repositories.
     *
     * @param location the location of the repository to add.
     * @return the repository stored or {@code null}.
     */
    public Repository addRepository( URI location )
    {
        if (location == null) {
            RepositoryServerPlugin.LOGGER.error(Messages.getMessage("error.cclog.add.null"));
            return null;
        }

        // An already stored location is returned as it is, without creating a new repository.
        for( Repository repo : repositories ) {
            if (repo.getLocation().equals(location)) {
                return repo;
            }
        }

        // check if file path exists
        if (HD_TYPE.equals(location.getScheme())) {
            String path = location.getPath();
            File f = new File(path);
            // A file repository is added only if its directory already exists. Unlike
            // createRepository, nothing is created here.
            if (f.exists()) {
                Repository repository = new FileRepository(location);
                // A repository whose root cannot be resolved is not stored.
                if (repository.getRoot() == null) {
                    return null;
                }
                repositories.add(repository);
                RepositoryEventLog.AddRepository.log(repository.getLocation().getPath());
                return repository;
            } else {
                RepositoryServerPlugin.LOGGER.error(Messages.getMessage("error.cclog.add.notexist", location.toString()));
            }
        } else if (DB_TYPE.equals(location.getScheme())) {
            Repository repository = new DatabaseRepository(location);
            if (repository.getRoot() == null) {
                return null;
            }
            repositories.add(repository);
            RepositoryEventLog.AddRepository.log(repository.getLocation());
            return repository;
        }

        Repository repository = null;
        return repository;
    }

    /**
     * Remove a repository from the stored repositories.<br>
     * Does only remove repository not delete the content.
     *
     * @param location the location of the repository to remove.
     * @return {@code false} if removing isn't possible.
     */
    public boolean removeRepository( URI location )
    {
        if (location == null) {
            return false;
        }
        Repository repository = getRepository(location);
        if (repository != null) {
            // Removing the active repository deactivates it first, which also fires the change
            // event.
            URI currentRepo = activeRepository == null ? null : activeRepository.getLocation();
            if (location.equals(currentRepo)) {
                setActiveRepository(null);
            }
            repositories.remove(repository);
            RepositoryEventLog.RemoveRepository.log(repository.getLocation().getPath());
            return true;
        }

        return false;
    }

    private void loadRepositories( String pathlist )
    {
        String active = null;
        // The list is rebuilt from scratch, so repositories that were added but never written to
        // the configuration are dropped here.
        repositories.clear();

        // An empty or null path list clears all repositories and deactivates the active one.
        if (pathlist == null || pathlist.length() == 0) {
            // the config is empty
            if (getActiveRepository() != null) {
                setActiveRepository(null);
            }
            if (RepositoryServerPlugin.LOGGER.isDebug()) {
                RepositoryServerPlugin.LOGGER.debug(Messages.getMessage("error.cclog.restore.notexist"));
            }
            return;
        }

        String[] pathes = pathlist.split(Pattern.quote(REPOS_DELIMITER));
        for( String current : pathes ) {
            current = current.trim(); // only white spaces
            // Entries without a ';' have no active flag and are skipped entirely.
            if (current.indexOf(URL_ACTIVE_DELIMITER) != -1) {
                // The last ';' is used because JDBC locations can themselves contain ';'. For
                // example, "jdbc:x:db;user=a;true" splits into path "jdbc:x:db;user=a" and flag
                // "true".
                int before = current.lastIndexOf(URL_ACTIVE_DELIMITER);
                String repositoryPath = current.substring(0, before);
                String activeFlap = current.substring(before + 1);
                boolean jdbcRepo = repositoryPath.startsWith(DB_TYPE);
                boolean fileRepo = repositoryPath.startsWith(HD_TYPE);
                Repository repository = null;
                // A location that cannot be built is only logged at debug level and left out, so
                // one bad entry does not stop the others from loading.
                try {
                    repository = createRepositoryFromString(repositoryPath, jdbcRepo, fileRepo);
                } catch (Throwable repoIgnore) {
                    if (RepositoryServerPlugin.LOGGER.isDebug()) {
                        RepositoryServerPlugin.LOGGER.debug(repoIgnore.getMessage());
                    }
                }
                if (repository != null) {
                    if (activeFlap.equalsIgnoreCase("true")) { //$NON-NLS-1$
                        active = repository.getLocation().toString();
                    }
                    repositories.add(repository);
                }
            }
        }
        // if active is in repository, set it
        if (active == null || active.trim().length() == 0) {
            if (activeRepository != null) {
                setActiveRepository(null);
                RepositorySearchEngine.setInstance((RepositorySearchEngine)null);
            }
            return;
        }

        Repository actRepo = null;
        try {
            Repository repos = getRepository(new URI(active));
            if (repos != null) {
                actRepo = repos;
            }

            String access = activeRepository == null ? "" : activeRepository.getLocation().toString(); //$NON-NLS-1$
            String newRepository = actRepo == null ? "" : actRepo.getLocation().toString(); //$NON-NLS-1$
            // The repository is re-activated only when its location differs from the current one.
            // This avoids restarting the indexer and firing events for an unchanged configuration.
            if (newRepository.length() > 0) {
                if (!access.equals(newRepository)) {
                    setActiveRepository(actRepo);
                }
            }
        } catch (URISyntaxException e) {
            RepositoryServerPlugin.LOGGER.debug(e);
        }
    }

    /**
     * Writes the locations of the stored repositories together with their active flag into the current
     * configuration.
     */
    public void updateRepositoryConfig()
    {
        Repository active = activeRepository;
        StringBuilder sb = new StringBuilder();
        URI currentRepo = active == null ? null : active.getLocation();
        for( int i = 0; i < repositories.size(); i++ ) {
            URI uri = repositories.get(i).getLocation();
            sb.append(uri);
            sb.append(URL_ACTIVE_DELIMITER);
            // Each entry is written as "uri;true" or "uri;false", and entries are joined by '|'.
            // For example: "file:/a;true|jdbc:x;false". loadRepositories parses this same format.
            sb.append(currentRepo == null ? String.valueOf(false) : currentRepo.equals(uri));
            if (i != repositories.size() - 1) {
                sb.append(REPOS_DELIMITER);
            }
        }
        ConfigurationManager.getInstance().getCurrent().put(ConfigKey.CCREPOSITORY_PATHLIST.getKey(), sb.toString());
    }

    private Repository createRepositoryFromString( String repositoryPath, boolean jdbc, boolean fileRepo )
    {

        AbstractRepository repository = null;
        if (repositoryPath != null) {
            repositoryPath = repositoryPath.trim();
            if (jdbc) {
                try {
                    URI uri = new URI(repositoryPath);
                    repository = new DatabaseRepository(uri);
                } catch (Throwable t) {
                    if (RepositoryServerPlugin.LOGGER.isWarning()) {
                        RepositoryServerPlugin.LOGGER.warn(t.getMessage());
                    }
                    if (RepositoryServerPlugin.LOGGER.isDebug()) {
                        RepositoryServerPlugin.LOGGER.debug(t);
                    }
                }
            } else if (fileRepo) {
                try {
                    URI uri = new URI(repositoryPath);
                    repository = new FileRepository(uri);
                } catch (Throwable t) {
                    if (RepositoryServerPlugin.LOGGER.isWarning()) {
                        RepositoryServerPlugin.LOGGER.warn(t.getMessage());
                    }
                    if (RepositoryServerPlugin.LOGGER.isDebug()) {
                        RepositoryServerPlugin.LOGGER.debug(t);
                    }
                }
            } else {
                // Paths that start with neither "jdbc" nor "file" produce a PersistenceRepository,
                // and the path itself is not used. Any failure yields null.
                try {
                    repository = new PersistenceRepository();
                } catch (Throwable t) {
                    if (RepositoryServerPlugin.LOGGER.isWarning()) {
                        RepositoryServerPlugin.LOGGER.warn(t.getMessage());
                    }
                    if (RepositoryServerPlugin.LOGGER.isDebug()) {
                        RepositoryServerPlugin.LOGGER.debug(t);
                    }
                }
            }
        }
        return repository;
    }

    /**
     * Clears the repository configuration.
     */
    public void clearConfig()
    {
        // The configuration is emptied before deactivating, so a later lazy load in
        // getActiveRepository finds nothing to restore.
        ConfigurationManager.getInstance().getCurrent().put(ConfigKey.CCREPOSITORY_PATHLIST.getKey(), ""); //$NON-NLS-1$
        setActiveRepository(null);
        repositories.clear();
    }

    /**
     * Adds a change {@link RepositoryChangeListener}.
     *
     * @param listener to inform if the active repository is changed.
     */
    public void addRepositoryChangeListener( RepositoryChangeListener listener )
    {
        if (listener != null) {
            changeListeners.add(listener);
        }
    }

    /**
     * Removes a change {@link RepositoryChangeListener}.
     *
     * @param listener to remove.
     */
    public void removeRepositoryChangeListener( RepositoryChangeListener listener )
    {
        if (listener != null) {
            changeListeners.remove(listener);
        }
    }

    /**
     * Repositories are compared by identity. The event is "activated" when there was no previous
     * repository, "removed" when there is no new one, and "changed" otherwise.
     */
    private void fireChangeEvent( Repository oldRepository, Repository newRepository )
    {
        if (oldRepository == newRepository) {
            // nothing has really changed
            return;
        }

        RepositoryChangeListener.EventType eventType;
        if (oldRepository == null) {
            eventType = RepositoryChangeListener.EventType.activated;
        } else if (newRepository == null) {
            eventType = RepositoryChangeListener.EventType.removed;
        } else {
            eventType = RepositoryChangeListener.EventType.changed;
        }
        if (changeListeners.size() > 0) {
            for( RepositoryChangeListener listener : changeListeners ) {
                listener.repositoryChanged(eventType, newRepository);
            }
        }
    }

    /**
     * Signals that all vetos are done, so the indexer of the active repository can be started.
     */
    public void signalAllVetosDone()
    {
        // The flag is static, so it applies to every instance. A repository activated before this
        // call gets its indexer started here.
        allVetosDone = true;
        if (activeRepository != null) {
            activeRepository.startIndexer();
        }
    }

    /**
     * calling this method will disable the repo indexing by setting allVetosDone to false. It will not stop an
     * indexer that is already running.
     */
    public static void disableRepoIndexing()
    {
        // Only later activations are affected by this.
        allVetosDone = false;
    }
}
