package com.inet.report.renderer;

import com.inet.report.Area;

/**
 * The Layout information of an area, which are needed during rendering.
 * 
 * @see GroupLayout
 */
public final class AreaLayout {

    private final GroupLayout group;

    private final Area area;

    private final AreaSection[] sections;

    /**
     * Defaults to 0 until PositionTracker sets it; it is used as an index into the positions array
     * of the tracker, so it must stay below the number of groups.
     */
    private int order;

    /**
     * @param group of this area.
     * @param area this object should containe the informations for.
     */
    public AreaLayout( GroupLayout group, Area area ) {
        this.group = group;
        this.area = area;
        // One AreaSection per section of the area, built once here; later changes to the section
        // count of the area are not reflected.
        sections = new AreaSection[area.getSectionCount()];
        for( int i = 0; i < sections.length; i++ ) {
            // The wrapper holds this layout, so a tracked section can reach the order of its area.
            sections[i] = new AreaSection( this, area.getSection( i ) );
        }
    }

    /**
     * @return the group of the containd area or null.
     */
    public GroupLayout getGroup() {
        return group;
    }

    /**
     * @return the containd area.
     */
    public Area getArea() {
        return area;
    }

    /**
     * @param section the index of the section in its area
     * @return the section with the returned index of this area.
     */
    public AreaSection getSection( int section ) {
        // No range check of its own; an index outside zero to count minus one throws
        // ArrayIndexOutOfBoundsException.
        return sections[section];
    }

    /**
     * @return the number of sections in containd area.
     */
    public int getSectionCount() {
        return sections.length;
    }

    /**
     * @param order Set the order of this area. A small order is the upper area of a group tree. Equal areas have the
     *            same order.
     */
    public void setOrder( int order ) {
        this.order = order;
    }

    /**
     * @return Get the order of this area. A small order is the upper area of a group tree. Equal areas have the same
     *         order.
     */
    public int getOrder() {
        return order;
    }
}
