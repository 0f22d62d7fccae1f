/*
 * Fits the text lines of one report element into its available height and keeps track of the
 * height and line count that result. beginElement must run first for each element: it sets the
 * height limit, the clip and grow rules, the line limit, the rotation and the counters. Each
 * candidate TextLine then goes through accept, which adds its spaced height and returns true to
 * take the line, returns false to refuse it, or throws LayoutException when the line limit is
 * passed. Afterwards getHeight reports the final height, using any pending height, saved height,
 * slack or rotation set along the way.
 */
package com.inet.report.layout;

import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.Group;
import com.inet.report.GroupField;
import com.inet.report.TextProperties;

import java.util.ArrayList;

/**
 * The <code>ElementFitter</code> decides whether text lines fit into an
 * element and tracks the resulting height.
 */
public final class ElementFitter extends LineAcceptor
{

    /**
     * The SUID.
     */
    private static final long serialVersionUID = -5394034492005591363L;

    /**
     * Height the lines may fill: the element height, or its width when it is rotated by 90 or 270
     * degrees.
     */
    private int maxHeight;

    private boolean clipOverflow;

    /**
     * Maximum number of lines taken while clipping; 0 turns the grow check in accept off.
     */
    private int growCount;

    /**
     * Compared with the running height in accept; 0 turns that check off, and Integer.MAX_VALUE
     * turns off the overflow clamp.
     */
    private int maxLines;

    private boolean firstLine = true;

    /**
     * Height before the line that caused a LayoutException; getHeight returns it whenever it is
     * positive.
     */
    private int lastHeight;

    /**
     * @param firstLine
     *            The firstLine to set.
     */
    private final void setFirstLine( boolean firstLine )
    {
        this.firstLine = firstLine;
        // Leaving first-line mode also throws away any line count set earlier.
        if( !firstLine )
        {
            lineCount = 0;
        }
    }

    /**
     * Running height of the accepted lines, in the same units as TextLine heights.
     */
    private int height = 0;

    private int lineCount;

    private int lineHeight = 0;

    /**
     * -1 means none; otherwise the next getHeight uses it once.
     */
    private int pendingHeight = -1;

    /**
     * Once set, accept refuses every later line.
     */
    private boolean full = false;

    private int glyphOrientation;

    private int rotation = 0;

    private int rotatedHeight = 0;

    /**
     * Spaced height minus natural height of the last line; getHeight takes it off when a clipped
     * element reaches maxHeight.
     */
    private int slack = 0;

    /**
     * @param rotation
     *            The rotation to set.
     * @param rotatedHeight
     *            The rotatedHeight to set.
     */
    public final void setRotation( int rotation, int rotatedHeight )
    {
        this.rotation = rotation;
        this.rotatedHeight = rotatedHeight;
    }

    /**
     * Creates a new <code>ElementFitter</code>.
     */
    public ElementFitter( int maxHeight, boolean clipOverflow, int growCount )
    {
        this.maxHeight = maxHeight;
        this.clipOverflow = clipOverflow;
        this.growCount = growCount;
    }

    /**
     * Initializes this fitter for the given element.
     * 
     * @param element
     *            the element to fit
     * @param maxLineCount
     *            the maximum value passed on to the line limit
     * @param rotation
     *            the rotation of the element in degrees
     * @param shrinkToFit
     *            not evaluated
     * @param firstLine
     *            whether the next line is the first one
     * @param clipOverflow
     *            whether overflowing text is clipped
     * @param lineCount
     *            the initial line count
     * @return true if the element is rotated by 90 or 270 degrees
     */
    public final boolean beginElement( Element element, int maxLineCount, int rotation, boolean shrinkToFit, boolean firstLine, boolean clipOverflow, int lineCount )
    {

        boolean invalidate = false;
        int h = element.getHeight();
        int w = element.getWidth();
        int maxHeight = h;
        // Any rotation stops the element from growing; only 90 and 270 swap the height limit for
        // the width.
        if( rotation > 0 )
        {
            element.setCanGrow( false );
            if( rotation == 90 || rotation == 270 )
            {
                invalidate = true;
                maxHeight = w;
                // The line limit is raised to the width when smaller, e.g. width 2000 and
                // maxLineCount 500 give 2000.
                if( w > maxLineCount )
                {
                    maxLineCount = w;
                }
            }
        }

        this.maxHeight = maxHeight;
        boolean isTextual = true;
        if( element instanceof FieldElement )
        {
            int vt = ( (FieldElement) element ).getField().getValueType();
            // Value types 6 and 7 are handled as non-textual.
            isTextual = vt != 6 && vt != 7;
        }
        this.clipOverflow = clipOverflow;
        if( isTextual )
        {
            growCount = element.getCanGrowCount();
        }
        else
        {
            // A non-textual element gets one line, so with clipping a second line is refused.
            growCount = 1;

            if( element instanceof FieldElement && ( (FieldElement) element ).getField() instanceof GroupField )
            {
                Group group = ( (GroupField) ( (FieldElement) element ).getField() ).getGroup();
                if( group != null && group.getCustomizeGroupNameField() > 0 )
                {
                    // Group fields with a customized name field get 0, which turns the grow limit
                    // off.
                    growCount = 0;
                }
            }
        }
        lastHeight = 0;

        // Height carries over only when this is the first line and nothing is clipped.
        if( !firstLine || clipOverflow )
        {
            height = 0;
        }

        this.firstLine = true;
        this.lineCount = lineCount;
        this.full = false;
        this.pendingHeight = -1;
        lineHeight = 0;

        // Order matters: setFirstLine(false) runs after setLineCount and zeroes it, so the
        // lineCount argument survives only when firstLine is true.
        setMaxLines( maxLineCount );
        setRotation( rotation, h );
        setLineCount( lineCount );
        setFirstLine( firstLine );
        if( element instanceof TextProperties )
        {
            this.glyphOrientation = ( (TextProperties) element ).getGlyphOrientation();
        }

        return invalidate;
    }

