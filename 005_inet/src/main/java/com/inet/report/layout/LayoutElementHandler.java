package com.inet.report.layout;

import com.inet.report.ReportException;
import com.inet.report.ReportContext2;

/**
 * Handles layout elements. processElement uses the cell's text, while processElementWithText
 * replaces it with the given text.
 */
public abstract class LayoutElementHandler {

    public LayoutElementHandler() {
    }

    /**
     * Process an element with the text from the cell.
     * 
     * @param element the element
     * @param context the context
     * @throws CrossTabRowElement if processing fails
     * @throws ReportException if processing fails
     */
    public abstract void processElement( CrossTabCellElement element, ReportContext2 context ) throws CrossTabRowElement,
            ReportException;

    /**
     * Process an element with the given text instead of the text from the cell.
     * 
     * @param element the element
     * @param context the context
     * @param text the text to use
     * @throws CrossTabRowElement if processing fails
     * @throws ReportException if processing fails
     */
    public abstract void processElementWithText( CrossTabCellElement element, ReportContext2 context, String text )
            throws CrossTabRowElement, ReportException;

    /**
     * Empty by default. Subclasses override onStart and onEnd only when they need the hooks.
     */
    public void onStart() {

    }

    public void onEnd() {

    }

    /**
     * Returns whether this handler is finished.
     * 
     * @return true if finished
     */
    public abstract boolean isFinished();

    /**
     * Draws the given text.
     */
    public abstract void drawText( String text, String fontName, int fontStyle, int fontSize, int x, int y );
}
