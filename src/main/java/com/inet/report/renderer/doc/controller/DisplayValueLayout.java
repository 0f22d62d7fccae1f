package com.inet.report.renderer.doc.controller;

import com.inet.report.layout.TextAttributes;

/**
 * Base class for all rendering operations with a value and a text style.
 *
 */
abstract class DisplayValueLayout extends ValueLayoutOperation
{
    private final TextAttributes style;

    private final String display;

    /**
     * The maximum width used for text wrapping, taken from maxWidth.
     */
    private final int widthValue;

    /**
     * @param string the text content
     * @param style the text style
     * @param maxWidth the maximum width for text wrapping
     */
    public DisplayValueLayout( String string, TextAttributes style, int maxWidth )
    {
        // Stored as given; no value is checked for null.
        this.display = string;
        this.style = style;
        this.widthValue = maxWidth;
    }

    String getDisplay()
    {
        return display;
    }

    TextAttributes getStyle()
    {
        return style;
    }

    public int getWidthValue()
    {
        return this.widthValue;
    }

}
