package com.inet.report.layout;

import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.Group;
import com.inet.report.GroupField;
import com.inet.report.TextProperties;

import java.util.ArrayList;

/**
 * HeightFitter checks if a line fits into available height and validates the
 * canGrow requests. It also calculates the actual height of the element.
 */
public final class HeightFitter extends LineFitter {
	private int maxHeight;
	private boolean fixedHeight;
	private int maxLines, overflowLimit, savedHeight;
	private boolean firstLine = true;
	private int usedHeight = 0, lineCount, prevLineHeight = 0;
	private int heightOverride = -1;
	private boolean done = false;
    private int glyphOrientation;
    private int rotation = 0, rotatedHeight = 0, leadingGap = 0;
    /**
     * @param rotation the rotation in degrees
     * @param height the height of the element
     */
    public final void setRotation(int rotation, int height) {
        this.rotation = rotation;
        this.rotatedHeight = height;
    }
	
	/**
	 * Creates a new HeightFitter
	 * 
	 * @param maxHeight maximum available height
	 * @param fixedHeight check for maxLines
	 * @param maxLines number of lines requested for canGrow, 1 = no growing
	 */
	public HeightFitter(int maxHeight, boolean fixedHeight, int maxLines) {
		this.maxHeight = maxHeight;
		this.fixedHeight = fixedHeight;
		this.maxLines = maxLines;
	}

	/**
	 * Configures the HeightFitter object for reuse.
	 * @param e      the {@link Element} to fit
	 * @param height the overflow limit
	 * @param rotation the rotation of the element in degrees
	 * @param fixedHeight not used
	 * @param firstCall true if this is the first element to fit the LayoutArea with
	 * @param fixedHeight2 true if the height of the element is fixed
	 * @param savedLines the number of lines that were already placed
	 * @return true if the element is rotated by 90 or 270 degrees
	 */
	public final boolean configure(Element e, int height, int rotation, 
			boolean fixedHeight, boolean firstCall, boolean fixedHeight2, 
			int savedLines) {
		int elementHeight = e.getHeight();
    	//for a rotation of 90 or 270 degrees the width of the element is used as its height
    	int realW=e.getWidth();
    	int maxHeight = elementHeight;
        boolean adjustedWidth=false;
    	if (rotation > 0) {
    		e.setCanGrow(false);
    		// Rotated elements never grow; at 90 or 270 degrees the width is the space for lines,
    		// and the overflow limit is raised to at least that width.
    		adjustedWidth = (rotation == 90 || rotation == 270);
            if( adjustedWidth ) {
            	maxHeight = realW;
            	if(realW >height)
            		height=realW;
            }
    	}
    	this.maxHeight = maxHeight;
    	boolean fld = true;
    	if (e instanceof FieldElement) {
			int type = ((FieldElement) e).getField().getValueType();
            // Field values of type 6 or 7 are limited to one line unless, for a group field, a
            // custom group name field allows unlimited lines.
            if (type == 6 || type == 7)
                fld = false;
        }
		this.fixedHeight = fixedHeight2;
		if (fld) {
           this.maxLines = e.getCanGrowCount();
        } else { 
        	this.maxLines = 1;
        	if( e instanceof  FieldElement && ( (FieldElement)e).getField() instanceof GroupField ) {
        		Group grp = ((GroupField)((FieldElement)e).getField()).getGroup();
        		if(  grp!=null && grp.getCustomizeGroupNameField()>0) {
        			this.maxLines=0;
        		}
        	}
        }
		
		this.savedHeight = 0;
   		if (!firstCall || fixedHeight2)
   			this.usedHeight = 0;
		this.firstLine = true;
		this.lineCount = savedLines;
		this.done = false;
		this.heightOverride = -1;
		this.prevLineHeight = 0;
		setOverflowLimit(height);
		setRotation(rotation, elementHeight);
		setLineCount(savedLines);
		// Must follow setLineCount: a later, non-first call clears lineCount back to 0 after it
		// was set to savedLines.
		setFirstLine(firstCall);
        if ( e instanceof TextProperties) {
            glyphOrientation = ((TextProperties) e).getGlyphOrientation();
        }
		return adjustedWidth;
	}
	
