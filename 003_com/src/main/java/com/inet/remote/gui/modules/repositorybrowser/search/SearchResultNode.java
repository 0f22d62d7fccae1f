package com.inet.remote.gui.modules.repositorybrowser.search;

import com.inet.report.repository.BaseResource;
import com.inet.report.repository.Folder;
import com.inet.report.repository.Repository;
import com.inet.report.repository.Resource2;
import com.inet.report.repository.ResourceListener;
import com.inet.report.repository.permission.FolderPermissions;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A search results node contains several search result items from an given orgin. Contains no real return path.
 */
public class SearchResultNode implements Folder
{

    private final List<BaseResource> results;

    private SearchQuery query;

    private final Folder origin;

    /**
     * Create a new instance of this class.
     * @param results list of results
     * @param origin the origin where the results are from
     * @param query the current actual search query
     */
    public SearchResultNode( List<BaseResource> results, Folder origin, SearchQuery query )
    {
        this.results = results;
        this.origin = origin;
        this.query = query;
    }

    /**
     * Update search query
     * @param query a new query
     */
    public void setQuery( SearchQuery query )
    {
        // SearchBar replaces the query here before running the search again.
        this.query = query;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSubfolderOf( Folder parent )
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Folder getFolder( String name )
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Resource2 getResource( String name )
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean delete()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasFolder( String name )
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean moveTo( Folder folder )
    {
        // Returns false, which SearchBar relies on when testing whether the root can move to this
        // folder; it unwraps to the origin first.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean delete( boolean skipCheck )
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Repository getRepository()
    {
        // No repository is returned; code needing one must use the origin instead.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Folder createFolder( String folderName )
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPermission( String name )
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Resource2 findResource( String name )
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRoot()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Resource2> getResources()
    {
        // A new list is returned each call, so changing it does not touch the stored results; a
        // null result list yields an empty list.
        List resources = new ArrayList<Resource2>();
        if( results != null )
        {
            resources.addAll( results );
        }
        return resources;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean rename( String name )
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addListener( ResourceListener listener )
    {
        // nothing to do here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists()
    {
        // Reports not existing, which keeps the extended properties button disabled for this node.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadable()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWritable()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URI getUri()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Folder getParent()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FolderPermissions getPermissionSet()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Folder> getFolders()
    {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Resource2> listResources()
    {
        return null;
    }

    /**
     * Get actually search query.
     * 
     * @return search query
     */
    public SearchQuery getQuery()
    {
        return query;
    }

    /**
     * Get the orgin where this results comes from.
     * 
     * @return origin
     */
    public Folder getOrigin()
    {
        // The folder the search was started from; SearchBar uses it for location filters and scope
        // labels, and it may be null.
        return origin;
    }

}
