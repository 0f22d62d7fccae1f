package com.inet.report.layout;

import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.Group;
import com.inet.report.GroupField;
import com.inet.report.TextProperties;

import java.util.ArrayList;

/**
 * This line processor calculates the height of the rendered text.
 */
public final class LineProcessorHeightComputer extends LineProcessor {

    private static final long serialVersionUID = -5394034492005591363L;
    private int               maximumHeightAvailable, elementHeight, heightTillPageBreak, height;
    private boolean           canGrow, elementIsPageBreaker = true;
    private int               maxLines, lineCount;
    private int               lastLineHeight = 0;
    // if set (not -1), this height is returned once by getHeight() instead of the computed height
    private int               returnThisHeightInstead = -1;
    // set when a line exceeds a fixed-size element; no further line is processed afterwards
    private boolean           renderOneMoreLine;

    private int               glyphOrientation;

    /**
     * The rotation of the element in degrees.
     */
    private int               elementRotated;
    // the height returned for elements that are not rotated by 0 or 180 degrees
    private int               elementWidth;

    // the space between lines can distort the result for a few fonts
    private int               lastLineSpacingDelta;

    /**
     * Sets the rotation and the value returned as height for rotated elements.
     *
     * @param rotation0
     *            the rotation of the element in degrees
     * @param elementWidth
     *            the height to return if the element is rotated
     */
    public final void setRotation( int rotation0, int elementWidth )
    {
        elementRotated = rotation0;
        this.elementWidth = elementWidth;
    }

    public LineProcessorHeightComputer( int height, boolean canGrow, int maxLines )
    {
        elementHeight = height;
        this.canGrow = canGrow;
        this.maxLines = maxLines;
    }

    /**
     * Sets the various parameters of this processor before layout is run
     *
     * @param textElement
     *            is the element over which layout is running
     * @param maximumHeightAvailable
     *            is the maximum height allowed for the element
     * @param rotation
     *            is the rotation of the element (0, 90, 180, 270)
     * @param isTableCell
     *            not used by this processor
     * @param elementWasBrokenOverPage
     *            is true if layout is over an element broken across pages
     * @param canGrow
     *            is true if the element under layout grows as text grows
     * @param alreadyRenderedLines
     *            is the number of text lines rendered already over the element
     * @return true if the element is rotated by 90 or 270 degrees
     */
    public final boolean reset( Element textElement, int maximumHeightAvailable, int rotation, boolean isTableCell,
                                boolean elementWasBrokenOverPage, boolean canGrow, int alreadyRenderedLines )
    {
        boolean original90 = false;
        // For 90 or 270 degrees the element width acts as its height, and the available height is
        // raised to at least that width.
        int height5 = textElement.getHeight(), width5 = textElement.getWidth();
        int heightBasedOnRotation = height5;
        if( rotation > 0 )
        {
            // Any rotation switches off growing on the element itself.
            textElement.setCanGrow( false );
            if( rotation == 90 || rotation == 270 )
            {
                original90 = true;
                if( width5 > maximumHeightAvailable )
                    maximumHeightAvailable = width5;
                heightBasedOnRotation = width5;
            }
        }
        elementHeight = heightBasedOnRotation;
        boolean lineBased = true;
        if( textElement instanceof FieldElement )
        {
            int valueType = ( (FieldElement)textElement ).getField().getValueType();
            // value types 6 and 7 are not laid out line by line
            lineBased = valueType != 6 && valueType != 7;
        }
        this.canGrow = canGrow;
        if( lineBased )
        {
            // A count of 0 means no line limit when the element can grow.
            maxLines = textElement.getCanGrowCount();
        }
        else
        {
            maxLines = 1;
            if( textElement instanceof FieldElement && ( (FieldElement)textElement ).getField() instanceof GroupField )
            {
                Group group = ( (GroupField)( (FieldElement)textElement ).getField() ).getGroup();
                if( group != null && group.getCustomizeGroupNameField() > 0 )
                    maxLines = 0;
            }
        }
        heightTillPageBreak = 0;
        // A continued element that cannot grow keeps its height from the previous page.
        if( !elementWasBrokenOverPage || canGrow )
            height = 0;
        elementIsPageBreaker = true;
        lineCount = alreadyRenderedLines;
        renderOneMoreLine = false;
        returnThisHeightInstead = -1;
        lastLineHeight = 0;
        setMaximumHeightAvailable( maximumHeightAvailable );
        // The element's unrotated height is what getHeight() reports for 90 and 270 degree
        // rotations.
        setRotation( rotation, height5 );
        // setElementWasBrokenOverPage runs after this, so for an element not broken over a page
        // the line count ends up 0, not alreadyRenderedLines.
        setLineCount( alreadyRenderedLines );
        setElementWasBrokenOverPage( elementWasBrokenOverPage );
        if( textElement instanceof TextProperties )
            glyphOrientation = ( (TextProperties)textElement ).getGlyphOrientation();
        return original90;
    }

