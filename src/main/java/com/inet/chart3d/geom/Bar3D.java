/*
 * An axis-aligned box for one dataset cell, identified by row and column. Its eight corners are
 * computed once from the origin and the three extents. Painters read the corners, extents and face
 * centers. shiftedCopy builds the bar mirrored across the y = 0 plane. The shade is a free value
 * that painters read.
 */
package com.inet.chart3d.geom;

/**
 * Class to define and calculate a 3D Bar element. Also stores a shade level for the bar.
 *
 */
public class Bar3D
{

    private int row;

    private int column;

    /**
     * This is the corner with minimum x, y and z when the extents are positive; every corner is
     * derived from it.
     */
    private Point4D origin;

    private double width;

    private double height;

    private double depth;

    private Point4D[] corners;

    /**
     * Changed only through setShade and defaults to 0.0; SideShapePainter reads its sign.
     */
    private double shade;

    public Bar3D( int row, int column, Point4D origin, double width, double height, double depth )
    {
        this.row = row;
        this.column = column;
        this.origin = origin;
        this.width = width;
        this.height = height;
        this.depth = depth;
        corners = new Point4D[8];
        computeCorners();
    }

    /**
     * Corners 0–3 lie at the origin's y and 4–7 at y plus height. Each layer is ordered (x, z+d),
     * (x, z), (x+w, z), (x+w, z+d), so corner n+4 is directly above corner n.
     */
    private void computeCorners()
    {
        corners[0] = Point4D.of( origin.getX(), origin.getY(), origin.getZ() + depth );
        corners[1] = Point4D.of( origin.getX(), origin.getY(), origin.getZ() );
        corners[2] = Point4D.of( origin.getX() + width, origin.getY(), origin.getZ() );
        corners[3] = Point4D.of( origin.getX() + width, origin.getY(), origin.getZ() + depth );
        corners[4] = Point4D.of( origin.getX(), origin.getY() + height, origin.getZ() + depth );
        corners[5] = Point4D.of( origin.getX(), origin.getY() + height, origin.getZ() );
        corners[6] = Point4D.of( origin.getX() + width, origin.getY() + height, origin.getZ() );
        corners[7] = Point4D.of( origin.getX() + width, origin.getY() + height, origin.getZ() + depth );
    }

    public Point4D getCorner( int i )
    {
        // Valid indices are 0–7; others fail with a message naming the index.
        if( ( i < 0 ) || ( i >= corners.length ) )
        {
            throw new ArrayIndexOutOfBoundsException( "Illegal index of 'i:'" + i );
        }
        return corners[i];
    }

    public double getWidth()
    {
        return width;
    }

    public double getHeight()
    {
        return height;
    }

    public double getDepth()
    {
        return depth;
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
     * Finds the center point of top face. Uses corner 5.
     * 
     * @return center of the top face.
     */
    public Point4D getTopCenter()
    {
        return getCorner( 5 ).moveX( getWidth() / 2 ).moveZ( getDepth() / 2 );
    }

    /**
     * Finds the center point of bottom face. Uses corner 1.
     * 
     * @return center of the bottom face.
     */
    public Point4D getBottomCenter()
    {
        return getCorner( 1 ).moveX( getWidth() / 2 ).moveZ( getDepth() / 2 );
    }

    public double getShade()
    {
        return shade;
    }

    public void setShade( double shade )
    {
        this.shade = shade;
    }

    /**
     * reflectY maps y to −y, and subtracting the height makes the copy span the negated range: a
     * bar from y 0.2 to 0.7 becomes one from −0.7 to −0.2. The shade is not copied, so the copy
     * starts at 0.
     */
    public Bar3D shiftedCopy()
    {
        Point4D translated = Point4D.of( origin.getX(), origin.reflectY().getY() - getHeight(), origin.getZ() );
        return new Bar3D( getRow(), getColumn(), translated, getWidth(), getHeight(), getDepth() );
    }

}
