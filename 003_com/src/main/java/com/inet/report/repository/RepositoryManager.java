package com.inet.report.repository;

import com.inet.report.BaseUtils;
import com.inet.report.ConfigurationState;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationChangeEvent;
import com.inet.report.config.ConfigurationChangeListener;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.repository.db.DbFolder;
import com.inet.report.repository.db.DbRepository;
import com.inet.report.repository.filesystem.FileRepository;
import com.inet.report.repository.filesystem.LocalFolder;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.permission.ConfigPermissionContext;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.permission.PermissionContext;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * The manager of the configured repositories. The implementation contains
 * additional helper methods to define repositories and their roots.
 */
public class RepositoryManager implements ConfigurationChangeListener
{
    /**
     * The protocol specifier for HD repositories.
     */
    public static final String HD_TYPE = "file";

    /**
     * The protocol specifier for DB repositories.
     */
    public static final String DB_TYPE = "jdbc";

    /**
     * This is a constant for empty path.
     */
    protected static final String EMPTY_PATH = "";

    /**
     * The last update of the configuration search paths, list.
     */
    private String lastPathList = EMPTY_PATH;

    /**
     * The last update of the configuration permissions.
     */
    private String lastPermission = EMPTY_PATH;

    /**
     * The list of available repositories.
     */
    private ArrayList<Repository> repositories = new ArrayList<Repository>();

    /**
     * This variable holds the currently used repository.
     */
    private Repository activeRepository;

    /**
     * This implementation is a singleton and this class variable holds the
     * instance.
     */
    private static RepositoryManager instance = new RepositoryManager();

    private Set<RepositoryListener> listeners = new HashSet<RepositoryListener>();

    /**
     * The constructor of the class RepositoryManager. This is a singelton and
     * the constructor is package private.
     */
    RepositoryManager()
    {
        // The repository protocol is registered before the configuration is read, so repository
        // URIs found in the saved path list can be resolved.
        BaseUtils.registerRepositoryProtocol();
        // The static initializer has already assigned the singleton, so later instances built
        // directly do not replace it; only setInstance does.
        if (instance == null)
        {
            instance = this;
        }
        loadConfiguration();
        // The listener is added after the first load, so configuration changes reach this instance
        // only once its list is filled.
        ConfigurationManager.getInstance().addConfigurationChangeListener(this);
    }

    /**
     * This method returns the defined RepositoryManager.
     *
     * @return return the instance of the RepositoryManager
     */
    public static RepositoryManager getInstance()
    {
        return instance;
    }

    /**
     * This method sets the instance variable.
     *
     * @param newInstance the new instance
     */
    static void setInstance(RepositoryManager newInstance)
    {
        instance = newInstance;
    }

    /**
     * Copies a repository. If the target repository does not exist it will be
     * created. The source repository will remain intact and unchanged - that
     * also means that the copy process overwrites existing resources in the
     * target repository.
     *
     * @param source source repository
     * @param target the target location
     * @return the successful copied target repository or NULL in case of an
     *         error
     */
    public Repository copy(Repository source, URI target)
    {
        if (source == null)
        {
            throw new NullPointerException(Messages.getMsg("error.NPE.copy.source")); //$NON-NLS-1$
        }

        if (target == null)
        {
            throw new NullPointerException(Messages.getMsg("error.NPE.copy.target")); //$NON-NLS-1$
        }

        // Test whether the target repository is the same as the source
        // repository
        if ((source.getUri().toString()).equals(target.toString()))
        {
            throw new IllegalArgumentException(Messages.getMsg("error.IAE.copy")); //$NON-NLS-1$
        }

        // The target is created and added to the repository list before any content is copied; if
        // the copy below throws, the new repository stays registered.
        Repository target_repository = create(target);
        if (target_repository == null)
        {
            BaseUtils.error(Messages.getMsg("error.cclog.copy"));
            return null;
        }

        String scheme_source = source.getUri().getScheme();
        String scheme_target = target.getScheme();
        // Copying works only between two repositories of the same scheme; mixed file and jdbc
        // pairs end in the IllegalArgumentException below.
        if (HD_TYPE.equals(scheme_source) && HD_TYPE.equals(scheme_target))
        {
            // The cast relies on a "file" scheme source always being a FileRepository.
            FileRepository fileRep = (FileRepository)source;
            Folder source_folder = fileRep.getRootFolder();
            Folder target_folder = LocalFolder.create(target, null, new ConfigPermissionContext(), fileRep);
            source_folder.isSubfolderOf(target_folder);
        }
        else if (DB_TYPE.equals(scheme_source) && DB_TYPE.equals(scheme_target))
        {
            DbRepository dbRep = (DbRepository)source;
            Folder source_folder = dbRep.getRootFolder();
            Folder target_folder = DbFolder.create(dbRep.getConnection(), target, null, new ConfigPermissionContext(),
                    dbRep);
            source_folder.isSubfolderOf(target_folder);
        }
        else
        {
            throw new IllegalArgumentException(Messages.getFormattedMsg("error.IAE.scheme", scheme_source, //$NON-NLS-1$
                    scheme_target));
        }
        return target_repository;
    }

