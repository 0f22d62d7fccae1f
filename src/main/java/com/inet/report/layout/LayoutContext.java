/*
 * Chunk of type 3 that holds a number, a level and a format; its width is set to the fixed indent
 * 360 at construction.
 */
package com.inet.report.layout;

public final class LayoutContext extends Chunk {
	
    private int indent = 360;
    private int number;
    private int width2;
	private TextRun format;
	private int level;
	
	public final int getNumber() {
	    return number;
	}
	
	public final TextRun getFormat() {
	    return format;
	}
	
	public final int getWidth2() {
		return width2;
	}
	
	public final int getLevel() {
		return level;
	}
	
	public final int getIndent() {
		return indent;
	}
	
	public LayoutContext(int number, int level, TextRun format) {
		super();
		chunkType = 3;
		this.number = number;
		setWidth(indent);
		this.level = level;
		this.format = format;
		if (format != null) {
		    // Five ninths of the ascent, truncated, so an ascent of 180 gives 100; without a
		    // format, 75 is used.
		    width2 = (int)(format.getFont().getAscent() * 5.0F / 9.0F);
		} else {
		    width2 = 75;
		}
	}

	public final String toString() {
		return "BulletChunk, #" + number;
	}
}
