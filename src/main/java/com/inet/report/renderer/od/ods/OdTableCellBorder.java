package com.inet.report.renderer.od.ods;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a cell border for a single cell.<br>
 * This object is used to detect table cell styles.
 */
class OdTableCellBorder
{

  /**
   * Value to define the border position of the top border.
   */
  public static final int TOP = 1;

  /**
   * Value to define the border position of the bottom border.
   */
  public static final int BOTTOM = 2;

  /**
   * Value to define the border position of the left border.
   */
  public static final int LEFT = 1;

  /**
   * Value to define the border position of the right border.
   */
  public static final int RIGHT = 2;

  /**
   * Value to define that border should be added for the left and right sides of
   * a cell.
   */
  public static final int BOTH = TOP | BOTTOM; // = LEFT | RIGHT

  /**
   * All types of borders that exist in a OpenDocument Cell border.
   */
  static enum LineMode
  {
      /**
       * No border at all
       */
      NONE,

      /**
       * A simple line
       */
      SINGLE,

      /**
       * Two simple lines (3 times the border width value)
       */
      DOUBLE,

      /**
       * Dotted border
       */
      DOTTED,

      /**
       * Dashed border.
       */
      DASHED,
  }

  /**
   * Represents a single border line (top, bottom, left or right).<br>
   * There is also an option to represent a line with no border at all.
   */
  static class OdTableCellBorderLine
  {

    /**
     * Instances are immutable value objects. equals and hashCode compare mode, colour and width,
     * which lets identical lines be shared and compared.
     */
    private final LineMode borderMode;

    private final int borderColor;

    private final int lineWidth;

    /**
     * A border line without any border.
     */
    final static OdTableCellBorderLine DEFAULT = new OdTableCellBorderLine( LineMode.NONE, 0, 0 );

    /**
     * New border line
     * 
     * @param borderMode the type of the border-line
     * @param borderColor the color of the border-line
     * @param lineWidth witdth of the border-line
     */
    OdTableCellBorderLine( LineMode borderMode, int borderColor, int lineWidth )
    {
      this.borderMode = borderMode;
      this.borderColor = borderColor;
      this.lineWidth = lineWidth;
    }

    /**
     * Returns the total width that the border takes.
     * 
     * @return the line width for a single, dotted or dashed line, three times
     *         the line width for a double line, otherwise 0
     */
    int getSize()
    {
      // A mode of NONE or null gives a size of 0 whatever the width is.
      int size = 0;
      if ( borderMode == LineMode.SINGLE || borderMode == LineMode.DOTTED || borderMode == LineMode.DASHED )
      {
        size = lineWidth;
      }
      else if ( borderMode == LineMode.DOUBLE )
      {
        // Example: a double line of width 2 takes 2 + 2 + 2 = 6.
        size = lineWidth * 3; // Border + Gap + Border
      }
      return size;
    }

    /**
     * @return the borderMode
     */
    LineMode getBorderMode()
    {
      return this.borderMode;
    }

    /**
     * @return the borderColor
     */
    int getBorderColor()
    {
      return this.borderColor;
    }

    /**
     * @return the lineWidth
     */
    int getLineWidth()
    {
      return this.lineWidth;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + this.borderColor;
      result = prime * result + ( this.borderMode == null ? 0 : this.borderMode.hashCode() );
      result = prime * result + this.lineWidth;
      return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj )
    {
      if ( this == obj )
      {
        return true;
      }
      if ( obj == null )
      {
        return false;
      }
      if ( getClass() != obj.getClass() )
      {
        return false;
      }
      OdTableCellBorderLine other = (OdTableCellBorderLine)obj;
      if ( this.borderColor != other.borderColor )
      {
        return false;
      }
      if ( this.borderMode != other.borderMode )
      {
        return false;
      }
      if ( this.lineWidth != other.lineWidth )
      {
        return false;
      }
      return true;
    }

  }

  /**
   * These fields are final and the constructor is private, so a border can only be changed by
   * building a new object through the set methods. This keeps pooled instances shared without
   * anyone changing them.
   */
  private final OdTableCellBorderLine borderTop;

  private final OdTableCellBorderLine borderBottom;

