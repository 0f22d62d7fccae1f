/*
 * Wraps a LayoutFont and reports widths for vertical text. When orientation is 1 or 2, every
 * character counts as one line of the base font, ascent plus descent; any other value passes
 * widths straight to the base font. Ascent, descent, leading and fallback fonts always come from
 * the base.
 */
package com.inet.report.layout;

import java.util.HashMap;

/**
 * Wraps a font. For the vertical orientations each character takes
 * the height of the wrapped font as its width.
 */
public class ScaledWrapperFont extends LayoutFont {
	private final LayoutFont base;
	private boolean isTrueType;
	private int orientation;

	public ScaledWrapperFont(LayoutFont font, int or) {
		super(font.getName(),font.getStyle(),font.getSize());
		this.base = font;
		// Checked once here, so that charWidth and measureString know when base can be cast to
		// ScaledTrueTypeFont.
		isTrueType = base instanceof ScaledTrueTypeFont;
		orientation = or;
	}

	@Override
	public int charWidth(char c) {
		if (orientation == 2 || orientation == 1) {
			if(isTrueType){
				base.charWidth(c);
			}

			int ascent = base.getAscent();
			int descent = base.getDescent();
			return ascent + descent;
		} else {
			return base.charWidth(c);
		}
	}

	@Override
	public int stringWidth(String s) {
		if (orientation == 2 || orientation == 1) {
			// only 1 row for each character

			int length = s.length();
			int ascent = base.getAscent();
			int descent = base.getDescent();

			// For example, ascent 9 and descent 3 give a 4-char string a width of 4 * 12 = 48,
			// whatever the chars are.
			return length * (ascent + descent);
		} else {
			int retval = 0;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				int charwidth = base.charWidth(c);
				retval += charwidth;
			}
			return retval;
		}
	}

	@Override
	public int getAscent() {
		return base.getAscent();
	}

	@Override
	public int getDescent() {
		return base.getDescent();
	}

	@Override
	public int getLeading() {
		return base.getLeading();
	}

	@Override
	public int measureString(String str) {
		if (isTrueType) {
			((ScaledTrueTypeFont) base).measureWithEscapes(str, false);
		}
		int stringWidth = stringWidth(str);
		return stringWidth;
	}
	
	public LayoutFont getBase(){
		return base;
	}
	
	@Override
	public HashMap<Character, LayoutFont> getFallbackFonts(){
		return base.getFallbackFonts();
	}

}
