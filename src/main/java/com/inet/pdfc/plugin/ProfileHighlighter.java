package com.inet.pdfc.plugin;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.message.HighlightData;

/**
 * Plugins interface that are able to highlight entries in conjunction with a filter query.
 *
 */
@InternalApi
public interface ProfileHighlighter {

    /**
     * Check with query about a highlighting
     * 
     * @param query the profile used as query
     * @param entry the entry that will be highlighted
     * @return the parent data .
     */
    HighlightData getPageHighlight( IProfile query, Object entry );

    /**
     * Returns the key to link this thin to the correct filter fields.
     * 
     * @return the filterKey
     */
    String getFilterKey();
}
