package com.inet.report.layout.richhtml;

import com.inet.html.PainterFactory;
import com.inet.html.ViewPainter;

/**
 * Creates a RichHtmlPainter for the HTML.
 */
public class RichHtmlPainterFactory implements PainterFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public ViewPainter createInstance() {
        // A new painter per view, since each painter keeps its own painted and clipTop state.
        return new RichHtmlPainter();
    }

}
