package com.inet.report;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.LayoutGroup;
import com.inet.report.layout.LineFitter;
import com.inet.report.layout.TextChunk;
import com.inet.report.layout.TextLine;

import java.util.ArrayList;

/**
 * Places the chunks of fitted text lines into the report context, taking rotation and alignment into account.
 */
public class TextLineRenderer extends LineFitter {

	/**
	 * the start position x
	 */
    int originX;

	/**
	 * the start position y
	 */
    int originY;

    /**
     * the width of the rendering area
     */
    int boxWidth;

    /**
     * the height of the rendering area
     */
    int boxHeight;

	/**
	 * the rotation
	 */
    int rotation;

	/**
	 * the count of empty lines to write.
	 */
    int pendingGaps;
    
    /**
     * the current top position
     */
    int lineTop;

    /**
     * the line length. Is identical with the width, or if the text is rotated 90 or 270 degree with the height.
     */
    int lineLength;

    /**
     * The position of the baseline of the current text
     */
    int baseline;

    /**
     * the current xposition
     */
    int cursorX;

    /**
     * the current linespacing
     */
    int lineSpacing = 0;

    /**
     * The target report context
     */
    ReportContext2 writer;
    
    /**
     * These defaults apply with the no-argument constructor: mode 3 lines are fitted from the
     * right edge, and the element's rotation is applied.
     */
    boolean rightAligned = true;
    
    boolean unrotated = false;

	/**
	 * Create a text line renderer with standard options.
	 */
    TextLineRenderer() {
	}

	/**
	 * Create a text line renderer.
	 *
	 * @param mirrorHAlign
	 * 			  if true right aligned lines are fitted from the right edge to the left.
	 * @param ignoreRotation
	 * 			  if true the rotation attribute of the element will be ignored.
	 */
	public TextLineRenderer( boolean mirrorHAlign, boolean ignoreRotation ) {
		rightAligned = mirrorHAlign;
		unrotated = ignoreRotation;
	}

	void init( Element element, ReportContext2 writer ) {
        originX = element.getX();
        originY = element.getY();
        // The element must implement TextProperties; this cast throws ClassCastException
        // otherwise.
        rotation = TextRotation.getRotation((TextProperties)element);
        boxWidth = element.getWidth();
        boxHeight = element.getHeight();
        this.writer = writer;
        lineLength = rotation == 90 || rotation == 270 ? boxHeight : boxWidth;

        // Per-element state is reset here. fontLayout is only replaced when the element has a font
        // context; otherwise it keeps the value left by the previous element or text chunk.
        lineTop = cursorX = baseline = pendingGaps = lineSpacing = 0;
        if( element instanceof AbstractFontElement ) {
        	FontContext fc = ((AbstractFontElement) element).getFontContext();
        	if(fc != null) {
        		fontLayout = fc.getFontLayout();
        	}
        }
        if(element instanceof  TextProperties ) {
        	glyphOrientation = ((TextProperties) element).getGlyphOrientation();
        }
	}

