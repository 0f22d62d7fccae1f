/*
 * Implements a repository whose folder tree lives in database tables reached through a
 * RepositoryConnection. Most public operations first call initialize, which lazily creates the
 * tables and the root folder row with its default permissions, so the root folder stays null until
 * that succeeds. Folder copy and move both run through transferFolder, which recreates the folder
 * in the target, transfers its resources one by one, clones the permission set and then recurses
 * into the subfolders. A background Indexer thread started by refresh keeps a search index
 * current: the repository listens on the root folder and forwards resource and folder events to
 * the indexer, and searchResources maps indexed paths back to resources.
 */
package com.inet.report.repository.db;

import com.inet.report.BaseUtils;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.permissions.ReportPermissionsXml;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.repository.BaseResource;
import com.inet.report.repository.Folder;
import com.inet.report.repository.FolderEvent;
import com.inet.report.repository.Indexer;
import com.inet.report.repository.PathUtils;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositorySearcher;
import com.inet.report.repository.Resource2;
import com.inet.report.repository.ResourceEvent;
import com.inet.report.repository.ResourceListener;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.permission.ConfigPermissionContext;
import com.inet.report.repository.permission.DatabaseFolderPermissions;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.permission.PermissionContext;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A repository that stores its folders and resources in a database.
 */
public class DbRepository implements ResourceListener, Repository {

    /**
     * Built from the URI in the constructor; initialize and reset close it after use, and
     * removeFolder compares folders against it.
     */
    private RepositoryConnection connection;

    /**
     * Null until initialize has built the tables and found or inserted the root row; any failure
     * there leaves it null, so the next call tries again.
     */
    private DbFolder rootFolder;

    /**
     * Decides whether access checks run; when isEnabled is false most checks are skipped and the
     * root is given unrestricted permissions.
     */
    private PermissionContext permissions;

    /**
     * Created in the constructor but only started by refresh; it receives the change events passed
     * on by resourceChanged and folderChanged.
     */
    private Indexer indexer;

    /**
     * Created lazily by searchResources or replaced by refresh, each time over the same indexer.
     */
    private RepositorySearcher searcher;

    /**
     * Null until refresh starts a ReportThread; reset waits for it to finish.
     */
    private Thread indexerThread;

    /**
     * The name for the root folder.
     */
    public static final String ROOT_NAME = "repository";

    /**
     * Create a new repository
     *
     * @param uri the URI, must not be {@code null}
     */
    public DbRepository(URI uri) {
        this(uri, new ConfigPermissionContext());
    }

    /**
     * Create a new repository
     *
     * @param uri   the URI, must not be {@code null}
     * @param perms the permissions
     */
    public DbRepository(URI uri, PermissionContext perms) {
        // A null URI is rejected at once with a localized message, before any connection object is
        // built.
        if(uri == null) {
            throw new NullPointerException(Messages.getMsg("error.NPE.repo.null"));
        }

        this.connection = new RepositoryConnection(uri);
        this.permissions = perms;

        // The indexer only gets a back reference here; no indexing thread runs until refresh is
        // called.
        indexer = new Indexer(this);
    }

