package com.inet.report.layout;

import com.inet.report.ReportContext;
import com.inet.report.ReportException;

/**
 * Processes the layout of elements.
 */
public abstract class LayoutProcessor
{
    /**
     * Layout an element.
     * 
     * @param elem the element to layout
     * @param context the using context
     * @throws com.inet.report.ReportException
     * @throws LayoutException
     */
    public abstract void layout( ColumnHeaderElement elem, ReportContext context )
        throws LayoutException,
            ReportException;

    /**
     * Layout an element with the given text String.
     * 
     * @param elem the element to layout
     * @param context the using context
     * @param text String to layout
     * @throws com.inet.report.ReportException
     * @throws LayoutException
     */
    public abstract void layoutWithText( ColumnHeaderElement elem, ReportContext context, String text )
        throws LayoutException,
            ReportException;

    /**
     * Check if the layout is finished.
     * 
     * @return is layout finished
     */
    public abstract boolean isFinished();

    /**
     * Called at the start of the processing.
     */
    public void onStart()
    {
    }

    /**
     * Called at the end of the processing.
     */
    public void onEnd()
    {
    }

    /**
     * Draws an Element
     * 
     * @param id Id
     * @param stage Stage
     * @param x Xpos
     * @param y Ypos
     * @param w Width
     * @param h Height
     */
    public abstract void drawElement( String id, String stage, int x, int y, int w, int h );
}
