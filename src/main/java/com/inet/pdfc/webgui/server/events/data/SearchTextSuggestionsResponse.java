/*
 * Wraps the suggestion entries answering a text-suggestions request; the list is kept by reference
 * and the class declares no getter for it.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.remote.gui.shared.model.SuggestedEntry;

import java.util.List;

/**
 * Response for {@link SearchTextSuggestionsRequest}
 */
@JsonData

public class SearchTextSuggestionsResponse {

    private List<SuggestedEntry> entries;


    /**
     * @param entries
     */
    public SearchTextSuggestionsResponse( List<SuggestedEntry> entries ) {
        this.entries = entries;
    }

}
