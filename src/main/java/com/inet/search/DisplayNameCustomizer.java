package com.inet.search;

import com.inet.annotations.InternalApi;
import com.inet.search.index.SearchTagProvider;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Provides custom displayname text for the title of a entry in the search result
 */
@InternalApi
public interface DisplayNameCustomizer
{

    /**
     *
     * @param tagProvider  SearchTagProvider
     * @param fields  all fields
     * 
     * @return the display name and the list of fields included in it
     */
    DisplayNameWithListOfIncludedFields getDisplayNameAndListOfIncludedFieldsFor( @Nonnull SearchTagProvider tagProvider, @Nonnull Map<String, Object> fields );
}
