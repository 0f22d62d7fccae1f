package com.inet.report.layout;

import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.Group;
import com.inet.report.GroupField;
import com.inet.report.TextProperties;

import java.util.ArrayList;

/**
 * Fits the height of text. The height is determined by adding the height ascent/descent
 * and leading of every line in a text. The fitter also takes care of rotation, so in
 * case of vertical alignments, the correct height is always returned.
 */
public final class HeightFitter extends LineFitter
{

    private int maxHeight;

    private boolean canGrow;

    private int maxGrowCount;

    private int splitHeight;

    private int savedHeight;

    private boolean firstLine = true;

    private int contentHeight = 0;

    private int lineCount;

    private int lastLineHeight = 0;

    /**
     * Any value other than -1 is returned once by getHeight and then cleared.
     */
    private int forcedHeight = -1;

    private boolean done = false;

    private int glyphOrientation;

    private int orientation = 0;

    private int rotatedHeight = 0;

    /**
     * Height of the last fitted line beyond its font height, from line spacing. getHeight
     * subtracts it from grown content.
     */
    private int overflowAmount = 0;

    public final void setOrientation( int orientation, int rotatedHeight )
    {
        this.orientation = orientation;
        this.rotatedHeight = rotatedHeight;
    }

    /**
     * Creates a new HeighFitter with given lines. If a LayoutException is thrown it means
     * that there is additional content to be rendered on the next page.
     *
     * @param maxHeight FieldElement height
     * @param canGrow false if element can't grow in height
     * @param maxGrowCount maximum number of lines the element can grow to, 0 for no limit
     */
    public HeightFitter( int maxHeight, boolean canGrow, int maxGrowCount )
    {
        this.maxHeight = maxHeight;
        this.canGrow = canGrow;
        this.maxGrowCount = maxGrowCount;
    }

    /**
     * Initializes the HeightFitter for a given Element.
     *
     * @param element the element to fit
     * @param pageHeight height of the page without margin and other elements
     * @param orientation the orientation
     * @param firstLine true if the first line is fitted
     * @param canGrow false if element can't grow in height
     * @param lines the line count to start with
     * @return true if the element rotated
     */
    public final boolean initFor( Element element, int pageHeight, int orientation, boolean wantGrowCount, boolean firstLine, boolean canGrow, int lines )
    {
        boolean rotate = false;
        int oh = element.getHeight();
        int elemHeight = oh;
        int width = element.getWidth();
        if( orientation > 0 )
        {
            /*
             * if an Element is rotated most decoration lines do not scale properly; that
             * is why we must disable the grow count. This means the decoration lines
             * won't scale, but the text will :-)
             */
            element.setCanGrow( false );

            if( orientation == 90 || orientation == 270 )
            {
                // this block should make sure that the text is not limited
                // to a single page in case of rotate of 90 or 270 degrees.
                // Otherwise it
                // may happen that the text thrown out of the page
                rotate = true;
                // At 90 or 270 degrees the element width becomes the text height. The split height
                // is raised to at least that width so the text is not split across pages.
                elemHeight = width;
                if( width > pageHeight )
                {
                    pageHeight = width;
                }
            }
        }
        maxHeight = elemHeight;
        boolean fieldCanGrow = true;

        if( element instanceof FieldElement )
        {
            int valueType = ((FieldElement)element).getField().getValueType();
            // Fields of value type 6 or 7 are limited to one line.
            fieldCanGrow = valueType != 6 && valueType != 7;
        }

        this.canGrow = canGrow;
        if( fieldCanGrow )
        {
            maxGrowCount = element.getCanGrowCount();
        }
        else
        {
            maxGrowCount = 1;

            if( element instanceof FieldElement && ((FieldElement)element).getField() instanceof GroupField )
            {
                Group group = ((GroupField)((FieldElement)element).getField()).getGroup();
                if( group != null && group.getCustomizeGroupNameField() > 0 )
                {
                    // Customizing group name fields can grow without a line limit
                    maxGrowCount = 0;
                }
            }
        }

        savedHeight = 0;
        // Content height from a previous run is kept only when fitting the first line of an
        // element that cannot grow.
        if( !firstLine || canGrow )
        {
            this.contentHeight = 0;
        }
        this.firstLine = true;
        lineCount = lines;
        done = false;
        forcedHeight = -1;
        lastLineHeight = 0;
        setSplitHeight( pageHeight );
        setOrientation( orientation, oh );
        // Order matters: setFirstLine(false) resets the line count just set back to 0.
        setLineCount( lines );
        setFirstLine( firstLine );
        if( element instanceof TextProperties )
        {
            glyphOrientation = ((TextProperties)element).getGlyphOrientation();
        }
        return rotate;
    }

