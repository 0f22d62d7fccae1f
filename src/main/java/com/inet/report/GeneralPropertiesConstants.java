package com.inet.report;

/**
 * Constants of properties for a field or section line to customize the design.
 */
public interface GeneralPropertiesConstants {

    /**
     * Do no justify horizontally
     */
    public static final int ALIGN_HORIZONTAL_DEFAULT = 0;

    /**
     * Left justify horizontal
     */
    public static final int ALIGN_HORIZONTAL_LEFT = 1;

    /**
     * Center justify horizontal
     */
    public static final int ALIGN_HORIZONTAL_CENTER = 2;

    /**
     * Right justify horizontal
     */
    public static final int ALIGN_HORIZONTAL_RIGHT = 3;

    /**
     * Justify horizontal (space between word)
     */
    public static final int ALIGN_HORIZONTAL_JUSTIFIED = 4;

}
