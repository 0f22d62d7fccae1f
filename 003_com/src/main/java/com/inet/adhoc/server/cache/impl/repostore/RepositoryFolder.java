package com.inet.adhoc.server.cache.impl.repostore;

import com.inet.adhoc.server.cache.intf.AccessChecker;
import com.inet.adhoc.server.cache.intf.FileResource2;
import com.inet.adhoc.server.cache.intf.Folder;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryDirectory;
import com.inet.report.repository.Resource2;

import java.util.ArrayList;
import java.util.List;

/**
 * Folder implementation with a cache for subfolders
 */
public class RepositoryFolder implements Folder, AccessChecker {

    // cached time for the permission check to prevent multiple calls to the database
    private static final long PERMISSIONS_LIFETIME = 5 * 60 * 1000;

    // parent folder resolves the name under !parent!/getName
    private final RepositoryFolder parentFolder;

    // the repository in which to operate
    private final Repository repository;

    // name of this folder
    private String name;

    // path of the root folder
    private String path;

    // cache the subfolders
    private List<RepositoryFolder> subFolders;

    // cache the permission url
    private PermissionUrlObject permissionUrlObject;

    // last time the permissions are refreshed
    private long lastPermissionRefresh = 0;

    /**
     * @param parentFolder parent folder
     * @param folder the repository folder that defines the Adhoc folder
     * @param repository the repository in which to operate
     */
    public RepositoryFolder( RepositoryFolder parentFolder, RepositoryDirectory folder, Repository repository ) {
        this.parentFolder = parentFolder;
        this.repository = repository;
        this.name = folder.getName();
    }

    /**
     * @param path path where to start in the Repository
     * @param name name to give for this folder
     * @param repository the repository in which to operate
     */
    public RepositoryFolder( String path, String name, Repository repository ) {
        this.parentFolder = null;
        this.repository = repository;
        this.name = name;
        this.path = path;
    }

    /**
     * Get internal path
     * @return the path
     */
    public String getPath() {
        if( parentFolder == null ) {
            return path;
        }
        // Only the root holds a path. A child's path is its parent's path plus its name and "/",
        // so a root "/" and child "a" give "/a/".
        return parentFolder.getPath() + getName() + "/";
    }

    /**
     * @return the requested folder or null if not found.
     */
    private RepositoryDirectory loadFolder() {
        RepositoryDirectory folder = null;
        if( parentFolder == null ) {
            // The root resolves its configured path from the repository root. A child resolves its
            // parent first and then its own name, so each call walks the whole chain.
            folder = RepositoryFolderResolver.resolve( path, repository.getRootFolder() );
        } else {
            // resolve parent
            RepositoryDirectory pfolder = parentFolder.loadFolder();
            if( pfolder == null ) {
                return null;
            }
            folder = pfolder.createFolder( getName() );
        }
        // The folder's permission set is reread at most once per lifetime window, and only when
        // the folder was found. A missing folder keeps the old permissions.
        if( folder != null && lastPermissionRefresh+PERMISSIONS_LIFETIME<System.currentTimeMillis()) {
            // refresh the permission settings of the current folder
            permissionUrlObject = folder.getPermissionSet().getUrlObject();
            lastPermissionRefresh = System.currentTimeMillis();
        }
        return folder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FileResource2 getFile( String fileName ) {
        RepositoryDirectory folder = loadFolder();
        if( folder != null ) {
            Resource2 file = folder.getResource( fileName );
            if( file != null ) {
                return new RepositoryFile( this, file, repository );
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FileResource2> getFiles() {
        List<FileResource2> list = new ArrayList<FileResource2>();
        RepositoryDirectory folder = loadFolder();
        if( folder == null ) {
            return list;
        }
        for( Resource2 file : folder.getResources() ) {
            list.add( new RepositoryFile( this, file, repository ) );
        }
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Folder> getFolders() {
        List<Folder> list = new ArrayList<Folder>();
        RepositoryDirectory folder = loadFolder();
        if( folder == null ) {
            return list;
        }
        List<RepositoryDirectory> children = folder.getFolders();
        // The list is reused across calls, so repeated calls append duplicate child entries until
        // done() resets it.
        if( subFolders == null ) {
            subFolders = new ArrayList<RepositoryFolder>( children.size() );
        }
        for( RepositoryDirectory child : children ) {
            RepositoryFolder repoChild = new RepositoryFolder( this, child, repository );
            subFolders.add( repoChild );
            list.add( repoChild );
        }
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Folder getFolder() {
        return parentFolder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long lastModified() {
        // not used
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AccessChecker getAccessChecker() {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAllowed( Object user, String url ) {
        // first check the permission for the folder

        WebUserInfo webUserInfo = user instanceof WebUserInfo ? (WebUserInfo)user : null;
        // A stale cache triggers loadFolder just for its side effect of refreshing permissions.
        // The returned folder is ignored.
        if( lastPermissionRefresh+PERMISSIONS_LIFETIME<System.currentTimeMillis()) {
            // every 5 minutes a new check on the folder permission
            loadFolder();
        }

        // With no permission object, everything is allowed, which is also the case before the
        // first successful load.
        if( permissionUrlObject == null ) {
            // no permission defined for this folder
            return true;
        }
        // Non-WebUserInfo users are passed as null.
        return permissionUrlObject.checkAccess( webUserInfo, url, getPath(), 1 );
    }

    /**
     * remove the folder cache
     */
    @Override
    public void done() {
        // The cached subtree is released recursively, depth first.
        if( subFolders != null ) {
            for( RepositoryFolder folder : subFolders ) {
                folder.done();
            }
        }
        subFolders = null;
    }

}
