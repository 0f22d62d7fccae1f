package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * A Search Text Request sent from the Client.
 */
@JsonData

public class SearchTextRequest {

    private String phrase;

    private GUID id;

    private String searchID;

    /**
     * Exposed as a relative position by its getter, not as pixels.
     */
    private double scrollPosition;

    /**
     * When true the info tab is searched as well.
     */
    private boolean infoActive;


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
        // The JSON field is named id even though the getter calls it the comparison id.
        return id;
    }

    /**
     * @return the searchID
     */
    public String getSearchID() {
        return searchID;
    }

    /**
     * @return the scrollPosition
     */
    public double getRelativeScrollPosition() {
        return scrollPosition;
    }

    /**
     * @return true if the info tab shall be searched
     */
    public boolean isInfoActive() {
        return infoActive;
    }

}
