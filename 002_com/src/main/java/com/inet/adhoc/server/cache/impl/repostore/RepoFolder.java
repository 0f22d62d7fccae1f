package com.inet.adhoc.server.cache.impl.repostore;

import com.inet.adhoc.server.cache.intf.AdHocFile;
import com.inet.adhoc.server.cache.intf.AdHocFolder;
import com.inet.adhoc.server.cache.intf.IPermissionAccess;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.repository.CCElement;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a folder based on a folder in a repository.
 */
public class RepoFolder implements AdHocFolder, IPermissionAccess
{

    private final RepoFolder parent;

    private final Repository repository;

    private String name;

    private String path;

    private List<RepoFolder> subFolders;

    private PermissionUrlObject permissionUrl;

    private long lastRefresh = 0;

    /**
     * Called to create an instance of RepoFolder.
     * 
     * @param parent
     *            The parent folder.
     * @param element
     *            The CCElement representing the folder resource.
     * @param repository
     *            The repository.
     */
    public RepoFolder( RepoFolder parent, CCElement element, Repository repository )
    {
        this.parent = parent;
        this.repository = repository;
        this.name = element.getName();
    }

    /**
     * Called to create a root folder.<br>
     * <b>The root folder object does no check for any folder existence.</b>
     * 
     * @param rootPath
     *            The singular or complete path to the folder in the repository that this class shall represent.
     * @param name
     *            The name (name of folder in repository if that is not the last part of rootPath).
     * @param repository
     *            The repository.
     */
    public RepoFolder( String rootPath, String name, Repository repository )
    {
        this.parent = null;
        this.repository = repository;
        this.name = name;
        this.path = rootPath;
    }

    /**
     * Returns the path of this folder in the repository, ending with a slash for sub folders.
     * 
     * @return the path of this folder
     */
    public String getPath()
    {
        if( parent == null )
        {
            return path;
        }
        // Each sub folder path is rebuilt from the root on every call, e.g. root "reports/" plus
        // "sales" gives "reports/sales/".
        return parent.getPath() + getName() + "/";
    }

    /**
     * Resolves {@link CCFolder} to location relative to {@link #repository} specified in path.
     * 
     * @return the {@link CCFolder} with all permission URLs based on the repository or null
     */
    private CCFolder resolveFolder()
    {
        // Resolution walks up to the root each time, so a folder renamed or removed in the
        // repository yields null here rather than a stale object.
        CCFolder folder;
        if( parent == null )
        {
            folder = RepoStore.getFolder( path, repository.getRoot() );
        }
        else
        {
            CCFolder parentFolder = parent.resolveFolder();
            if( parentFolder == null )
            {
                return null;
            }
            folder = parentFolder.getFolder( getName() );
        }

        // The permission URL is reread only when 300000 ms (five minutes) have passed since
        // lastRefresh; lastRefresh is never updated in this class, so once that window has passed
        // it is reread on every resolve.
        if( folder != null && lastRefresh + 300000L < System.currentTimeMillis() )
        {
            permissionUrl = folder.getFolderPermissions().getPermissionUrlObject();
        }
        return folder;
    }

    @Override
    public AdHocFile getFile( String filename )
    {
        // Returns null both when this folder no longer resolves and when the file does not exist.
        CCFolder folder = resolveFolder();
        if( folder != null )
        {
            CCResource resource = folder.getResource( filename );
            if( resource != null )
            {
                return new RepoFile( this, resource, repository );
            }
            return null;
        }
        else
        {
            return null;
        }
    }

    @Override
    public List<AdHocFile> getFiles()
    {
        List<AdHocFile> files = new ArrayList<AdHocFile>();
        CCFolder folder = resolveFolder();
        // An unresolvable folder gives an empty list, never null.
        if( folder == null )
        {
            return files;
        }
        List<CCResource> list = folder.getResources();
        for( CCResource element : list )
        {
            files.add( new RepoFile( this, element, repository ) );
        }
        return files;
    }

    @Override
    public List<AdHocFolder> getFolders()
    {
        List<AdHocFolder> folders = new ArrayList<AdHocFolder>();
        CCFolder folder = resolveFolder();
        if( folder == null )
        {
            return folders;
        }
        List<CCElement> list = folder.getFolders();
        // subFolders is kept only so done() can reach every created child; each call appends fresh
        // instances, so repeated calls grow the list until done() clears it.
        if( subFolders == null )
        {
            subFolders = new ArrayList<RepoFolder>( list.size() );
        }
        for( CCElement element : list )
        {
            RepoFolder newFolder = new RepoFolder( this, element, repository );
            subFolders.add( newFolder );
            folders.add( newFolder );
        }
        return folders;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public long lastModified()
    {
        // Folders report no modification time.
        return 0L;
    }

    @Override
    public AdHocFolder getParent()
    {
        return parent;
    }

    @Override
    public IPermissionAccess getPermissionsAccess()
    {
        return this;
    }

    @Override
    public boolean canAccess( Object user, String rolename )
    {
        // A user that is not a WebUserInfo is passed to the check as null.
        WebUserInfo wUser = null;
        /* Permission entries can be null to always grant the permission */
        if( user instanceof WebUserInfo )
        {
            wUser = (WebUserInfo)user;
        }
        else
        {
            user = null;
        }
        // Refreshing here updates permissionUrl as a side effect of resolveFolder; if the folder
        // cannot be resolved the previous value stays.
        if( lastRefresh + 300000L < System.currentTimeMillis() )
        {
            resolveFolder();
        }
        // No permission entry means access is always granted.
        if( permissionUrl == null )
        {
            return true;
        }
        // The check uses the repository path, which ends with a slash for sub folders.
        return permissionUrl.checkAccess( wUser, rolename, getPath(), 1 );
    }

    @Override
    public void done()
    {
        // Releases the cached child tree recursively so it can be collected.
        if( subFolders != null )
        {
            for( RepoFolder folder : subFolders )
            {
                folder.done();
            }
        }
        subFolders = null;
    }

}