    /**
     * Fits the heights (adds the height of current line to a total height). If the split
     * height is exceeded, a {@link LayoutException} is thrown. If the metrics of the line
     * includes neighbouring lines then this height is removed from the total height.
     *
     * @param line the line to add
     * @return true if text overflowed and layouting can be stopped
     */
    @Override
    public final boolean fit( TextLine line ) throws LayoutException
    {
        int oldContentHeight = contentHeight;
        if( done )
        {
            return false;
        }
        int lineHeight = line.getLineHeight();
        if( (line.getParagraph() == null
            || (line.getParagraph().getLineSpacingRelative() == -Double.MAX_VALUE
                && line.getParagraph().getLineSpacingAbsolute() != 0)
            || (line.getParagraph().getLineSpacingAbsolute() == Integer.MIN_VALUE
                && line.getParagraph().getLineSpacingRelative() != 0))
            && lineHeight == 0 )
        {
            /*
             * When: (a) no paragraph possible (= no description) (b) no spacing was given
             * (= double check) (c) parameter was given but zero (so multiple will work)
             * then use last line's height (= same spacing)
             */
            lineHeight = lastLineHeight;
        }

        if( lastLineHeight == 0 )
        {
            lastLineHeight = lineHeight;
        }
        // Account for lines that were counted before without being fitted.
        if( contentHeight == 0 && lineCount > 0 && !firstLine )
        {
            // With 3 lines counted at a last height of 240, the content starts at 720.
            contentHeight = lastLineHeight * lineCount;
        }
        lineCount++;

        // Spacing beyond the font height. A spaced height of 450 on a font height of 300 gives
        // 150.
        overflowAmount = lineHeight - line.getHeight();
        ArrayList<LayoutChunk> chunks = line.getChunks();
        Object obj = chunks.size() > 0 ? chunks.get( 0 ) : null;
        if( obj instanceof LayoutGroup )
        {
            // A paragraph start adds one extra line of the last height, either on the first line
            // or when a new paragraph follows earlier lines. Continued paragraphs add nothing.
            if( lineCount <= 1 || (!((LayoutGroup)obj).isContinuation() && !firstLine) )
            {
                lineCount++;
                if( lastLineHeight == 0 )
                {
                    lastLineHeight = lineHeight;
                }
                contentHeight += lastLineHeight;
            }
        }
        if( firstLine )
        {
            firstLine = false;
        }
        // We need to update the lineHeight clould have no text, but images,
        // then the line height is not updated yet.
        lastLineHeight = lineHeight;
        contentHeight += lastLineHeight;
        if( glyphOrientation == 2 || glyphOrientation == 1 )
        {
            // Glyph orientation 1 or 2 adds half the descent plus the leading for each line.
            contentHeight += line.getDescent() / 2 + line.getLeading();
        }
        if( !canGrow && contentHeight > maxHeight )
        {
            // Take maxHeight 1000 and a 300 high line reaching 1200. The 200 overflow exceeds 150,
            // so the height is clamped and fitting goes on. A smaller overflow, or the first line,
            // ends fitting and reports overflow.
            if( lineCount > 1 && contentHeight - maxHeight > line.getHeight() * .5 )
            {
                // more than half of the line overflows: cut off at the maximum height.
                contentHeight = maxHeight;
                return false;
            }
            contentHeight = maxHeight;
            done = true;
            overflowed = true;
            return true;
        }
        if( canGrow && maxGrowCount > 0 && lineCount > maxGrowCount )
        {
            // A line beyond the grow count is dropped: height and count are restored and no
            // exception is thrown.
            contentHeight = oldContentHeight;
            lineCount--;
            return false;
        }
        if( lineCount > 1 && splitHeight != 0 && contentHeight > splitHeight )
        {
            // Exceeding the split height after the first line moves this line on. getHeight then
            // reports the height before it, while contentHeight keeps this line.
            lineCount--;
            savedHeight = oldContentHeight;
            throw new LayoutException( line );
        }
        // Reaching this point always returns true.
        return canGrow && maxGrowCount == 0 ? true : true;
    }

    /**
     * Returns the total height if it does not exceed the maximum height defined.
     *
     * @return the add heights that are under maximum height
     */
    public final int getHeight()
    {
        if( forcedHeight != -1 )
        {
            // The forced height is used once and becomes the content height.
            contentHeight = forcedHeight;
            forcedHeight = -1;
            return contentHeight;
        }
        if( savedHeight > 0 )
        {
            return savedHeight;
        }
        if( firstLine )
        {
            // No line has been fitted since initFor, so the raw content height is returned.
            return contentHeight;
        }
        if( orientation % 180 == 0 )
        {
            if( canGrow )
            {
                // If contentHeight is 0, the element still wants to grow but the text fits
                // completely on the page. Now we need to use at least the element
                // height to prevent new elements from overlapping this one.
                if( contentHeight > 0 )
                {
                    // A grown element is at least its own height. Above that, the spacing below
                    // the last line is left out, so 1350 with an overflow of 150 gives 1200.
                    return contentHeight < maxHeight ? maxHeight : (contentHeight - overflowAmount);
                }
                return maxHeight;
            }
            return contentHeight < maxHeight ? maxHeight : contentHeight;
        }
        // For a rotation that is not a multiple of 180 degrees, the element's original height from
        // initFor is returned.
        return rotatedHeight;
    }

    private final void setSplitHeight( int height )
    {
        this.splitHeight = height;
    }

    public final int getLineCount()
    {
        return lineCount;
    }

    private final void setLineCount( int lineCount )
    {
        this.lineCount = lineCount;
    }

    private final void setFirstLine( boolean b )
    {
        this.firstLine = b;
        if( !b )
        {
            lineCount = 0;
        }
    }

    public final void setForcedHeight( int height )
    {
        this.forcedHeight = height;
    }

    public void resetLineCount()
    {
        lineCount = 0;
    }
}
