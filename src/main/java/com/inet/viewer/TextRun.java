package com.inet.viewer;

import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * A run of text with its layout, position and transform.
 */
class TextRun {

    private TextLayout layout;
    private ArrayList layouts;
    private AffineTransform transform;
        
    int startIndex;
    int endIndex;
    int baseline;
    int direction;
    String text;
    private int glyphOrientation;
    
    /**
     * Build the text run.
     * @param layout The TextLayout that represents this run(can be null).
     * @param transform AffineTransform to transform this run on the image, can be null
     * @param startIndex The start index in the original text
     * @param endIndex The end index in the original text
     * @param baseline The baseline for this run
     * @param text String that represents the original text
     * @param direction used to determine the direction of a Layout
     * @param glyphOrientation the glyph orientation of this run
     */
    TextRun(TextLayout layout, AffineTransform transform, int startIndex, int endIndex, int baseline, String text, int direction, int glyphOrientation) {
        this.layout = layout;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.transform = transform;
        this.baseline = baseline;
        this.text = text;
        this.direction = direction;
        this.glyphOrientation = glyphOrientation;
    }

    /**
     * Build the text run from one TextLayout per character.
     * @param layouts ArrayList with TextLayout that represents each character of this run
     * @param transform AffineTransform to transform this run on the image
     * @param startIndex The start index in the original text
     * @param endIndex The end index in the original text
     * @param baseline The baseline for this run
     * @param text String that represents the original text
     * @param direction used to determine the direction of a Layout
     * @param glyphOrientation the glyph orientation of this run
     */
    TextRun(ArrayList layouts, AffineTransform transform, int startIndex, int endIndex, int baseline, String text, int direction, int glyphOrientation) {
        this.layouts = layouts;
        // The list must hold at least one layout. The first one supplies ascent, descent and
        // leading for the whole run.
        this.layout = (TextLayout) this.layouts.get(0); //the first TextLayout
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.transform = transform;
        this.baseline = baseline;
        this.text = text;
        this.direction = direction;
        this.glyphOrientation = glyphOrientation;
    }
    
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
	    if( obj instanceof TextRun ) {
	        TextRun other = (TextRun)obj;
	        // Equality looks only at the indices, the baseline and the text. Layout, transform,
	        // direction and orientation are ignored.
	        return startIndex==other.startIndex && endIndex==other.endIndex && baseline==other.baseline && text.equals(other.text);
	    }
	    return false;
	}
	    
    int getGlyphOrientation() {
        return glyphOrientation;
    }

    
    /**
     * Indices and baseline of -1 with no layout and no text mark a run that holds nothing.
     */
    static final TextRun EMPTY = new TextRun((TextLayout) null, null, -1, -1, -1, null, 0, 0);
    
    /**
     * @return The width in pixel of this textrun
     */
    float getWidth3() {
		// The width is the x offset just after the last character.
		return getCharX(this.text.length());
	}
    
    private float getCharX(int index) {
        // For orientation 1 or 2 every character takes a fixed cell of ascent plus descent. With
        // ascent 10 and descent 2, index 3 lies at x 36.
        if (glyphOrientation == 2 || glyphOrientation == 1) {
            return getFixedX(index);
		}
        
        // rotated by 270 degrees: sum the advances of the single character layouts
        if (this.glyphOrientation == 3) {
			float x = 0;
			for (int i = 0; i < index; i++) {
				x += ((TextLayout) this.layouts.get(i)).getAdvance();
			}
			return x;
		}
        
        // In other cases, x is the width of the logical highlight from 0 to index.
        return (float)this.layout.getLogicalHighlightShape(0, index).getBounds2D().getWidth();
    }
    
	/**
	 * @return The Ascent in pixel of this textrun
	 */
	float getAscent() {
		return this.layout.getAscent();
	}
	    
    /**
	 * @return The Descent in pixel of this textrun
	 */
	float getDescent() {
		return this.layout.getDescent();
	}
    
	/**
	 * Return the highlight in the image coordinates
	 * @param start first character index to highlight
	 * @param end last character index to highlight
	 * @return a shape the describes the highlight
	 */
	Shape getHighlightShape(int start, int end) {
		
        // For orientation 1 or 2 with start == end, the layout's own highlight is used instead of
        // a cell rectangle.
        if (start != end && (glyphOrientation == 2
                || glyphOrientation == 1)) {
            double height = this.getAscent() + this.getDescent() + this.layout.getLeading();
			// The box is ascent plus descent plus leading high, and its top sits that height above
			// the baseline, shifted down by half the descent.
			return this.transform.createTransformedShape(new Rectangle2D.Double(getFixedX(start), (-height) + this.getDescent() / 2, getFixedX(end - start), height));
			
			
		} else if(this.glyphOrientation == 3) {
			double height = this.getAscent() + this.getDescent() + this.layout.getLeading();
			
			// go one character back
			int xStart = start > 0 ? start - 1 : start;
			float rectStartX = getCharX(xStart);
			float rectEndX = getCharX(end);
			
			return this.transform.createTransformedShape(new Rectangle2D.Double(rectStartX, (-height) + (this.getAscent() / 2) - (double)this.layout.getLeading(), rectEndX - rectStartX, height));

		} else {
			Shape shape = this.layout.getLogicalHighlightShape(start, end);
			if (this.glyphOrientation == 3) {
				shape = AffineTransform.getTranslateInstance(0, (this.getAscent() / 2.0F) - this.getDescent()).createTransformedShape(shape);
			}
			shape = this.transform.createTransformedShape(shape);
			return shape;
		}
	}    

	/**
	 * Gets the TextLayout that represents this TextRun
	 * @return TextLayout that represents this TextRun
	 */
	TextLayout getLayout() {
		return this.layout;
	}
	
	/**
	 * Computes the hit contain index of a point
	 * @param x the x-coordinate of the point
	 * @param y the y-coordinate of the point
	 * @return insertion index
	 */
	public int hitTest(float x, float y) {

		if (this.glyphOrientation == 2 || this.glyphOrientation == 1) {
			// Rounds to the nearest cell boundary, clamped to 0..length. With cells 12 wide, x 20
			// gives 20/12 + 0.5 = 2.17, so 2.
			int ret = (int) ((x / (this.getAscent() + this.getDescent())) + 0.5f);
			
			ret = Math.max(ret, 0);
			ret = Math.min(ret, this.text.length());
			return ret;
		} else if(this.glyphOrientation == 3) {
			float sumX = 0;
			int index = 0;
			// Moves past each character whose midpoint lies at or left of x.
			while (index < this.text.length() && getCharX(index) + ((TextLayout) this.layouts.get(index)).getAdvance() / 2 <= x) {
				index++;
			}
			return index;
		}
		return this.layout.hitTestChar(x, y).getInsertionIndex();
	}

	/**
	 * Calculate the x based on the index in the text
	 * @param index index of the character for which the x point has to be
	 * @return The x point of a character
	 */
	private float getFixedX(int index) {
		// every character takes the height of ascent plus descent
		return (this.layout.getAscent() + this.layout.getDescent()) * index;
	}
	
	/**
	 * @return the transform
	 */
	AffineTransform getTransform() {
		return transform;
	}
    
}
