package com.inet.report.milton;

import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryChangeListener;
import com.inet.report.repository.permission.FolderPermissions;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The CCFolder implementation for Milton
 */
public class RepositoryFolder implements CCFolder
{

    private final String name;

    private final RepositoryConnector context;

    /**
     * May be null, in which case getFolders returns an empty list.
     */
    private final CCFolder childFolder;

    /**
     * Create a sub folder.
     *
     * @param name the name
     * @param childFolder the child folder
     * @param context the connector
     */
    public RepositoryFolder(String name, CCFolder childFolder, RepositoryConnector context)
    {
        this.name = name;
        this.childFolder = childFolder;
        this.context = context;
    }

    @Override
    public boolean copyFolderContent( CCFolder destFolder )
    {
        return false;
    }

    @Override
    public CCFolder createFolder( String folderName )
    {
        return null;
    }

    @Override
    public CCResource createResource( String resourceName )
    {
        return null;
    }

    @Override
    public boolean delete()
    {
        return false;
    }

    @Override
    public boolean delete( boolean removeFiles )
    {
        return false;
    }

    @Override
    public boolean deleteResource( String resourceName )
    {
        return false;
    }

    @Override
    public CCFolder getFolder( String folderName )
    {
        return null;
    }

    @Override
    public FolderPermissions getFolderPermissions()
    {
        return null;
    }

    @Override
    public List<CCFolder> getFolders()
    {
        // A new list is built on each call, so callers can change it without affecting this
        // folder; it holds zero or one entry.
        ArrayList<CCFolder> folder = new ArrayList<>();
        if( childFolder != null ) {
            folder.add( childFolder );
        }
        return folder;
    }

    @Override
    public URI getLocation()
    {
        Repository repository = context.getRepository();
        // Null when the connector has no repository; otherwise the repository root's location,
        // whatever this folder's name is.
        return repository != null ? repository.getRoot().getLocation() : null;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public int getPermission( String role )
    {
        // Returns zero for every role.
        return 0;
    }

    @Override
    public CCResource getResource( String resourceName )
    {
        return null;
    }

    @Override
    public boolean isRootOfSomeRepository()
    {
        // Reports true whether or not a child folder is set.
        return true;
    }

    @Override
    public List<CCResource> getResources()
    {
        // Returns a fresh empty list, while listTempResources returns null, so callers of that
        // method must handle null.
        return new ArrayList<>();
    }

    @Override
    public boolean rename( String newName )
    {
        return false;
    }

    @Override
    public boolean isReadable()
    {
        return true;
    }

    @Override
    public boolean isWritable()
    {
        return false;
    }

    @Override
    public List<CCResource> listTempResources()
    {
        // Null, not an empty list.
        return null;
    }

    @Override
    public RepositoryChangeListener getChangeListener()
    {
        return null;
    }

    @Override
    public void setResourceChangeListener( RepositoryChangeListener listener )
    {
        //no changes
    }

    @Override
    public CCFolder getParent()
    {
        return null;
    }

    @Override
    public boolean exists()
    {
        // Reports false for every instance.
        return false;
    }

    @Override
    public String getRelativePath()
    {
        return "/";
    }
}