  private final OdTableCellBorderLine borderLeft;

  private final OdTableCellBorderLine borderRight;

  private final boolean borderShadow;

  private final int shadowColor;

  /**
   * A default transparent table cell border.
   */
  static final OdTableCellBorder DEFAULT = new OdTableCellBorder( OdTableCellBorderLine.DEFAULT, OdTableCellBorderLine.DEFAULT, OdTableCellBorderLine.DEFAULT, OdTableCellBorderLine.DEFAULT, false, 0 );

  /**
   * A storage that has all style objects used.<br>
   * The HashMap uses weak references in order to prevent dead objects from
   * filling the map.
   */
  private final static Map<OdTableCellBorder, WeakReference<OdTableCellBorder>> CELL_BORDERS = Collections.synchronizedMap( new WeakHashMap<OdTableCellBorder, WeakReference<OdTableCellBorder>>() );

  /**
   * Creates a new cell border.<br>
   * The cell border object has values for every side of the cell padding
   * border.<br>
   * There is no padding or text alignment inclueded, thus the cell border
   * object represents only the line style for a cell padding border.
   * 
   * @param borderTop the top border
   * @param borderBottom the bottom border
   * @param borderLeft the left border
   * @param borderRight the right border
   * @param shadow true if a shadow is present
   * @param shadowColor the shadow color
   */
  private OdTableCellBorder( OdTableCellBorderLine borderTop, OdTableCellBorderLine borderBottom, OdTableCellBorderLine borderLeft, OdTableCellBorderLine borderRight, boolean shadow, int shadowColor )
  {
    super();
    this.borderTop = borderTop;
    this.borderBottom = borderBottom;
    this.borderLeft = borderLeft;
    this.borderRight = borderRight;
    this.borderShadow = shadow;
    this.shadowColor = shadowColor;
  }

  /**
   * Adds a new border to the style storage.
   * 
   * @param border the border to save
   * @return the border that was added or an identical border object
   */
  @Nonnull
  private static OdTableCellBorder addBorder( @Nonnull OdTableCellBorder border )
  {
    // The weak reference can already be cleared while its key is still present. In that case the
    // new border replaces the entry instead of returning null.
    WeakReference<OdTableCellBorder> borderReference = CELL_BORDERS.get( border );
    OdTableCellBorder oldBorder = null;
    if ( borderReference != null )
    {
      oldBorder = borderReference.get();
      if ( oldBorder != null )
      {
        // An equal border that is still reachable is returned instead of the new one, so equal
        // borders are normally the same instance.
        return oldBorder;
      }
    }
    borderReference = new WeakReference<OdTableCellBorder>( border );
    CELL_BORDERS.put( border, borderReference );
    return border;
  }

  /**
   * Returns a table cell border object with all borders.
   * 
   * @param borderTop the top border of the cell
   * @param borderBottom the bottom border of the cell
   * @param borderLeft the left border of the cell
   * @param borderRight the right border of the cell
   * @param shadow true if a shadow is present
   * @param shadowColor the shadow color
   * @return a new border or an prior existing border object
   */
  @Nonnull
  static OdTableCellBorder get( @Nonnull OdTableCellBorderLine borderTop, @Nonnull OdTableCellBorderLine borderBottom, @Nonnull OdTableCellBorderLine borderLeft, @Nonnull OdTableCellBorderLine borderRight, boolean shadow, int shadowColor )
  {
    return addBorder( new OdTableCellBorder( borderTop, borderBottom, borderLeft, borderRight, shadow, shadowColor ) );
  }

  /**
   * Sets the top border for a cell border object.
   * 
   * @param target the current cell border object (or null if there is no
   *          existing border object or a new cell border shall be created)
   * @param borderMode the border mode of the top border
   * @param borderColor the border color of the top border
   * @param lineWidth the border width of the top border
   * @return a new border object.
   */
  @Nonnull
  static OdTableCellBorder setBorderTop( @Nullable OdTableCellBorder target, LineMode borderMode, int borderColor, int lineWidth )
  {
    // A new object is built on every call; no existing border is ever changed.
    OdTableCellBorderLine topBorder = new OdTableCellBorderLine( borderMode, borderColor, lineWidth );
    if ( target == null )
    {
      // With a null target the new border starts from the shared empty lines and no shadow, with
      // colour 0.
      return addBorder( new OdTableCellBorder( topBorder, OdTableCellBorderLine.DEFAULT, OdTableCellBorderLine.DEFAULT, OdTableCellBorderLine.DEFAULT, false, 0 ) );
    }
    else
    {
      // The other three sides and the shadow are copied from target, so only the top line changes.
      return addBorder( new OdTableCellBorder( topBorder, target.borderBottom, target.borderLeft, target.borderRight, target.borderShadow, target.shadowColor ) );
    }
  }

