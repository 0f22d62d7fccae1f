package com.inet.report.renderer;

import com.inet.report.Section;

/**
 * Reference to one section of an area with all informations which are needed during rendering.
 * 
 * @see AreaLayout
 */
public final class AreaSection {

    /**
     * Never reassigned, so every AreaSection stays attached to the AreaLayout that created it;
     * PositionTracker reads the order of that layout through it.
     */
    private final AreaLayout area;

    /**
     * The section at the same index in the area; AreaLayout fills these one per index of its area.
     */
    private final Section section;

    /**
     * @param area the area content AreaSection containes.
     * @param section the section content the AreaSection containes.
     */
    public AreaSection( AreaLayout area, Section section ) {
        this.area = area;
        this.section = section;
    }

    /**
     * @return the area content AreaSection containes.
     */
    AreaLayout getArea() {
        return area;
    }

    /**
     * @return the section content the AreaSection containes.
     */
    public Section getSection() {
        return section;
    }
}
