package com.inet.report.repository;

import com.inet.report.repository.file.PermissionContext;

import java.net.URI;
import java.util.List;

/**
 * The interface for all worker with a backend for files (folders and items/files)
 * 
 * @see RepositoryFolder
 */
public interface Repository {

    /**
     * A URI addressing this repository.
     * @return the URI of this repository.
     */
    public URI getUri();

    /**
     * Lists the children of this repository.
     * @param lastKnownTime the last known time
     * @return the list of children
     * @throws Exception if the listing fails
     */
    public List listChildren( String lastKnownTime ) throws Exception;

    /**
     * Get the root folder of this repository.
     * @return root folder of this repository.
     */
    public RepositoryFolder getRoot();

    /**
     * Copies the item into the target folder.
     * @return true if successful.
     */
    public boolean copyItem( RepositoryItem item, RepositoryFolder targetFolder );

    /**
     * Moves the item into the target folder.
     * @return true if successful.
     */
    public boolean moveItem( RepositoryItem item, RepositoryFolder targetFolder );

    /**
     * Copies the source folder into the target folder.
     * @return true if successful.
     */
    public boolean copyFolder( RepositoryFolder source, RepositoryFolder target );

    /**
     * @return true if the loading of the repository object was sucessful.
     */
    public boolean isConnected();

    /**
     * Returns whether the folder was deleted.
     */
    public boolean deleteFolder( RepositoryFolder repositoryFolder );

    /**
     * @return An item object at the location specified (relative to the repository root).
     */
    public RepositoryItem getItem( String path );

    /**
     * Unlike getItem, this returns the abstract implementation type for the path.
     */
    public AbstractRepositoryItem openItem( String path );

    /**
     * The permission context that repository items check access against.
     */
    public PermissionContext getTracker();

    /**
     * @return true if the worker thread used to get the tree is stopped and false otherwise.
     */
    public boolean isClosed();

    /**
     * Closes the repository. Do not use repository beyond this point.<br>
     * - Will stop the worker thread, if used at all.<br>
     * - use when switching repositories, for example when exiting or
     * logging out.
     */
    public void close();

    /**
     * Instatly update the repository tree. This might be usefull, when you add items to the repository outside the
     * application.
     */
    public void reload();

    /**
     * Get the repositories worker thread.
     * 
     * @return the thread directly responsible for the repository-structure
     */
    public Thread getWorkerThread();
}
