package com.inet.report.layout;

import com.inet.font.layout.AbstractFontLayout;
import com.inet.lib.list.CharIntMapCE;

/**
 * Font metrics that snap character widths to the single or double width of a space.
 */
public final class FullWidthFontMetrics extends AbstractFontLayout {

	private final int spaceWidth;

	private final int wideWidth;

	private final int spaceMin;

	private final int spaceMax;

	private final int wideMin;

	private final int wideMax;

	private final AbstractFontLayout baseMetrics;

	/**
	 * -1 marks a character whose width has not been computed yet.
	 */
	private final CharIntMapCE widthCache = new CharIntMapCE( 63, -1);

	public FullWidthFontMetrics(AbstractFontLayout metrics) {
		super(metrics.getName(), metrics.getStyle(), metrics.getSize());

		baseMetrics = metrics;
		spaceWidth = baseWidth(' ');
		// Widths within 10 percent of one or two spaces snap to the exact width, e.g. space 100
		// makes 90 to 110 count as 100.
		spaceMin = Math.round(0.9f * spaceWidth);
		spaceMax = Math.round(1.1f * spaceWidth);

		wideWidth = 2 * spaceWidth;
		wideMin = Math.round(0.9f * wideWidth);
		wideMax = Math.round(1.1f * wideWidth);
	}

	private int baseWidth(int ch) {
		return baseMetrics.charWidth(ch);
	}

	@Override
	public final int charWidth(int ch) {
		int width = ch <= 0xFFFF ? widthCache.get(ch) : -1;
		if (width == -1) {
			width = baseWidth(ch);
			if (width == spaceWidth || width == wideWidth) {
				// no change
			} else if (inRange(width, spaceMin, spaceMax)) {
				width = spaceWidth;
			} else if (inRange(width, wideMin, wideMax)) {
				width = wideWidth;
			} else if (ch < 0x1100) { // unicode blocks
				width = spaceWidth;
			} else if (ch <= 0x11F9) { // Hangul Jamo
				width = wideWidth;
			} else if (ch < 0x266F) { // unicode blocks
				width = spaceWidth;
			} else if (ch <= 0xFF60) { // mixed Fullwidth Forms
				width = wideWidth;
			} else if (ch <= 0xFFDF) { // Halfwidth Katakana and Hangul
				width = spaceWidth;
			} else if (ch <= 0xFFE7) { // Fullwidth signs
				width = wideWidth;
			} else if (ch <= 0xFFEE) { // Halfwidth symbols
				width = spaceWidth;
			} else {
				width = wideWidth;
			}
		}
		// Every basic-plane result is cached, including hits, so each is measured at most once.
		if (ch <= 0xFFFF) {
			widthCache.put((char)ch, width);
		}
		return width;
	}

	private final boolean inRange(int val, int min, int max) {
		return (val >= min && val <= max);
	}

	@Override
	public final int getAscent() {
		return baseMetrics.getAscent();
	}

	@Override
	public final int getDescent() {
		return baseMetrics.getDescent();
	}

	@Override
	public final int getLeading() {
		return baseMetrics.getLeading();
	}

	@Override
	public int textWidth(String str) {
		// Every character counts with its snapped width from charWidth.
		if (str == null) {
			return 0;
		}
		int width = 0;
		for (int i = 0; i < str.length(); ) {
			int cp = str.codePointAt(i);
			width += charWidth(cp);
			i += Character.charCount(cp);
		}
		return width;
	}

}
