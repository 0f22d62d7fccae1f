package com.inet.report.renderer.base;

import com.inet.report.Area;

import java.util.List;

/**
 * Contains all {@link RenderBand}s of an/a {@link Area}.
 */
public class AreaRenderer extends RegionFormulas {
    private final GroupBands groupBands;
    private final Area area;
    private final RenderBand[] sections;
    private int pageIndex;
    private int offsetX;
    private int offsetY;

    /**
     * @param groupBands the owning {@link GroupBands}
     * @param area the area
     */
    public AreaRenderer( GroupBands groupBands, Area area ) {
        super( area );
        this.groupBands = groupBands;
        this.area = area;
        // One RenderBand is created per section of the area, in index order. The array size is
        // fixed here.
        sections = new RenderBand[area.getSectionCount()];
        for( int i = 0; i < sections.length; i++ ) {
            sections[i] = new RenderBand( this, area.getSection( i ) );
        }
    }

    /**
     * @return the owning {@link GroupBands}
     */
    public GroupBands getGroupBands() {
        return groupBands;
    }

    /**
     * @return the area
     */
    public Area getArea() {
        return area;
    }

    /**
     * @param index the section index
     * @return the section at the given index
     */
    public RenderBand getSection( int index ) {
        return sections[index];
    }

    /**
     * @return the number of sections
     */
    public int getSectionCount() {
        return sections.length;
    }

    /**
     * @param sectionBandList {@link List} to add sections to
     */
    public void addSectionsTo( List<RenderBand> sectionBandList ) {
        // Appends the sections in index order and does not clear the list first.
        for( RenderBand sb : sections ) {
            sectionBandList.add( sb );
        }
    }

    /**
     * @param pageIndex the page index
     */
    public void setPageIndex( int pageIndex ) {
        this.pageIndex = pageIndex;
    }

    /**
     * @return the page index
     */
    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * @param offsetX the x offset
     * @param offsetY the y offset
     */
    public void setOffset( int offsetX, int offsetY ) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     *
     * @param offsetX to test
     * @param offsetY to test
     * @return true if this region is positioned at the given offset
     */
    public boolean isAtOffset( int offsetX, int offsetY ) {
        // Both offsets must match exactly. Offsets start at 0, so a renderer that was never given
        // an offset is at 0,0. The page index also starts at 0.
        return this.offsetX == offsetX && this.offsetY == offsetY;
    }

    /**
     * @return offsetX
     */
    public int getOffsetX() {
        return offsetX;
    }

    /**
     * @return offsetY
     */
    public int getOffsetY() {
        return offsetY;
    }

    void render() {
        // Only clears the formulas of each section band, in section order.
        for( RenderBand sb : sections ) {
            sb.clearFormulas();
        }
    }
}
