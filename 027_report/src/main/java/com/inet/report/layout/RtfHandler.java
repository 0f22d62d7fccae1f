package com.inet.report.layout;

import com.inet.report.ReportContext;
import com.inet.report.list.ValueStack;

/**
 * Handler for RTF formating definitions.
 * 
 */
public abstract class RtfHandler
{

    /**
     * Emits the given text for the field.
     *
     * @param text the text
     * @param family the font family
     * @param alignment the paragraph alignment
     * @param width the width
     * @param height the height
     * @param maxHeight the maximal height
     */
    public abstract void emitField( String text, String family, int alignment, int width, int height,
                                    int maxHeight );

    /**
     * Emits the given text.
     *
     * @param lwriter the writer
     * @param rc the report context
     * @param text the text
     * @throws LayoutException if processing fails
     */
    public abstract void processWithText( LineWriter lwriter, ReportContext rc, String text )
            throws LayoutException;

    /**
     * Processes the RTF.
     * 
     * @param lwriter the writer
     * @param rc the report context
     * @throws LayoutException if processing fails
     */
    public abstract void process( LineWriter lwriter, ReportContext rc )
            throws LayoutException;

    /**
     * Returns the current list state.
     * 
     * @return the current list state, null by default
     */
    public ValueStack getListState()
    {
        return null;
    }
    
    /**
     * Returns a ValueStack with all properties of the current list.
     *
     * @return the pending list, null by default
     */
    public ValueStack getPendingList()
    {
        return null;
    }
    
    /**
     * Sets the given list.
     * 
     * @param list the value stack
     */
    public void setList( ValueStack list )
    {
    }
    
    /**
     * Resets the given list.
     * 
     * @param list the value stack
     */
    public void resetList(ValueStack list)
    {
    }
    
    /**
     * Flushes the current list.
     * 
     */
    public void flush()
    {
    }
   
    /**
     * Called when processing is finished.
     * 
     */
    public void finish()
    {
    }
    
    /**
     * Returns true if the final state of the handler is reached.
     * 
     * @return the flag
     */
    public abstract boolean isComplete();
}
