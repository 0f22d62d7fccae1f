package com.inet.report.layout;

import com.inet.lib.list.IntStack;
import com.inet.report.ReportException;
import com.inet.report.ReportRenderer;

/**
 * Base for layout strategies; the state, stack and event hooks do nothing by default, so
 * subclasses override only what they use.
 */
public abstract class LayoutHandler {

    /**
     * do the layouting of one element
     * 
     * @param context the layout context
     * @param renderer the report renderer
     * @throws LayoutException
     * @throws ReportException
     */
    public abstract void layoutElement( LayoutContext context, ReportRenderer renderer ) throws LayoutException,
            ReportException;

    /**
     * @return the start stack, <code>null</code> by default
     */
    public IntStack getStartStack() {
        return null;
    }

    /**
     * @return the end stack, <code>null</code> by default
     */
    public IntStack getEndStack() {
        return null;
    }

    /**
     * pushes a state; does nothing by default
     * 
     * @param state
     */
    public void pushState( IntStack state ) {
    }

    /**
     * pops a state; does nothing by default
     * 
     * @param state
     */
    public void popState( IntStack state ) {
    }

    /**
     * event listener
     */
    public void onBegin() {
    }

    /**
     * event listener
     */
    public void onEnd() {
    }

    /**
     * @param context the layout context
     * @param renderer the report renderer
     * @param value the text
     * @throws ReportException
     * @throws LayoutException
     */
    public abstract void layoutElementWithText( LayoutContext context, ReportRenderer renderer, String value )
            throws LayoutException, ReportException;

    /**
     * @return <code>true</code> if finished
     */
    public abstract boolean isFinished();

    /**
     * Records an anchor with its area and target.
     */
    public abstract void addAnchor( String anchorRef, String name, int x, int y, int w, int h );
}
