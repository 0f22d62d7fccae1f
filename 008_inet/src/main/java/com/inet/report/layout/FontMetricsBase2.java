package com.inet.report.layout;

/**
 * Font metrics which are computed from factors in 1/1000 of the font size.
 */
public abstract class FontMetricsBase2 extends FontMetricsBase {

	private final int widthFactor;

	private final int heightFactor;

	private final int descentFactor;

	private final int lineFactor;

	private boolean computed = false;

	private int ascent;

	private int descent;

	private int leading;

	private int height;

	/**
	 * The identity is used for equals check to minimize the only necessary fields.
	 */
	long identity;

	/**
	 * Create a new instance
	 *
	 * @param name - name of font
	 * @param style - style of the font
	 * @param size - size of the font
	 * @param widthFactor - in 1/1000
	 * @param heightFactor - in 1/1000
	 * @param descentFactor - in 1/1000
	 * @param lineFactor - in 1/1000
	 */
	public FontMetricsBase2( String name, int style, int size, int widthFactor, int heightFactor, int descentFactor,
			int lineFactor ) {
		super( name, style, size );
		this.widthFactor = widthFactor;
		this.heightFactor = heightFactor;
		this.descentFactor = descentFactor;
		this.lineFactor = lineFactor;
	}

	@Override
	public int getAscent() {
		computeSize();
		return ascent * 15;
	}

	@Override
	public int getDescent() {
		computeSize();
		return descent * 15;
	}

	@Override
	public int getLeading() {
		computeSize();
		return leading * 15;
	}

	/**
	 * Computes once and caches the results, so size changes after the first call are not seen.
	 * Each value is rounded up to whole units of 15, and the getters multiply back by 15. Example
	 * with size 200 and heightFactor 250: (250*200+500)/1000 = 50, then (50+14)/15 = 4, so
	 * getDescent returns 60.
	 */
	private void computeSize() {
		if( computed ) {
			return;
		}
		final int fontHeight = getSize();
		descent = (heightFactor * fontHeight + 500) / 1000;
		descent = (descent + 14) / 15; // points

		int totalHeight = ((heightFactor + descentFactor) * fontHeight + 500) / 1000;
		totalHeight = (totalHeight + 14) / 15; // points

		ascent = (widthFactor * fontHeight / 1000 + 14) / 15;

		height = (lineFactor * fontHeight + 500) / 1000;
		height = (height + 14) / 15; // points
		// height is at least totalHeight + ascent, and totalHeight is not below descent for
		// non-negative factors, so leading is then never negative.
		height = Math.max( height, totalHeight + ascent );
		leading = height - ascent - descent;
		computed = true;
	}

	@Override
	public boolean equals( Object obj ) {
		boolean b = super.equals( obj );
		if( b && obj instanceof FontMetricsBase2 ) {
			FontMetricsBase2 font2 = (FontMetricsBase2)obj;
			// Objects equal by the superclass still differ when identity differs.
			b = identity == font2.identity;
		}
		return b;
	}

	@Override
	public int measureWord( String s ) {
		return 0;
	}
}
