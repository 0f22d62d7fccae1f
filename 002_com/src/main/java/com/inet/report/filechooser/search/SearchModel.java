package com.inet.report.filechooser.search;

import com.inet.report.filechooser.model.IFile;

import java.util.ArrayList;
import java.util.List;

/** 
 * The model for search functions.
 *
 */
public class SearchModel
{

    /**
     * This is null until setCriteria is called. SearchPanel2 checks for null before using it.
     */
    private SearchCriteria criteria;

    private ArrayList<SearchListener2> listeners;

    /** 
     * Creates a new instance.
     */
    public SearchModel()
    {
        listeners = new ArrayList<SearchListener2>();
    }
    
    /** 
     * Returns the current search criteria.
     * 
     * @return Current search criteria
     */
    public SearchCriteria getCriteria()
    {
        return criteria;
    }
    
    /** 
     * Sets the current search criteria.
     * 
     * @param criteria Current search criteria
     */
    public void setCriteria(SearchCriteria criteria)
    {
        this.criteria = criteria;
    }

    /** 
     * Adds a listener. The listener gets notified when searches are computed or cleared.
     * 
     * @param l Listener to receive notifications
     */
    public void addListener( SearchListener2 l )
    {
        listeners.add( l );
    }

    /**
     * Notifies all listeners that a new search result has been added.
     * @param result The search result
     */
    public void fireSearchResults( List<IFile> result )
    {
        // Listeners are called in registration order. Because size() is re-read on each pass, a
        // listener added during dispatch is called in the same pass.
        for( int i = 0; i < listeners.size(); i++ )
        {
            listeners.get( i ).onSearchResults( result );
        }
    }

    /**
     * Notifies all listeners that the current search result should be cleared.
     */
    public void fireSearchCleared()
    {
        for( int i = 0; i < listeners.size(); i++ )
        {
            listeners.get( i ).onSearchCleared();
        }
    }

}
