/*
 * Text chunk of type 1 that pairs a string with its TextRun; LayoutContainer creates these with a
 * measured width and merges neighbours that share a run.
 */
package com.inet.report.layout;

public final class LayoutTextItem extends Chunk {
	    
    private TextRun format;
    private String text;
    
	public LayoutTextItem(String text, TextRun format) {
		super();
		chunkType = 1;
		this.text = text;
		this.format = format;
	}
	
	public final String toString() {
	    return text + "(" + getWidth() + ")";
	}
	
	public final String getText() {
	    return text;
	}

	public final void appendChunk(LayoutTextItem chunk) {
	    text = text.concat(chunk.text);
	    width += chunk.getWidth();
	}

    public final void appendText(String chunk) {
        // Width stays as it was, unlike appendChunk and setText.
        text = text.concat(chunk);
    }
	
	public final boolean hasSameFormat(LayoutTextItem chunk) {
	    // Identity check: two distinct TextRun objects do not match even when they are equal.
	    return format == chunk.getFormat();
	}
	
	public final FontDescriptor getFont() {
	    return format.getFont();
	}
	
	public final int getStyle() {
	    return format.getFontStyle();
	}
	
	public final void setText(String text) {
	    this.text = text;
	    // Re-measures the text, which lets LayoutContainer correct usedWidth after trimming.
	    width = format.getFont().measureText(text);
	}

	public final TextRun getFormat() {
	    return format;
	}
}
