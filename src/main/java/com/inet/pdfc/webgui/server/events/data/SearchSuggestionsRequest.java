/*
 * Holds a suggestion query from the client: a phrase, a sorting value, a public-visibility flag
 * and a view size. It declares no constructor or setters, so each field keeps its default (null,
 * false or 0) unless filled in from outside.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

@JsonData

public class SearchSuggestionsRequest {

    private String phrase;

    private String sorting;

    private boolean showPublic;

    private int viewSize;

    /**
     * @return the phrase
     */
    public String getPhrase() {
        return phrase;
    }

    /**
     * @return the sorting
     */
    public String getSorting() {
        return sorting;
    }

    /**
      * @return the showPublic
     */
    public boolean isShowPublic() {
        return showPublic;
    }

    /**
     * @return the viewSize
     */
    public int getViewSize() {
        return viewSize;
    }

}
