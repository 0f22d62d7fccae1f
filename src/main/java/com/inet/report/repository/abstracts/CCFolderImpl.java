package com.inet.report.repository.abstracts;

import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.permission.FolderPermissions;

import java.net.URI;
import java.util.List;

/**
 * The storage side of a folder. An {@link AbstractFolder} checks permissions, fires events and keeps the logical
 * structure; it delegates every access to the store (file system, database, persistence) to this interface.
 */
public interface CCFolderImpl
{
    /**
     * Creates a sub folder in the store.
     * @param name the name of the new folder
     * @return the new folder, or null if it could not be created
     */
    public AbstractFolder createFolderImpl( String name );

    /**
     * Returns an existing sub folder.
     * @param name the name of the folder
     * @return the folder, or null if there is none with this name
     */
    public AbstractFolder getFolderImpl( String name );

    /**
     * Creates the resource object for a name in this folder; the data is written later.
     * @param name the name of the resource
     * @return the resource
     */
    public CCResource createResourceImpl( String name );

    /**
     * @return the sub folders of this folder, or null in case of an error
     */
    public List<CCFolder> getFoldersImpl();

    /**
     * Renames this folder in the store.
     * @param newName the new name
     * @return true if renamed
     */
    public boolean renameImpl( String newName );

    /**
     * Returns the permission the store grants for a resource of this folder.
     * @param name the name of the resource
     * @param permission the permission bits known so far
     * @return the permission bits
     */
    public int getPermissionImpl( String name, int permission );

    /**
     * @return the permissions of this folder
     */
    public FolderPermissions getFolderPermissions();

    /**
     * @return the resources of this folder without temporary copies, or null in case of an error
     */
    public List<CCResource> getResourcesImpl();

    /**
     * Deletes this folder from the store.
     * @return true if deleted
     */
    public boolean deleteImpl();

    /**
     * @return true if this folder exists in the store
     */
    public boolean existsImpl();

    /**
     * @return true if the store allows reading this folder
     */
    public boolean isReadableImpl();

    /**
     * @return true if the store allows writing this folder
     */
    public boolean isWritableImpl();

    /**
     * @return the temporary resources of this folder
     */
    public List<CCResource> listTempResourcesImpl();

    /**
     * @return the location of this folder in the store
     */
    public URI getLocation();

    /**
     * @return the name of this folder
     */
    public String getName();
}