	/**
	 * Tries to fit a line within the maximum height
	 * 
	 * @param line a line to fit
	 * @return true if the line fits completely. If false is returned, the line was added
	 * @throws OverflowException if limit exeeded
	 */
	@Override
	public final boolean fit(LayoutLine line) throws OverflowException {
		int oldHeight = usedHeight;
		// a previous line already exceeded the maximum height
		if (done)
			return false;
		int lineHeight = line.getLineHeight();
		// A line of zero height with no spacing override takes the previous line height, so empty
		// lines keep spacing.
		if ((line.getFormat() == null
		        || (line.getFormat().getLineSpacingRelative() == -Double.MAX_VALUE && line.getFormat().getLineSpacingAbsolute() != 0)
		        || (line.getFormat().getLineSpacingAbsolute() == Integer.MIN_VALUE && line.getFormat().getLineSpacingRelative() != 0))
				&& lineHeight == 0) {
			lineHeight = prevLineHeight;
		}
		if (prevLineHeight == 0)
			prevLineHeight = lineHeight;

		// continue after the lines that were already placed
		if (usedHeight == 0 && lineCount > 0 && !firstLine) {
			usedHeight = prevLineHeight * lineCount;
		}
		
		lineCount++;
		leadingGap = lineHeight-line.getHeight();
		ArrayList<LayoutChunk> lc = line.getChunks(); 
		LayoutChunk first = lc.size() > 0 ? lc.get(0) : null;
		if( first instanceof BlockChunk) {
			// A block chunk adds an extra line's height unless it is compact after the first line,
			// or it starts the element.
			if(lineCount > 1 && (((BlockChunk) first).isCompact() || firstLine)) {
				// no-ops			
			} else {
				lineCount++;
				if (prevLineHeight == 0)
					prevLineHeight = lineHeight;
				usedHeight += prevLineHeight;
			}
		}
		if (firstLine) {
			firstLine = false;
		}
		prevLineHeight = lineHeight;		
		usedHeight += prevLineHeight;
		if (glyphOrientation == 2 || glyphOrientation == 1) { // compensate the text baseline for these glyph orientations
		    usedHeight += (line.getDescent()/2 + line.getLeading());
		} 
        if (!fixedHeight && usedHeight > maxHeight) {
            // If a later line overshoots by more than half its height, it is rejected; a smaller
            // overshoot is accepted and ends fitting.
            if (lineCount > 1 && (usedHeight - maxHeight > line.getHeight() * 0.5)) {
                usedHeight = maxHeight;
                return false;
            }
            usedHeight = maxHeight;
			done = true;
			overflowed = true;
			return true;
		} else if (fixedHeight) {
			if (maxLines > 0 && lineCount > maxLines) {
				// A fixed-height element rejects lines past maxLines and rolls back count and
				// height; maxLines 0 means no limit.
				usedHeight = oldHeight;
				lineCount--;
				return false;
			}
		}
		// The first line is never reported as overflow; later lines past the limit restore the
		// count and remember the height before them.
		if (lineCount > 1 && overflowLimit != 0 && usedHeight > overflowLimit) {
			lineCount--;
			savedHeight = oldHeight;			
			throw new OverflowException(line);
		} else if (fixedHeight && maxLines==0) {
			return true;
		}
		return true;
	}

	/**
     * @return Returns the height.
     */
    public final int getHeight() {
		// The override is used once and then cleared.
		if( heightOverride != -1 ) {
			usedHeight = heightOverride;
			heightOverride = -1;
			return usedHeight;
		}
		
        if (savedHeight > 0) {
            return savedHeight;
        } else if (firstLine) {
			return usedHeight;
		} else {
			if ( rotation % 180 == 0) {// rotation = 0 or 180 degrees.
				if (fixedHeight) {  // it's a fixed-height element.
					if (usedHeight > 0){
						if (usedHeight < maxHeight )
							return maxHeight;
						// The gap between line height and font height of the last line is not
						// counted at the bottom.
						return usedHeight-leadingGap;
					} else {
						return maxHeight;
					}
				} else {
					return (usedHeight < maxHeight) ? maxHeight : usedHeight;
				}
			} else {
				return rotatedHeight;
			}
		}
	}

	private final void setOverflowLimit(int h) {
		overflowLimit = h;
	}

	public final int getLineCount() {
		return lineCount;
	}

	private final void setLineCount(int lc) {
		lineCount = lc;
	}
	
	private final void setFirstLine(boolean firstLine) {
		this.firstLine = firstLine;
		if (!firstLine)
			lineCount = 0;
	}
    
	/**
	 * HeightFitter.getHeight will return this value when not equals to -1. 
	 */
	public final void setHeightOverride(int heigthOverride) {
		this.heightOverride = heigthOverride;
	}

	public void resetLineCount() {
		lineCount=0;
	}
}
