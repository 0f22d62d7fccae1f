package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;

/**
 * List of possible text style parameters for comparison
 */
@PublicApi
public enum TextStyleType
{
    /**
     * used to compare the style of the text.
     */
    SIZE,
    /**
     * used to compare the style of the text.
     */
    COLOR,
    /**
     * used to compare the style of the text.
     */
    FONT,
    /**
     * used to compare the style of the text.
     */
    STYLES,
    /**
     * used to compare the style of the text.
     */
    ROTATION,
    /**
     * used to compare the style of the text.
     */
    SPACING,
    /**
     * used to compare the style of the text.
     */
    SPACE_COUNT;
}