    /**
     * The method to create a repository instance. The repository is added to
     * the list of repositories but not activated.
     *
     * @param uri the location of the repository that should be created
     * @return the successful created repository or NULL in case of an error
     */
    public Repository create(URI uri)
    {
        if (uri == null)
        {
            throw new NullPointerException("location of the repository is null");
        }
        // The comparison is case-insensitive, so two URIs differing only in case count as the same
        // repository.
        String path = uri.toString().toLowerCase();
        // A '|' is rejected because the saved path list uses '|' to separate entries; such a URI
        // would split into two entries when reloaded.
        if (path.indexOf("|") != -1)
        {
            throw new IllegalArgumentException(Messages.getMsg("error.IAE.create.chraracter", "|"));
        }
        // Test whether the repository exists
        for (Repository r : repositories)
        {
            String temp_path = r.getUri().toString().toLowerCase();
            if (PathUtils.isSamePath(path, temp_path))
            {
                throw new IllegalArgumentException(Messages.getMsg("error.IAE.create.fail", path));
            }
        }

        String scheme = uri.getScheme();
        if (HD_TYPE.equals(scheme))
        {
            // test whether the repository is part of an other repository
            for (Repository r : repositories)
            {
                Folder testRoot = r.getRootFolder();
                if (FileRepository.isUnderRoot(uri, testRoot))
                {
                    throw new IllegalArgumentException(Messages.getMsg("error.IAE.create.fail.parent", path));
                }
            }

            FileRepository fileRep = new FileRepository(uri);
            repositories.add(fileRep);

            return fileRep;
        }

        if (DB_TYPE.equals(scheme))
        {
            DbRepository dbRep = new DbRepository(uri);
            repositories.add(dbRep);

            return dbRep;
        }

        // Any scheme other than "file" or "jdbc", including a null scheme, is rejected.
        throw new IllegalArgumentException(Messages.getMsg("error.IAE.create.invalide", scheme));
    }

    /**
     * Delete the repository including the root itself. If the repository
     * contains resources the "required empty" paramater may be set. Only empty
     * repositories can be deleted then. However, the empty repository may still
     * contain hidden resources that are not removed. If the repository is empty
     * it can be deleted although the parameter may be set to FALSE. If the
     * repository contains resources and the "required empty" parameter is set
     * to FALSE all resources are removed.
     *
     * @param repository the repository that should be removed
     * @param requiredEmpty the required empty parameter to test for repositories
     *            with resources
     * @return TRUE if the repository root and the resources are deleted else it
     *         is FALSE
     */
    public boolean delete(Repository repository, boolean requiredEmpty)
    {
        if (repository == null)
        {
            throw new IllegalStateException(Messages.getMsg("error.ISE.delete.null")); //$NON-NLS-1$
        }

        Folder root = repository.getRootFolder();
        // The root is fetched before the existence check and used for the final delete.
        if (!repository.exists())
        {
            throw new IllegalStateException(Messages.getMsg("error.ISE.delete.notexists")); //$NON-NLS-1$
        }

        // Get all resources contained in the repository
        Folder roots = repository.getRootFolder();
        List result;
        if (roots instanceof LocalFolder)
        {
            // The first listing, with a depth of 1024, counts all resources; the second, with
            // depth 2, must find the same number. If content sits deeper than two levels the
            // delete is refused, even with requiredEmpty false.
            result = ((LocalFolder)repository.getRootFolder()).listResources(1024, true);
        }
        else if (roots instanceof DbFolder)
        {
            result = ((DbFolder)repository.getRootFolder()).listResources(1024, true);
        }
        else
        {
            BaseUtils.error(Messages.getMsg("error.cclog.delete.root"));
            return false;
        }

        if (result.size() != 0)
        {
            if (requiredEmpty)
            {
                BaseUtils.warning(Messages.getMsg("error.cclog.delete.empty"));
                return false;
            }

            List items = null;
            if (roots instanceof LocalFolder)
            {
                items = ((LocalFolder)repository.getRootFolder()).listResources(2, true);
            }
            else if (roots instanceof DbFolder)
            {
                items = ((DbFolder)repository.getRootFolder()).listResources(2, true);
            }

            // A root folder of neither known type leaves items null, which also refuses the
            // delete.
            if (items == null || items.size() != result.size())
            {
                BaseUtils.warning(Messages.getMsg("error.cclog.delete.unable"));
                return false;
            }
        }
        // delete the root including its content
        if (root.delete(true) == true)
        {
            return true;
        }

        BaseUtils.error(Messages.getMsg("error.cclog.delete.root"));
        return false;
    }

