package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.doc.controller.SectionOperation;
import com.inet.report.renderer.doc.layout.Shape2;

/**
 * Tuning for the band operation
 */
public class BandOperation extends Shape2
{

    private final SectionOperation band;

    /**
     * Subtracted from the raw Y, e.g. band Y 5000 with offset 4000 reports Y1 1000.
     */
    private final int bandOffset;

    /**
     * Constructor
     *
     * @param parent The parent of the operation
     * @param band the operation
     * @param bandOffset the vertical offset subtracted from the band position
     */
    public BandOperation( Shape2 parent, SectionOperation band, int bandOffset )
    {
        // Unlike the movable shapes, a band is built with false as the first flag, and no setters
        // are overridden here.
        super( parent, false, false );
        this.band = band;
        this.bandOffset = bandOffset;
    }

    @Override
    public int getX1()
    {
        return band.getX();
    }

    @Override
    public int getY1()
    {
        return band.getY() - bandOffset;
    }

    @Override
    public int getX2()
    {
        return band.getX() + band.getWidth();
    }

    @Override
    public int getY2()
    {
        // The offset also applies to the bottom edge, so the height stays the same.
        return band.getY() - bandOffset + band.getHeight();
    }
}
