/*
 * Exposes a section's bounds as a layout shape, shifted up by the offset of the enclosing band.
 * Only the getters are overridden.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.doc.controller.StartSection;
import com.inet.report.renderer.doc.layout.LayouterShape;

public class StartSectionOperationShape extends LayouterShape
{
    private final int bandOffset;

    private final StartSection startSection;

    /**
     * @param parent the parent shape
     * @param startSection the StartSection
     * @param bandOffset the offset of the possible parent band
     */
    public StartSectionOperationShape( LayouterShape parent, StartSection startSection, int bandOffset )
    {
        super( parent, false, false );
        this.startSection = startSection;
        this.bandOffset = bandOffset;
    }

    @Override
    public int getX1()
    {
        return startSection.getX();
    }

    @Override
    public int getY1()
    {
        // Both y values subtract the offset, so the height is kept: y=500, offset=400 and
        // height=100 give y1=100 and y2=200.
        return startSection.getY() - bandOffset;
    }

    @Override
    public int getX2()
    {
        return startSection.getX() + startSection.getWidth();
    }

    @Override
    public int getY2()
    {
        return startSection.getY() - bandOffset + startSection.getHeight();
    }

}
