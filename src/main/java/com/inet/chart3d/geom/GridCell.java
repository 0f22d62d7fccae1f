package com.inet.chart3d.geom;

/**
 * Class to store 8 points defining a cell of a 3D-grid. The points are filled in the following order:
 * From left to right, from bottom to top (see below). If gird is filled its row and column
 * are stored.
 * <code>
 * 4---5------6---7
 * | \   \    | \ |
 * |  0---1---2---3
 * |  |  |   |  |
 * 0--|--1---2  |
 * | \|   | \  \|
 *  0---1---2---3
 * </code>
 *
 */
public class GridCell
{

    private Point4D[] points;;

    private int corner;

    private int row;

    private int column;

    /**
     * Points 0-3 are the bottom centers and 4-7 the top centers of the four bars, in argument
     * order; row and column come from p0 only.
     */
    public GridCell( Bar3D p0, Bar3D p1, Bar3D p2, Bar3D p3 )
    {
        points = new Point4D[8];
        points[0] = p0.getBottomCenter();
        points[1] = p1.getBottomCenter();
        points[2] = p2.getBottomCenter();
        points[3] = p3.getBottomCenter();
        points[4] = p0.getTopCenter();
        points[5] = p1.getTopCenter();
        points[6] = p2.getTopCenter();
        points[7] = p3.getTopCenter();
        row = p0.getRow();
        column = p0.getColumn();
    }

    public GridCell( Point4D[] points, int row, int column )
    {
        // Every painter reads indices 0 to 7, so any other length is rejected here; the array is
        // kept as given, not copied.
        if( points.length != 8 )
        {
            throw new IllegalArgumentException( "The length of 'points' must be 8" );
        }
        this.points = points;
        this.row = row;
        this.column = column;
    }

    public Point4D getPoint( int i )
    {
        if( ( i < 0 ) || ( i >= points.length ) )
        {
            throw new ArrayIndexOutOfBoundsException( "Illegal index of 'i:'" + i );
        }
        return points[i];
    }

    public int getRow()
    {
        return row;
    }

    public int getColumn()
    {
        return column;
    }

    /**
     * Stays 0 until computeCorner has been called.
     */
    public int getCorner()
    {
        return corner;
    }

    /**
     * Computes the position of this cell in relation to the whole grid. If it is in a corner and which corner.
     * 
     * @param maxRows the maximum number of rows in the grid
     * @param maxColumns the maximum number of columns in the grid
     */
    public void computeCorner( int maxRows, int maxColumns )
    {
        // Row and column are cell indices, so the last cell sits at max - 2: with maxRows 3 the
        // rows are 0 and 1, and row 1 is the last.
        int myRow = getRow();
        int myColumn = getColumn();
        if( myRow == 0 )
        {
            // myRow/Column start with zero
            if( myColumn == 0 )
            {
                // Codes: 0 inner, 1 first column, 2 last row, 3 last column, 4 first row, 5 to 8
                // the four grid corners.
                corner = 7;
            }
            else if( myColumn == maxColumns - 2 )
            {
                // maxColumns reflect the no. of columns of the dataset
                // but myRow/Column start with zero
                // (maxRows|maxColumns) = (3|3) for a (2|2)dataset
                corner = 8;
            }
            else
            {
                corner = 4;
            }
        }
        else if( myRow == maxRows - 2 )
        {
            if( myColumn == 0 )
            {
                corner = 5;
            }
            else if( myColumn == maxColumns - 2 )
            {
                corner = 6;
            }
            else
            {
                corner = 2;
            }
        }
        else if( myColumn == 0 )
        {
            corner = 1;
        }
        else if( myColumn == maxColumns - 2 )
        {
            corner = 3;
        }
        else
        {
            corner = 0;
        }
    }
}
