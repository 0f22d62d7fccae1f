/*
 * Lets engine subclasses build a tag index by handing the persistence layer to the tag's own
 * factory method.
 */
package com.inet.search;

import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.index.TagIndex;

import java.io.IOException;

public abstract class AbstractIndexSearchEngine {
    protected static <ID> TagIndex<ID> createTagIndex(SearchTag st, SearchIndexPersistence<ID> foundation)
            throws IOException {
        return st.createTagIndex(foundation);
    }
}