    /**
     * {@inheritDoc}
     * 
     * @see LineAcceptor#accept(TextLine)
     */
    @Override
    public final boolean accept( TextLine line ) throws LayoutException
    {
        // Height before this line; it is restored when the grow check refuses the line and saved
        // as lastHeight on an exception.
        int h = height;
        if( full )
        {
            return false;
        }
        int dHeight = line.getSpacedHeight();
        // With no paragraph, or with one of the two spacing values at its unset sentinel, a spaced
        // height of 0 reuses the previous line height.
        if( ( line.getParagraph() == null
            || line.getParagraph().getLineSpacingRelative() == -Double.MAX_VALUE && line.getParagraph().getLineSpacingAbsolute() != 0
            || line.getParagraph().getLineSpacingAbsolute() == Integer.MIN_VALUE && line.getParagraph().getLineSpacingRelative() != 0 )
            && dHeight == 0 )
        {
            dHeight = lineHeight;
        }
        if( lineHeight == 0 )
        {
            lineHeight = dHeight;
        }
        // Rebuilds a missing height from the counted lines, e.g. lineHeight 240 and lineCount 3
        // give 720.
        if( height == 0 && lineCount > 0 && !firstLine )
        {
            height = lineHeight * lineCount;
        }
        lineCount++;

        slack = dHeight - line.getHeight();

        ArrayList chunks = line.getChunks();
        Object chunk = chunks.size() > 0 ? chunks.get( 0 ) : null;
        // A line that starts with a paragraph chunk counts as an extra line and adds a blank line
        // height. This happens when it is the first counted line, or when the paragraph is not
        // continued after the first line.
        if( chunk instanceof LayoutParagraph )
        {
            if( lineCount <= 1 //
                || !( (LayoutParagraph) chunk ).isContinued() && !firstLine )
            {
                lineCount++;
                if( lineHeight == 0 )
                {
                    lineHeight = dHeight;
                }
                height += lineHeight;
            }
        }
        if( firstLine )
        {
            firstLine = false;
        }
        lineHeight = dHeight;
        height += lineHeight;
        // Orientations 1 and 2 also add half the descent plus the leading of each line.
        if( glyphOrientation == 2
            || glyphOrientation == 1 )
        {
            height += ( line.getDescent() / 2 ) + line.getLeading();
        }
        // Without clipping, overflow is clamped to maxHeight. Example: maxHeight 1000, line height
        // 240: an overshoot of 150 (over 120) refuses the line, while an overshoot of 100 accepts
        // it and marks the element full and fitted.
        if( !clipOverflow && height > maxHeight && maxLines != Integer.MAX_VALUE )
        {
            if( lineCount > 1 && height - maxHeight > line.getHeight() * 0.5 )
            {
                height = maxHeight;
                return false;
            }
            height = maxHeight;
            full = true;
            fitted = true;
            return true;
        }
        // grow-count check
        if( clipOverflow && growCount > 0 && lineCount > growCount )
        {
            height = h;
            lineCount--;
            return false;
        }

        if( lineCount > 1 && maxLines != 0 && height > maxLines )
        {
            // The count is undone and the height before this line is kept, so getHeight reports it
            // after the caller catches the exception.
            lineCount--;
            lastHeight = h;
            throw new LayoutException( line );
        }

        if( clipOverflow && growCount == 0 )
        {
            return true;
        }
        return true;
    }

    /**
     * Returns the height calculated for the element.
     * 
     * @return the height
     */
    public final int getHeight()
    {
        // A pending height comes first; it is written into height and cleared, so it applies only
        // once.
        if( pendingHeight != -1 )
        {
            height = pendingHeight;
            pendingHeight = -1;
            return height;
        }
        if( lastHeight > 0 )
        {
            return lastHeight;
        }
        if( firstLine )
        {
            return height;
        }

        // For 0 or 180 degrees with clipping, the result is at least maxHeight. Above it, slack is
        // taken off, e.g. height 1200 and slack 40 give 1160. Without clipping, the larger of
        // height and maxHeight is returned.
        if( rotation % 180 == 0 )
        {
            if( clipOverflow )
            {
                if( height > 0 )
                {
                    if( height < maxHeight )
                    {
                        return maxHeight;
                    }
                    else
                    {
                        return height - slack;
                    }
                }
                return maxHeight;
            }
            return height < maxHeight ? maxHeight : height;
        }
        // Other rotations report the element height recorded in beginElement.
        return rotatedHeight;
    }

    /**
     * @param maxLines
     *            The maxLines to set.
     */
    private final void setMaxLines( int maxLines )
    {
        this.maxLines = maxLines;
    }

    /**
     * @return Returns the lineCount.
     */
    public final int getLineCount()
    {
        return lineCount;
    }

    /**
     * @param lineCount
     *            The lineCount to set.
     */
    private final void setLineCount( int lineCount )
    {
        this.lineCount = lineCount;
    }

    /**
     * @param pendingHeight
     *            The pendingHeight to set.
     */
    public final void setPendingHeight( int pendingHeight )
    {
        this.pendingHeight = pendingHeight;
    }

    /** Resets the line count to zero. */
    public void resetLineCount()
    {
        this.lineCount = 0;
    }
}