    /**
     * This method returns true if the repository given by the URI is already
     * used.
     *
     * @param uri the location of the repository to test for
     * @return TRUE if the repository is already used else FALSE
     */
    public boolean contains(URI uri)
    {
        return find(uri) != null;
    }

    /**
     * This method returns the repository that lies under the given URI.
     *
     * @param uri the location of the searched repository
     * @return return the repository matches the given URI else it is NULL
     */
    public Repository find(URI uri)
    {
        Iterator<Repository> iter = repositories.iterator();
        while (iter.hasNext())
        {
            Repository repository = iter.next();
            String currentPath = repository.getUri().toString();
            // Matching goes through PathUtils.isSamePath rather than URI equality, so it agrees
            // with create and indexOf. A null uri throws NullPointerException here.
            if (PathUtils.isSamePath(uri.toString(), currentPath))
            {
                return repository;
            }
        }
        return null;
    }

    /**
     * This method returns the list of all available repositories.
     *
     * @return the list of all repositories
     */
    @SuppressWarnings("unchecked")
    public List<Repository> getRepositories()
    {
        if (repositories == null)
        {
            repositories = new ArrayList<Repository>();
        }
        // A shallow copy is returned, so callers can change the list without changing the managed
        // repositories.
        return (ArrayList<Repository>)repositories.clone();
    }

    /**
     * This method returns a list with all repositories the given root contains.
     * The root must be of "file" or "jdbc" type. The type is specified by the
     * scheme parameter of the URI definition. This method only list the
     * children of the given location, however the child repositories may
     * contain sub repositories which in terurn must be part of the returned
     * listif they match the child of the defined parent location.
     *
     * @param root the root location URI
     * @return a list of all repositories return all matching repositories
     */
    public List<Repository> list(URI root)
    {
        if (root == null)
        {
            throw new NullPointerException(Messages.getMsg("error.NPE.list.root.null"));
        }
        List<Repository> ret = new ArrayList<Repository>();

        String type = root.getScheme();
        if (HD_TYPE.equals(type))
        {
            File rootFile = new File(root);
            if (!rootFile.isDirectory())
            {
                throw new IllegalStateException(Messages.getMsg("error.ISE.list.noroot"));
            }

            // If the root itself holds a hidden folder it is treated as one repository and its
            // children are not scanned.
            if (isRepositoryDirectory(rootFile))
            {
                // root possible root maybe a repository itself
                try
                {
                    FileRepository fileRep = new FileRepository(root);
                    if (fileRep.exists())
                    {
                        ret.add(fileRep);
                    }
                }
                catch (Throwable ex)
                {
                    BaseUtils.printStackTrace(ex);
                }
            }
            else
            {
                // The root is an parent folder of a repository.
                // Test every child folder whether it is a repository and add it
                // to the list
                String[] files = rootFile.list();
                for (int i = 0; i < files.length; i++)
                {
                    File file = new File(rootFile, files[i]);
                    if (file.isDirectory() && isRepositoryDirectory(file))
                    {
                        // A child that fails to open is logged and skipped, so one broken folder
                        // does not hide the rest.
                        try
                        {
                            URI repositoryURI = file.toURI();
                            FileRepository fileRep = new FileRepository(repositoryURI);
                            if (fileRep.exists())
                            {
                                ret.add(fileRep);
                            }
                        }
                        catch (Throwable ex)
                        {
                            BaseUtils.printStackTrace(ex);
                        }
                    }
                }
            }
        }
        else if (DB_TYPE.equals(type))
        {
            // For "jdbc" roots only an error is logged and an empty list is returned; other
            // schemes also give an empty list.
            BaseUtils.error(Messages.getMsg("error.cclog.list.impl"));
        }

        return ret;
    }

