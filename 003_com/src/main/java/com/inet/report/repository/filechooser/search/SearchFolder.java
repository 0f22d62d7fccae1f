package com.inet.report.repository.filechooser.search;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom Folder to represent a search result
 */
public class SearchFolder extends DavFolder
{

    private final List<DavResource> resources2;

    /**
     * Not final: the toolbar replaces the query before running the search again.
     */
    private SearchQuery query;

    private final DavFolder parentFolder;

    /**
     * Constructor using the result of a report search
     *
     * @param resources the result from the query
     * @param parentFolder the folder, wherein the search has been invoked.
     * @param query the search query
     */
    public SearchFolder( List<DavResource> resources, DavFolder parentFolder, SearchQuery query )
    {
        // The folder is built on the parent's underlying folder, so it stands at the same place as
        // the folder the search began in.
        super( parentFolder.getFolder(), null, null );
        this.resources2 = resources;
        this.parentFolder = parentFolder;
        this.query = query;
    }

    /**
     * Replace the current query
     * 
     * @param query the updated query
     */
    public void setQuery( SearchQuery query )
    {
        this.query = query;
    }

    @Override
    public List<DavResource> getResources()
    {
        // Each call returns a new list, so callers may change it. A null result list gives an
        // empty list.
        List<DavResource> result = new ArrayList<DavResource>();

        if( this.resources2 != null )
        {
            result.addAll( this.resources2 );
        }
        return result;
    }

    /**
     * @return the search query as search context
     */
    public SearchQuery getQuery()
    {
        return query;
    }

    /**
     * Indicates the parent folder, in which the search has primary occurred.
     *
     * @return the parent folder, where the search was executed.
     */
    public DavFolder getParentFolder()
    {
        return this.parentFolder;
    }

}
