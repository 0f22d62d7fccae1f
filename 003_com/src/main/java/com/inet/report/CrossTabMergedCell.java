/*
 * Represents a grid cell of the export renderer that stands for one source element. init stores
 * the element, size and grid position, writes the cell into renderer.grid and registers it. The
 * offset getters return 0 when the crosstab shows cell margins. Otherwise they use the first field
 * element of a CrossTabCell source, and for any other source they log an error and return 0.
 */
package com.inet.report;

public class CrossTabMergedCell extends CellBase {

    private static final long   serialVersionUID = 2017361048387147082L;

    /**
     * Stays -1 until setSpanIndex is called.
     */
    private int                 spanIndex        = -1;

    int                         startRow         = -1;

    int                         startColumn      = -1;

    private Element             source;

    FieldElement[]              leftFields;

    FieldElement[]              rightFields;

    CrossTabMergedCell( ExportRenderer renderer ) {
        super( 201, renderer );
    }

    /**
     * Places this cell in the grid of the renderer and registers it.
     * 
     * @param src the element this cell shows
     * @param width the width of the cell
     * @param height the height of the cell
     * @param column the column in the grid
     * @param row the row in the grid
     */
    final void init( Element src, int width, int height, int column, int row ) {
        // The row and column index renderer.grid directly, so the grid must already have that
        // size.
        gridRow = row;
        gridColumn = column;
        renderer.grid[row][column] = this;
        source = src;
        this.width = width;
        this.height = height;
        register( this );
    }

    int getSpanIndex() {
        return spanIndex;
    }

    void setSpanIndex( int index ) {
        spanIndex = index;
    }

    @Override
    public int getTopOffset() {
        // All four offset getters check in the same order: margin flag first, then the source's
        // first field element.
        if( renderer.crossTab.getShowCellMargins() ) {
            return 0;
        }
        if( source instanceof CrossTabCell ) {
            return ( (CrossTabCell)source ).getFieldElement( 0 ).getTopOffset();
        }
        BaseUtils.error( "TopOffset CrossTabCell -> " + source );
        return 0;
    }

    @Override
    public int getBottomOffset() {
        if( renderer.crossTab.getShowCellMargins() ) {
            return 0;
        }
        if( source instanceof CrossTabCell ) {
            return ( (CrossTabCell)source ).getFieldElement( 0 ).getBottomOffset();
        }
        BaseUtils.error( "BottomOffset CrossTabCell -> " + source );
        return 0;
    }

    @Override
    public int getLeftOffset() {
        if( renderer.crossTab.getShowCellMargins() ) {
            return 0;
        }
        if( source instanceof CrossTabCell ) {
            return ( (CrossTabCell)source ).getFieldElement( 0 ).getLeftOffset();
        }
        BaseUtils.error( "LeftOffsetOffset CrossTabCell -> " + source );
        return 0;
    }

    @Override
    public int getRightOffset() {
        if( renderer.crossTab.getShowCellMargins() ) {
            return 0;
        }
        if( source instanceof CrossTabCell ) {
            return ( (CrossTabCell)source ).getFieldElement( 0 ).getRightOffset();
        }
        BaseUtils.error( "RightOffset CrossTabCell -> " + source );
        return 0;
    }

}
