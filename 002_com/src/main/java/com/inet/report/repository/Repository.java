package com.inet.report.repository;

import com.inet.report.repository.permission.PermissionsInfo;

import java.net.URI;
import java.util.List;
import java.util.Set;

/**
 * <p>The interface defines a general purpose repository that stores resources such as reports on-disk, on-network
 * or databases.</p> The actual storage mechanism is defined by the implementation of this interface.</p>
 *
 */
public interface Repository
{

    /**
     * Returns an URI to this Repository (e.g. a filesystem path).
     *
     * @return a URI to connect to the contents of this Repository, null if none.
     */
    public URI getLocation();

    /**
     * Gets the number of 'top' level reports in this repository.
     *
     * @return the number of reports in this repository
     */
    public int getReportCount();

    /**
     * Returns a list of all resources available in the catalog (including the resources directly contained into the
     * "Other" folder).
     *
     * @return The list of all resources inside this repository
     */
    public List<CCResource> getAllResources();

    /**
     * Searches the cache for resources that contain a specfic phrase on the name or on a property value.<br/>
     * If using the method, notice that it may use a large amount of heap space.
     *
     * @param query requested resources
     * @return a list of the matching resources
     * @throws Exception an exception
     */
    public List<CCResource> search( String query ) throws Exception;

    /**
     * Returns the root folder of this repository.
     *
     * @return the inode that is the root of this repository
     */
    public CCFolder getRoot();

    /**
     * Copies the resource to a target folder.
     *
     * @param sourceResource the resource that should be copied to the target folder
     * @param targetFolder the target folder to copy to.
     * @return true if the operation ended successfully.
     */
    public boolean copy( CCResource sourceResource, CCFolder targetFolder );

    /**
     * Moves the resource to a target folder.
     *
     * @param sourceResource the resource that should be moved to the target folder
     * @param targetFolder the target folder to move to.
     * @return true if the operation ended successfully.
     */
    public boolean move( CCResource sourceResource, CCFolder targetFolder );

    /**
     * Copies all children elements of the selected source folder to a target folder.
     *
     * @param sourceFolder the source folder to copy from.
     * @param targetFolder the target folder to copy to.
     * @return true if the operation ended successfully.
     */
    public boolean copy( CCFolder sourceFolder, CCFolder targetFolder );

    /**
     * Moves all children elements of the selected source folder to a target folder.
     *
     * @param sourceFolder the source folder to move from.
     * @param targetFolder the target folder to move to.
     * @return true if the operation ended successfully.
     */
    public boolean move( CCFolder sourceFolder, CCFolder targetFolder );

    /**
     * Clears the repository cache content
     *
     * @return true if the clear was successful.
     */
    public boolean clear();

    /**
     * Gets a resource object given by the specified name. Both the physical name and alias (logical name) are matched
     * for a resource.
     *
     * @param name The logical name or alias of the resource
     * @return The requested resource object
     */
    public CCResource getResource( String name );

    /**
     * Gets a folder object given by the specified name.
     *
     * @param name The logical name of the folder
     * @return The requested folder object
     */
    public CCFolder getFolder( String name );

    /**
     * Gets the permission info associated with this repository
     *
     * @return The permission info associated with this repository
     */
    public PermissionsInfo getPermissionsInfo();

    /**
     * Check if permissions checking is activated for this repository
     *
     * @return true if checking permissions is activated
     */
    public boolean isCheckPermissionsActivated();

    /**
     * Check if a user is granted access to a folder
     *
     * @param permission The requested permission to check
     * @param user The name of the user
     * @param folder The folder
     * @return true if the user is allowed access otherwise false
     */
    public boolean isPermissionGranted( int permission, String user, CCFolder folder );

    /**
     * Start the lucene indexer for this repository.
     *
     * @param fullIndex true to start a full index, which clears the current index and goes through all resources.
     */
    public void startIndexer( boolean fullIndex );

    /**
     * Stop the lucene indexer for this repository.<br>
     * This will wait until the actual index is finished.<br>
     * If the current status is not indexing noting will happen.
     */
    public void stopIndexer();

    /**
     * Waits the given time for the indexer. If not finish after this time, the method will return. <br>
     * The method will also return if the status of indexer changed to a state where indexing is not possible.
     *
     * @param waitTimeInMs the max time to wait for the indexer
     */
    public void waitForIndexer( int waitTimeInMs );

    /**
     * A list of all registered tags
     *
     * @return a set of all tags for this repository
     */
    public Set<String> getRegisteredTags();

    /**
     * Return true if the repository has or can create an home folder
     *
     * @return true if home folders can be resolved otherwise false.
     */
    public boolean hasHomeFolder();

    /**
     * Returns the home folder in this repository
     *
     * @return the users home folder or null, if there are no user directories configured
     */
    public CCFolder getHomeFolder();

}