	@Override
	public boolean fit( TextLine line ) throws LayoutException {
	    // lineSpacing is taken from the first line that has a height, and empty lines counted
	    // before it are added in one step. For example, two gaps before a 240-high line move
	    // lineTop down 480.
	    int lineHeight = line.getLineHeight();
	    if( lineHeight != 0 ) { // empty lines don't add spacing
	        if (lineSpacing==0) {
	            lineSpacing = lineHeight;
	        }
	        lineTop += pendingGaps * lineSpacing; // handle pendingGaps
	        pendingGaps = 0;
	    }
	    baseline = lineTop + line.getAscent() ;
		if( glyphOrientation==2 || glyphOrientation==1 ) {
			 // vertical writing needs line correction
			baseline += line.getDescent() / 2 + line.getLeading();
		}
	    boolean knuthPlass = false;
	    ArrayList list = line.getChunks();
	    int alignment = line.getMode();
	    // cursorX is the left edge of the next chunk. In right-to-left fitting it is the right
	    // edge and decreases.
	    switch( alignment ) {
	    case 2:
	        cursorX = line.getAvailableWidth() / 2 + line.getLeftIndent();
	        break;
	    case 3:
	    	// Right-to-left fitting happens only for mode 3 with rightAligned. Otherwise mode 3
	    	// starts at the available width plus the left indent.
	    	knuthPlass = rightAligned;  // we fit from right to left
	        if (rightAligned) {
		        cursorX = lineLength;
		        cursorX -= line.getRightIndent();
		        if (line.isCompact()) {
		        	cursorX -= line.getFirstLineIndent();
		        }
	        } else {
	        	cursorX = line.getAvailableWidth();
	            cursorX += line.getLeftIndent();
	        }
			if( glyphOrientation==2 ) {
				 // vertical writing needs line correction
				cursorX -= line.getLeading();
			}
		    break;
	    default:
	        cursorX = 0; // starts at left
			if( glyphOrientation==1 ) {
				 // vertical writing needs line correction
				cursorX += line.getLeading();
			}
	        cursorX += line.getLeftIndent();
		    break;
	    }

        if( line.isCompact() ) {
	        cursorX += line.getFirstLineIndent();
        }
	    boolean first = true;
	    int size = list.size();
	    int si=0;
	    boolean fromStart = true;
	    int rest = size;
		// A generated group is written when the line has chunks and does not already start with a
		// LayoutGroup, or when it has none but is justified.
		if ((line.isJustified() || rest > 0) && (rest <= 0 || !(list.get(0) instanceof LayoutGroup))) { // add this before every paragraph
				LayoutGroup para = new LayoutGroup(line.getParagraph());
				para.setGenerated(true);
				para.setJustified(line.isJustified()); // mark aligned textlines
				para.setHidden(line.isHidden());
				writer.writeChunk(para, 0, 0, alignment);
			if( knuthPlass ) {
				// start with the last chunk
				fromStart = false;
				si = 1;
			}
	    }
	    // Order for three chunks when fitting right to left: 2, 1, 0 after a generated group, or
	    // 0, 2, 1 when chunk 0 is an existing group. Each chunk is visited once.
	    while (rest>0) {
	        // fitting from right to left walks the chunks backwards, an existing leading group stays first
	        LayoutChunk c=(LayoutChunk)(list.get(knuthPlass ? fromStart ? 0 : size - si : si));
	        fromStart = false;
	        si++;
	        switch(c.getType()) {
	           case 1: 
	        	   TextChunk tc=(TextChunk)c;
	               if (knuthPlass) {
		               // The width is subtracted first so that the chunk ends at the previous
		               // cursor.
		               cursorX -= tc.getWidth();
	               }
	               if (rest==1) {
	                   tc.setLast(true); // last in line !!
	               }
	               tc.setFirst(first);
		           // The advance uses the fitted width, taken before mode 4 resizes the chunk to
		           // its natural string width.
		           int tw = tc.getWidth();
            	   if (alignment==4) { // resize chunk
                       tc.setWidth(tc.getFontLayout().stringWidth(tc.getText()));
            	   }
	               placeText(tc, alignment, lineHeight, line.getDescent(), glyphOrientation);
	               if (!knuthPlass) {
		               cursorX += tw;
	               }
	               first = false;
	               break;
	           case 2:
	        	   // A group inside an unfinished line starts a new row. While lineSpacing is
	        	   // still 0, the step is counted as a pending gap instead.
	        	   if( !line.isComplete() ) { // only list -> maybe new par
	        		   if( line.isJustified() || !((LayoutGroup)c).skipsLineSpacing() ) {
	        	            lineTop += lineSpacing;
	        	            baseline += lineSpacing;
	        	            if( lineSpacing==0 ) {
	        	            	pendingGaps++;
	        	            }
	        		   }
	        	   }
	        	   if( rest==1 ) {
	        	       c.setLast(line.isHidden());
	        	   }
	        	   ((LayoutGroup)c).setJustified(line.isJustified() && !line.isComplete());
	        	   ((LayoutGroup)c).setHidden(line.isHidden());
	        	   writer.writeChunk(c, 0, 0, alignment);
	        	   break;
	        	default:
		        	int xRotated = 0;
		        	int yRotated = 0;
		            FontLayout fl = fontLayout;
		        	// Non-text chunks apply the rotation only when a font layout is known. A
		        	// rotation other than 90, 180 or 270 leaves both coordinates at 0.
		        	if( rotation != 0 && !unrotated && fl != null ) {
		        		if( rotation == 180 ) {
		        			xRotated = originX + boxWidth - cursorX;
		        			yRotated = originY + boxHeight - baseline;
		        		}
		        		else if( rotation == 90 ) {
		    		    	xRotated = originX + baseline;
		    		    	yRotated = -cursorX + originY + boxHeight;
		    		    }
		        		else if( rotation == 270 ) {
		        			xRotated = originX + boxWidth  - baseline;
		        			yRotated = cursorX + originY;
		        		}
		        	}
		        	else {
		        		xRotated = originX + cursorX;
		        		yRotated = originY + baseline;
		        	}
		        	if( c.getType() == 3 ) {
		        		BulletChunk bulletChunk = (BulletChunk)c;
		        		// Only bullets up to level 2 are shifted, and only in rotated text.
		        		if (bulletChunk.getLevel()<=2) {
			        		switch(rotation) {
			        		case 90:
			        			yRotated += bulletChunk.getBulletSize() - 45;
			        			xRotated -= bulletChunk.getBulletSize() + 45;
			        			break;
			        		case 180:
			        			yRotated += 2 * bulletChunk.getBulletSize() - 45;
			        			xRotated -= 45;
			        			break;
			        		case 270:
			        			yRotated += bulletChunk.getBulletSize();
			        			xRotated += bulletChunk.getBulletSize() - 45;
			        			break;
			        		default:
			        		}
		        		}
		        	}
		        	else if (c.getType()==6) {
		        		ImageChunk imageChunk = (ImageChunk) c;
		        		// Only unrotated images are shifted. Mode 3 moves left by the image width
		        		// times 15 and mode 2 by half of that.
		        		switch(rotation) {
			        		case 0:
			        			if (alignment==3) {
			        				xRotated -= imageChunk.getWidth() *15;
			        			} else if (alignment==2) {
			        				xRotated -= imageChunk.getWidth()*15 /2;
			        			}
		        				yRotated-= imageChunk.getHeight() *15;
			        			break;
			        		default:
		        		}
		        	
		        	}
		            writer.writeChunk(c, xRotated, yRotated, alignment);
	               // This advances even when fitting right to left, unlike text chunks.
	               cursorX += c.getWidth();
	        }
	        // The flag is cleared after the first chunk, so later groups in the same line see an
	        // incomplete line.
	        if (line.isComplete()) {
	        	line.setComplete(false);
	        }
	        rest--;
	    }
	    // An empty line sets lineSpacing to 0 only when its paragraph has an absolute or relative
	    // spacing of 0. Otherwise it keeps the previous spacing.
	    if (lineHeight!=0 || line.getParagraph()!=null && (line.getParagraph().getLineSpacingAbsolute()==0 || line.getParagraph().getLineSpacingRelative()==0)) {
	    	lineSpacing = lineHeight;
	    }
        lineTop += lineSpacing;
		if( glyphOrientation==2 || glyphOrientation==1 ) {
			 // vertical writing needs line correction
			lineTop += line.getDescent() / 2 + line.getLeading();
		}
        // Empty lines seen before any spacing is known are collected here and applied by the next
        // line with a height.
        if(lineSpacing==0 && line.isEmpty()) {
        	pendingGaps++;
        }
		return true;
	}

