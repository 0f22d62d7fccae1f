package com.inet.report.repository;

import com.inet.search.command.SearchCommand;

import java.net.URI;
import java.util.List;
import java.util.Set;

/**
 * Represent a central place where the resources are stored. A repository is searchable.
 *
 */
public interface Repository {

    /**
     * Gets the URI of this repository. The scheme is "file" or "jdbc".
     *
     * @return the location of this repository
     */
    URI getLocation();

    /**
     * Returns the list of all {@link CCResource} in this repository.
     *
     * @return A list of all resources. Or an empty list
     */
    List<CCResource> getAllResources();

    /**
     * Search for resources inside this repository.
     *
     * @param command with all search parameters
     *
     * @return the list of resources that fits to the search command
     *
     * @throws Exception if searching failed.
     */
    List<CCResource> search( SearchCommand command ) throws Exception;

    /**
     * Search for resources inside this repository.
     *
     * @param query the search query
     * @return A list of all resources which belongs to the query. If there are no matches, this list is empty.
     * @throws Exception when searching or parsing the query fails
     */
    List<CCResource> search( String query ) throws Exception;

    /**
     * Gets the root folder. The child of this root folder can be accessed by {@link CCFolder#getFolder(String)}.
     *
     * @return the root folder.
     */
    CCFolder getRoot();

    /**
     * Copies the <tt>source</tt> resource to the <tt>target</tt> folder.
     *
     * @param source {@link CCResource} to copy
     * @param target The folder where source have to be copied
     * @return True if copy was successful
     */
    boolean copy( CCResource source, CCFolder target );

    /**
     * Moves the <tt>source</tt> resource to the <tt>target</tt> folder.
     *
     * @param source The source ccresource.
     * @param target The target folder.
     * @return True if move was successful
     */
    boolean move( CCResource source, CCFolder target );

    /**
     * Copies the <tt>source</tt> folder to the <tt>target</tt> folder.
     *
     * @param source The source ccfolder and his child.
     * @param target Where the source with his child have to be copied.
     * @return True if successful
     */
    boolean copy( CCFolder source, CCFolder target );

    /**
     * Moves the <tt>source</tt> folder and his child to the <tt>target</tt> folder.
     *
     * @param source The source ccfolder and his child.
     * @param target Where the source with his child have to be moved.
     * @return True if successful
     */
    boolean move( CCFolder source, CCFolder target );

    /**
     * Returns the {@link CCResource} at the given path.
     *
     * @param resolution the relative path of the resource.
     *
     * @return The CCResource or <code>null</code> if resource not found.
     */
    CCResource getResource( String resolution );

    /**
     * Gets the specified folder. This can be the real folder or a subfolder.
     *
     * @param relativePath the path to the folder, eg.: /folder1/folder2/
     * @return the child folder or <code>null</code> if the resource was not found.
     */
    CCFolder getFolder( String relativePath );

    /**
     * Starts indexing of static resources.
     * <p>
     * Resource indexing is started when the Repository is the activated Repository (see
     * {@link RepositoryManager#setActiveRepository(com.inet.report.repository.Repository)}).
     * </p>
     */
    void startIndexer();

    /**
     * Stops the indexing of static resources.
     * <p>
     * Called when the Repository is deactivated (see
     * {@link RepositoryManager#setActiveRepository(com.inet.report.repository.Repository)}).
     * </p>
     */
    void stopIndexer();

    /**
     * Returns the search engine for this repository
     *
     * @return the search engine.
     */
    RepositorySearchEngine getSearchEngine();

    /**
     * Returns all registered tags of the repository.
     *
     * @return all registered tags
     */
    Set<String> getRegisteredTags();

    /**
     * Returns true, when this repository has a home folder.
     *
     * @return true, if this repository has a home folder
     */
    boolean hasHomeFolder();

    /**
     * Gets the home folder.
     *
     * @return the home folder or null if not exists.
     */
    CCFolder getHomeFolder();
}
