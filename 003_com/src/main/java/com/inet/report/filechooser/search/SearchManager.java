package com.inet.report.filechooser.search;

import com.inet.report.filechooser.model.IFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the SearchQuery and notifies the listeners about new search results or when the search should be closed
 *
 */
public class SearchManager
{
    private SearchQuery query;

    private ArrayList<SearchListener> listeners = new ArrayList<SearchListener>();

    /**
     * @return the query
     */
    public SearchQuery getQuery()
    {
        return query;
    }

    /**
     * @param query the query to set
     */
    public void setQuery( SearchQuery query )
    {
        this.query = query;
    }
    
    /**
     * Add a SearchListener
     *
     * @param listener the listener
     */
    public void addListener( SearchListener listener )
    {
        listeners.add( listener );
    }

    /**
     * Notify that search should be closed
     */
    public void notifySearchClosed()
    {
        // Listeners are called in the order they were added. Indexed access reads the size on
        // every pass, so a listener added during notification is also called.
        for( int i = 0; i < listeners.size(); i++ )
        {
            listeners.get( i ).onSearchClosed();
        }
    }

    /**
     * Notify about new search results
     *
     * @param files list of results
     */
    public void notifyResults( List<IFile> files )
    {
        for( int i = 0; i < listeners.size(); i++ )
        {
            listeners.get( i ).onSearchResults( files );
        }
    }

}