    private FontLayout fontLayout = null;
	private int glyphOrientation; 

	/**
	 * This also stores the chunk's font layout, which later non-text chunks use for their rotation
	 * check.
	 */
	private final void placeText( TextChunk tc, int alignment, int lineHeight, int descent, int orientation ) {
		int xRotated = 0;
		int yRotated = 0;
		FontLayout fl = tc.getFontContext().getFontLayout();
		fontLayout = fl;
		int localBaseline = baseline;
			// Orientations 1, 2 and 3 shift the baseline by half the difference between line
			// height and font ascent.
			if( orientation==2 || orientation==1 ) { 
				localBaseline += descent - (lineHeight-fl.getAscent()) /2 ;
			} else if(orientation==3) {
				localBaseline += (fl.getAscent()-lineHeight) /2 ;
			}
		if( rotation != 0 && !unrotated ) {
			// At 180 degrees the line is mirrored, so the width is subtracted to get the left
			// edge. 90 and 270 swap the axes, with y counted from the bottom or the top.
			if( rotation == 180 ) {
				int width = tc.getWidth();
				if(alignment==4) {
					width = fl.stringWidth(tc.getText());
				}
				xRotated = originX + boxWidth - cursorX - width;
				yRotated = originY + boxHeight - localBaseline;
			}
			else if( rotation == 90 ) {
		    	xRotated = originX + localBaseline;
		    	yRotated = -cursorX + originY + boxHeight;
		    }
			else if( rotation == 270 ) {
				xRotated = originX + boxWidth  - localBaseline;
				yRotated = cursorX + originY;
			}
		}
		else {
			xRotated = originX + cursorX;
			yRotated = originY + localBaseline;
		}
		writer.writeChunk(tc, xRotated, yRotated, alignment);
	}

}
