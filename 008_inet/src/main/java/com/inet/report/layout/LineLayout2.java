package com.inet.report.layout;

import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.Group;
import com.inet.report.GroupField;
import com.inet.report.ReportException;
import com.inet.report.TextProperties;

import java.util.ArrayList;

/**
 * <p>
 * The default strategy for decide if certain items fit (can be layout) within a certain area.
 * 
 * 
 */
public final class LineLayout2 extends LayoutItem {

	private int height;
	private boolean allowSplit;
	private int growCount;
	private int maxWidth;
	private boolean firstLine = true;
	private int usedHeight = 0;
	private int lineCount;
	private int lastSpacing = 0;
	private int pendingHeight = -1;
	private boolean finished = false;
	private int glyphOrientation;
	// used height before the line that was discarded with an exception
	private int savedGrow;
	private int rotation = 0;
	private int rotatedHeight = 0;
	private int descent = 0;

	final public void setRotatedSize( int rotation, int rotatedHeight )
	{
	    this.rotation = rotation;
	    this.rotatedHeight = rotatedHeight;
	}

	/**
	 * Creates a new LineLayout2.
	 * 
	 * @param height
	 *        the target height.
	 * @param split
	 *        true if the lines may be split
	 * @param grow
	 *        the maximum count of lines
	 */
	public LineLayout2(int height, boolean split, int grow)
	{
		this.height = height;
		allowSplit = split;
		growCount = grow;
	}

