/*
 * Describes the outcome of a text search. Each hit is a TextInfoReference that points to a page, a
 * chunk and a start and end character, and carries its result index and a first flag. The result
 * also holds the search ID and query, the selected hit, the total count, and whether the client
 * shows the search control. ScrollBarMarkup and ScrollBarData are separate nested records for
 * marks on a scroll bar, with one list for views with the info column and one without;
 * SearchTextResult itself holds no ScrollBarData.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Response for {@link SearchTextRequest}
 */
@JsonData

public class SearchTextResult {

    @JsonData

    public static class TextInfoReference {

        private int resultIdx;

        private int page;

        private int chunkIdx;

        private int startChar;

        /**
         * Only startChar has a getter; endChar is kept but not exposed by any method here.
         */
        private int endChar;

        private boolean first;


        /**
         * @param page
         * @param chunkIdx
         * @param startChar
         * @param endChar
         */
        public TextInfoReference( int resultIdx, int page, boolean first, int chunkIdx, int startChar, int endChar ) {
            // Arguments arrive as resultIdx, page, first, chunkIdx, startChar, endChar, so the
            // boolean sits between page and chunkIdx, and callers must keep that positional order.
            this.resultIdx = resultIdx;
            this.page = page;
            this.chunkIdx = chunkIdx;
            this.startChar = startChar;
            this.endChar = endChar;
            this.first = first;
        }

        public int getResultIdx() {
            return resultIdx;
        }

        public int getPage() {
            return page;
        }

        public boolean isFirst() {
            return first;
        }

        public int getChunkIdx() {
            return chunkIdx;
        }

        public int getStartChar() {
            return startChar;
        }

    }

    @JsonData

    public static class ScrollBarMarkup {

        /**
         * from and to are stored as given, with no check that from is not above to; count is taken
         * unchanged.
         */
        private double from;

        private double to;

        private int count;


        /**
         * @param from
         * @param to
         * @param count
         */
        public ScrollBarMarkup( double from, double to, int count ) {
            this.from = from;
            this.to = to;
            this.count = count;
        }

    }

    @JsonData

    public static class ScrollBarData {

        private String searchID;

        /**
         * Both lists are kept by reference exactly as passed; the constructor checks neither for
         * null.
         */
        private List<ScrollBarMarkup> scrollBarWithInfo;

        private List<ScrollBarMarkup> scrollBarWithoutInfo;


        /**
         * @param searchID
         * @param scrollBarWithInfo
         * @param scrollBarWithoutInfo
         */
        public ScrollBarData( String searchID, List<ScrollBarMarkup> scrollBarWithInfo, List<ScrollBarMarkup> scrollBarWithoutInfo ) {
            this.searchID = searchID;
            this.scrollBarWithInfo = scrollBarWithInfo;
            this.scrollBarWithoutInfo = scrollBarWithoutInfo;
        }

    }

    private List<TextInfoReference> hits;

    private String searchID;

    /**
     * -1 is only the field initializer; the sole constructor always overwrites totalCount and
     * selectedHit with the passed values.
     */
    private int totalCount = -1;

    private String query;

    private int selectedHit = -1;

    /**
     * true if the search control shall be shown in the client
     */
    private boolean showSearchControl;


    public SearchTextResult( String searchID, String query, int selectedHit, int totalCount, boolean showSearchControl, List<TextInfoReference> hits ) {
        this.searchID = searchID;
        this.query = query;
        this.selectedHit = selectedHit;
        this.totalCount = totalCount;
        this.showSearchControl = showSearchControl;
        // hits is stored by reference, so getHits returns the caller's own list.
        this.hits = hits;
    }

    /**
     * @return the showSearchControl
     */
    public boolean isShowSearchControl() {
        return showSearchControl;
    }

    /**
     * @param showSearchControl the showSearchControl to set
     */
    public void setShowSearchControl( boolean showSearchControl ) {
        // This is the only setter, so showSearchControl is the one field that can change after
        // construction.
        this.showSearchControl = showSearchControl;
    }

    /**
     * @return the searchID
     */
    public String getSearchID() {
        return searchID;
    }

    /**
     * query to search, matches the request
     *
     * @return query query to search
     */
    public String getQuery() {
        return query;
    }

    /**
     * @return the selected hit
     */
    public int getSelectedHit() {
        return selectedHit;
    }

    /**
     * @return the totalCount
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * @return the hits
     */
    public List<TextInfoReference> getHits() {
        return hits;
    }

}
