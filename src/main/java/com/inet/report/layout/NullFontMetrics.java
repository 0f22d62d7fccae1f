/*
 * Reports zero for every character width, text width, ascent, descent and leading, so text
 * measured with it takes no space at all.
 */
package com.inet.report.layout;

import com.inet.font.layout.AbstractFontLayout;

/**
 * NullFontMetrics to avoid null.
 * 
 */
public class NullFontMetrics extends AbstractFontLayout {

	public NullFontMetrics() {
		super("", 0, 0);
	}

	@Override
	public int charWidth(int ch) {
		return 0;
	}

	@Override
	public int getAscent() {
		return 0;
	}

	@Override
	public int getDescent() {
		return 0;
	}

	@Override
	public int getLeading() {
		return 0;
	}

	/**
	 * Returns zero for any text, including null, which matches the summed zero widths from
	 * charWidth.
	 */
	@Override
	public int textWidth(String str) {
		return 0;
	}

}
