/*
 * Abstract callback that a layout run drives: text is emitted with position and size, and content
 * is laid out as a whole or by name. The stack, flush and finish hooks default to doing nothing.
 */
package com.inet.report.layout;

import com.inet.lib.list.IntStack;
import com.inet.report.ReportContext2;

/**
 * Callback for layout events.
 *
 */
public abstract class LayoutListener
{
	/**
	 * Emits a text at the given position.
	 */
	public abstract void emitText( String text, String fontFamilyName, int x, int y, int width, int height );
	
	/**
	 * Lays out the content.
	 */
	public abstract void layout( TextLayoutWriter ps, ReportContext2 rc ) throws LayoutException;

	public abstract boolean isDone();

	public abstract void layoutNamed( TextLayoutWriter writer, ReportContext2 rc, String name ) throws LayoutException;

    /**
     * Default hooks return null or do nothing, so subclasses override only the stack handling they
     * use.
     */
    public IntStack peekStack()
    {
        return null;
    }

    public IntStack popStack()
    {
        return null;
    }

    public void pushStack( IntStack stack )
    {
    }

    public void restoreStack( IntStack firstSectionStack )
    {
    }

    public void flush()
    {
    }
    
    public void finish()
    {
    }
}
