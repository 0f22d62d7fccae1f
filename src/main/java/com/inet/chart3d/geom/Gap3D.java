package com.inet.chart3d.geom;

/**
 * A helper-class for creating {@link Space3D} objects. The class provides several static Objects which can be used in Cells
 * of a ChartPlotGrid.
 */
public class Gap3D
{

  /**
   * Scales the generated space with a given factor.
   */
  public final static Gap3D QUADRATIC_GAP = new Gap3D( "QUADRATIC_GAP" );

  /**
   * Leaves the generated space untouched.
   */
  public final static Gap3D EMPTY_GAP = new Gap3D( "EMPTY_GAP" );

  /**
   * Scales the generated space in its depth.
   */
  public final static Gap3D ROW_GAP = new Gap3D( "ROW_GAP" );

  /**
   * Scales the generated space in its width.
   */
  public final static Gap3D COLUMN_GAP = new Gap3D( "COLUMN_GAP" );

  /**
   * The default Gap3D.
   */
  public final static Gap3D DEFAULT_GAP = QUADRATIC_GAP;

  private String name;

  /**
   * The constructor is private, so only the constants in this class exist. equals and hashCode
   * compare the name, which is equivalent to identity here.
   */
  private Gap3D( String name )
  {
    this.name = name;
  }

  /**
   * Create a new {@link Space3D} with several parameters.
   *
   * @param row the row this space should be placed at
   * @param column the column this space should be placed at
   * @param startPoint the start point of this {@link Space3D}, normally this should be a plot grid intersection
   *          {@link Point3D}
   * @param depth the depth the space should have (from front to back)
   * @param width the width the space should have (from left to right)
   * @param height the height the space should have (from top to bottom)
   * @return a space with width .. depth pixels extent, starting at startPoint
   */
  public Space3D createSpace( int row, int column, Point3D startPoint, double depth, double width, double height )
  {
    // Any gap not matched below falls through with no shrink, the same result as EMPTY_GAP.
    double gapZ, gapX;
    gapZ = gapX = 0;

    if( this.equals( EMPTY_GAP ) )
      gapZ = gapX = 0;
    else

    if( this.equals( ROW_GAP ) )
    {
      // ROW_GAP takes 10% off each side in depth, so the depth shrinks to 80%. Example: depth 50
      // gives gapZ 5 and newDepth 40.
      gapZ = depth * 1 / 10d;
    }
    else

    if( this.equals( COLUMN_GAP ) )
    {
      gapX = width * 1 / 10d;
    }
    else

    if( this.equals( QUADRATIC_GAP ) )
    {
      // Exact double equality; depths and widths that differ only by rounding take the else
      // branch. That branch yields the same 80% square in that case anyway.
      if( depth == width )
      {
        gapZ = depth * 1 / 10d;
        gapX = width * 1 / 10d;

      }
      else
      {
        // The result is a square footprint of 80% of the shorter side, centered in the cell.
        // Example: depth 100 and width 50 give newSide 40, gapZ 30 and gapX 5.
        double newSide = 4 / 5d * Math.min( depth, width );
        gapZ = (depth - newSide) / 2;
        gapX = (width - newSide) / 2;
      }
    }

    double newWidth = width - (2 * gapX);
    double newDepth = depth - (2 * gapZ);
    double newHeight = height;

    startPoint = startPoint.moveZ( gapZ );
    startPoint = startPoint.moveX( gapX );
    // Space3D takes its extents in the order x, y, z, that is width, height, depth, which differs
    // from this method's parameter order.
    return new Space3D( row, column, startPoint, newWidth, newHeight, newDepth );
  }

  @Override
  public boolean equals( Object b )
  {
    if( !(b instanceof Gap3D) )
    {
      return false;
    }
    return this.name.equals( ((Gap3D)b).name );
  }

  @Override
  public int hashCode()
  {
    return this.name.hashCode();
  }
}
