package com.inet.chart3d.geom;

/**
 * Typsafe enum representing possible gapping types
 * GapType is a generator that converts the gap width (as a fraction), 
 * into a number that can then be consumed  by other geometry.
 */
public class GapType {
  
  /**
   * Gaps in both directions are equal 
   */
  public static final GapType QUADRATIC_GAP = new GapType("QUADRATIC_GAP");

  /**
   * No gaps
   */
  public static final GapType EMPTY_GAP = new GapType("EMPTY_GAP");

  public static final GapType ROW_GAP = new GapType("ROW_GAP");

  public static final GapType COLUMN_GAP = new GapType("COLUMN_GAP");

  /**
   * The default gap type. 
   */
  public static final GapType DEFAULT_GAP = QUADRATIC_GAP;

  
  private String name;

  private GapType (String pi_name) {
    name = pi_name;
  }

  /**
   * Create a new cell from the given parameters, by gapping with the current type.
   * @see #QUADRATIC_GAP
   * @see #EMPTY_GAP
   * @see #ROW_GAP
   * @see #COLUMN_GAP
   * 
   * @param row
   * @param column
   * @param baseVertice The Vertice (below 0) (the least x,y)
   * @param width The width of the polygon in x dimension.
   * @param depth The depth of the polygon in y dimension
   * @param height The height of the polygon
   * @return
   */
  public BarItem createCell (int row, int column, Point4 baseVertice, double width, double depth, double height ) {
    
    double gapDepth = 0, gapWidth = 0;
   
    // A type that matches nothing keeps both gaps at 0, which is the same as EMPTY_GAP.
    if (this.equals(EMPTY_GAP)) {
      gapDepth = 0;
      gapWidth = 0;
    }
    else if (this.equals(ROW_GAP)) {
      // ROW_GAP insets only the width, by 10% on each side.
      gapWidth = width * 0.1;
    }
    else if (this.equals(COLUMN_GAP))
    {
      gapDepth = depth * 0.1;
    }
    else if (this.equals(QUADRATIC_GAP))
    {
      
      boolean isSquare = width == depth;
      if (isSquare)
      {
      gapWidth = width * 0.1;
      gapDepth = depth * 0.1;
      }
      else
      {
        // For a non-square base the bar becomes a square with a side of 0.8 × the smaller edge.
        // Example: width 10 and depth 5 give side 4, gapWidth 3 and gapDepth 0.5.
        double smallEdge = Math.min(width, depth);
        smallEdge = smallEdge * 0.8 ;
        gapWidth = (width - smallEdge) / 2 ;
        gapDepth = (depth - smallEdge) / 2 ;
      }
    }
    double realDepth = depth - gapDepth * 2;
    double realWidth = width - gapWidth * 2;
    double realHeight; 
    realHeight = height;
   
   
    Point4 realBaseVertice = baseVertice;        
 
    // The width gap shifts along z and the depth gap along x, so width runs along z here. Only the
    // base corner moves; the height is not changed.
    realBaseVertice = realBaseVertice.translateZ(gapWidth); 
    realBaseVertice = realBaseVertice.translateX(gapDepth);
    
    // BarItem takes the depth before the height and the width, an order that differs from the
    // parameters of this method.
    BarItem result = new BarItem(row, column, realBaseVertice, realDepth, realHeight, realWidth);
    
    return result;
  }

  public boolean equals(Object pi_this)
  {
    // Equality is decided by name, so a copy with the same name, such as one deserialized or built
    // by reflection, still counts as the same type.
    return pi_this instanceof GapType && name.equals(((GapType)pi_this).name);
  }
  
  public int hashCode()
  {
    return name.hashCode();
  }
  
}
