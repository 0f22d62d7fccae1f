/*
 * Immutable pairing of a font descriptor with a style and flag bits that serves as a text chunk's
 * format.
 */
package com.inet.report.layout;

public final class TextRun {
	
	private final FontDescriptor font;
	private final int fontStyle;
	private final int flags;

	public TextRun(FontDescriptor font, int fontStyle, int flags) {
	    this.font = font;
	    this.fontStyle = fontStyle;
	    this.flags = flags;
    }
	
	public final boolean matches(FontDescriptor font, int fontStyle, int fontFlags) {
	    // Fonts are compared by identity, not by FontDescriptor.equals.
	    return (this.font == font) && (this.fontStyle == fontStyle) && (this.flags == fontFlags);
	}
	
	public final boolean equals(Object o) {
		if (o instanceof TextRun) {
			TextRun e = (TextRun)o;
			return (e.font == font) && (e.fontStyle == fontStyle) && (e.flags == flags);
		}
		return false;
	}
	
	/**
	 * Equal runs share the same font object, so their hashes agree.
	 */
	public final int hashCode() {
	    /*XOR*/ return fontStyle ^ flags ^ font.hashCode();
	}
	
	public final FontDescriptor getFont() {
		return font;
	}
	
	public final int getFlags() {
		return flags;
	}
	
	public final int getFontStyle() {
		return fontStyle;
	}
	
	/**
	 * Each hasBit method tests one flag bit: flags 13 (8+4+1) sets all three, and flags 2 sets
	 * none.
	 */
	public final boolean hasBit8() {
		return (flags & 8) > 0;
	}
	
	public final boolean hasBit4() {
		return (flags & 4) > 0;
	}
	
	public final boolean hasBit1() {
		return (flags & 1) > 0;
	}
}
