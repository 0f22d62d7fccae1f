package com.inet.chart3d.geom;

/**
 * Represents the borders of a cell
 */
public class CellOutline {

  private Point4[] points;

  private int anchor;
  
  private int row;
  private int column;
    
  
  public CellOutline(BarItem b1, BarItem b2, BarItem b3, BarItem b4)
  {
      // The bottom corners fill slots 0-3 and the top corners fill slots 4-7, in the order the
      // bars are given. The row and column are taken from the first bar.
      points = new Point4[8];
      /* Bottom */
      points[0] = b1.getBottomPoint(); 
      points[1] = b2.getBottomPoint();
      points[2] = b3.getBottomPoint();
      points[3] = b4.getBottomPoint();
      /*  Top */
      points[4] = b1.getTopPoint(); 
      points[5] = b2.getTopPoint();
      points[6] = b3.getTopPoint();
      points[7] = b4.getTopPoint();
      
      this.row = b1.getRow();
      this.column = b1.getColumn();
  }
  
  /**
   * Create a cell from the given list of points and the location
   * of the cell in the graph
   */
  public CellOutline(Point4[] points, int row, int column) {
     
      // Other constructors and getCorner rely on exactly 8 corners. The array is stored as it is,
      // not copied.
      if(points.length != 8)
      {
      throw new IllegalArgumentException ("The length of 'points' must be 8");
      }
      this.points = points;
      
      this.row = row;
      this.column = column;
  }

  public Point4 getCorner(int i) {
      
      if (i < 0 || i >= points.length)
      {
        throw new ArrayIndexOutOfBoundsException("Illegal index of 'i:'" + i);
      }
      return points[i];
  }
  
  public int getRow(){
    return row;
  }
  public int getColumn(){
    return column;
  }

  public int getAnchor() {
    return anchor;
  }
  
  /**
   * Classifies the cell by its position on the border of the grid:
   * first row, last row (rows - 2) or in between, combined with
   * first column, last column (columns - 2) or in between.
   */
  public void computeAnchor(int rows, int columns){
   
    int row = getRow();
    int column = getColumn();
    
    // Row 0 is tested before the last row. When rows is 2 both match, and the first-row code wins.
    // Columns work the same way.
    if (row == 0)
    {
      if (column == 0)
      {
        anchor = 7 ;
      }
      else if (column == columns - 2)
      {
        anchor = 8 ;
      }
      else 
      {
        anchor = 4 ;
      }
    }
    else if (row == rows - 2)
    {
      if (column == 0)
      {
        anchor = 5 ;
      }
      else if (column == columns - 2)
      {
        anchor = 6 ;
      }
      else 
      {
        anchor = 2 ;
      }

    }
    else {
      
      if (column == 0)
      {
        anchor = 1 ;
      }
      else if (column == columns - 2)
      {
        anchor = 3 ;
      }
      else 
      {
        // inner cell
        anchor = 0 ;
      }
    }
    
  }
}
