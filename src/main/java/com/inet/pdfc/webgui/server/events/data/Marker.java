package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;

/**
 * a marker in the scrollbars
 *
 */
@JsonData
public class Marker {

    /**
     * @param type type for color
     * @param scrollPositionsWithoutInfo ScrollPositions without Info
     * @param scrollPositionsWithInfo ScrollPositions with Info
     */
    public Marker( GroupType type, ScrollPositions scrollPositionsWithoutInfo, ScrollPositions scrollPositionsWithInfo ) {
        super();
        this.type = type;
        this.scrollPositionsWithoutInfo = scrollPositionsWithoutInfo;
        this.scrollPositionsWithInfo = scrollPositionsWithInfo;
    }

    private GroupType type;
    private ScrollPositions scrollPositionsWithoutInfo;
    private ScrollPositions scrollPositionsWithInfo;

    /**
     * Used only for JSON deserialization.
     */
    @SuppressWarnings("unused")
    private Marker() {

    }

    /**
     * scroll positions of a marker
     */
    @JsonData
    public static class ScrollPositions {

        /**
         * scrollY1 is the y position in the first document and scrollY2 the y position in the
         * second.
         */
        private int scrollY1;
        private int scrollY2;

        @SuppressWarnings("unused")
        private ScrollPositions() {

        }

        /**
         * @param scrollY1 ypos in the first document
         * @param scrollY2 ypos in the second document
         */
        public ScrollPositions( int scrollY1, int scrollY2 ) {
            super();
            this.scrollY1 = scrollY1;
            this.scrollY2 = scrollY2;
        }
    }

}
