package com.inet.chart3d.geom;

/**
 * This class represents a box. A Space3D is defined by eight
 * {@link Point3D} which lie in the vertices of the box it defines. It is
 * defined by a lower height and an upper height; on each height a
 * rectangle is built.
 */
public class Space3D
{

  // Holds the row and column of the underlying space (according to a Grid structure of space)
  private int row, column;
  // the start point
  private Point3D p1;
  // the extend of the Space in each direction
  private double deltaX, deltaY, deltaZ;
  // the 8 points defining a rectangular space in 3D
  private Point3D[] points;

  /**
   * value is not used in any geometry calculation here.
   */
  private double value;

  /**
   * Creates a new Space3D object with an origin Point3D at p1 and a given extent in each direction.
   *
   * @param row the row of this Space within a Cell-Grid system.
   * @param column the column of this Space within a Cell-Grid system.
   * @param p1 the origin Point for this space.
   * @param deltaX the extent of this space in x-direction.
   * @param deltaY the extent of this space in y-direction.
   * @param deltaZ the extent of this space in z-direction.
   */
  public Space3D( int row, int column, Point3D p1, double deltaX, double deltaY, double deltaZ )
  {
    this.row = row;
    this.column = column;
    this.p1 = p1;
    this.deltaX = deltaX;
    this.deltaY = deltaY;
    this.deltaZ = deltaZ;
    this.points = new Point3D[8];
    createPoints(); // create the 8 corner points
  }

  /**
   * Indices 0..3 form the bottom rectangle at p1.y and indices 4..7 the top at p1.y + deltaY.
   * Index i+4 lies directly above index i. Corners 1, 2, 5 and 6 are on the z = p1.z face, and
   * corners 0, 3, 4 and 7 are on the z = p1.z + deltaZ face.
   */
  private void createPoints()
  {
    // 0
    points[0] = Point3D.create(
        p1.getX(),
        p1.getY(),
        p1.getZ() + deltaZ );
    // 1
    points[1] = Point3D.create(
        p1.getX(),
        p1.getY(),
        p1.getZ() );
    // 2
    points[2] = Point3D.create(
        p1.getX() + deltaX,
        p1.getY(),
        p1.getZ() );
    // 3
    points[3] = Point3D.create(
        p1.getX() + deltaX,
        p1.getY(),
        p1.getZ() + deltaZ );
    // 4
    points[4] = Point3D.create(
        p1.getX(),
        p1.getY() + deltaY,
        p1.getZ() + deltaZ );
    // 5
    points[5] = Point3D.create(
        p1.getX(),
        p1.getY() + deltaY,
        p1.getZ() );
    // 6
    points[6] = Point3D.create(
        p1.getX() + deltaX,
        p1.getY() + deltaY,
        p1.getZ() );
    // 7
    points[7] = Point3D.create(
        p1.getX() + deltaX,
        p1.getY() + deltaY,
        p1.getZ() + deltaZ );
  }

  /**
   * Gets a Point from this Space3D at a specific index 0<=i<8
   *
   * @param i the index of the point to be returned
   * @return the point at the given index
   */
  public Point3D getPoint( int i )
  {
    if( i < 0 || i >= points.length )
    {
      throw new ArrayIndexOutOfBoundsException( "Illegal index of 'i:'" + i );
    }
    return points[i];
  }

  /**
   * Returns the extent of this Space in x-direction
   *
   * @return the extent
   */
  public double getDeltaX()
  {
    return this.deltaX;
  }

  /**
   * Returns the extent of this Space in y-direction
   *
   * @return the extent
   */
  public double getDeltaY()
  {
    return this.deltaY;
  }

  /**
   * Returns the extent of this Space in z-direction
   *
   * @return the extent
   */
  public double getDeltaZ()
  {
    return this.deltaZ;
  }

  /**
   * Returns the row this space is placed in.
   *
   * @return the row
   */
  public int getRow()
  {
    return this.row;
  }

  /**
   * Returns the column this space is placed in.
   *
   * @return the column
   */
  public int getColumn()
  {
    return this.column;
  }

  /**
   * Returns the point on the top, this space has. This point is the center of possible rectangle the space has.
   *
   * @return the top point of this space
   */
  public Point3D getPointTopCenter()
  {
    // Corner 5 is the top corner at minimum x and z, so moving half of each extent along x and z
    // gives the center of the top face.
    return this.getPoint( 5 ).moveX( getDeltaX() / 2 ).moveZ( getDeltaZ() / 2 );
  }

  /**
   * Returns the point in the bottom which this space has. This point is the center of the possible rectangle this space
   * has.
   *
   * @return the bottom point of this space
   */
  public Point3D getPointBottomCenter()
  {
    // Corner 1 is p1 itself. Example: p1 (0,0,0) with deltaX 4 and deltaZ 2 gives (2,0,1).
    return this.getPoint( 1 ).moveX( getDeltaX() / 2 ).moveZ( getDeltaZ() / 2 );
  }

  public double getValue()
  {
    return this.value;
  }

  public void setValue( double value )
  {
    this.value = value;
  }

  /**
   * Inverses this {@link Space3D} by rotation it around the ax which is parallel to the x-z plane which pierces the
   * point of origin. Therefore p1.getY() is inversed and additionally shifted to the negative y-direction by this
   * space's y-extent. The extents will remain the same.
   * 
   * @return the new {@link Space3D} object
   */
  public Space3D inverse()
  {
    // The mirrored space covers y from -(p1.y + deltaY) to -p1.y. Example: p1.y 1 and deltaY 3
    // become a new p1.y of -4, still with a height of 3.
    Point3D new_p1 = Point3D.create(
        p1.getX(),
        p1.inverse().getY() - this.getDeltaY(),
        p1.getZ() );
    return new Space3D(
        this.getRow(),
        this.getColumn(),
        new_p1,
        this.getDeltaX(),
        this.getDeltaY(),
        this.getDeltaZ() );
  }
}
