package com.inet.report.layout;

import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.Group;
import com.inet.report.GroupField;
import com.inet.report.TextProperties;

import java.util.ArrayList;

/**
 * Keep track of the height for which the table-cell is being fit. The member
 * variable block will hold the height. getHeight() should be used to fetch this
 * data at the end of the lines that you want to take into consideration.
 */
public final class HeightFitter extends LineFitter {

    /**
     * The height.
     */
    private int     maxHeight;

    /**
     * When set, growCount limits how many lines are accepted and getHeight subtracts
     * descentOffset.
     */
    private boolean lastRow;

    /**
     * How many row should be grow the element. 0 - no grow; > 0 - grow for the row count
     */
    private int     growCount;

    /**
     * Maximum height after which a LayoutException is thrown, 0 for none.
     */
    private int     maxLines;

    /**
     * The height to report after the fit was aborted by a LayoutException.
     */
    private int     overflowHeight;

    private boolean first    = true;

    /**
     * Accumulated fitted height. It carries over between elements when fitElement is called for a
     * first, non-last line.
     */
    private int     height   = 0;

    private int     lineCount;

    private int     lastLineHeight;

    /**
     * -1 means no pending height; any other value is returned once by getHeight.
     */
    private int     pendingHeight = -1;

    /**
     * Once set by an overflow, every further tryFit returns false without changing anything.
     */
    private boolean done     = false; 

    /**
     * Orientations 1 and 2 add half the descent plus the leading to each line in tryFit.
     */
    private int     glyphOrientation;
    /**
     * The rotation specified by this context.
     */
    private int     rotation = 0;
    
    /**
     * The height without the rotation.
     */
    private int rotatedHeight = 0;

    /**
     * Difference between the line spaced height and the plain height of the last line.
     */
    private int     descentOffset = 0;

    /**
     * Set the canvas rotation in degrees, and the dimensions of the rotated canvas.
     * 
     * @param rotation the degrees to rotate around
     * @param rotatedHeight the height without the rotation
     */
    public final void setRotation( int rotation, int rotatedHeight ) {
        this.rotation = rotation;
        this.rotatedHeight = rotatedHeight;
    }

    /**
     * Creates a new HeightFitter.
     */
    public HeightFitter( int height, boolean lastRow, int growCount ) {
        this.maxHeight = height;
        this.lastRow = lastRow;
        this.growCount = growCount;
    }

    /**
     * Prepare the fitter for the given element.
     * 
     * @param element the element to fit
     * @param maxLines the maximum height, 0 for none
     * @param rotation the rotation of the element
     * @return true if the element is rotated by 90 or 270 degrees
     */
    public final boolean fitElement( Element element, int maxLines, int rotation, boolean field, boolean firstLine, boolean lastLine, int reprintCount ) {
        boolean newRotated = false;

        int newHeight = element.getHeight();
        int newWidth = element.getWidth();
        int fitHeight = newHeight;

        // Any positive rotation disables growing. Only 90 and 270 use the width as fit height, and
        // then maxLines is raised to at least that width.
        if( rotation > 0 ) {
            element.setCanGrow( false ); // do not grow rotated cell in any case
            if( rotation == 90 || rotation == 270 ) {
                newRotated = true;
                fitHeight = newWidth;
                if( newWidth > maxLines ) {
                    maxLines = newWidth;
                }
            }
        }

        this.maxHeight = fitHeight;

        boolean newGrow = true;
        if( element instanceof FieldElement ) {
            int valueType = ( (FieldElement)element ).getField().getValueType();
            // Fields of value types 6 and 7 do not take their grow count from the element; it is
            // fixed at 1, or 0 for a customised group name field.
            newGrow = ( valueType != 6 && valueType != 7 );
        }

        /* update grow setting */
        lastRow = lastLine;
        if( newGrow ) {
            this.growCount = element.getCanGrowCount();
        } else {
            this.growCount = 1;
            if( element instanceof FieldElement && ( (FieldElement)element ).getField() instanceof GroupField ) {
                Group group = ( (GroupField)( (FieldElement)element ).getField() ).getGroup();
                if( group != null && group.getCustomizeGroupNameField() > 0 ) {
                    this.growCount = 0; // do not increase height for group name field in free group
                }
            }
        }

        this.overflowHeight = 0;

        // The previous height is kept only for a first line that is not also the last.
        if( !firstLine || lastLine ) {
            this.height = 0;
        }

        this.first = true;
        this.lineCount = reprintCount;
        this.done = false;
        this.pendingHeight = -1;
        this.lastLineHeight = 0;
        setMaxLines( maxLines );
        setRotation( rotation, newHeight ); // rotation's a member of the
                                                                // fitter, not a TextChunker setting
        setLineCount( reprintCount );
        // setFirst(false) zeroes lineCount, overriding the reprintCount just set.
        setFirst( firstLine );
        if( element instanceof TextProperties ) {
            this.glyphOrientation = ((TextProperties)element).getGlyphOrientation();
        } 
        return newRotated;
    }

