package com.inet.report;

/**
 * This interface declares constant values for border attributes.
 * 
 * 
 */
public interface BorderPropertiesConstants
{

    /**
     * Default value for line styles of borders.
     */
    public static final int NO_LINE = 0;

    /**
     * Constant for a single line for line styles of borders.
     */
    public static final int LINE_STYLE_SINGLE = 1;

    /**
     * Constant for a double line for line styles of borders.
     */
    public static final int LINE_STYLE_DOUBLE = 2;

    /**
     * Constant for a dashed line for line styles of borders.
     */
    public static final int LINE_STYLE_DASHED = 3;

    /**
     * Constant for a dotted line for line styles of borders.
     */
    public static final int LINE_STYLE_DOTTED = 4;
}
