/*
 * Tracks how tall a text element grows while its lines are laid out. prepare must run first for
 * each element: it resets all per-element counters and derives the floor height, the rotation, the
 * line limit and whether splitting is allowed. apply is then called once per line container; it
 * adds that line's spacing to grownHeight and returns true to accept the line, returns false to
 * reject it, or throws LayoutException when the remaining height is exceeded. getHeight reports
 * the result, preferring a pending height, then the height saved before that exception.
 */
package com.inet.report.layout;

import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.ReportException;
import com.inet.report.ReportViewerSupport;
import com.inet.report.TextProperties;

import java.util.ArrayList;

public final class LineGrowth extends LayoutRule {
    /**
     * Floor for the reported height: the element height, or its width for text rotated 90 or 270
     * degrees.
     */
    private int minHeight;

    private int savedHeight;

    /**
     * Line limit for splittable elements; 0 means unlimited.
     */
    private int maxGrowCount;

    /**
     * Integer.MAX_VALUE turns off the no-split overflow check, and 0 turns off the exception
     * check.
     */
    private int maxHeight;

    private boolean firstLine = true;

    private int grownHeight = 0;

    private int lastLineHeight = 0;

    private boolean canSplit;

    /**
     * -1 means none; a set value is returned once by getHeight and then cleared.
     */
    private int pendingHeight = -1;

    private boolean finished = false;

    private int glyphOrientation;

    private int rotation = 0;

    private int baseHeight = 0;

    private int lineCount;

    private int lineGap = 0;

    private final void setRotation( int angle, int baseHeight ) {
        rotation = angle;
        this.baseHeight = baseHeight;
    }// end: setRotation

    public LineGrowth( int minHeight, boolean canSplit, int maxGrowCount ) {
        this.minHeight = minHeight;
        this.canSplit = canSplit;
        this.maxGrowCount = maxGrowCount;
    }// end: LineGrowth

    @Override
    public final boolean prepare( Element element, int remainedHeight, boolean breakColumn, boolean firstElement,
            int waterLine ) {
        boolean result = false;

        int h = element.getHeight();
        int w = element.getWidth();

        minHeight = h;
        int textRotation;
        // Any positive rotation stops growth; only 90 and 270 use the width as the floor, raise
        // the remaining height to fit it and make prepare return true.
        if ( ( textRotation = element.getTextRotation() ) > 0 ) {
            element.setCanGrow( false );
            if ( textRotation == 90 || textRotation == 270 ) {
                result = true;
                minHeight = w;
                if ( minHeight > remainedHeight ) {
                    remainedHeight = minHeight;
                }
            }
        }
        boolean canGrow = true;
        if ( element instanceof FieldElement ) {
            try {
                int valueType = ( (FieldElement) element ).getField().getValueType();
                // Value types 6 and 7 are limited to one line below.
                canGrow = ( valueType != 6 && valueType != 7 );
            } catch ( ReportException e1 ) {
                ReportViewerSupport.logException( e1 );
            }
        }
        this.canSplit = firstElement;
        if ( canGrow ) {
            this.maxGrowCount = element.getCanGrowCount();
        } else {
            this.maxGrowCount = 1;
        }

        this.savedHeight = 0;
        firstLine = true;
        grownHeight = 0;
        lineCount = waterLine;
        finished = false;
        pendingHeight = -1;
        lastLineHeight = 0;
        maxHeight = remainedHeight;
        setRotation( textRotation, h );
        lineCount = waterLine;
        // With breakColumn false, the count taken from waterLine drops to 0.
        setFirstLine( breakColumn );
        if ( element instanceof TextProperties ) {
            glyphOrientation = ( (TextProperties) element ).getGlyphOrientation();
        }

        return result;
    }// end: prepare