    /**
     * Activates a repository. If the repository is activateded it is important
     * to refresh the repository if the repository is used for the first time.
     * For the case the repository should be deaktivated NULL is used. A repository
     * is just activated if the license is valid and not expired. A repository
     * that is not yet part of the list of available repositories is added.
     *
     * @param rep the Repository to activate
     * @return True if the repository could be set active successfully or False
     *         if:<br>
     *         - the license is not valid or expired<br>
     *         - the repository is null
     */
    public boolean activate(Repository rep)
    {
        // The old value is kept so the finally block can notify listeners of every real change,
        // including forced deactivation.
        Repository oldRepository = activeRepository;
        try
        {
            // Only a valid license can activate repositories.
            if (!ConfigurationState.isPlus())
            {
                BaseUtils.error(Messages.getMsg("error.cclog.activate.noplus"));
                rep = null;
            }

            // Either licence check turns the call into a deactivation, even when a repository is
            // passed.
            if (ConfigurationState.isExpired((short)0))
            {
                BaseUtils.error(Messages.getMsg("error.cclog.activate.expired"));
                rep = null;
            }

            if (rep == null)
            {
                if (activeRepository != null)
                {
                    activeRepository.reset();
                }

                activeRepository = rep;
                BaseUtils.debug(Messages.getMsg("error.cclog.activate.deactivate"));
                return false;
            }

            // An unknown repository is added to the list before it is activated, so remove and
            // saveConfiguration can find it.
            if (!contains(rep.getUri()))
            {
                repositories.add(rep);
            }

            if (activeRepository != null)
            {
                activeRepository.reset();
            }

            activeRepository = rep;
            // Refresh runs only after the old repository has been reset and the new one assigned.
            activeRepository.refresh();
            BaseUtils.info(Messages.getMsg("error.cclog.activate.location", activeRepository.getUri()));
            return true;
        }
        finally
        {
            notifyListeners(oldRepository, activeRepository);
        }
    }

    /**
     * This method returns the currently defined active repository.
     *
     * @return the currently active repository or null if not defined a active
     *         repository is defined
     */
    public Repository getActive()
    {
        // Without a valid, unexpired licence null is returned while activeRepository is left
        // unchanged.
        if (!ConfigurationState.isPlus() || ConfigurationState.isExpired((short)0))
        {
            return null;
        }

        synchronized (this)
        {
            // self healing routine to load active path if it is not loaded
            if (activeRepository == null && lastPathList != null && lastPathList.length() > 0)
            {
                String[] paths = lastPathList.split(Pattern.quote("|"));
                for (int i = 0; i < paths.length; i++)
                {
                    String p = paths[i].trim();
                    if (p.toLowerCase().endsWith(";true"))
                    {
                        loadConfiguration();
                        break;
                    }
                }
            }
        }

        // refresh the repository if no index thread is running
        if (activeRepository != null)
        {
            // Refresh is skipped while an index thread is running, so it does not clash with the
            // current indexing.
            Thread t = activeRepository.getIndexThread();
            if (t == null || t.isAlive() == false)
            {
                activeRepository.refresh();
            }
        }

        return activeRepository;
    }

