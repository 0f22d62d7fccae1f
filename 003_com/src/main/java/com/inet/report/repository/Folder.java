package com.inet.report.repository;

import com.inet.report.repository.permission.FolderPermissions;

import java.io.Serializable;
import java.net.URI;
import java.util.List;

/**
 * Folders to group or structure resources.
 */
public interface Folder extends Serializable
{

    /**
     * @param name
     *            the full path name of a resource.
     * @return the requested resource or null if it does not exist.
     */
    public Resource2 getResource( String name );

    /**
     * @param name
     *            the full path of a folder.
     * @return the requested folder, or null if it does not exist.
     */
    public Folder getFolder( String name );

    /**
     * Creates a sub folder of this folder.
     * 
     * @param name
     *            the name for the new folder.
     * @return the new folder.
     */
    public Folder createFolder( String name );

    /**
     * @param fname
     *            the name of the subfolder.
     * @return true if the subfolder exists; otherwise false.
     */
    public boolean hasFolder( String fname );

    /**
     * Finds a resource in the repository.
     * 
     * @param name
     *            the relative path or name of the resource.
     * @return the resource or null if it does not exist.
     */
    public Resource2 findResource( String name );

    /**
     * @return the resources in this folder.
     */
    public List<Resource2> getResources();

    /**
     * Deletes this folder.
     * 
     * @return true if the folder has been deleted; otherwise false.
     */
    public boolean delete();

    /**
     * Deletes this folder, and cascades it.
     * 
     * @param cascade
     *            false to delete only if empty, true to delete recursively
     * @return true if the folder has been deleted; otherwise false.
     */
    public boolean delete( boolean cascade );

    /**
     * Renames this folder.
     * 
     * @param newName
     *            the new name.
     * @return true if the folder has been renamed; otherwise false.
     */
    public boolean rename( String newName );

    /**
     * @return the subfolders of this folder.
     */
    public List<Folder> getFolders();

    /**
     * @return the folders name.
     */
    public String getName();

    /**
     * @return the full folder name.
     */
    public URI getUri();

    /**
     * Determines if the current folder is a sub folder of a specified folder or not.
     * 
     * @param folder
     *            the folder to check.
     * @return true if the current folder is a sub folder of the specified folder; otherwise - false.
     */
    public boolean isSubfolderOf( Folder folder );

    /**
     * @param file
     *            the full name of a folder or resource.
     * @return the effective permissions of the resource or folder.
     */
    public int getPermission( String file );

    /**
     * @return true if the folder is a root folder of a repository; otherwise false.
     */
    public boolean isRoot();

    /**
     * @return the permission entries of this folder
     */
    public FolderPermissions getPermissionSet();

    /**
     * Adds a resource change listener to the folder.
     * 
     * @param listener
     *            the listener to add.
     */
    public void addListener( ResourceListener listener );

    /**
     * Moves a folder to another folder.
     * 
     * @param dest
     *            the destination folder.
     * @return true if the move operation is executed.
     */
    public boolean moveTo( Folder dest );

    /**
     * @return the repository this folder belongs to.
     */
    public Repository getRepository();

    /**
     * @return the parent folder of the folder.
     */
    public Folder getParent();

    /**
     * Determines whether the file represented by this object exists or not.
     * 
     * @return true if the file represented by this object exists; otherwise - false.
     */
    public boolean exists();

    /**
     * @return true if the folder is readable; otherwise false.
     */
    public boolean isReadable();

    /**
     * @return true if the folder is writable; otherwise false.
     */
    public boolean isWritable();

    /**
     * Returns the resources in this folder.
     * 
     * @return The list of the resources in this folder.
     */
    public List<Resource2> listResources();
}
