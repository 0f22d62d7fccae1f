package com.inet.report.renderer.base;

import com.inet.report.Area;

import java.util.List;

/**
 * Contains the render state of an {@link Area}
 */
public class AreaRenderState extends RegionFormulas {

    private final GroupBands owner;

    private final Area area;

    private final SectionRenderState[] sections;

    private int currentPage;

    private int groupIndex;

    private int groupLevel;

    /**
     * @param g the {@link GroupBands} owner
     * @param a the {@link Area}
     */
    public AreaRenderState(GroupBands g, Area a) {
        super(a);
        owner = g;
        area = a;
        // One section state is created per section of the area when this object is built. Sections
        // added to the area later are not reflected.
        sections = new SectionRenderState[a.getSectionCount()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new SectionRenderState(this, a.getSection(i));
        }
    }

    /**
     * @return the {@link GroupBands} owner
     */
    public GroupBands getOwner() {
        return owner;
    }

    /**
     * @return the {@link Area}
     */
    public Area getArea() {
        return area;
    }

    /**
     * Return {@link SectionRenderState} by section index.
     *
     * @param i section index.
     * @return the zero based nth {@link SectionRenderState}
     */
    public SectionRenderState getSection(int i) {
        // The index is zero based; a value outside 0 to getSectionCount()-1 throws
        // ArrayIndexOutOfBoundsException.
        return sections[i];
    }

    /**
     * @return the number of available sections
     */
    public int getSectionCount() {
        return sections.length;
    }

    /**
     * Add the available sections of this area to the passed in list.
     *
     * @param addTo The list where the sections are added to
     */
    public void addSections(List<SectionRenderState> addTo) {
        for (SectionRenderState section : sections) {
            // Appends in section order without clearing the list, so repeated calls add the same
            // states again.
            addTo.add(section);
        }
    }

    /**
     * @param currentPage the page number to set
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * @return the currentPage
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * @param groupIndex the current group index
     * @param groupLevel the current group level
     */
    public void setGroupPosition(int groupIndex, int groupLevel) {
        this.groupIndex = groupIndex;
        this.groupLevel = groupLevel;
    }

    /**
     * Test if a group position is the current.
     *
     * @param groupIndex the index of the group node.
     * @param level the level of a group node.
     * @return true if the parameters groupIndex and groupLevel equals the current group position
     */
    public boolean isGroupPosition(int groupIndex, int level) {
        // Both index and level must match; an equal index on another level is not the current
        // position.
        return this.groupIndex == groupIndex && this.groupLevel == level;
    }

    /**
     * @return the groupIndex
     */
    public int getGroupIndex() {
        return groupIndex;
    }

    /**
     * @return the groupLevel
     */
    public int getGroupLevel() {
        return groupLevel;
    }

    /**
     * Resets all sections of this area.
     */
    void reset() {
        // Only the section states are reset; the current page and group position keep their
        // values.
        for (SectionRenderState section : sections) {
            section.reset();
        }
    }
}
