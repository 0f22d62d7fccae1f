package com.inet.html;

import java.awt.Font;

/**
 * Creates the fonts the views draw text with. The report engine overrides it to use the fonts of its output.
 */
public class InetHtmlFontFactory {

    /**
     * Get a font.
     * @param name the family name
     * @param style the style, e.g. {@link Font#BOLD}
     * @param size the size in points
     * @return the font
     */
    public Font getFont( String name, int style, int size ) {
        return getFont( name, style, size, null );
    }

    /**
     * Get a font that can show the text.
     * @param name the family name
     * @param style the style, e.g. {@link Font#BOLD}
     * @param size the size in points
     * @param text the text to show or null; only asked for if {@link #requiresText()}
     * @return the font
     */
    public Font getFont( String name, int style, int size, String text ) {
        return getFont( name, style, (float)size, text );
    }

    /**
     * Get a font with a fractional size that can show the text.
     * @param name the family name
     * @param style the style, e.g. {@link Font#BOLD}
     * @param size the size in points
     * @param text the text to show or null
     * @return the font
     */
    public Font getFont( String name, int style, float size, String text ) {
        return new Font( name, style, 1 ).deriveFont( size );
    }

    /**
     * Whether the factory needs the text to pick a font.
     * @return false, the fonts of the system do not depend on the text
     */
    public boolean requiresText() {
        return false;
    }
}
