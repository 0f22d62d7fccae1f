package com.inet.report.repository.filechooser.search;

import com.inet.report.repository.davclient.DavFolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A WebDav folder implementation that contains the result of a search query.
 */
public class SearchFolder extends DavFolder {

    private final List resources2;

    private SearchCriteria query;

    private final DavFolder baseFolder;

    /**
     * The Constructor.
     * 
     * @param resources the search result list or null if empty.
     * @param baseFolder the folder the search was started from; its WebDav resource is used for this folder.
     * @param query the Search criteria
     */
    public SearchFolder( List resources, DavFolder baseFolder, SearchCriteria query ) {
        // This folder wraps the WebDav resource of the folder the search started from.
        super( baseFolder.getFolder(), null );
        // The list is kept as passed in; null means no results.
        this.resources2 = resources;
        this.baseFolder = baseFolder;
        this.query = query;
    }

    /**
     * Set the search query that generated this folder.
     * 
     * @param query the search query that generated this folder.
     */
    public void setQuery( SearchCriteria query ) {
        this.query = query;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getResources() {
        // Each call returns a new list, so callers can change it without touching the stored
        // result. A null result gives an empty list.
        List resources = new ArrayList();
        if( resources2 != null ) {
            resources.addAll( resources2 );
        }
        return resources;
    }

    /**
     * Return the search query that generated this folder.
     * 
     * @return the search query.
     */
    public SearchCriteria getQuery() {
        return query;
    }

    /**
     * Return the base folder.
     * 
     * @return the base folder.
     */
    public DavFolder getBaseFolder() {
        return baseFolder;
    }
}