    @Override
    public final boolean apply( LayoutContainer container ) throws LayoutException {
        int lineHeight;
        int prevGrownHeight = grownHeight;
        if( finished ) {
            return false;
        }
        int newLineHeight = container.getLineSpacing();

        if( ( container.getParagraphProperties() == null
                || ( container.getParagraphProperties().getLineSpacingRelative() == -Double.MAX_VALUE
                && container.getParagraphProperties().getLineSpacingAbsolute() != 0 )
                || ( container.getParagraphProperties().getLineSpacingAbsolute() == Integer.MIN_VALUE
                && container.getParagraphProperties().getLineSpacingRelative() != 0 ) )
                && newLineHeight == 0 ) {
            newLineHeight = lastLineHeight;
        }
        if( lastLineHeight == 0 ) {
            lastLineHeight = newLineHeight;
        }

        // Backfills the lines counted from waterLine: waterLine 3 at 200 per line gives 600 before
        // this line is added.
        if( grownHeight == 0 && lineCount > 0 && !firstLine ) {
            grownHeight = lastLineHeight * lineCount;
        }
        lineCount++;
        lineHeight = newLineHeight;
        lineGap = lineHeight - container.getHeight();

        ArrayList chunks = container.getChunks();
        Object chunk0 = ( chunks.size() > 0 ? chunks.get( 0 ) : null );
        // A leading break marker counts as an extra empty line of the last line height.
        if( chunk0 instanceof BreakMarker && ( lineCount <= 1 || !( (BreakMarker) chunk0 ).isSingleBreak() && !firstLine ) ) {
            // if the first wrapping line does not have text
            lineCount++;
            if( lastLineHeight == 0 ) {
                lastLineHeight = lineHeight;
            }
            grownHeight += lastLineHeight;

        }

        if( firstLine ) {
            firstLine = false;
        }
        lastLineHeight = lineHeight;

        grownHeight += lineHeight;

        // Glyph orientations 1 and 2 also add half the descent plus the leading.
        if( glyphOrientation == 2 || glyphOrientation == 1 ) {
            grownHeight += container.getDescent() / 2 + container.getLeading();
        }

        // Once more than one line is counted, an overflow above half the container height rejects
        // the line; a smaller overflow clamps to minHeight and ends growth. With minHeight 1000
        // and container height 400, grownHeight 1300 (over by 300) is rejected, while 1150 (over
        // by 150) is accepted.
        if( !canSplit && grownHeight > minHeight && maxHeight != Integer.MAX_VALUE ) {
            if( lineCount > 1 && grownHeight - minHeight > container.getHeight() * 0.5 ) {
                // the overflow is more than half a line
                grownHeight = minHeight;
                return false;
            }
            grownHeight = minHeight;
            // no splits are allowed, grow has to be stopped here
            finished = true;
            modified = true;
            return true;
        }
        if( canSplit && maxGrowCount > 0 && lineCount > maxGrowCount ) {
            // no more than maxGrowCount lines are allowed
            grownHeight = prevGrownHeight;
            // Together with the height restored above, this keeps the element at maxGrowCount
            // lines.
            lineCount--;
            return false;
        }
        if( lineCount > 1 && maxHeight != 0 && grownHeight > maxHeight ) {
            // we need here the rollback -- one more iteration
            lineCount--;
            // Height before this line; getHeight returns it while it is above 0.
            savedHeight = prevGrownHeight;
            throw new LayoutException( container );
        }
        if( canSplit && maxGrowCount == 0 ) {
            return true;
        }

        return true;
    }// end: apply

    @Override
    public final int getHeight() {
        if( pendingHeight != -1 ) {
            grownHeight = pendingHeight;
            pendingHeight = -1;
            return grownHeight;
        }
        if( savedHeight > 0 ) {
            return savedHeight;
        }
        if( firstLine ) {
            return grownHeight;
        }
        // Text at 0 or 180 degrees reports minHeight when it grew less than that, otherwise the
        // grown height, less lineGap for splittable text; other rotations report the original
        // element height.
        if( rotation % 180 == 0 ) {
            if( canSplit ) {
                if( grownHeight > 0 ) {
                    return ( grownHeight < minHeight ? minHeight : grownHeight - lineGap );
                }
                return minHeight;
            }
            return ( grownHeight < minHeight ? minHeight : grownHeight );
        }

        return baseHeight;
    }// end: getHeight

    public final int getLineCount() {
        return lineCount;
    }

    private final void setFirstLine( boolean first ) {
        firstLine = first;
        if( !first ) {
            lineCount = 0;
        }
    }

    public final void setPendingHeight( int height ) {
        pendingHeight = height;
    }// end: setPendingHeight

    public final void resetLineCount() {
        lineCount = 0;
    }// end: resetLineCount

}// enf: LineGrowth
