package com.inet.adhoc.server.cache.impl.repostore;

import com.inet.adhoc.server.cache.intf.AdHocFile;
import com.inet.adhoc.server.cache.intf.AdHocFolder;
import com.inet.adhoc.server.cache.intf.IPermissionAccess;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.repository.CCElement;
import com.inet.repository.CCFolder;
import com.inet.repository.CCResource;
import com.inet.repository.Repository;

import java.util.ArrayList;
import java.util.List;

/**
 * The folder of a repository store
 */
public class RepoFolder implements AdHocFolder, IPermissionAccess {

    private final RepoFolder parent;

    private final Repository repository;

    private String name;

    private String rootPath;

    private List<RepoFolder> subFolders;

    private PermissionUrlObject permissions;

    private long permissionsTime = 0;

    /**
     * @param parent the parent folder
     * @param repoRef the cc element
     * @param repo the repository
     */
    public RepoFolder(RepoFolder parent, CCElement repoRef, Repository repo) {
        this.parent = parent;
        this.repository = repo;
        this.name = repoRef.getName();
    }

    /**
     * @param rootPath the relative path to the root
     * @param name the folder name
     * @param repo the repository
     */
    public RepoFolder(String rootPath, String name, Repository repo) {
        this.parent = null;
        this.repository = repo;
        this.name = name;
        this.rootPath = rootPath;
    }

    /**
     * {@inheritDoc}
     */
    public AdHocFile getFile(String name) {
        CCFolder folder = resolveCCFolder();
        if (folder != null) {
            CCResource resource = folder.getResource(name);
            return resource != null ? new RepoFile(this, resource, repository) : null;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public List<AdHocFile> getFiles() {
        List<AdHocFile> list = new ArrayList<>();
        CCFolder folder = resolveCCFolder();
        if (folder == null) {
            return list;
        }
        for (CCResource resource : folder.getResources()) {
            list.add(new RepoFile(this, resource, repository));
        }
        return list;
    }

    /**
     * {@inheritDoc}
     */
    public List<AdHocFolder> getFolders() {
        List<AdHocFolder> list = new ArrayList<>();
        CCFolder folder = resolveCCFolder();
        if (folder == null) {
            return list;
        }

        List<CCElement> folders = folder.getFolders();
        if (subFolders == null) {
            subFolders = new ArrayList<>(folders.size());
        }
        for (CCElement subFolder : folders) {
            RepoFolder repoSubFolder = new RepoFolder(this, subFolder, repository);
            // Each call appends new children without clearing, so subFolders grows until done() is
            // called.
            subFolders.add(repoSubFolder);
            list.add(repoSubFolder);
        }
        return list;
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    public AdHocFolder getParent() {
        return parent;
    }

    /**
     * {@inheritDoc}
     */
    public long lastModified() {
        // Always 0, so folder timestamps are never useful for change detection.
        return 0; //The repository does no support last modified for folders
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IPermissionAccess getPermissionsAccess() {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canAccess(String fileName) {
        // 300000 ms is five minutes; resolving the folder refreshes the permissions field.
        if (permissionsTime + 300000 < System.currentTimeMillis()) {
            //reload the permissions
            resolveCCFolder();
        }

        if (permissions != null) {
            // Explicit folder permissions win over anything inherited.
            return permissions.checkAccess(1);
        }
        if (getParent() != null) {
            // Without own permissions, the decision is inherited from the parent chain.
            return getParent().getPermissionsAccess().canAccess(fileName);
        }

        //with an user defined root path the root permissions need to be checked
        CCFolder folder = resolveCCFolder();
        folder = folder != null ? folder.getParent() : null;
        while (folder != null) {
            PermissionUrlObject permissions = folder.getFolderPermissions().getPermissionUrlObject();
            if (permissions != null && permissions.checkAccess(1)) {
                return true;
            }
            folder = folder.getParent();
        }
        return false;
    }

    /**
     * Create the full path to the entry in the repository.
     *
     * @return the path. The path ends with '/'.
     */
    public String getPath() {
        if (parent == null) {
            // The root path is normalised by RepoStore to start and end with '/', keeping the
            // trailing-slash contract.
            return rootPath;
        }
        return parent.getPath() + getName() + '/';
    }

    /**
     * Resolve the ccfolder relative to the root of the repository.
     * 
     * @return the folder
     */
    CCFolder resolveCCFolder() {
        CCFolder result = null;
        if (parent == null) {
            // Each call resolves the whole chain again from the repository root, so renamed or
            // deleted folders yield null.
            result = RepoStore.getFolder(rootPath, repository.getRoot());
        } else {
            CCFolder parentFolder = parent.resolveCCFolder();
            if (parentFolder != null) {
                result = parentFolder.getFolder(getName());
            }
        }
        // permissionsTime is never updated, so this reload happens on every resolve.
        if( result != null && permissionsTime + 300000 < System.currentTimeMillis() ) {
            permissions = result.getFolderPermissions().getPermissionUrlObject();
        }
        return result;
    }

    @Override
    public void done() {
        if (subFolders != null) {
            for (RepoFolder folder : subFolders) {
                folder.done();
            }
        }
        // Cleared after recursing so children release their own lists first.
        subFolders = null;
    }
}
