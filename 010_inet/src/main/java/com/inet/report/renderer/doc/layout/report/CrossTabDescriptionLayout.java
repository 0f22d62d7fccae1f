/*
 * Gives a crosstab description section a rectangle anchored at 0,0 with the section's width and
 * height.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.renderer.doc.layout.Shape2;

/**
 * CrossTab description layout
 */
public class CrossTabDescriptionLayout extends Shape2
{
    private final CrossTabDescriptionSection descriptionSection;

    private final int width;

    private final int height;

    public CrossTabDescriptionLayout( Shape2 parent, CrossTabDescriptionSection descriptionSection )
    {
        super( parent, false, true );
        this.descriptionSection = descriptionSection;
        // The size is read once here, so later changes to the section do not show in getX2 or
        // getY2.
        width=descriptionSection.getWidth();
        height=descriptionSection.getHeight();
    }

    @Override
    public int getX1()
    {
        return 0;
    }

    @Override
    public int getY1()
    {
        return 0;
    }

    @Override
    public int getX2()
    {
        return width;
    }

    @Override
    public int getY2()
    {
        return height;
    }
}