    /**
     * Synchronized so that concurrent first calls create the tables and the root row only once;
     * once rootFolder is set the method does nothing.
     */
    private synchronized void initialize() {
        if (rootFolder == null) {

            try {
                // If the tables can't be built the method returns with rootFolder still null, so
                // exists reports false and each later call tries again.
                connection.createTables();
            } catch (IllegalStateException ex) {
                //we can not build up so we do not set the root
                return;
            }


            // A folder with no parent and no name stands for the root; exists tells whether its
            // row is already in the table.
            rootFolder = DbFolder.create(connection, null, null, permissions, this);

            if (!rootFolder.exists()) { // try to create the root folder

                PreparedStatement pst = null;
                try {
                    synchronized (connection) {
                        // Inserts the root row with FOLDERID 1 and PARENTID 0 and the name as
                        // UTF-8 bytes; holding the connection's lock keeps other statements on it
                        // from running between the insert and the id reload.
                        pst = connection.prepareStatement(
                                    "INSERT INTO TBLFOLDER(FOLDERID,PARENTID,NAME) VALUES (?,?,?)");
                        pst.setInt(1, 1);
                        pst.setInt(2, 0);
                        try {
                            pst.setBytes(3, ROOT_NAME.getBytes("UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            //this exception will never be thrown
                            pst.setBytes(3, ROOT_NAME.getBytes());
                        }
                        pst.executeUpdate();
                        // Reloads the id so the in-memory root matches the row just written.
                        rootFolder.loadFolderId();
                    }
                } catch (SQLException e) {
                    BaseUtils.printStackTrace(e);
                    // Resetting the root on a failed insert lets a later call retry instead of
                    // keeping a root without a row; the caller sees an IllegalArgumentException.
                    rootFolder = null;
                    throw new IllegalArgumentException(e);
                } finally {
                    try {
                        if (pst != null) {
                            // Errors while closing are ignored; only the outcome of the insert
                            // matters.
                            pst.close();
                        }
                    } catch (Exception e) {
                        // ignore exception here, only check for the result
                    }
                }

                //the default permissions of the root folder
                if (permissions.isEnabled()) {
                    // With permissions on, the root gets mask 4 for every user and, when a web
                    // user is known, mask 7 for that user.
                    FolderPermissions perm = DatabaseFolderPermissions.create(rootFolder, permissions);
                    perm.addPermission(4, "*", "*", false);

                    //set access for the current web user
                    WebUserInfo webUser = permissions.getWebUserInfo();
                    if (webUser != null) {
                        perm.addPermission(7, "*", webUser.getWebUserName(), false);
                    }
                    rootFolder.setPermission(perm);
                } else {
                    // Without permissions, the root gets the unrestricted access value for every
                    // user.
                    FolderPermissions perms2 = DatabaseFolderPermissions.create(rootFolder, permissions);
                    perms2.addPermission(FolderPermissions.UNRESTRICTED.getAccess("*"), "*", "*", false);
                    rootFolder.setPermission(perms2);
                }
                try {
                    // A failure to save the permission set is only logged; the root folder stays
                    // in place.
                    rootFolder.getPermissionSet().save(null);
                } catch (Exception e) {
                    BaseUtils.error(Messages.getMsg("error.cclog.repo.permission",e.getMessage()));
                }

            }
            // close connection
            this.connection.closeConnection();
        }
    }

    @Override
    public boolean isLocked() {
        initialize();
        //all resources must be accessible before the repository is cleared
        if (permissions.isEnabled()) {
            // Clearing needs every resource to pass mask 2: if listing with mask 2 returns fewer
            // entries than listing with mask 1024, say 3 against 5, an AccessDeniedException is
            // thrown before anything is deleted.
            List<Resource2> list = ((DbFolder) getRootFolder()).listResources(2, true);
            List<Resource2> list2 = ((DbFolder) getRootFolder()).listResources(1024, true);

            if (list.size() != list2.size()) {
                throw new AccessDeniedException(Messages.getMsg("error.ADE.repo.del.permission"));
            }
        }
        // The result is whatever clearing the root folder reports.
        return ((DbFolder) getRootFolder()).clear();
    }

    @Override
    public boolean saveResource(Resource2 res, Folder toFolder) {
        initialize();
        if ((res == null) || (toFolder == null)) {
            return false;
        }

        if (permissions.isEnabled()) {
            // With permissions on, the resource needs mask 4 in its current parent and mask 6
            // under its name in the target, and the target must be a DbFolder; all of this runs
            // before anything is written.
            PathUtils.checkAccess(res.getParent(), res.getName(), 4);

            if (!(toFolder instanceof DbFolder)) {
                throw new IllegalArgumentException(Messages.getMsg("error.IAE.repo.move.impl"));
            }

            //when move it is important that this resource is writeable
            PathUtils.checkAccess((DbFolder) toFolder, res.getName(), 6);
        }

        // Only DbResource instances are copied; any other resource type returns false and changes
        // nothing.
        if (res instanceof DbResource) {
            return ((DbResource) res).copyTo((DbFolder) toFolder);
        }

        return false;
    }

    @Override
    public boolean copyResource(Resource2 res, Folder toFolder) {
        initialize();
        // The source is deleted only after saveResource reported success, so a failed copy leaves
        // it in place.
        if (saveResource(res, toFolder)) {
            return res.delete();
        }
        return false;
    }

    @Override
    public boolean copyFolder(Folder from, Folder toFolder) {
        initialize();
        // A folder deleted meanwhile is refused with IllegalStateException before any path checks.
        if(!from.exists()) {
            throw new IllegalStateException(Messages.getMsg("error.cclog.folder.removed"));
        }

        // A true result from PathUtils.canCopy aborts with an IllegalAccessError before any data
        // is touched.
        if ( PathUtils.canCopy( from, toFolder)){
            throw new IllegalAccessError(Messages.getMsg("error.cclog.repo.copy.failed"));
        }

        // Copy mode: the source folder stays where it is.
        return transferFolder(from, toFolder, false);
    }

    @Override
    public boolean moveFolder(Folder from, Folder toFolder) {
        initialize();
        if (!from.exists()) {
            throw new IllegalStateException(Messages.getMsg("error.cclog.folder.removed"));
        }

        if (PathUtils.canCopy(from, toFolder)) {
            throw new IllegalAccessError(Messages.getMsg("error.cclog.repo.move.failed"));
        }

        // Move mode: transferFolder deletes the source once its content has been moved.
        return transferFolder(from, toFolder, true);
    }

    /**
     * Recreates source as a child of destination, transfers its direct resources, clones its
     * permissions and recurses into its subfolders; returns false without changes when either
     * folder is null or a same-named child already exists.
     */
    private boolean transferFolder(Folder source, Folder destination, boolean move) {
        if ((source == null) || (destination == null)) {
            return false;
        }

        // The three decoded URI paths are compared to refuse moving the root and copying a folder
        // onto itself.
        String sourcePath = PathUtils.decode(source.getUri().getPath());
        String destinationPath = PathUtils.decode(destination.getUri().getPath());
        String rootPath = PathUtils.decode(rootFolder.getUri().getPath());

        // move root is not allowed
        if(PathUtils.isSamePath(sourcePath, rootPath)){
            throw new IllegalArgumentException(Messages.getMsg("error.IAE.repo.move.root"));
        }

        if (PathUtils.isSamePath(sourcePath, destinationPath)) {
            throw new IllegalArgumentException(Messages.getMsg("error.IAE.repo.copy.self"));
        }

        if(permissions.isEnabled()){
            //all resources of the source folder must be accessible
            List<Resource2> list = ((DbFolder) source).listResources(6, true);
            List<Resource2> list2 = ((DbFolder) source).listResources(1024, true);

            if(list.size() != list2.size()){
                throw new AccessDeniedException(Messages.getMsg("error.ADE.repo.permission"));
            }
        }

        //folder has already a folder with same name
        List<Folder> dirs = destination.getFolders();
        if (dirs != null) {
            for (Folder folder : dirs) {
                if (folder.getName().equals(source.getName())) {
                    return false;
                }
            }
        }

        // A null result from createFolder ends the transfer with false.
        final Folder destFolder = destination.createFolder(source.getName());
        if (destFolder == null) {
            return false;
        }
        //copy report by report
        List<BaseResource> reports = listReports(source);
        final String parentFolderName = source.getName();
        if (reports != null) {
            for (BaseResource reportResource : reports) {
                Folder parent = reportResource.getParent();
                if (parentFolderName.equals(parent.getName())) {
                    if (move) {
                        // In move mode copyResource saves and then deletes each resource; the
                        // result for a single resource is not checked.
                        copyResource(reportResource, destFolder);
                    } else {
                        saveResource(reportResource, destFolder);
                    }
                }
            }
        }
        // copy the permission set
        try {
            FolderPermissions sourcePermissions = source.getPermissionSet();
            FolderPermissions permissionSet = destFolder.getPermissionSet();
            if (sourcePermissions != null && permissionSet != null) {
                // we copy the policy by using a deep clone (store and read)
                permissionSet.setCachedPermissions(ReportPermissionsXml.fromXmlString(ReportPermissionsXml
                        .toXmlString(sourcePermissions.loadPermissions())));
                permissionSet.save(null);
            }
        } catch (Throwable e) {
            BaseUtils.error(Messages.getMsg("error.cclog.repo.copy.permission",e.getLocalizedMessage()));
        }

        // Turns false when any subfolder copy fails; the loop still copies the remaining
        // subfolders.
        boolean fine = true;
        //copy the subfolders
        List<Folder> subfolders = source.getFolders();
        // A folder without subfolders ends here: a move deletes the source recursively and returns
        // that result, a copy posts a FolderEvent of type 0 on the destination's queue.
        if ((subfolders == null) || (subfolders.size() == 0)) {
            if (move) {
                return source.delete(true);
            } else { //we have done something in this folder and need to refresh this
                try {
                    ((DbFolder) destination).getEventQueue().add(new FolderEvent(destination, 0));
                } catch (NullPointerException e) {
                    // the display component is removed
                    BaseUtils.printStackTrace(e);
                }
                return true;
            }
        }

        // The same event is posted before recursing; a NullPointerException from a missing queue
        // is logged and ignored.
        try {
            ((DbFolder) destination).getEventQueue().add(new FolderEvent(destination, 0));
        } catch (NullPointerException e) {
            // the display component is removed
            BaseUtils.printStackTrace(e);
        }

        for (Folder folder : subfolders) {
            if (move) {
                // Each moveFolder takes one child out of source; as soon as source has no folders
                // left it is deleted and that result returned, which ends the loop.
                moveFolder(folder, destFolder);
                //after the last move, the root folder is empty and need to be deleted
                if (source.getFolders().size() == 0) {
                    return source.delete(true);
                }
            } else {
                // A failed subfolder copy is recorded but does not stop the remaining ones.
                if (!copyFolder(folder, destFolder)) {
                    fine = false;
                }
                source.getFolders();
            }
        }
        return fine;
    }

    /**
     * List all report and derived resources in a folder.
     * @param from the folder
     * @return the list of resources
     */
    private List<BaseResource> listReports(Folder from) {
        // A null folder gives null rather than an empty list.
        if (from == null) {
            return null;
        }
        // Mask 4 is used with permissions on and mask 1024 without; the listing is recursive.
        int filter = 4;
        if (!permissions.isEnabled()) {
            filter = 1024;
        }
        List<Resource2> list = ((DbFolder) from).listResources(filter, true);
        List<BaseResource> ret = new ArrayList<BaseResource>();
        for (Resource2 res : list) {
            if(res instanceof BaseResource) {
                ret.add((BaseResource) res);
            }
        }
        return ret;
    }

    /**
     * Get the number of readable reports in a folder
     *
     * @param current the folder
     * @return the number of reports
     */
    private int countReports(DbFolder current) {
        // Same mask choice as listReports; the recursive listing counts resources in all nested
        // folders too.
        if (current == null) {
            return 0;
        }
        int filter = 4;
        if (!permissions.isEnabled()) {
            filter = 1024;
        }
        return current.listResources(filter, true).size();
    }

    @Override
    public boolean exists() {
        initialize();
        // False when initialization failed and no root exists.
        return rootFolder != null && rootFolder.exists();
    }

    @Override
    public Indexer getIndexer() {
        initialize();

        return indexer;
    }

    @Override
    public Thread getIndexThread() {
        // Null until refresh has started the indexing thread.
        initialize();
        return indexerThread;
    }

    @Override
    public URI getUri() {
        return this.connection.getUri();
    }

    @Override
    public PermissionContext getPermissionManager() {
        return this.permissions;
    }

    @Override
    public BaseResource getResource(String resourceName) {
        // For "/a/b/r.rpt" the leading slash is dropped, the parts become a, b and r.rpt, folders
        // a and b are walked and r.rpt is looked up in b.
        initialize();

        if (resourceName.startsWith("/")) {
            resourceName = resourceName.substring(1);
        }

        Resource2 res = null;
        Folder current = this.getRootFolder();
        String[] pathparts = resourceName.split("/");
        for (int i = 0; i < pathparts.length; i++) {
            String part = pathparts[i];

            // Empty segments from doubled slashes, as in "a//r", are skipped; an empty name
            // therefore returns null.
            if (part.length() == 0) {
                continue;
            }

            if (i == pathparts.length - 1) {
                //search after the report part
                res = current.findResource(part);

                // Only an existing BaseResource is returned; anything else falls through to null.
                if ((res instanceof BaseResource) && res.exists()) {
                    return (BaseResource) res;
                }
            } else {

                current = current.getFolder(part);
                if (current == null) {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public int getReportCount() {
        initialize();
        // Counts recursively from the root with the same mask rule as countReports.
        return countReports(rootFolder);
    }

    @Override
    public long getTotalLength() {
        initialize();
        // Sizes of -1 are skipped, so resources with an unknown length add nothing to the total.
        int length = 0;
        List<BaseResource> reports = listResources();
        for (BaseResource baseResource : reports) {
            long reportSize = baseResource.getLength();
            if(reportSize == -1) {
                continue;
            }
            length += reportSize;
        }
        return length;
    }

    @Override
    public Resource2 findResource(String name) {
        initialize();
        // Both slash kinds separate parts, so "a\\b/r" walks folders a and b and looks for r;
        // blank parts before the last are skipped.
        String[] names = Pattern.compile("[/\\\\]").split(name);
        int l = names.length;
        Resource2 res = null;
        String fileName = names[l - 1];

        Folder fold = this.getRootFolder();
        for (int i = 0; i < l - 1; i++) {
            String fn = names[i];
            if (fn.trim().length() != 0) {
                fold = fold.getFolder(fn);
                if (fold == null) {
                    return null;
                }
            }
        }

        // The read check with mask 4 runs only when permissions are on and before the lookup.
        if(hasPermissions()) {
            //check the access on the file
            PathUtils.checkAccess(fold, fileName, 4);
        }
        res = fold.findResource(fileName);

        return res;
    }

    @Override
    public Folder getRootFolder() {
        initialize();
        return rootFolder;
    }

    @Override
    public boolean hasPermissions() {
        return permissions.isEnabled();
    }

    @Override
    public boolean isEmpty() {
        initialize();
        // Empty means countReports found no resource below the root.
        return this.getReportCount() == 0;
    }

    @Override
    public boolean removeFolder(Folder folder) {
        // Returns true only for a DbFolder whose connection equals this repository's; any other
        // Folder type gives false.
        if (folder instanceof DbFolder) {
            DbFolder dbFolder = (DbFolder) folder;
            return connection.equals(dbFolder.getConnection());
        }
        return false;
    }

    /**
     * Check if the web user has the requested access on the current folder
     *
     * @param access the mask
     * @param user   the name of the role or user, e.g. {@code TESTUSER}
     * @param folder the folder to check permissions
     * @return {@code true} the access is allowed, {@code false} otherwise
     */
    public boolean setPermission(int access, String user, Folder folder) {
        initialize();
        // Without permissions every requested access is granted.
        if (!hasPermissions()) {
            return true;
        }

        int foldAccess = folder.getPermissionSet().getAccess(user);
        // All requested bits must be present: access 6 against folder access 4 gives false,
        // against 7 gives true.
        if ((access & foldAccess) == access) {
            return true;
        }
        return false;
    }

    /**
     * List recursive all reports in the repository
     *
     * @return the list
     */
    public List<BaseResource> listResources() {
        initialize();
        // Walks the whole tree from the root through collectReports.
        ArrayList<BaseResource> reports = collectReports(rootFolder);
        return reports;
    }

    /**
     * Depth-first: the resources of a folder come first, then those of each subfolder in the order
     * getFolders returns them.
     */
    private ArrayList<BaseResource> collectReports(Folder current) {
        ArrayList<BaseResource> result = new ArrayList<BaseResource>();
        if (current != null) {

            List<Resource2> resources = current.getResources();
            if (resources != null) {
                for (Resource2 resource2 : resources) {
                    if(resource2 instanceof BaseResource) {
                        result.add((BaseResource) resource2);
                    }
                }
            }
            List<Folder> folders = current.getFolders();

            for (Folder folder : folders) {
                result.addAll(collectReports(folder));
            }
        }
        return result;
    }

    @Override
    public List<BaseResource> searchResources(String search) throws Exception {
        initialize();

        //collect all matched resources
        List<BaseResource> resources = new ArrayList<BaseResource>();
        // Covers a search before refresh has created a searcher.
        if (searcher == null) {
            searcher = new RepositorySearcher(indexer);
        }

        //these resources that are found are again checked against the Permission system
        List<String> searchResult = searcher.search(search);
        for (String path : searchResult) {
            // Null paths in the search result are skipped.
            if (path == null) {
                continue;
            }
            // An AccessDeniedException from any part of a path drops only that hit, not the whole
            // search.
            try {
                BaseResource dbResource = getResource(path);
                if (dbResource != null) {
                    if (permissions.isEnabled()) {
                        // With permissions on, a hit is kept only if its parent grants bit 4 for
                        // the resource's name.
                        int resourceAccess = dbResource.getParent().getPermissionSet().getAccess(dbResource.getName());
                        if ((resourceAccess & 4) == 4) {
                            resources.add(dbResource);
                        }
                    } else {
                        resources.add(dbResource);
                    }
                }
            } catch (AccessDeniedException e) {
                // it is existing a part of the path that has no access for the
                // current user
                continue;
            }

        }
        return resources;
    }

    @Override
    public void refresh() {
        initialize();

        // Nothing to index when initialization has not produced a root.
        if(rootFolder == null) {
            return;
        }
        try {
            // If the tables can't be built the method returns before any indexing thread starts.
            connection.createTables();
        } catch (IllegalStateException ex) {
            //we can not build up so we do not set the root
            return;
        }

        // The constructor always sets indexer, so this stops a running indexer and closes the
        // connection before a new thread starts.
        if (indexer != null) {
            reset();
        }

        // init and setActive run before start, so the new thread begins with a prepared, active
        // indexer.
        this.indexerThread = new Indexer.ReportThread(indexer);

        indexer.init();
        indexer.setActive(true);
        // Minimum priority keeps indexing behind other work.
        this.indexerThread.setPriority(Thread.MIN_PRIORITY);
        this.indexerThread.setName("Repository Indexer"); //$NON-NLS-1$
        this.indexerThread.start();

        // Registering on the root is how resourceChanged and folderChanged receive events.
        rootFolder.addListener(this);
        this.searcher = new RepositorySearcher(indexer);
    }

    @Override
    @SuppressWarnings("nls")
    public void reset() {
        // Without an indexer there is nothing to stop.
        if (this.indexer == null) {
            return;
        }
        // wait for the indexer to be ready

        // wait up to 5 seconds
        for (int i = 0; i < 50; i++) {

            // Polls isFinished up to 50 times at 100 ms each, about 5 seconds, then continues even
            // if indexing is unfinished.
            if (this.indexer.isFinished()) {
                break;
            } else { // wait
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }

        // stop adding new content during the closing process
        indexer.setActive(false);

        try {
            // The indexer is deactivated first so no new work is taken, then the thread gets up to
            // 2 seconds to end; if it is still alive after that it is left running.
            if(indexerThread != null && indexerThread.isAlive()) {
                indexerThread.join(2000);
            }
        } catch (InterruptedException ex) {
            // The thread has been interrupted.
        }

        // The connection is closed after the indexer stops.
        this.connection.closeConnection();
    }

    @Override
    public void resourceChanged(ResourceEvent e) {
        // Type 2 removes the resource from the index, any other type updates it; notifyChanges
        // follows either way.
        if (e.getType() == 2) {
            indexer.removeResource(e.getSource());
        } else {
            indexer.updateResource(e.getSource());
        }
        indexer.notifyChanges();
    }

    @Override
    public void folderChanged(FolderEvent e) {
        // Same dispatch for folders: type 2 removes, any other type updates.
        if (e.getType() == 2) {
            indexer.removeFolder(e.getSource());
        } else {
            indexer.updateFolder(e.getSource());
        }
        indexer.notifyChanges();
    }

    /**
     * Exposes the same connection object the repository uses and removeFolder compares against.
     */
    public RepositoryConnection getConnection() {
        return connection;
    }
}
