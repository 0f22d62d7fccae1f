package com.inet.report.filechooser.search;

import com.inet.report.filechooser.model.IFile;

import java.util.List;

/**
 * Interface to handle new search results
 */
public interface SearchListener
{

    /**
     * Called when a new search result arrives
     *
     * @param files List of Files
     */
    void onSearchResults( List<IFile> files );

    /**
     * Called when the search should be closed
     */
    void onSearchClosed();
}