    /**
     * Try to accept the next line.
     * 
     * @param block the line to fit
     */
    @Override
    public final boolean tryFit( LayoutBlock block ) throws LayoutException {
        int oldHeight = height;
        if( done ) {
            return false;
        }
        int blockHeight = block.getLineSpacedHeight();
        if( ( ( block.getFormat() == null ) || // null format case
        ( block.getFormat().getLineSpacingRelative() == -Double.MAX_VALUE && block.getFormat().getLineSpacingAbsolute() != 0 ) || //
        ( block.getFormat().getLineSpacingAbsolute() == Integer.MIN_VALUE && block.getFormat().getLineSpacingRelative() != 0 ) //
        ) && blockHeight == 0 ) { //
            // A zero-height line with no usable spacing information takes the height of the
            // previous line.
            blockHeight = lastLineHeight; // line without format information.
        }
        if( lastLineHeight == 0 ) { // e.g. first layoutBlock
            lastLineHeight = blockHeight;
        }
        // After paging layoutBlock break.
        if( height == 0 && lineCount > 0 && !first ) {
            // After a page break the height restarts from the reprinted lines. Example:
            // lastLineHeight 200 and lineCount 3 give 600.
            height = lastLineHeight * lineCount;
        }
        lineCount++;
        descentOffset = blockHeight - block.getHeight();
        // paragraph break at the start of the line
        ArrayList blockChunks = block.getChunks();
        LayoutElement firstChunk = blockChunks.size() > 0 ? (LayoutElement)blockChunks.get( 0 ) : null;
        // A leading paragraph break counts as an extra line of the previous height: always on the
        // first line, and later only for breaks that are not single.
        if( ( firstChunk instanceof ParagraphBreak ) && ( ( lineCount <= 1 ) || ( !( (ParagraphBreak)firstChunk ).isSingleBreak() && !first ) ) ) {
            lineCount++; // the break is counted as a line
            if( lastLineHeight == 0 ) {
                lastLineHeight = blockHeight;
            }
            this.height += lastLineHeight;
        }

        if( first ) { // reset first - now we accept every height.
            first = false;
        }
        lastLineHeight = blockHeight;
        this.height += lastLineHeight;

        if( glyphOrientation == 2 || glyphOrientation == 1) {
            this.height += (block.getDescent() / 2) + block.getLeading();
        }

        if( !lastRow && height > maxHeight ) {
            // miniOverflow: 1/2 line height already greater max height
            if( lineCount > 1 && height - maxHeight > block.getHeight() * 0.5 ) {
                // Overshooting by more than half the plain line height rejects the line. Example:
                // maxHeight 1000 with block height 240: height 1130 is rejected; 1100 is accepted,
                // and fitting stops.
                height = maxHeight;
                return false; // mini-overflow from last line, OK, just fit as before. (and return failure)
            }
            height = maxHeight; // set height to cell height
            done = true;
            overflowed = true; // to indicate overflow condition if set.
            return true; // not again, cut off heightfitter
        } else if( lastRow && growCount > 0 && lineCount > growCount ) {
            // if element which can not grow go across grow influence, it
            // should not be visible
            this.height = oldHeight; // restore previous height - last line add was cancelled
            // Beyond growCount the line is undone, restoring both height and count.
            lineCount--; // count cancelled is not counted
            return false;
        } else if( lineCount > 1 && maxLines != 0 && height > maxLines ) {
            // fill element till new page, and then cancel processing
            lineCount--;
            // getHeight reports this pre-line height after the exception.
            overflowHeight = oldHeight;
            throw new LayoutException( block );
        } else if( lastRow && growCount == 0 ) {
            // process till end of group section, but do not grow if section has more then one row
            return true;
        }

        return true;
    }

    /**
     * Get the height of the text fitted by the fitter.
     * 
     * @return the fitted height
     */
    public final int getHeight() {
        // Handle the special cases
        if( pendingHeight != -1 ) {
            // Consumed once, and it also replaces the accumulated height.
            this.height = pendingHeight;
            this.pendingHeight = -1;
            return this.height;
        } else if( overflowHeight > 0 ) {
            // A zero overflow height falls through to the normal result.
            return overflowHeight;
        }

        // Rotations other than multiples of 180 report rotatedHeight. Other rows never report less
        // than maxHeight. The last row with positive height above maxHeight reports height -
        // descentOffset: maxHeight 500, height 800, offset 40 give 760.
        return first ? this.height : rotation % 180 == 0 ? ( lastRow ? this.height > 0 ? this.height < maxHeight ? maxHeight : this.height - descentOffset : maxHeight : this.height < maxHeight ? maxHeight : this.height ) : rotatedHeight;
    }

    /**
     * Set the maximum height to fit.
     */
    private final void setMaxLines( int lines ) {
        this.maxLines = lines;
    }

    /**
     * Fetch the number of lines fit so far.
     */
    public final int getLineCount() {
        return lineCount;
    }

    /**
     * Set the number of lines fit so far.
     */
    private final void setLineCount( int lines ) {
        lineCount = lines;
    }

    /**
     * is this the first layoutBlock?
     */
    private final void setFirst( boolean aBoolean ) {
        first = aBoolean;
        // make sure we do not break the first line of paragraph
        if( !aBoolean ) {
            // Starting the count at 0 keeps the first line of a paragraph from being treated as a
            // reprint after a page break.
            lineCount = 0;
        }
    }
    
    /**
     * Set the height that will be returned by the next call of getHeight().
     * This value will not be used for further calculations.
     * 
     * @param h the pending height
     */
    public final void setPendingHeight( int h ) {
        pendingHeight = h;
    }

    /**
     * reset LineCount to 0, needed for row
     */
    public void resetLineCount() {
        this.lineCount = 0;
    }

}
