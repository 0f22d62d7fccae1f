/*
 * Holds one cross tab cell's line formats, side visibility flags, back color and grid position,
 * and caches the insets its axis computes for that position. Line widths and insets are both read
 * through the layout axis, so setLayout must run before getInsets or any get*Width call.
 * adjustTopLine and adjustLeftLine correct the cached insets by the change in line width, so a
 * cell can differ from its axis margins after a line swap. Equality covers only color, line
 * formats and visibility, never position, layout or cached insets.
 */
package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabGridLineFormat;

import java.awt.Insets;

abstract class CrossTabCell implements Cloneable {

  private CrossTabAxisBase layout;

  private CrossTabGridLineFormat leftLine;

  private CrossTabGridLineFormat rightLine;

  private CrossTabGridLineFormat topLine;

  private CrossTabGridLineFormat bottomLine;

  private int backColor = -1;

  /**
   * The four side flags start true; the axis reads them when sizing margins and adds its fixed
   * border width for each visible side.
   */
  private boolean topVisible = true;

  private boolean leftVisible = true;

  private boolean bottomVisible = true;

  private boolean rightVisible = true;

  /**
   * Column and row index into the axis margin arrays that computeInsets reads.
   */
  private int column;

  private int row;

  /**
   * Null until the first getInsets call; after that the cached object is what adjustTopLine and
   * adjustLeftLine change.
   */
  private Insets insets;

  Insets computeInsets() {
    // Builds a new Insets from the axis arrays at this column and row, so those arrays must
    // already be allocated and the indices in range.
    return layout.getInsetsAt( column, row );
  }

  Insets getInsets() {
    // Computed once; later changes to the axis margins are not seen until the cache is replaced
    // through setInsets.
    if( insets == null ) {
      insets = computeInsets();
      setInsets( insets );
    }
    return insets;
  }

  void setInsets( Insets insets ) {
    this.insets = insets;
  }

  /**
   * Shallow copy: the layout and the line formats are shared with the original; the cached Insets
   * object is duplicated, so adjustTopLine or adjustLeftLine change only one cell.
   */
  public CrossTabCell copy() {
    try {
      CrossTabCell cell = (CrossTabCell)super.clone();
      if( cell.insets != null ) {
        cell.insets = (Insets)insets.clone();
      }
      return cell;
    } catch( CloneNotSupportedException e ) {
      // Cannot happen while the class implements Cloneable; wrapping keeps copy free of a checked
      // exception.
      throw new RuntimeException( e );
    }
  }

  CrossTabGridLineFormat getLeftLine() {
    return leftLine;
  }

  void setLeftLine( CrossTabGridLineFormat leftLine ) {
    this.leftLine = leftLine;
  }

  int getLeftWidth() {
    // Width comes from the axis grid configuration, while computeWidthDifference reads the
    // format's own width field.
    return layout.getLineWidth( leftLine );
  }

  CrossTabGridLineFormat getRightLine() {
    return rightLine;
  }

  void setRightLine( CrossTabGridLineFormat rightLine ) {
    this.rightLine = rightLine;
  }

  int getRightWidth() {
    return layout.getLineWidth( rightLine );
  }

  CrossTabGridLineFormat getTopLine() {
    return topLine;
  }

  void setTopLine( CrossTabGridLineFormat topLine ) {
    this.topLine = topLine;
  }

  int getTopWidth() {
    return layout.getLineWidth( topLine );
  }

  CrossTabGridLineFormat getBottomLine() {
    return bottomLine;
  }

  void setBottomLine( CrossTabGridLineFormat bottomLine ) {
    this.bottomLine = bottomLine;
  }

  int getBottomWidth() {
    return layout.getLineWidth( bottomLine );
  }

  public int getBackColor() {
    return backColor;
  }

  public void setBackColor( int backColor ) {
    this.backColor = backColor;
  }

  boolean isTopVisible() {
    return topVisible;
  }

  void setTopVisible( boolean topVisible ) {
    this.topVisible = topVisible;
  }

  boolean isLeftVisible() {
    return leftVisible;
  }

  void setLeftVisible( boolean leftVisible ) {
    this.leftVisible = leftVisible;
  }

  boolean isBottomVisible() {
    return bottomVisible;
  }

  void setBottomVisible( boolean bottomVisible ) {
    this.bottomVisible = bottomVisible;
  }

  boolean isRightVisible() {
    return rightVisible;
  }

