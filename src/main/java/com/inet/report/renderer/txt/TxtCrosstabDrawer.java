/*
 * Draws a crosstab into plain-text output by passing field and label elements to the renderer and
 * collecting grid lines in a grid of bitmasks, one byte per text column and row. Each byte records
 * which sides of that character cell a line passes through (LEFT, TOP, RIGHT, BOTTOM).
 * drawBoxBackground must run first because it allocates the grid that draw(Line2D, ...) fills.
 * afterCrosstab then turns each mask into a line character from the table chosen in the
 * constructor and writes it.
 */
package com.inet.report.renderer.txt;

import com.inet.lib.list.CharEncoding;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.ReportException;
import com.inet.report.Text;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.controller.CrosstabDrawer;

import java.awt.Shape;
import java.awt.geom.Line2D;

/**
 * Draw a CrossTab in TXT.
 *  
 */
public class TxtCrosstabDrawer implements CrosstabDrawer {
	private final RendererTXT renderer;
    /**
     * Indexed as lines[column][row]; stays null until drawBoxBackground allocates it.
     */
    private byte[][] lines;
    private final static byte LEFT = 1;
    private final static byte TOP = 2;
    private final static byte RIGHT = 4;
    private final static byte BOTTOM = 8;
    /**
     * Both horizontal neighbours, mask 5, which both tables map to a horizontal stroke; VERTICAL
     * is mask 10.
     */
    private final static byte HORIZONTAL = LEFT | RIGHT;
    private final static byte VERTICAL = TOP | BOTTOM;
    private String[] charLines;
    /**
     * Indexed by the side bitmask: for example 5 is LEFT|RIGHT, 10 is TOP|BOTTOM and 15 is all
     * four sides. Null entries are never written.
     */
    private static final String[] UTF8_LINE_CHARS = {
		null, "\u2500", "\u2502", "\u2518",
		"\u2500", "\u2500", "\u2514", "\u2534",
		null, "\u2510", "\u2502", "\u2524",
		"\u250c", "\u252c", "\u251c", "\u253c"};
    private static final String[] ASCII_LINE_CHARS = {
		null, "-", "|", "+",
		"-", "-", "+", "+",
		null, "+", "|", "+",
		"+", "+", "+", "+"};

    
    /**
     * @param renderer
     */
    TxtCrosstabDrawer(RendererTXT renderer) {
		super();
		this.renderer = renderer;
		// Keeps the Unicode box characters unless the encoding maps any of them to '?' or the
		// renderer reports one as double width. The first such character switches the whole table
		// to ASCII.
		CharEncoding enc = renderer.getEncoding();
		charLines = UTF8_LINE_CHARS;
		for(String s: UTF8_LINE_CHARS) {
		    if(null!=s) {
		        char c=s.charAt(0);
		        if('?'==enc.get(c)[0] || renderer.isDoubleWidth(c)) {
		            //Characters contained in UTF8 but partially not in the chosen 
		            //encoding, so use simpler charchters
		            charLines = ASCII_LINE_CHARS;
		            break;
		        }
		    }
		}
	}

    
    
	/* (non-Javadoc)
     * @see com.inet.report.renderer.doc.controller.CrosstabDrawer#draw(com.inet.report.Element)
     */
    public void draw(Element element) throws ReportException {
    	// Anything that is not a FieldElement is cast to Text, so other element types throw a
    	// ClassCastException.
    	if(element instanceof FieldElement) {
    		renderer.writeField((FieldElement) element, element.getHeight());
    	} else {
    		renderer.writeLabel((Text) element, element.getHeight());
    	}

    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.doc.controller.CrosstabDrawer#draw(java.awt.geom.Line2D, com.inet.report.CrossTabGridLineFormat)
     */
    public void draw(Line2D line, CrossTabGridLineFormat align) {
		double lx1 = line.getX1();
		double ly1 = line.getY1();
		double lx2 = line.getX2();
		double ly2 = line.getY2();
		//fill text-lines, allow only vertical and horizontal lines
		int offset = renderer.getYOffset();
		// Pixel positions become text columns and rows; the y values are shifted by the renderer's
		// current y offset first.
		int nx1 = renderer.calcXPos((int)lx1);
		int ny1 = renderer.calcYPos((int)ly1+ offset);
		int nx2 = renderer.calcXPos((int)lx2);
		int ny2 = renderer.calcYPos((int)ly2+ offset);
		// Lines that start and end in the same column are treated as vertical; all others are
		// drawn along row ny1 only.
		if(nx1 == nx2) {
		    //vertical line
		    if(nx1 == lines.length) {
		        nx1--;
		    }
		    byte[] lrow = lines[nx1];
		    if(ny2==lrow.length) {
		        ny2--;
		    }
		    // The start cell gets only BOTTOM and the end cell only TOP, so endpoints join
		    // crossing lines as corners or tees rather than full crossings.
		    lrow[ny1]|= BOTTOM;
		    for(int i=ny1+1; i<ny2; i++) {
		        lrow[i]|= VERTICAL;
		    }
		    lrow[ny2]|= TOP;
		} else {
		    //horizontal line
		    if(nx2 == lines.length) {
		        nx2--;
		    }
		    // A line on the bottom edge maps one past the last row and is pulled back into it.
		    if(ny1 == lines[nx1].length) {
		        ny1--;
		    }
			lines[nx1][ny1]|= RIGHT;
			for(int i=nx1+1; i<nx2; i++) {
		        lines[i][ny1]|= HORIZONTAL;
		    }
			lines[nx2][ny1]|= LEFT;
		}
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.doc.controller.CrosstabDrawer#draw(com.inet.report.CrossTabDescriptionSection, int, com.inet.report.renderer.doc.CellAdornment, int, int)
     */
    public void draw(CrossTabDescriptionSection section, int cellIndex, CellAdornment adornment, int sectionIndex, int cellHeightCT) throws ReportException {
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.doc.controller.CrosstabDrawer#fill(java.awt.Shape, int)
     */
    public void fill(Shape s, int y_offset) {
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.doc.controller.CrosstabDrawer#drawBoxBackground(int, int, int, int, com.inet.report.CrossTab)
     */
    public int drawBoxBackground(int x, int y, int w, int h, CrossTab section) throws ReportException {
        int ny1 = y + h;
        int nx1 = x + w;
        // Grid size is the column of the right edge by the row of the bottom edge, offset like the
        // lines. The height is returned unchanged.
        lines = new byte[renderer.calcXPos(nx1)][renderer.calcYPos(ny1 + renderer.getYOffset())];
    	return h;
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.doc.controller.CrosstabDrawer#beforeCrosstab()
     */
    public void beforeCrosstab() {
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.doc.controller.CrosstabDrawer#beforeGridLines()
     */
    public void beforeGridLines() {
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.doc.controller.CrosstabDrawer#beforeElements()
     */
    public void beforeElements() {
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.doc.controller.CrosstabDrawer#afterCrosstab()
     */
    public void afterCrosstab() {
        for(int i=0; i<lines.length; i++) {
            byte[] lrow = lines[i];
            for(int j=0; j<lrow.length; j++) {
                // The cell's mask selects the character; null, as for an empty cell, writes
                // nothing. The column index i is passed first and the row j second.
                String text = charLines[lrow[j]];
                if(null!=text) {
                    renderer.drawString(i, j, text, 0, text.length());
                }
            }
        }
    }
}
