package com.inet.report.renderer.doc;

import com.inet.report.layout.FontContext;

/**
 * Interface to draw HTML elements.
 */
public interface HtmlLayout
{

    /**
     * Draw a string containing HTML elements.
     * 
     * @param html string to be drawn
     * @param fc a font context
     * @param maxWidth width in twips
     */
    void drawHtml( String html, FontContext fc, int maxWidth );

}