  void setRightVisible( boolean rightVisible ) {
    this.rightVisible = rightVisible;
  }

  
  @Override
  public int hashCode() {
    // The 31 multiplier and 1231/1237 boolean values match Boolean.hashCode; the fields match
    // those in equals, so equal cells hash alike.
    final int prime = 31;
    int result = 1;
    result = prime * result + backColor;
    result = prime * result + ( ( bottomLine == null) ? 0 : bottomLine.hashCode() );
    result = prime * result + ( bottomVisible ? 1231 : 1237 );
    result = prime * result + ( ( leftLine == null) ? 0 : leftLine.hashCode() );
    result = prime * result + ( leftVisible ? 1231 : 1237 );
    result = prime * result + ( ( rightLine == null) ? 0 : rightLine.hashCode() );
    result = prime * result + ( rightVisible ? 1231 : 1237 );
    result = prime * result + ( ( topLine == null) ? 0 : topLine.hashCode() );
    result = prime * result + ( topVisible ? 1231 : 1237 );
    return result;
  }

  
  @Override
  public boolean equals( Object obj ) {
    if( this == obj ) {
      return true;
    }
    if( obj == null ) {
      return false;
    }
    // Requires the exact same class, so cells of two different subclasses are never equal even
    // with identical fields.
    if( getClass() != obj.getClass() ) {
      return false;
    }
    CrossTabCell other = (CrossTabCell)obj;
    if( backColor != other.backColor ) {
      return false;
    }
    if( bottomLine == null ) {
      if( other.bottomLine != null ) {
        return false;
      }
    } else if( !bottomLine.equals( other.bottomLine ) ) {
      return false;
    }
    if( bottomVisible != other.bottomVisible ) {
      return false;
    }
    if( leftLine == null ) {
      if( other.leftLine != null ) {
        return false;
      }
    } else if( !leftLine.equals( other.leftLine ) ) {
      return false;
    }
    if( leftVisible != other.leftVisible ) {
      return false;
    }
    if( rightLine == null ) {
      if( other.rightLine != null ) {
        return false;
      }
    } else if( !rightLine.equals( other.rightLine ) ) {
      return false;
    }
    if( rightVisible != other.rightVisible ) {
      return false;
    }
    if( topLine == null ) {
      if( other.topLine != null ) {
        return false;
      }
    } else if( !topLine.equals( other.topLine ) ) {
      return false;
    }
    if( topVisible != other.topVisible ) {
      return false;
    }
    return true;
  }

  
  /**
   * @return the layout
   */
  protected CrossTabAxisBase getLayout() {
    return layout;
  }

  /**
   * @param layout the layout to set
   */
  protected void setLayout( CrossTabAxisBase layout ) {
    this.layout = layout;
  }

  /**
   * @return the column index of the cell
   */
  int getColumn() {
    return column;
  }

  /**
   * @param i the column index of the cell
   */
  void setColumn( int i ) {
    this.column = i;
  }

  /**
   * @return the row index of the cell
   */
  int getRow() {
    return row;
  }

  /**
   * @param i the row index of the cell
   */
  void setRow( int i ) {
    this.row = i;
  }

  /**
   * @param p1 the first line
   * @param p2 the second line
   * @return the difference in widths, may be negative or positive if line1 is wider
   */
  static int computeWidthDifference( CrossTabGridLineFormat p1, CrossTabGridLineFormat p2 ) {
    // A null line counts as width 0, so removing a line of width 2 gives 2 and adding one gives
    // -2.
    int w1 = 0;
    int w2 = 0;
    if( p1 != null ) {
      w1 = p1.width;
    }
    if( p2 != null ) {
      w2 = p2.width;
    }
    return w1 - w2;
  }

  /**
   * Adjust insets for a changed top border line.
   * 
   * @param p line to set.
   */
  void adjustTopLine( CrossTabGridLineFormat p ) {
    // Example: old top width 1, new width 3 gives diff -2, so insets.top grows by 2; the diff must
    // be taken before setTopLine replaces the old line.
    int diff = computeWidthDifference( topLine, p );
    if( diff != 0 ) {
      // Fetching through getInsets fills the cache first, so only this cell's Insets object
      // changes and the axis arrays stay as they were.
      Insets insets2 = getInsets();
      insets2.top -= diff;
      setInsets( insets2 );
    }
    setTopLine( p );
  }

  void adjustLeftLine( CrossTabGridLineFormat p ) {
    int diff = computeWidthDifference( leftLine, p );
    if( diff != 0 ) {
      Insets insets2 = getInsets();
      insets2.left -= diff;
      setInsets( insets2 );
    }
    setLeftLine( p );
  }

  /**
   * Bottom and right only swap the format; the cached insets keep their bottom and right values.
   */
  void assignBottomLine( CrossTabGridLineFormat p ) {
    setBottomLine( p );
  }

  void assignRightLine( CrossTabGridLineFormat p ) {
    setRightLine( p );
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Delegates to copy, so clone also duplicates the cached insets.
    return copy();
  }
}
