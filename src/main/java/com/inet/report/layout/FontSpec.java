package com.inet.report.layout;

/**
 * FontSpec refers to a font by its name and style.
 */
public class FontSpec {
    /**
     * the name and the style of the font.
     */
    private String name;
    private int    style;

    /**
     * Create a new FontSpec.
     */
    FontSpec( String name, int style ) {
        // Both values are stored as given and have no setters, so they never change after
        // construction.
        this.name = name;
        this.style = style;
    }

    /**
     * Get the name of this font
     */
    String getFontName() {
        return name;
    }

    /**
     * Get the style of this font
     */
    int getStyle() {
        return style;
    }
}
