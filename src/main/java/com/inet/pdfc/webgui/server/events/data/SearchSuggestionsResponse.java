/*
 * Wraps the suggested entries for a suggestions request; the list is kept by reference, so later
 * changes the caller makes to it show through getEntries.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.remote.gui.shared.model.SuggestedEntry;

import java.util.ArrayList;

@JsonData

public class SearchSuggestionsResponse {

    private ArrayList<SuggestedEntry> entries;


    public SearchSuggestionsResponse( ArrayList<SuggestedEntry> entries ) {
        this.entries = entries;
    }

    /**
     * @return the entries
     */
    public ArrayList<SuggestedEntry> getEntries() {
        return entries;
    }

}
