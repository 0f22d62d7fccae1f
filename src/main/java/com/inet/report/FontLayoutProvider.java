package com.inet.report;

import com.inet.report.layout.FontLayout;

/**
 * Provides the FontLayout for a font. Is used for precise text measurements.
 */
public interface FontLayoutProvider
{
    /**
     * returns the FontLayout if available or null otherwise.
     * @param fontName the font name of requested layout
     * @param fontSize the font size in pt of requested layout
     * @param fontStyle the font style (see {@link FontMetricsProvider#getStringWidthInTwips(String, String, boolean, boolean, double, boolean, int)} for allowed values)
     * @param text the text that should be layouted
     */
    public FontLayout getFontLayout( String fontName, int fontSize, int fontStyle, String text ) throws ReportException;

}
