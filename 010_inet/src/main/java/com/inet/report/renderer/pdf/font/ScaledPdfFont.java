package com.inet.report.renderer.pdf.font;

import com.inet.font.layout.LayoutFontMetrics;

/**
 * Converts the metrics of a FontProgram, given in 1/1000 units, to points.
 * 
 */
public class ScaledPdfFont extends LayoutFontMetrics {

	private FontProgram font;
	private final int ascent;
	private final int descent;
	private final int leading;

	/**
	 * Creates a new instance
	 * 
	 * @param font the FontProgram to get the widths from
	 * @param stdName the standard font name
	 * @param style the bold or italic flag
	 * @param size the font size in points
	 */
	public ScaledPdfFont( FontProgram font, String stdName, int style, int size ) {
		super( stdName, style, size );
		this.font = font;
		// Adding 500 before dividing by 1000 rounds to the nearest point instead of truncating,
		// e.g. ascent 718 at size 10 gives (7180+500)/1000 = 7.
		ascent = ( font.getAscent() * size + 500 ) / 1000;
		leading = ( font.getLeading() * size + 500 ) / 1000;
		descent = ( font.getDescent() * size + 500 ) / 1000;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.inet.font.layout.LayoutFontMetrics#charWidth(char)
	 */
	@Override
	public final int charWidth(char c) {
		// The same rounding as in the constructor applies to each char, so a string's width summed
		// from charWidth can drift from the width computed on the unrounded total.
		return ( font.getCharWidth( c ) * getSize() + 500 ) / 1000;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.inet.font.layout.LayoutFontMetrics#complexStringWidth(java.lang.String)
	 */
    @Override
	public int complexStringWidth(String text) {
		// A width of 0 is always returned, whatever the text, including null or empty.
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int getAscent() {
		return ascent;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int getDescent() {
		return descent;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int getLeading() {
		return leading;
	}
}