    /**
     * This method adds a new repository to the list of repositories. However,
     * the added repository is not automatically set, or saved as active.
     * Only one new repository can be added per call.
     *
     * @param rootDir the root directory of the new repository
     * @return the new added or already known repository, or null in case of
     *         an error
     */
    public Repository add(URI rootDir)
    {
        if (rootDir == null)
        {
            BaseUtils.error(Messages.getMsg("error.cclog.add.null"));
            return null;
        }
        // find the repository in the list
        for (Repository r : repositories)
        {
            // Unlike create and find, this lookup uses exact URI equality, so a path differing in
            // case or form adds a second entry.
            if (r.getUri().equals(rootDir))
            {
                return r;
            }
        }

        // if not yet found
        if (HD_TYPE.equals(rootDir.getScheme()))
        {
            String path = rootDir.getPath();
            // Only the path part of the URI is checked on disk.
            File f = new File(path);

            if (f.exists())
            {
                Repository rto = new FileRepository(rootDir);
                if (rto.getRootFolder() == null)
                {
                    return null;
                }
                repositories.add(rto);

                return rto;
            }

            BaseUtils.error(Messages.getMsg("error.cclog.add.notexist", rootDir.toString()));
        }
        else if (DB_TYPE.equals(rootDir.getScheme()))
        {
            Repository rto = new DbRepository(rootDir);
            if (rto.getRootFolder() == null)
            {
                return null;
            }
            repositories.add(rto);

            return rto;
        }

        return null;
    }

    /**
     * Removes the location from valid repositories.
     *
     * @param location the URI to remove
     * @return true if repository at given location was found
     */
    public boolean remove(URI location)
    {
        if (location == null)
        {
            return false;
        }

        int idx = indexOf(location);
        if (idx != -1)
        {
            // check whether the repository is the active one
            boolean isActive = activeRepository != null ? indexOf(activeRepository.getUri()) == idx : false;
            if (isActive)
            {
                activate(null);
            }
            repositories.remove(idx);
            return true;
        }
        return false;
    }

    /**
     * This method load the repositories from the current configuration.
     */
    private void loadConfiguration()
    {
        Configuration conf = ConfigurationManager.getInstance().getCurrent();
        String activePath = null;
        String paths = conf.get("ccrepository.pathlist", EMPTY_PATH);
        // The raw string is kept so applyConfiguration can skip reloads when the path list is
        // unchanged.
        lastPathList = paths;
        // The list is rebuilt from scratch; repositories added at runtime and never saved are
        // dropped here.
        repositories.clear();

        if (paths == null || paths.length() == 0)
        {
            if (getActive() != null)
            {
                activate(null);
            }

            BaseUtils.debug(Messages.getMsg("error.cclog.restore.notexist"));
            return;
        }

        // Each entry has the form "uri;flag" with entries separated by '|', as written by
        // saveConfiguration, for example "file:/a;false|jdbc:x;true". Entries without ';' are
        // ignored.
        StringTokenizer tokenizer = new StringTokenizer(paths, "|");
        while (tokenizer.hasMoreTokens()) // and get the paths successively
        {
            String aktPath = tokenizer.nextToken().trim();
            if (aktPath.indexOf(";") != -1)
            {
                // The last ';' is used, so the URI itself may contain semicolons.
                int idx = aktPath.lastIndexOf(";");
                String path = aktPath.substring(0, idx);
                if (aktPath.substring(idx + 1).equalsIgnoreCase("true"))
                {
                    // If several entries are flagged true, the last one wins.
                    activePath = path;
                }
                boolean isJDBC = false;
                if (path.startsWith("jdbc"))
                {
                    isJDBC = true;
                }
                Repository r = null;
                try
                {
                    r = createRepository(path, isJDBC);
                }
                catch (Throwable t)
                {
                    if (BaseUtils.isDebug())
                    {
                        BaseUtils.debug(t.getMessage());
                    }
                }
                if (r != null)
                {
                    repositories.add(r);
                }
            }
        }

        // When nothing is flagged active and nothing is active, the else branch runs with a null
        // activePath and ends up calling activate(null) only if the locations differ.
        if (((activePath == null) || (activePath.trim().length() == 0)) && getActive() != null)
        {
            // no active path configured, deactivate the current one
            activate(null);
        }
        else
        {
            Iterator<Repository> iterator = repositories.iterator();
            Repository active = null;
            while (iterator.hasNext()) // check, if active path is in repository
            {
                Repository r = (Repository)iterator.next();
                if (PathUtils.isSamePath(r.getUri().toString(), activePath))
                {
                    active = r;
                }
            }

            String location = activeRepository == null ? null : activeRepository.getUri().toString();
            // set the active folder to the new one
            String rPath = active == null ? null : active.getUri().toString();
            // The repository is activated again only if its location changed, which avoids a
            // needless reset and refresh and a listener event.
            if (!PathUtils.isSamePath(rPath, location)) // new active folder?
            {
                activate(active); // set new active folder
            }
        }
    }

