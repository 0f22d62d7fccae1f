package com.inet.report.repository;

import com.inet.report.repository.permission.PermissionContext;

import java.net.URI;
import java.util.List;

/**
 * A repository of folders and resources.
 */
public interface Repository
{

    /**
     * @return the root URI of the repository.
     */
    public URI getUri();

    /**
     * @return the number of reports in the repository.
     */
    public int getReportCount();

    /**
     * @return the number of bytes of the repository.
     */
    public long getTotalLength();

    /**
     * @return a flat list with all resources in the repository.
     */
    public List<BaseResource> listResources();

    /**
     * @param term
     *            the term to search for.
     * @return a list with all resources containing the term.
     * @throws Exception
     *             on error
     */
    public List<BaseResource> searchResources( String term ) throws Exception;

    /**
     * @return the root folder.
     */
    public Folder getRootFolder();

    /**
     * Saves a Resource to the specified target.
     * 
     * @param resource
     *            the resource to save.
     * @param target
     *            the target folder. The resource will be saved as a file with the name of the resource in the target directory.
     * @return true if the resource was saved; otherwise false.
     */
    public boolean saveResource( Resource2 resource, Folder target );

    /**
     * Copies a resource to the target folder.
     * 
     * @param src
     *            the resource to copy.
     * @param dest
     *            the folder where to copy to.
     * @return true if the resource was copied; otherwise false.
     */
    public boolean copyResource( Resource2 src, Folder dest );

    /**
     * Copies a folder and it content to the destination folder.
     * 
     * @param src
     *            the folder to copy.
     * @param dest
     *            the destination folder.
     * @return true if the folder was copied; otherwise false.
     */
    public boolean copyFolder( Folder src, Folder dest );

    /**
     * Moves a folder and it content to the destination folder.
     * 
     * @param src
     *            the folder to move.
     * @param dest
     *            the destination folder.
     * @return true if the folder was moved; otherwise false.
     */
    public boolean moveFolder( Folder src, Folder dest );


    /**
     * @return true if the repository exists; otherwise false.
     */
    public boolean exists();

    /**
     * Checks whether the repository is locked by another process or not.
     * 
     * @return true if the repository is locked by another process; otherwise false.
     */
    public boolean isLocked();

    /**
     * @return true if the repository has no content; otherwise false.
     */
    public boolean isEmpty();

    /**
     * Removes a folder from the repository.
     * 
     * @param folder
     *            the folder to delete.
     * @return true if the folder was deleted; otherwise false.
     */
    public boolean removeFolder( Folder folder );

    /**
     * Finds a resource in the repository.
     * 
     * @param path
     *            the relative path of the resource.
     * @return the resource or null if the resource was not found.
     */
    public Resource2 findResource( String path );

    /**
     * Finds a resource in the repository.
     * 
     * @param path
     *            the relative path of the resource.
     * @return the resource or null if the resource was not found.
     */
    public BaseResource getResource( String path );

    /**
     * @return the permission manager of the repository.
     */
    public PermissionContext getPermissionManager();

    /**
     * @return true if the repository supports permissions.
     */
    public boolean hasPermissions();

    /**
     * Sets the permission for an resource or a folder in the repository.
     * 
     * @param access
     *            the access right.
     * @param path
     *            the path of the resource or folder.
     * @param parent
     *            the parent folder.
     * @return true if the permission was changed successfully; otherwise false.
     */
    public boolean setPermission( int access, String path, Folder parent );

    /**
     * Refreshes the repository. This method forces a check of the changes in the repository.
     */
    public void refresh();

    /**
     * Resets the repository.
     */
    public void reset();

    /**
     * @return an indexer for full text search.
     */
    public Indexer getIndexer();

    /**
     * @return The thread, which keeps the repository updated.
     */
    public Thread getIndexThread();
}
