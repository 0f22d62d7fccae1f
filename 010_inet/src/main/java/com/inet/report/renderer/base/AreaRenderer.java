package com.inet.report.renderer.base;

import com.inet.report.Area;

import java.util.List;

/**
 * Render holder for a header or footer {@link Area}.
 */
public class AreaRenderer extends RegionPageFlags
{
    private final Area area;

    /**
     * One RenderCell per section, in the area's section order. The array is built once, so
     * sections added to the area later are not included.
     */
    private final RenderCell[] sections;

    private final GroupSections owner;

    /**
     * Index and position are 0 until set, so isPosition(0, 0) is true for an area that was never
     * positioned.
     */
    private int index;

    private int positionX;

    private int positionY;

    /**
     * @param owner the owner
     * @param area the area
     */
    public AreaRenderer( GroupSections owner, Area area )
    {
        // The area also serves as the region whose page flags and formulas RegionPageFlags
        // evaluates.
        super( area );
        this.owner = owner;
        this.area = area;
        int count = area.getSectionCount();
        sections = new RenderCell[count];

        for( int i = 0; i < sections.length; i++ )
        {
            sections[i] = new RenderCell( this, area.getSection( i ) );
        }
    }

    /**
     * @return the owner group
     */
    public GroupSections getOwner()
    {
        return owner;
    }

    /**
     * Return the area element.
     *
     * @return the area
     */
    public Area getArea()
    {
        return area;
    }

    /**
     * @param index of section
     * @return the section
     */
    public RenderCell getSection( int index )
    {
        // No range check. The index must be in 0..getSectionCount()-1, otherwise
        // ArrayIndexOutOfBoundsException is thrown.
        return sections[index];
    }

    /**
     * @return the number of sections
     */
    public int getSectionCount()
    {
        return sections.length;
    }

    /**
     * Collect all sections in an area.
     *
     * @param answer the list were the sections are added
     */
    public void collectSections( List<RenderCell> answer )
    {
        // Appends in section order without clearing the list, so calling this twice with one list
        // adds every section twice.
        for( RenderCell s : sections )
        {
            answer.add( s );
        }
    }

    /**
     * Set the index of this area.
     *
     * @param index the index position
     */
    public void setIndex( int index )
    {
        this.index = index;
    }

    /**
     * Get the index of this area.
     *
     * @return the index position
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * Set the position of this area.
     *
     * @param posX the x position
     * @param posY the y position
     */
    public void setPosition( int posX, int posY )
    {
        this.positionX = posX;
        this.positionY = posY;
    }

    /**
     * Returns <code>true</code> if the area has the position posX, posY.
     *
     * @param posX the x position
     * @param posY the y position
     * @return <code>true</code> if the area has the position posX, posY.
     */
    public boolean isPosition( int posX, int posY )
    {
        return positionX == posX && positionY == posY;
    }

    /**
     * @return the left position
     */
    public int getPositionX()
    {
        return positionX;
    }

    /**
     * @return the top position
     */
    public int getPositionY()
    {
        return positionY;
    }

    /**
     * Each section renders its elements in array order.
     */
    void renderSections()
    {
        for( RenderCell section : sections )
        {
            section.renderElements();
        }
    }


}