  /**
   * Sets the bottom border for a cell border object.
   * 
   * @param target the current cell border object (or null if there is no
   *          existing border object or a new cell border shall be created)
   * @param borderMode the border mode of the bottom border
   * @param borderColor the border color of the bottom border
   * @param lineWidth the border width of the bottom border
   * @return a new border object.
   */
  @Nonnull
  static OdTableCellBorder setBorderBottom( @Nullable OdTableCellBorder target, LineMode borderMode, int borderColor, int lineWidth )
  {
    OdTableCellBorderLine bottomBorder = new OdTableCellBorderLine( borderMode, borderColor, lineWidth );
    if ( target == null )
    {
      return addBorder( new OdTableCellBorder( OdTableCellBorderLine.DEFAULT, bottomBorder, OdTableCellBorderLine.DEFAULT, OdTableCellBorderLine.DEFAULT, false, 0 ) );
    }
    else
    {
      return addBorder( new OdTableCellBorder( target.borderTop, bottomBorder, target.borderLeft, target.borderRight, target.borderShadow, target.shadowColor ) );
    }
  }

  /**
   * Sets the left border for a cell border object.
   * 
   * @param target the current cell border object (or null if there is no
   *          existing border object or a new cell border shall be created)
   * @param borderMode the border mode of the left border
   * @param borderColor the border color of the left border
   * @param lineWidth the border width of the left border
   * @return a new border object.
   */
  @Nonnull
  static OdTableCellBorder setBorderLeft( @Nullable OdTableCellBorder target, LineMode borderMode, int borderColor, int lineWidth )
  {
    OdTableCellBorderLine leftBorder = new OdTableCellBorderLine( borderMode, borderColor, lineWidth );
    if ( target == null )
    {
      return addBorder( new OdTableCellBorder( OdTableCellBorderLine.DEFAULT, OdTableCellBorderLine.DEFAULT, leftBorder, OdTableCellBorderLine.DEFAULT, false, 0 ) );
    }
    else
    {
      return addBorder( new OdTableCellBorder( target.borderTop, target.borderBottom, leftBorder, target.borderRight, target.borderShadow, target.shadowColor ) );
    }
  }

  /**
   * Sets the right border for a cell border object.
   * 
   * @param target the current cell border object (or null if there is no
   *          existing border object or a new cell border shall be created)
   * @param borderMode the border mode of the right border
   * @param borderColor the border color of the right border
   * @param lineWidth the border width of the right border
   * @return a new border object.
   */
  @Nonnull
  static OdTableCellBorder setBorderRight( @Nullable OdTableCellBorder target, LineMode borderMode, int borderColor, int lineWidth )
  {
    OdTableCellBorderLine rightBorder = new OdTableCellBorderLine( borderMode, borderColor, lineWidth );
    if ( target == null )
    {
      return addBorder( new OdTableCellBorder( OdTableCellBorderLine.DEFAULT, OdTableCellBorderLine.DEFAULT, OdTableCellBorderLine.DEFAULT, rightBorder, false, 0 ) );
    }
    else
    {
      return addBorder( new OdTableCellBorder( target.borderTop, target.borderBottom, target.borderLeft, rightBorder, target.borderShadow, target.shadowColor ) );
    }
  }

