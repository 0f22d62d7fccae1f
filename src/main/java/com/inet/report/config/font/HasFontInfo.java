/*
 * Declares nine integer getters through which a font reports its ascent, descent, cap height,
 * flags, bounding-box edges and stem value.
 */
package com.inet.report.config.font;

/**
 * This Interface offers information of a certain font
 */
public interface HasFontInfo
{

	public abstract int getAscent();

	public abstract int getDescent();

	public abstract int getCapHeight();

	public abstract int getFlags();

	public abstract int getBBoxXMin();

	public abstract int getBBoxYMin();

	public abstract int getBBoxXMax();

	public abstract int getBBoxYMax();

	public abstract int getStemV();

}
