package com.inet.report.filechooser.search;

import com.inet.report.filechooser.model.IFile;

import java.util.List;

/** 
 * Interface for classes that want to be notified about search results.
 *
 */
public interface SearchListener2
{

    /**
     * Notifies the listener that a new search has been executed.
     * @param result The search result
     */
    void onSearchResults( List<IFile> result );

    /**
     * Notifies the listener that the search result should be cleared.
     */
    void onSearchCleared();

}
