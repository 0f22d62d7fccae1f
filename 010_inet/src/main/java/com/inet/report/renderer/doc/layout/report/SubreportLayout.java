package com.inet.report.renderer.doc.layout.report;

import com.inet.report.Subreport;
import com.inet.report.renderer.doc.layout.Shape2;

/**
 * Subreport layout wrapper. It contains the reference to the subreport an can update the sizes of the elements.
 */
public class SubreportLayout extends Shape2
{

    /**
     * The wrapped object.
     */
    private final Subreport subreport;

    /**
     * Create a document layout wrapper for a active object of the report. It can place automatically nested shapes.
     *
     * @param parent the parent that call the constructor, it can be null
     * @param subreport the wrapped object
     */
    public SubreportLayout( Shape2 parent, Subreport subreport )
    {
        // The bounds are read from the subreport on every call, so they follow later moves or
        // resizes. The children are the subreport's own sections.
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
        return subreport.getX() + subreport.getWidth();
    }

    @Override
    public int getY2()
    {
        return subreport.getY() + subreport.getHeight();
    }
}
