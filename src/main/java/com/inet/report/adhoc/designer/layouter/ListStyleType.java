package com.inet.report.adhoc.designer.layouter;

import javax.annotation.Nullable;

/**
 * A list style type for an ListChunk, with the CSS name extension.
 *
 */
public enum ListStyleType {

    /**
     * The numbers are the list type codes from list and bullet chunks, and fromValue matches on
     * them; codes 3 and 4 have no constant and fall back to the default.
     */
    DISK( 0, "disk", false ), //
    SQUARE( 1, "square", false ), //
    CIRCLE( 2, "circle", false ), //
    NUMERIC( 5, "1", true ), //
    U_ROMAN( 6, "I", true ), //
    L_ROMAN( 7, "i", true ), //
    U_ALPHA( 8, "A", true ), //
    L_ALPHA( 9, "a", true ), //

    ;

    private final int value;

    private final String cssType;

    private final boolean numbered;

    ListStyleType( int value, String cssType, boolean numbered ) {
        this.value = value;
        this.cssType = cssType;
        this.numbered = numbered;
    }

    /**
     * @return the list type value
     */
    public int getValue() {
        return value;
    }

    /**
     * @return the CSS name of the list style type
     */
    public String getCssType() {
        return cssType;
    }

    /**
     * True for the ordered types, whose CSS name is a counter marker such as "1" or "I" rather
     * than a bullet shape.
     */
    public boolean isNumbered() {
        return numbered;
    }

    /**
     * Gets the list style type for the specified value.
     * 
     * @param spec the list type value
     * @param defaultType (@Nullable) the result if the value has no match.
     * @return (@Nullable) the list style type, or defaultType
     */
    @Nullable
    public static ListStyleType fromValue( int spec, @Nullable ListStyleType defaultType ) {
        // Linear search over eight constants; returns defaultType, which may be null, when no code
        // matches.
        for( ListStyleType lt : ListStyleType.values() ) {
            if( lt.getValue() == spec ) {
                return lt;
            }
        }
        return defaultType;
    }
}
