package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.StyledFontKey;

/**
 * An abstract value object holding the originally text values of a number, text
 * or date element.
 *
 */
abstract class ValueElement extends ValueOperation {

    /**
     * Fields are final and set only in the constructor, so an element's display text and font
     * never change after creation.
     */
    private final StyledFontKey fontLayout;

    private final int           spacing;

    private final String        display;

    /**
     * @param display the string display value that is rendered to the output
     *            document.
     * @param fontLayout The fontLayout used to determine the width of the text
     * @param spacing the char spacing of the font.
     */
    public ValueElement( String display, StyledFontKey fontLayout, int spacing ) {
        this.display = display;
        this.fontLayout = fontLayout;
        this.spacing = spacing;
    }

    /**
     * @return the display string
     */
    String getDisplay() {
        // This is the text to render; subclasses forward it next to their raw value.
        return display;
    }

    /**
     * Gets the font layout of this text
     *
     * @return the font layout
     */
    StyledFontKey getFontLayout() {
        return fontLayout;
    }

    /**
     * @return the char spacing of this font
     */
    public int getSpacing() {
        return spacing;
    }
}
