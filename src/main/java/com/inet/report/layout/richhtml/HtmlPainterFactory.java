package com.inet.report.layout.richhtml;

import com.inet.html.PainterFactory;
import com.inet.html.ViewPainter;

/**
 * The factory for creation of new instances of {@link HtmlViewPainter}.
 */
public class HtmlPainterFactory implements PainterFactory {

    public HtmlPainterFactory() {
        // empty constructor
    }

    /**
     * @see com.inet.html.PainterFactory#createInstance()
     */
    @Override
    public ViewPainter createInstance() {
        // A new painter on each call, since each painter keeps the paint state of a single view.
        return new HtmlViewPainter();
    }

}
