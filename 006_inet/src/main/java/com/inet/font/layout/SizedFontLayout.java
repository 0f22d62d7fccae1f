/*
 * Adapts a font object that exposes an encoding and per-character encoded widths to a concrete
 * twips size. The constructor copies name and style from the source font, takes the size from the
 * caller, and computes ascent, descent and leading once. Every other metric is read live from the
 * encoding, and character widths are scaled per call. textWidth always returns 0, so string
 * measuring must go through the inherited stringWidth, which sums charWidth.
 */
package com.inet.font.layout;

import com.inet.font.FontMetricsSource;

public class SizedFontLayout extends AbstractFontLayout implements FontMetricsSource
{

    private CMapBuilder font;
    private int ascent;
    private int descent;
    private int leading;

    public SizedFontLayout( CMapBuilder font, int fontSize )
    {
        super( font.getName(), font.getStyle(), fontSize );
        this.font = font;
        computeMetrics();
    }

	@Override
	public int getXHeight()
	{
		return font.getEncoding().getXHeight();
	}

	@Override
	public int getAvgCharWidth()
	{
		return font.getEncoding().getAvgCharWidth();
	}

    @Override
    public int getStrikeoutSize()
    {
        return font.getEncoding().getStrikeoutSize();
    }

    @Override
    public int getStrikeoutPosition()
    {
        return font.getEncoding().getStrikeoutPosition();
    }

    @Override
    public int getUnderlineSize()
    {
        return font.getEncoding().getUnderlineSize();
    }

    @Override
    public int getUnderlinePosition()
    {
        return font.getEncoding().getUnderlinePosition();
    }

	@Override
	public int getCapHeight()
	{
		return font.getEncoding().getCapHeight();
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public int textWidth( String text )
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int charWidth( int character )
    {
        // Encoded widths are in thousandths of the size, and adding 500 rounds to the nearest
        // unit: width 600 at size 240 gives (144000 + 500) / 1000 = 144.
        return (font.encodedWidth(character) * getSize() + 500) / 1000;
    }

    /**
     * @return ascent
     */
    @Override
    public int getAscent()
    {
        return ascent;
    }

    /**
     * @return descent
     */
    @Override
    public int getDescent()
    {
        return descent;
    }

    /**
     * @return leading
     */
    @Override
    public int getLeading()
    {
        return leading;
    }

    /**
     * compute the ascent, descent and leading
     */
    private void computeMetrics()
    {
        // Unlike charWidth these use plain integer division, so fractions are truncated, not
        // rounded; the source font must already be set before this runs from the constructor.
        ascent = font.getEncoding().getAscent() * getSize() / 1000;
        descent = font.getEncoding().getDescent() * getSize() / 1000;
        leading = font.getEncoding().getLeading() * getSize() / 1000;
    }

}
