package com.inet.report;

import com.inet.report.layout.LayoutFont;

/**
 * Factory to create {@link LayoutFont}
 * 
 */
public interface LayoutFactory {
    /**
     * Create a layout by a font.
     * 
     * @param fontName the name of the font.
     * @param fontSize the size of the font.
     * @param fontStyle the style flags of the font.
     * @param locale the locale.
     * @return layout form the font.
     * @throws ReportException error while creating a layout.
     */
    LayoutFont createLayout( String fontName, int fontSize, int fontStyle, String locale ) throws ReportException;
}
