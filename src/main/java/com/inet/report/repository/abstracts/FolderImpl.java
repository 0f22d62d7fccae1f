package com.inet.report.repository.abstracts;

import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.permission.FolderPermissions;

import java.net.URI;
import java.util.List;

/**
 * implementation of the CCFolder to make the information of the folder content available.
 */
public interface FolderImpl
{

    /**
     * Get a folder by it's relative name
     * 
     * @param name relative name
     * @return the folder with this name or null
     */
    public AbstractFolder getSubFolder( String name );

    /**
     * Resolve the relative path to a loaded folder or return null.<br>
     * The path is slash separated: "foo/test/data1"
     * 
     * @param path the relative path
     * @return the folder or null
     */
    public AbstractFolder getFolderByPath( String path );

    /**
     * Resolve the resource by it's relative name.
     * 
     * @param name of the resource
     * @return the resource or null
     */
    public CCResource getResourceByName( String name );

    /**
     * @return the list of subFolders
     */
    public List<CCFolder> getFolders();

    /**
     * Check if the folder already contain this folder.
     * 
     * @param name the child name
     * @return true when a child with the specified name exists
     */
    public boolean containsFolder( String name );

    /**
     * Return the permission of this folder for the current user.
     * 
     * @param user current user id
     * @param mask requested level
     * @return the current permission for this user. or 0
     */
    public int getPermissionImpl( String user, int mask );

    /**
     * @return the child resources
     */
    public List<CCResource> getResources();

    /**
     * @return true if this folder is allowed to read
     */
    public boolean isFolderReadable();

    /**
     * @return true if this folder is allowed to write
     */
    public boolean isFolderWritable();

    /**
     * @return true if this folder is allowed to execute
     */
    public boolean isFolderExecutable();

    /**
     * @return true if this folder is allowed to delete
     */
    public boolean isFolderDeletable();

    /**
     * @return the child resources of this folder
     */
    public List<CCResource> getChildResources();

    /**
     * @return the permissions
     */
    public FolderPermissions getFolderPermissions();

    /**
     * The physical location of this folder
     * 
     * @return location or null
     */
    public URI getLocation();

    /**
     * Return the name of this folder
     * 
     * @return name
     */
    public String getName();
}