  /**
   * Sets the shadow for a cell border object.
   * 
   * @param target the current cell border object (or null if there is no
   *          existing border object or a new cell border shall be created)
   * @param shadow true if a shadow is present
   * @param shadowColor the shadow color
   * @return a new border object.
   */
  @Nonnull
  static OdTableCellBorder setShadow( @Nullable OdTableCellBorder target, boolean shadow, int shadowColor )
  {
    if ( target == null )
    {
      return addBorder( new OdTableCellBorder( OdTableCellBorderLine.DEFAULT, OdTableCellBorderLine.DEFAULT, OdTableCellBorderLine.DEFAULT, OdTableCellBorderLine.DEFAULT, shadow, shadowColor ) );
    }
    else
    {
      // Only the shadow flag and its colour are replaced; all four lines are kept.
      return addBorder( new OdTableCellBorder( target.borderTop, target.borderBottom, target.borderLeft, target.borderRight, shadow, shadowColor ) );
    }
  }

  /**
   * @return the borderTop
   */
  OdTableCellBorderLine getBorderTop()
  {
    return this.borderTop;
  }

  /**
   * @return the borderBottom
   */
  OdTableCellBorderLine getBorderBottom()
  {
    return this.borderBottom;
  }

  /**
   * @return the borderLeft
   */
  OdTableCellBorderLine getBorderLeft()
  {
    return this.borderLeft;
  }

  /**
   * @return the borderRight
   */
  OdTableCellBorderLine getBorderRight()
  {
    return this.borderRight;
  }

  /**
   * @return the shadow
   */
  boolean isBorderShadow()
  {
    return this.borderShadow;
  }

  /**
   * @return the shadowColor
   */
  int getShadowColor()
  {
    return this.shadowColor;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // The hash is built from the same six fields that equals compares, which keeps the two
    // consistent for the pool lookup.
    result = prime * result + ( this.borderBottom == null ? 0 : this.borderBottom.hashCode() );
    result = prime * result + ( this.borderLeft == null ? 0 : this.borderLeft.hashCode() );
    result = prime * result + ( this.borderRight == null ? 0 : this.borderRight.hashCode() );
    result = prime * result + ( this.borderShadow ? 1231 : 1237 );
    result = prime * result + ( this.borderTop == null ? 0 : this.borderTop.hashCode() );
    result = prime * result + this.shadowColor;
    return result;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj )
  {
    if ( this == obj )
    {
      return true;
    }
    if ( obj == null )
    {
      return false;
    }
    if ( getClass() != obj.getClass() )
    {
      return false;
    }
    OdTableCellBorder other = (OdTableCellBorder)obj;
    // Null lines are tolerated here, even though the factory methods are annotated to pass
    // non-null lines.
    if ( this.borderBottom == null )
    {
      if ( other.borderBottom != null )
      {
        return false;
      }
    }
    else if ( !this.borderBottom.equals( other.borderBottom ) )
    {
      return false;
    }
    if ( this.borderLeft == null )
    {
      if ( other.borderLeft != null )
      {
        return false;
      }
    }
    else if ( !this.borderLeft.equals( other.borderLeft ) )
    {
      return false;
    }
    if ( this.borderRight == null )
    {
      if ( other.borderRight != null )
      {
        return false;
      }
    }
    else if ( !this.borderRight.equals( other.borderRight ) )
    {
      return false;
    }
    if ( this.borderShadow != other.borderShadow )
    {
      return false;
    }
    if ( this.borderTop == null )
    {
      if ( other.borderTop != null )
      {
        return false;
      }
    }
    else if ( !this.borderTop.equals( other.borderTop ) )
    {
      return false;
    }
    if ( this.shadowColor != other.shadowColor )
    {
      return false;
    }
    return true;
  }

  /**
   * Converts the given mode into a LineMode value.
   * 
   * @param mode the border style as a constant number
   * @return the LineMode constant value
   */
  static LineMode convertToBorderMode( int mode )
  {
    // The allowed range is 1 to 4. NONE is never returned, so "no border" has to be expressed with
    // the DEFAULT line instead.
    switch ( mode )
    {
      case 1:
        return LineMode.SINGLE;
      case 2:
        return LineMode.DOUBLE;
      case 3:
        return LineMode.DASHED;
      case 4:
        return LineMode.DOTTED;
      default:
        // Any other value, including 0, fails right away instead of falling back to a default
        // mode.
        throw new IllegalArgumentException( "Border mode " + mode + " is unknown!" );
    }
  }

}