    /**
     * This method returns the index of the given location in the repository
     * list.
     *
     * @param location the location to find
     * @return the index of the repository with given location or -1
     */
    private int indexOf(URI location)
    {
        // A null location throws NullPointerException; remove checks for null before calling this.
        String key = location.toString();

        for (int i = 0; i < repositories.size(); i++)
        {
            String activeFolderPath = ((Repository)repositories.get(i)).getUri().toString();
            if (PathUtils.isSamePath(key, activeFolderPath))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * This method stores current repository list to the configuration.
     */
    protected void saveConfiguration()
    {
        StringBuilder str = new StringBuilder();
        String activePath = activeRepository == null ? null : activeRepository.getUri().toString();
        for (int i = 0; i < repositories.size(); i++)
        {
            String path_name = ((Repository)repositories.get(i)).getUri().toString();

            str.append(path_name);
            str.append(";"); //$NON-NLS-1$

            // Each entry is written as "uri;true" or "uri;false", matching what loadConfiguration
            // parses.
            str.append((PathUtils.isSamePath(path_name, activePath)) ? "true" : "false");
            if (i != repositories.size() - 1) // separate all but the last entry
            {
                str.append("|"); //$NON-NLS-1$
            }
        }
        ConfigurationManager.getInstance().getCurrent().put("ccrepository.pathlist", str.toString());
        // Updating lastPathList stops the change event from this put from reloading the list
        // again.
        lastPathList = str.toString();
    }

    /**
     * This method considers whether the first parameter String represents a
     * path and creates a repository even if the repository was not tested for
     * existence.
     *
     * @param path a String containing the path
     * @param isJDBCRepository a boolean indicated that a DB should be created
     * @return the created Repository or null
     */
    private Repository createRepository(String path, boolean isJDBCRepository)
    {
        Repository repository = null;
        // A null path or a failed URI parse gives null, which loadConfiguration skips.
        if (path != null)
        {
            path = path.trim();
            if (isJDBCRepository == true)
            {
                try
                {
                    URI uri = new URI(path);
                    repository = new DbRepository(uri);
                }
                catch (Throwable t)
                {
                    if (BaseUtils.isWarn())
                    {
                        BaseUtils.warning(t.getMessage());
                    }
                    if (BaseUtils.isParanoid())
                    {
                        BaseUtils.paranoid(t);
                    }
                }
            }
            else
            {
                try
                {
                    repository = FileRepository.create(new URI(path));
                }
                catch (Throwable t)
                {
                    if (BaseUtils.isWarn())
                    {
                        BaseUtils.warning(t.getMessage());
                    }
                    if (BaseUtils.isParanoid())
                    {
                        BaseUtils.paranoid(t);
                    }
                }
            }
        }
        return repository;
    }

    /**
     * This method resets the repository configuration and the active
     * repository.
     */
    public void clear()
    {
        // The configuration is emptied first; the following activate(null) notifies listeners
        // before the in-memory list is cleared.
        ConfigurationManager.getInstance().getCurrent().put("ccrepository.pathlist", EMPTY_PATH);
        activate(null);
        repositories.clear();
    }

    /**
     * Callback method for ConfigurationChangelisteners.
     *
     * @param e The event to react on.
     */
    public void configurationChanged(ConfigurationChangeEvent e)
    {
        try
        {
            if (e.isCurrentConfiguration())
            {
                // is the current main configuration the changed configuration
                switch(e.getType())
                {
                    // Only event types 0 and 2 reload the configuration and drop the cached
                    // permission properties; all others are ignored.
                    case 0:
                    case 2:
                    {
                        applyConfiguration(ConfigurationManager.getInstance().get(e.getChangedConfigurationScope(),
                                e.getChangedConfigurationName()));
                        if (activeRepository != null)
                        {
                            // remove the properties cached in the context
                            PermissionContext context = activeRepository.getPermissionManager();
                            if (context != null)
                            {
                                context.setProperties(null);
                            }

                            Folder root = activeRepository.getRootFolder();
                            if (root != null)
                            {
                                FolderPermissions permissions = root.getPermissionSet();
                                if (permissions != null)
                                {
                                    context = permissions.getContext();
                                    if (context != null)
                                    {
                                        context.setProperties(null);
                                    }
                                }
                            }
                        }
                    }
                    break;
                    default:
                }
            }
        }
        catch (Throwable t)
        {
            BaseUtils.printStackTrace(t);
        }
    }

    /**
     * This method applies the given configuration. The repositories are
     * reloaded if the path list changed and the cached permissions are reset
     * if the permission setting changed.
     *
     * @param config the configuration that changed
     */
    public void applyConfiguration(Configuration config)
    {
        if (config == null)
        {
            return;
        }
        synchronized (this)
        {
            String value = config.get("ccrepository.pathlist", EMPTY_PATH);
            // The configuration is reloaded only when the path list differs from the last loaded
            // or saved value.
            if ((value == null) && (lastPathList != null))
            {
                loadConfiguration();
            }
            else if ((value != null) && (lastPathList == null))
            {
                loadConfiguration();
            }
            else
            {
                // both values are not null
                if (value != null && !value.equals(lastPathList))
                {
                    loadConfiguration();
                }
            }
        }

        String permission = config.get("permission", EMPTY_PATH);
        // This compares references, not contents, so a new but equal string still clears the
        // cached URL permissions.
        if (permission != lastPermission)
        {
            if (activeRepository != null)
            {
                // remove the properties cached in the context,
                // but don't do this if it is not necessary
                PermissionContext context = activeRepository.getPermissionManager();
                if (context != null)
                {
                    context.setUrlPermissions(null);
                }

                Folder root = activeRepository.getRootFolder();
                if (root != null)
                {
                    FolderPermissions permissions = root.getPermissionSet();
                    if (permissions != null)
                    {
                        context = permissions.getContext();
                        if (context != null)
                        {
                            context.setUrlPermissions(null);
                        }
                    }
                }
            }
            lastPermission = permission;
        }
    }

    /**
     * Returns the index creating thread object, if available.
     *
     * @return the index creating thread object if one is up.
     */
    public Thread getActiveThread()
    {
        if (activeRepository == null)
        {
            return null;
        }

        return activeRepository.getIndexThread();
    }

    /**
     * This method tests if this directory is root of a repository.
     *
     * @param dir the directory File to check
     * @return true if the directory is repository else false
     */
    private boolean isRepositoryDirectory(File dir)
    {
        // a directory is a repository if it holds at least a hidden folder
        File[] hidden = dir.listFiles(LocalFolder.hiddenFolderFilter);
        // listFiles returns null if the path is not a readable directory, and that counts as not a
        // repository.
        if (hidden == null || hidden.length == 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Adds a repository listener.
     *
     * @param listener The listener.
     */
    public void addListener(RepositoryListener listener)
    {
        if (listener != null)
        {
            listeners.add(listener);
        }
    }

    /**
     * Removes a repository from the listeners.
     *
     * @param listener The listener.
     */
    public void removeListener(RepositoryListener listener)
    {
        if (listener != null)
        {
            listeners.remove(listener);
        }
    }

    /**
     * Notify all listeners that a repository was activated, changed or removed.
     *
     * @param oldRep the previously active repository
     * @param newRep the now active repository
     */
    private void notifyListeners(Repository oldRep, Repository newRep)
    {
        // No event is sent when the active reference is unchanged, such as a second deactivation.
        if (oldRep == newRep)
        {
            return;
        }

        RepositoryListener.RepositoryChangeType type;
        // The event type follows the old and new values: from null means activated, to null means
        // removed, and otherwise changed. The new repository is passed, so it is null for
        // "removed".
        if (oldRep == null)
        {
            type = RepositoryListener.RepositoryChangeType.activated;
        }
        else if (newRep == null)
        {
            type = RepositoryListener.RepositoryChangeType.removed;
        }
        else
        {
            type = RepositoryListener.RepositoryChangeType.changed;
        }

        if (listeners.size() > 0)
        {
            Iterator<RepositoryListener> iter = listeners.iterator();
            while (iter.hasNext())
            {
                iter.next().repositoryChanged(type, newRep);
            }
        }
    }
}