	public final boolean prepare( Element cur, int maxWidth, int rotation, boolean canGrowInHeight, boolean allowMultipleLines, boolean canSplit, int lineCount )
	{
	    boolean rotated = false;
	    int curHeight = cur.getHeight();
	    int curWidth = cur.getWidth();
	    int elemHeight = curHeight;
		if( rotation > 0 )
		{
            // A rotated element is fixed in size and has its grow flag cleared here.
            cur.setCanGrow( false ); //rotated element cannot grow!
		    if( rotation == 90 || rotation == 270 )
		    {
		        rotated = true;
		        // At 90 or 270 degrees the element's width becomes the vertical extent, and the
		        // width may raise maxWidth.
		        elemHeight = curWidth;   //invert in case of rotation
		        if( curWidth > maxWidth )
		            maxWidth = curWidth;
		    }
		}
		height = elemHeight;
		boolean complex = true;
		if( cur instanceof FieldElement )
		{
			try
			{
				int valueType = ((FieldElement)cur).getField().getValueType();
                // Value types 6 and 7 are treated as non-complex and lay out as a single line.
                complex = valueType != 6 && valueType != 7;
			}
			catch( ReportException e )
			{
				BaseUtils.printStackTrace( e );
			}
		}
		allowSplit = canSplit;
		if (complex)
			growCount =cur.getCanGrowCount();
		else {
		    growCount = 1;
		    if( cur instanceof FieldElement && ((FieldElement)cur).getField() instanceof GroupField ) {
		        Group group = ((GroupField)((FieldElement)cur).getField()).getGroup();
		        if( group!=null && group.getCustomizeGroupNameField()>0 )
		            growCount = 0;
		    }
		}
		savedGrow = 0;
		// When multiple lines continue without splitting, usedHeight is kept from the previous
		// call.
		if( !allowMultipleLines || canSplit )
		    usedHeight = 0;
		firstLine = true;
		this.lineCount = lineCount;
		finished = false;
		pendingHeight = -1;
		lastSpacing = 0;
		setMaxWidth( maxWidth );
		setRotatedSize( rotation, curHeight );
		setLineCount( lineCount );
		setFirstLine( allowMultipleLines );
		if( cur instanceof TextProperties )
		    glyphOrientation = ((TextProperties)cur).getGlyphOrientation();
		return rotated;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean addItem( LineLayout cur ) throws LayoutException
	{
		int lastUsedHeight = usedHeight;
		if (finished)
			return false;
		int actHeight = cur.getEffectiveWidth();
		if (cur.getLayoutContext() == null
				|| cur.getLayoutContext().getScaleFactor() == -Double.MAX_VALUE && cur.getLayoutContext().getFirstLineIndent() != 0
				|| cur.getLayoutContext().getFirstLineIndent() == Integer.MIN_VALUE && cur.getLayoutContext().getScaleFactor() != 0)
		{
			if (actHeight == 0)
				actHeight = lastSpacing;
		}
		if( lastSpacing == 0 )
			lastSpacing = actHeight;
		// When lines were counted before but no height has been recorded yet, the height is
		// estimated as spacing times count.
		if( usedHeight == 0 && lineCount > 0 && !firstLine )
			usedHeight = lastSpacing * lineCount;
		lineCount += 1;
		descent = actHeight - cur.getHeight();
		ArrayList items = cur.getElements();
		Object last = items.size()>0 ? items.get(0) : null;
		// A leading line break adds an extra empty line. That happens on the first line, or later
		// for a double break.
		if( last instanceof LineBreakElement && (lineCount<=1 || !((LineBreakElement)last).isSingleBreak() && !firstLine) )
		{
			lineCount += 1;
			if( lastSpacing == 0 )
				lastSpacing = actHeight;
			usedHeight += lastSpacing;
		}
		if( firstLine )
			firstLine = false;
		lastSpacing = actHeight;
		usedHeight += lastSpacing;
		if( glyphOrientation == 2 || glyphOrientation == 1 )
		    usedHeight += cur.getDescent() / 2 + cur.getLeading();
        // Without splitting, overflow finishes the layout. The exception is when more than half a
        // line overflows after the first line: then the line is rejected, but the layout is not
        // finished.
        if( !allowSplit && usedHeight>height && maxWidth!=Integer.MAX_VALUE )
        {
            // no more space
            if( lineCount>1 && (usedHeight-height)>cur.getHeight()*0.5 )
            {
                usedHeight = height;
                return false;
            }
            usedHeight = height;
            finished = true;
            overflowed = true;
            return true;
        }
		// if this line won't fit in height, return what we have at this time
		// and restore the accumulated sizes to what they were before
		// this line was attempted
		if( allowSplit && growCount > 0 && lineCount > growCount )
		{
			usedHeight = lastUsedHeight;
			lineCount -= 1;
			return false;
		}
		// if we found a line we don't like, throw an exception to have
		// the logic discard the line
		else if( lineCount>1 && maxWidth != 0 && usedHeight > maxWidth )
		{
			lineCount -= 1;
			savedGrow = lastUsedHeight;
			throw new LayoutException( cur );
		}
		else if( allowSplit && growCount == 0 )
		{
			return true;
		}
		return true;
	}

	/**
	 * Returns the height of the laid out lines.
	 * 
	 * @return the height
	 */
	final public int getHeight()
	{
		// A pending height is used once and then cleared.
		if( pendingHeight != -1 )
		{
			usedHeight = pendingHeight;
			pendingHeight = -1;
			return usedHeight;
		}
		if( savedGrow > 0 )
		    return savedGrow;
		if( firstLine )
		{
			return usedHeight;
		}
		// Heights are only computed for 0 or 180 degree rotation. Other rotations report the
		// stored rotated height.
		if( rotation % 180 == 0 )
		{
    		if( allowSplit )
    		{
    			if( usedHeight > 0 )
    			{
    				if( usedHeight < height )
    					return height;
    				// without the descent of the last line
    				return usedHeight - descent;
    			}
    			return height;
    		}
    		return usedHeight < height ? height : usedHeight;
		}
		else
			return rotatedHeight;
	}

    final private void setMaxWidth(int w) {
        maxWidth = w;
    }
    
	final public int getLineCount()
	{
		return lineCount;
	}

	final private void setLineCount(int lineCount)
	{
		this.lineCount = lineCount;
	}

	final private void setFirstLine(boolean b)
	{
		firstLine = b;
		if (!b)
	        lineCount = 0;		
	}
	
	final public void setPendingHeight( int h )
	{
		pendingHeight = h;
	}
	
	public void reset() {
	    lineCount = 0;
	}
}
