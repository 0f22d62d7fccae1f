package com.inet.adhoc.base.page;

/**
 * Constants of the old ad hoc reporting.
 */
public class AHConstants {

    /**
     * The kinds of report type ids: the predefined layouts, the reports a user stored and the reports of the history.
     * Each kind has its own id range that starts at its offset.
     */
    public enum LayoutType {
        /** a predefined layout */
        LAYOUT( 0 ),
        /** a report stored by the user */
        STORED( 1000000 ),
        /** a report of the history of the session */
        HISTORY( 2000000 );

        private final int offset;

        LayoutType( int offset ) {
            this.offset = offset;
        }

        /**
         * @return the first id of this kind
         */
        public int getOffset() {
            return offset;
        }

        /**
         * Returns the kind of a report type id.
         *
         * @param id the id
         * @return the kind whose range holds the id
         */
        public static LayoutType getType( int id ) {
            if( id >= HISTORY.offset ) {
                return HISTORY;
            }
            if( id >= STORED.offset ) {
                return STORED;
            }
            return LAYOUT;
        }
    }
}
