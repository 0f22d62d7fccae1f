package com.inet.chart3d.geom;

/**
 * Enumeration type for the gap type between bars (row gaps, column gaps, quadratic gaps, empty gaps).
 */
public class GapType {

    public static final GapType QUADRATIC_GAP = new GapType( "QUADRATIC_GAP" );

    public static final GapType EMPTY_GAP = new GapType( "EMPTY_GAP" );

    public static final GapType ROW_GAP = new GapType( "ROW_GAP" );

    public static final GapType COLUMN_GAP = new GapType( "COLUMN_GAP" );

    /**
     * QUADRATIC_GAP is the default gap type.
     */
    public static final GapType DEFAULT_GAP = QUADRATIC_GAP;

    private String name;

    /**
     * Private constructor, so the constants above are the only instances.
     */
    private GapType( String name ) {
        this.name = name;
    }

    /**
     * Create a bar arrangement with this gap type from the bar size and the row / column indexes.
     *
     * @param rowIndex index of the row for the bar.
     * @param columnIndex index of the column for the bar.
     * @param bottomLeft bottom left corner of the bar before applying the gap.
     * @param width width of the bar cell.
     * @param depth depth of the bar cell.
     * @param height height of the bar.
     * @return positioned bar
     */
    public Bar3D layout( int rowIndex, int columnIndex, Point4D bottomLeft, double width, double depth, double height ) {
        double moveX = 0;
        double moveY = 0;
        // Any other gap type falls through with no gap.
        if( this.equals( EMPTY_GAP ) ) {
            moveX = 0;
            moveY = 0;
        } else if( this.equals( ROW_GAP ) ) {
            moveX = width * 0.1;
        } else if( this.equals( COLUMN_GAP ) ) {
            moveY = depth * 0.1;
        } else if( this.equals( QUADRATIC_GAP ) ) {
            // Square cells lose 10% on each side. Otherwise the bar becomes a square of 0.8 times
            // the smaller side, centred: width 10, depth 20 gives size 8, moveX 1, moveY 6.
            if( width == depth ) {
                moveX = width * 0.1;
                moveY = depth * 0.1;
            } else {
                double size = Math.min( width, depth );
                size *= 0.8;
                moveX = ( width - size ) / 2;
                moveY = ( depth - size ) / 2;
            }
        }

        double resultDepth = depth - ( 2 * moveY );
        double resultWidth = width - ( 2 * moveX );
        double resultHeight = height;

        // Get the actual start position of the bar.
        Point4D newBottomLeft = bottomLeft.moveZ( moveX ).moveX( moveY );

        // Arguments are passed as depth, height, width, in that order.
        return new Bar3D( rowIndex, columnIndex, newBottomLeft, resultDepth, resultHeight, resultWidth );
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals( Object o ) {
        return ( ( o instanceof GapType ) && name.equals( ( ( GapType ) o ).name ) );
    }

    /**
     * Compute the hash code (based on String.hashCode).
     * @return hash code value
     */
    public int hashCode() {
        return name.hashCode();
    }


}
