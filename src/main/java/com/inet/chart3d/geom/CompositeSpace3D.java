package com.inet.chart3d.geom;

/**
 * A combination of four {@link Space3D}s.
 */
public class CompositeSpace3D
{

  /**
   * Anchor constant representing the center of a stacked block.
   */
  public static final int CENTER = 0;

  /**
   * Anchor constant representing the left of a stacked block.
   */
  public static final int LEFT = 1;

  /**
   * Anchor constant representing the top of a stacked block.
   */
  public static final int TOP = 2;

  /**
   * Anchor constant representing the right of a stacked block.
   */
  public static final int RIGHT = 3;

  /**
   * Anchor constant representing the bottom of a stacked block.
   */
  public static final int BOTTOM = 4;

  /**
   * Anchor constant representing the top-left of a stacked block.
   */
  public static final int TOP_LEFT = 5;

  /**
   * Anchor constant representing the top-right of a stacked block.
   */
  public static final int TOP_RIGHT = 6;

  /**
   * Anchor constant representing the bottom-left of a stacked block.
   */
  public static final int BOTTOM_LEFT = 7;

  /**
   * Anchor constant representing the bottom-right of a stacked block.
   */
  public static final int BOTTOM_RIGHT = 8;

  private Point3D[] points;

  private int anchor;

  private int row;

  private int column;

  /**
   * Constructor to build a CompositeSpace3D out of four {@link Space3D}s.
   *
   * @param space1 a space
   * @param space2 a space
   * @param space3 a space
   * @param space4 a space
   */
  public CompositeSpace3D( Space3D space1, Space3D space2, Space3D space3, Space3D space4 )
  {
    // Slots 0..3 hold the bottom centers of space1..space4 in argument order, and slots 4..7 hold
    // their top centers in the same order, so point i+4 lies above point i.
    points = new Point3D[8];

    points[0] = space1.getPointBottomCenter();
    points[1] = space2.getPointBottomCenter();
    points[2] = space3.getPointBottomCenter();
    points[3] = space4.getPointBottomCenter();

    points[4] = space1.getPointTopCenter();
    points[5] = space2.getPointTopCenter();
    points[6] = space3.getPointTopCenter();
    points[7] = space4.getPointTopCenter();

    // Row and column come only from space1; the grid positions of the other three spaces are not
    // kept.
    row = space1.getRow();
    column = space1.getColumn();
  }

  /**
   * Constructor to build a CompositeSpace3D out of a given list of {@link Point3D}s.
   *
   * @param points the List of points to be used, must contain exactly 8 points in an ordered manner
   * @param row the row this composite space is placed at.
   * @param column the column this composite space is placed at.
   */
  public CompositeSpace3D( Point3D[] points, int row, int column )
  {
    // A null array fails here with a NullPointerException before the length check; the array is
    // stored as given, not copied.
    if( points.length != 8 )
      throw new IllegalArgumentException( "The length of 'points' must be 8" );
    this.points = points;
    this.row = row;
    this.column = column;
  }

  /**
   * Gets a Point from this CompositeSpace3D at a specific index 0<=i<8
   *
   * @param i the index of the point to be returned
   * @return the point at the given index
   */
  public Point3D getPoint( int i )
  {
    if( i < 0 || i >= points.length )
    {
      // This throws the same exception that direct array access would throw, but with the bad
      // index in the message.
      throw new ArrayIndexOutOfBoundsException( "Illegal index of 'i:'" + i );
    }
    return points[i];
  }

  /**
   * Returns the row this space is placed in.
   *
   * @return the row
   */
  public int getRow()
  {
    return row;
  }

  /**
   * Returns the column this space is placed in.
   *
   * @return the column
   */
  public int getColumn()
  {
    return column;
  }

  /**
   * Returns one of the anchor constants defined in this class.
   * <p>
   * This is needed for correct placement of the block's label
   *
   * @return the anchor constant for label placement.
   */
  public int getAnchor()
  {
    return anchor;
  }

  /**
   * Initializes the anchor this composite space is connected with, depending on its placement in the plot.
   *
   * @param totalRowCount the total count of rows in the plot.
   * @param totalColumnCount the total count of columns in the plot.
   */
  public void initAnchor( int totalRowCount, int totalColumnCount )
  {
    // Rows and columns are counted from 0. The last block sits at count - 2, so a plot with N grid
    // lines has N - 1 blocks along that axis.
    int r = getRow(); // is used to place blocks in rows
    int c = getColumn(); // is used to place blocks in columns

    // Row 0 is tested before the last row. If totalRowCount is 2, both tests match row 0 and the
    // bottom anchors win; columns behave the same way, so the left anchors win.
    if( r == 0 ) //the lower row
    {
      if( c == 0 ) // the lower (first) column
        anchor = BOTTOM_LEFT;
      else
      if( c == totalColumnCount - 2 ) // the higher (last) column
        anchor = BOTTOM_RIGHT;
      else
        anchor = BOTTOM; // any central column
    }
    else
    if( r == totalRowCount - 2 ) // the upper row
    {
      if( c == 0 ) // the lower (first) column
        anchor = TOP_LEFT;
      else
      if( c == totalColumnCount - 2 ) // the higher (last) column
        anchor = TOP_RIGHT;
      else
        anchor = TOP; // any central column
    }
    else // any central row
    {
      if( c == 0 ) // the lower (first) column
        anchor = LEFT;
      else
      if( c == totalColumnCount - 2 ) // the higher (last) column
        anchor = RIGHT;
      else
        anchor = CENTER; // the central row and column
    }
  }

}
