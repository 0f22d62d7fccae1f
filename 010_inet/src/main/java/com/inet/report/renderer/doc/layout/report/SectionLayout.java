package com.inet.report.renderer.doc.layout.report;

import com.inet.report.Section;
import com.inet.report.renderer.doc.layout.Shape2;

/**
 * Section layout wrapper. It contains the references to the section an can update the sizes of the elements
 */
public class SectionLayout extends Shape2
{

    /**
     * origin of the object
     */
    private final int originX, originY, x2, y2;

    /**
     * The wrapped object
     */
    private final Section section;

    /**
     * Create a document layout wrapper for the report section. It will be wrapped automatically by the parent and
     * insert this in the children. The parent does let do the layout based on the wrapper information and the section
     * can update the element or to control the layout of next section or level.
     *
     * @param parent the parent that call the constructor, it can be null
     * @param section the wrapped object
     * @param originX the origin position
     * @param originY the origin position
     * @param width the width of the object
     * @param height the height of the object
     */
    public SectionLayout( Shape2 parent, Section section, int originX, int originY, int width, int height )
    {
        // Both corners are fixed here. Later size changes of the section do not move this shape.
        // E.g. origin 0,300 with height 200 spans y 300 to 500.
        super( parent, false, true );
        this.section = section;

        this.originX = originX;
        this.originY = originY;

        x2 = originX + width;
        y2 = originY + height;
    }

    @Override
    public int getX1()
    {
        return originX;
    }

    @Override
    public int getY1()
    {
        return originY;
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
}
