/*
 * Supplies the HTML view factory with a new RichHtmlViewPainter for each request, so every view
 * tracks its own paint state.
 */
package com.inet.report.layout.richhtml;

import com.inet.html.PainterFactory;
import com.inet.html.ViewPainter;

/**
 * Creates RichHtmlViewPainter instances.
 */
public class RichHtmlPainterFactory implements PainterFactory
{
    /**
     * {@inheritDoc}
     */
    @Override
    public ViewPainter createInstance()
    {
        return new RichHtmlViewPainter();
    }

}
