package com.inet.report.renderer.doc;

import com.inet.font.layout.FontContext;

/**
 * Interface to receive text segments with different font layouts.
 */
public interface TextRenderer
{
    /**
     * Adds a text segment.
     *
     * @param txt the text
     * @param context the context
     * @param width the maximum width
     */
    void drawText( String txt, FontContext context, int width );
}
