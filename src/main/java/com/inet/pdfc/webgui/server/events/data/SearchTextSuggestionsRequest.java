package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Request for {@link SearchTextSuggestionsResponse}
 */
@JsonData

public class SearchTextSuggestionsRequest {

    private String phrase;

    /**
     * The JSON field is id; the getter exposes it as the comparison id.
     */
    private GUID id;

    private String searchID;


    /**
     * @return the phrase
     */
    public String getPhrase() {
        return phrase;
    }

    /**
     * @return the id
     */
    public GUID getComparisonId() {
        return id;
    }

    /**
     * @return the searchID
     */
    public String getSearchID() {
        return searchID;
    }

}