    /**
     * Overrides LineProcessor - stops line-processing if enough lines printed and throws a line layout page full
     * exception if the line does not fit on the page.
     *
     * @throws LineLayoutPageFullException
     *             if the line does not fit into the available height
     */
    @Override
    public final boolean processLine( LineOfFormattedChunks line ) throws LineLayoutPageFullException
    {
        // Height before this line, restored if the line is rejected or moves to the next page.
        int heightUpToFirstLine = height;

        // the extra line of a fixed-size element has already been processed
        if( renderOneMoreLine )
            return false;

        int lineHeight = line.getLineSpacing();

        // If property not set, take last line height
        if( ( line.getParagraphProperties() == null
            || ( line.getParagraphProperties().getLineSpacingRelative() == -Double.MAX_VALUE && line.getParagraphProperties().getLineSpacingAbsolute() != 0 ) || ( line.getParagraphProperties().getLineSpacingAbsolute() == Integer.MIN_VALUE && line.getParagraphProperties().getLineSpacingRelative() != 0 ) ) && lineHeight == 0 )
            lineHeight = lastLineHeight;

        if( lastLineHeight == 0 )
            lastLineHeight = lineHeight;
        // A continued element starts with an estimated height of one last line height per line
        // already rendered, e.g. 3 lines of 240 give 720.
        if( height == 0 && lineCount > 0 && !elementIsPageBreaker )
            height = lastLineHeight * lineCount;
        lineCount++;

        lastLineSpacingDelta = lineHeight - line.getHeight();
        ArrayList chunks = line.getChunks();
        Object firstChunk = chunks.size() > 0 ? chunks.get( 0 ) : null;

        if( firstChunk instanceof LineBreakChunk )
        {
            if( lineCount <= 1 || ( !( (LineBreakChunk)firstChunk ).isOnlyLineBreak() && !elementIsPageBreaker ) )
            { // the leading line break counts as a line of its own
                lineCount++;
                // If the Line Heights for the second LineProcessor is empty, then lastLineHeight is 0
                if( lastLineHeight == 0 )
                    lastLineHeight = lineHeight;
                height += lastLineHeight;
            }
        }
        if( elementIsPageBreaker )
            elementIsPageBreaker = false;
        lastLineHeight = lineHeight;
        // The whole line spacing is added; getHeight() later subtracts the extra spacing of the
        // last line.
        height += lastLineHeight;

        // glyph orientations 1 and 2 need additional space
        if( glyphOrientation == 2
            || glyphOrientation == 1 )
        {
            height += ( line.getDescent() / 2 + line.getLeading() );
        }
        /*
         * an element that can not grow is cut at its own height
         */
        if( !canGrow && height > elementHeight && maximumHeightAvailable != Integer.MAX_VALUE )
        {
            // a further line that exceeds the element height by more than half of its own height is dropped
            if( lineCount > 1 && height - elementHeight > line.getHeight() * 0.5 )
            {
                height = elementHeight;
                return false;
            }
            height = elementHeight;
            renderOneMoreLine = true;
            // The line is kept but is the last one; the flag holds back further lines in all
            // processors.
            stopRenderingAfterAllProcessorsAreDone = true;
            return true;
        }
        else if( canGrow && maxLines > 0 && lineCount > maxLines )
        {
            // With a line limit the line is undone rather than moved to a new page.
            height = heightUpToFirstLine;
            lineCount--;
            return false;
        }

        // the first line is always accepted
        if( lineCount > 1 && maximumHeightAvailable != 0 )
        {
            if( height > maximumHeightAvailable )
            {
                lineCount--; // otherwise this line would be counted again at the top of the next page
                heightTillPageBreak = heightUpToFirstLine;
                throw new LineLayoutPageFullException( line );
            }
        }
        if( canGrow && maxLines == 0 )
        {
            return true;
        }
        return true;
    }

    /** Returns the height */
    public final int getHeight()
    {
        // An override value is used by a single call only, and it also replaces the computed
        // height.
        if( returnThisHeightInstead != -1 )
        {
            height = returnThisHeightInstead;
            // IMPORTANT: only till first time
            returnThisHeightInstead = -1;
            return height;
        }
        else if( heightTillPageBreak > 0 )
        {
            return heightTillPageBreak;
        }
        else if( elementIsPageBreaker )
        {
            return height;
        }
        else if( elementRotated % 180 == 0 )
        {
            if( canGrow )
            {
                // The last line's extra spacing is removed; the element's own height is a
                // minimum.
                return height > 0 ? ( height - lastLineSpacingDelta < elementHeight ? elementHeight : height - lastLineSpacingDelta )
                                  : elementHeight;
            }
            else
            {
                return height < elementHeight ? elementHeight : height;
            }
        }
        else
        {
            // rotated text: the value set with setRotation
            return elementWidth;
        }
    }

    /** Sets the maximum height */
    private final void setMaximumHeightAvailable( int maximumHeightAvailable )
    {
        this.maximumHeightAvailable = maximumHeightAvailable;
    }

    /**
     * Returns the line count.
     */
    public final int getLineCount()
    {
        return lineCount;
    }

    /** Sets the line count */
    private final void setLineCount( int lineCount )
    {
        this.lineCount = lineCount;
    }

    private final void setElementWasBrokenOverPage( boolean elementWasBrokenOverPage )
    {
        elementIsPageBreaker = elementWasBrokenOverPage;
        // A new element starts counting lines from zero.
        if( !elementIsPageBreaker )
            lineCount = 0;
    }

    public final void setReturnThisHeightInstead( int h )
    {
        returnThisHeightInstead = h;
    }

    /** Resets the line count. */
    public void resetLineCount()
    {
        lineCount = 0;
    }
}
