/*
 * Wraps a Subreport as a layouter shape whose bounds are read from the subreport on every call.
 * Moving or resizing the subreport therefore changes the edges this shape reports, and the shape
 * keeps no coordinates of its own.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.Subreport;
import com.inet.report.renderer.doc.layout.LayouterShape;

/**
 * Document Layouter shapes for {@link Subreport}.
 */
public class SubreportShape extends LayouterShape
{

    private final Subreport subreport;

    /**
     * @param parent The parent layouter
     * @param subreport The subreport
     */
    public SubreportShape( LayouterShape parent, Subreport subreport )
    {
        super( parent, false, true );
        this.subreport = subreport;
    }

    @Override
    public int getX1()
    {
        return subreport.getX();
    }

    @Override
    public int getY1()
    {
        return subreport.getY();
    }

    @Override
    public int getX2()
    {
        // The right edge is x plus width, so x 100 and width 300 give 400; the bottom edge below
        // is worked out the same way from y and height.
        return subreport.getX() + subreport.getWidth();
    }

    @Override
    public int getY2()
    {
        return subreport.getY() + subreport.getHeight();
    }

    /**
     * @return the subreport
     */
    public Subreport getSubreport()
    {
        return subreport;
    }

}
