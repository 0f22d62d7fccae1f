package com.inet.report.renderer.doc.layout.report;

import com.inet.report.Section;
import com.inet.report.renderer.doc.layout.LayouterShape;

/**
 * The LayouterShape for sections.
 */
public class SectionShape extends LayouterShape
{

    /**
     * The section is kept for callers of getSection; the bounds below are fixed at construction
     * and never follow later changes to it.
     */
    private final Section section;

    private final int x1;

    private final int y1;

    private final int x2;

    private final int y2;

    /**
     * @param parent The parent
     * @param section The section
     * @param x1 The left position
     * @param y1 The top position
     * @param width The width
     * @param height The height
     */
    public SectionShape( LayouterShape parent, Section section, int x1, int y1, int width, int height )
    {
        super( parent, false, true );
        this.section = section;
        this.x1 = x1;
        this.y1 = y1;
        // Right and bottom edges are stored as absolute coordinates, e.g. x1 100 and width 50 give
        // x2 150.
        this.x2 = x1 + width;
        this.y2 = y1 + height;
    }

    @Override
    public int getX1()
    {
        return x1;
    }

    @Override
    public int getY1()
    {
        return y1;
    }

    @Override
    public int getX2()
    {
        return x2;
    }

    @Override
    public int getY2()
    {
        return y2;
    }

    /**
     * @return The section
     */
    public Section getSection()
    {
        return section;
    }
}
