package com.inet.report.layout;

import com.inet.report.ReportException;
import com.inet.report.AbstractReportEngine;

/**
 * This an abstract superclass representing implementation-specific rendering modules.<p>
 * Any rendering module must be a subclass of {@code LayoutHandler} and implement its rendering methods.
 */
public abstract class LayoutHandler {

    /**
     * Routine to emit a piece a text.
     * 
     * @param string
     *            Text that is about to be emitted.
     * @param color
     *            Color string that should be applied to the emitted text.
     * @param top
     *            the top position
     * @param left
     *            the left position
     * @param fontSize
     *            the font size
     * @param ascend
     *            the ascent
     */
    public abstract void emitText( String string, String color, int top, int left, int fontSize, int ascend );

    /**
     * Called before processing a paragraph.
     */
    public void begin() {}

    /**
     * Called to process a paragraph.
     */
    public abstract void layoutParagraph( TextParagraph paragraph, AbstractReportEngine layout ) throws OverflowException, ReportException;
    
    
    /**
     * Like layoutParagraph, but the given prefix is laid out ahead of the paragraph text.
     */
    public abstract void layoutParagraphPrefixed( TextParagraph paragraph, AbstractReportEngine layout, String prefix ) throws OverflowException, ReportException;

    /**
     * Is the handlers processing a paragraph done and waits for the next one?
     * 
     * @return true if finished
     */
    public abstract boolean isFinished();
    
    /**
     * Called after processing a paragraph. It implements post processing.
     */
    public void end() {};

}
