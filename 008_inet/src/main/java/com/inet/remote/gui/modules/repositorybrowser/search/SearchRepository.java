/*
 * Stands in as a RepositoryFolder for a finished search: it holds the found items, the folder
 * where the search started and the current query. Nearly every folder method answers with a fixed
 * null, false or 0, so code that needs a real folder unwraps it through getBaseRepository, as
 * SearchBar does. listItems is the only method that returns the found entries.
 */
package com.inet.remote.gui.modules.repositorybrowser.search;

import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.RepositoryItem;
import com.inet.report.repository.RepositoryListener;
import com.inet.report.repository.RepositoryPermissions;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Repository which contains a result of a search
 */
public class SearchRepository implements RepositoryFolder
{

    /**
     * Found items as passed to the constructor; may be null, which listItems treats as no results.
     */
    private final List criteria;

    private final RepositoryFolder baseRepository;

    /**
     * Not final, because SearchBar replaces it through setQuery before re-running the search.
     */
    private SearchQuery query;


    /**
     * @param list the found items
     * @param current the folder in which the search was started
     * @param query the search query
     */
    public SearchRepository( List list, RepositoryFolder current, SearchQuery query )
    {
        this.criteria = list;
        this.baseRepository = current;
        this.query = query;
    }

    /**
     * @param query the new search query
     */
    public void setQuery( SearchQuery query )
    {
        this.query = query;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsFolder( RepositoryFolder item )
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryFolder getFolder( String path )
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryItem getItem( String path )
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setRecursive( boolean recursive )
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean moveTo( RepositoryFolder target )
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Repository getRepository()
    {
        // Null, as are getUri and getName, so callers must unwrap through getBaseRepository before
        // reaching a repository.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryFolder createFolder( String name )
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryPermissions getPermissions()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List listFolders()
    {
        // Returns null rather than an empty list, so callers iterating folders must check for
        // null.
        return null;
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
    public RepositoryFolder getParent()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemIndex( String name )
    {
        // ResourceToolbar reads this value as permission bits, and 0 sets none of them; that
        // toolbar uses the selected entry's parent folder instead whenever an entry is selected.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryItem createItem( String name )
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List listItems()
    {
        // Builds a new list on each call, so callers can change it without altering the stored
        // results.
        List ret = new ArrayList();
        if( criteria != null )
        {
            ret.addAll( criteria );
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsItem( String name )
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addListener( RepositoryListener listener )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isHidden()
    {
        // False here keeps the new-entry buttons of both toolbars disabled while search results
        // are shown.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isModified()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty()
    {
        return false;
    }

    /**
     * @return the search query
     */
    public SearchQuery getQuery()
    {
        return this.query;
    }

    /**
     * @return the folder in which the search was started
     */
    public RepositoryFolder getBaseRepository()
    {
        return this.baseRepository;
    }
}
