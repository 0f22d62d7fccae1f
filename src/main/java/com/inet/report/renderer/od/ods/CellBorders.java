package com.inet.report.renderer.od.ods;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link CellBorders} object contains all information about the borders of one single cell.
 */
class CellBorders {

  /**
   * This class contains the information of one border, e.g. top, bottom, left or right.
   */
  static class BorderLine {

    private final BorderStyle style;

    private final int color;

    private final int lineWidth;

    /**
     * Empty border line, default for unused borders.
     */
    static final BorderLine EMPTY = new BorderLine( BorderStyle.NONE, 0, 0 );

    BorderLine( BorderStyle aStyle, int aColor, int aLineWidth ) {
      this.style = aStyle;
      this.color = aColor;
      this.lineWidth = aLineWidth;
    }

    /**
     * Visible size of the line: SINGLE, DOTTED and DASHED count one width, DOUBLE counts three
     * widths (two lines and the gap), NONE counts 0. A DOUBLE line of width 15 gives 45.
     */
    int getSize() {
      int size = 0;
      if( style == BorderStyle.SINGLE || style == BorderStyle.DOTTED || style == BorderStyle.DASHED ) {
        size = lineWidth;
      } else if( style == BorderStyle.DOUBLE ) {
        size = lineWidth * 3;
      }
      return size;
    }

    BorderStyle getStyle() {
      return style;
    }

    int getColor() {
      return color;
    }

    int getLineWidth() {
      return lineWidth;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
      // Same fields as equals(), so equal lines hash equally, which the intern cache depends on.
      final int prime = 31;
      int result = 1;
      result = prime * result + color;
      result = prime * result + ((style == null) ? 0 : style.hashCode());
      result = prime * result + lineWidth;
      return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj ) {
      if( this == obj ) {
        return true;
      }
      if( obj == null ) {
        return false;
      }
      if( getClass() != obj.getClass() ) {
        return false;
      }
      BorderLine other = (BorderLine)obj;
      if( color != other.color ) {
        return false;
      }
      // BorderStyle is an enum, so comparing references is correct here.
      if( style != other.style ) {
        return false;
      }
      if( lineWidth != other.lineWidth ) {
        return false;
      }
      return true;
    }
  }

  enum BorderStyle {
    NONE, SINGLE, DOUBLE, DOTTED, DASHED
  }

  private final BorderLine topBorder;

  private final BorderLine bottomBorder;

  private final BorderLine leftBorder;

  private final BorderLine rightBorder;

  private final boolean shadow;

  private final int shadowColor;

  /**
   * Some default which means no border is drawn and no shadow at all.
   */
  static final CellBorders DEFAULT = new CellBorders( BorderLine.EMPTY, BorderLine.EMPTY, BorderLine.EMPTY,
      BorderLine.EMPTY, false, 0 );

  /**
   * This is used to intern already created objects. That way we can make sure that equal instances are represented by the same object.
   */
  private static final Map<CellBorders, WeakReference<CellBorders>> internCache = Collections
      .synchronizedMap( new WeakHashMap<CellBorders, WeakReference<CellBorders>>() );

  /**
   * Private constructor.
   */
  private CellBorders( BorderLine aTopBorder, BorderLine aBottomBorder, BorderLine aLeftBorder,
      BorderLine aRightBorder, boolean aShadow, int aShadowColor ) {
    this.topBorder = aTopBorder;
    this.bottomBorder = aBottomBorder;
    this.leftBorder = aLeftBorder;
    this.rightBorder = aRightBorder;
    this.shadow = aShadow;
    this.shadowColor = aShadowColor;
  }

  /**
   * This is used to intern already created objects. That way we can make sure that equal instances are represented by the same object.
   * 
   * @param cellBorders to get interned version of
   * @return the interned version or the same object as provided
   */
  @Nonnull
  private static CellBorders intern( @Nonnull CellBorders cellBorders ) {
    // A key that is still in the map can map to a reference whose referent has been cleared, so
    // both the lookup and the dereference must be checked.
    WeakReference<CellBorders> ref = internCache.get( cellBorders );
    if( ref != null ) {
      CellBorders internedCellBorders = ref.get();
      if( internedCellBorders != null ) {
        return internedCellBorders;
      }
    }
    // The value is held only weakly, so the map entry does not keep its own key alive. When
    // nothing else refers to the instance, the entry can be dropped.
    internCache.put( cellBorders, new WeakReference<>( cellBorders ) );
    return cellBorders;
  }

  /**
   * Return an object representing the border settings for a single cell. Already created objects will be reused.
   * 
   */
  @Nonnull
  static CellBorders create( @Nonnull BorderLine aTopBorder, @Nonnull BorderLine aBottomBorder, @Nonnull BorderLine aLeftBorder,
      @Nonnull BorderLine aRightBorder, boolean aShadow, int aShadowColor ) {
    // Every public route to a new instance goes through intern, so equal settings normally share
    // one object and can be used directly as hash keys.
    return intern( new CellBorders( aTopBorder, aBottomBorder, aLeftBorder, aRightBorder, aShadow, aShadowColor ) );
  }

  /**
   * Adds information about the upper border and return an reference to an equal {@link CellBorders} object.
   * 
   * @param cellBorders a previously created object, null value for 'cellBorders' is acceptable
   * @return A reference to an equal {@link CellBorders} object
   */
  @Nonnull
  static CellBorders withTop( @Nullable CellBorders cellBorders, BorderStyle aStyle, int aColor, int aSize ) {
    // Each side setter builds a new interned object and never changes the passed one, which may be
    // shared through the cache. With null input the other sides are EMPTY and there is no shadow.
    BorderLine borderLine = new BorderLine( aStyle, aColor, aSize );
    if( cellBorders == null ) {
      return intern( new CellBorders( borderLine, BorderLine.EMPTY, BorderLine.EMPTY, BorderLine.EMPTY, false, 0 ) );
    }
    return intern( new CellBorders( borderLine, cellBorders.bottomBorder, cellBorders.leftBorder, cellBorders.rightBorder,
        cellBorders.shadow, cellBorders.shadowColor ) );
  }

  /**
   * Adds information about the lower border and return an reference to an equal {@link CellBorders} object.
   * 
   * @param cellBorders a previously created object, null value for 'cellBorders' is acceptable
   * @return A reference to an equal {@link CellBorders} object
   */
  @Nonnull
  static CellBorders withBottom( @Nullable CellBorders cellBorders, BorderStyle aStyle, int aColor, int aSize ) {
    BorderLine borderLine = new BorderLine( aStyle, aColor, aSize );
    if( cellBorders == null ) {
      return intern( new CellBorders( BorderLine.EMPTY, borderLine, BorderLine.EMPTY, BorderLine.EMPTY, false, 0 ) );
    }
    return intern( new CellBorders( cellBorders.topBorder, borderLine, cellBorders.leftBorder, cellBorders.rightBorder,
        cellBorders.shadow, cellBorders.shadowColor ) );
  }

  /**
   * Adds information about the left border and return an reference to an equal {@link CellBorders} object.
   * 
   * @param cellBorders a previously created object, null value for 'cellBorders' is acceptable
   * @return A reference to an equal {@link CellBorders} object
   */
  @Nonnull
  static CellBorders withLeft( @Nullable CellBorders cellBorders, BorderStyle aStyle, int aColor, int aSize ) {
    BorderLine borderLine = new BorderLine( aStyle, aColor, aSize );
    if( cellBorders == null ) {
      return intern( new CellBorders( BorderLine.EMPTY, BorderLine.EMPTY, borderLine, BorderLine.EMPTY, false, 0 ) );
    }
    return intern( new CellBorders( cellBorders.topBorder, cellBorders.bottomBorder, borderLine, cellBorders.rightBorder,
        cellBorders.shadow, cellBorders.shadowColor ) );
  }

  /**
   * Adds information about the right border and return an reference to an equal {@link CellBorders} object.
   * 
   * @param cellBorders a previously created object, null value for 'cellBorders' is acceptable
   * @return A reference to an equal {@link CellBorders} object
   */
  @Nonnull
  static CellBorders withRight( @Nullable CellBorders cellBorders, BorderStyle aStyle, int aColor, int aSize ) {
    BorderLine borderLine = new BorderLine( aStyle, aColor, aSize );
    if( cellBorders == null ) {
      return intern( new CellBorders( BorderLine.EMPTY, BorderLine.EMPTY, BorderLine.EMPTY, borderLine, false, 0 ) );
    }
    return intern( new CellBorders( cellBorders.topBorder, cellBorders.bottomBorder, cellBorders.leftBorder, borderLine,
        cellBorders.shadow, cellBorders.shadowColor ) );
  }

  /**
   * Adds information about a possible shadow and return an reference to an equal {@link CellBorders} object.
   * 
   * @param cellBorders a previously created object, null value for 'cellBorders' is acceptable
   * @return A reference to an equal {@link CellBorders} object
   */
  @Nonnull
  static CellBorders withShadow( @Nullable CellBorders cellBorders, boolean aShadow, int aShadowColor ) {
    // Only the shadow fields are replaced; the four border lines are carried over unchanged.
    if( cellBorders == null ) {
      return intern( new CellBorders( BorderLine.EMPTY, BorderLine.EMPTY, BorderLine.EMPTY, BorderLine.EMPTY, aShadow,
          aShadowColor ) );
    }
    return intern( new CellBorders( cellBorders.topBorder, cellBorders.bottomBorder, cellBorders.leftBorder,
        cellBorders.rightBorder, aShadow, aShadowColor ) );
  }

  BorderLine getTop() {
    return topBorder;
  }

  BorderLine getBottom() {
    return bottomBorder;
  }

  BorderLine getLeft() {
    return leftBorder;
  }

  BorderLine getRight() {
    return rightBorder;
  }

  boolean hasShadow() {
    return shadow;
  }

  int getShadowColor() {
    return shadowColor;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((bottomBorder == null) ? 0 : bottomBorder.hashCode());
    result = prime * result + ((leftBorder == null) ? 0 : leftBorder.hashCode());
    result = prime * result + ((rightBorder == null) ? 0 : rightBorder.hashCode());
    // Uses the same constants as Boolean.hashCode for the shadow flag.
    result = prime * result + (shadow ? 1231 : 1237);
    result = prime * result + ((topBorder == null) ? 0 : topBorder.hashCode());
    result = prime * result + shadowColor;
    return result;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj ) {
    if( this == obj ) {
      return true;
    }
    if( obj == null ) {
      return false;
    }
    if( getClass() != obj.getClass() ) {
      return false;
    }
    CellBorders other = (CellBorders)obj;
    if( bottomBorder == null ) {
      if( other.bottomBorder != null ) {
        return false;
      }
    } else if( !bottomBorder.equals( other.bottomBorder ) ) {
      return false;
    }
    if( leftBorder == null ) {
      if( other.leftBorder != null ) {
        return false;
      }
    } else if( !leftBorder.equals( other.leftBorder ) ) {
      return false;
    }
    if( rightBorder == null ) {
      if( other.rightBorder != null ) {
        return false;
      }
    } else if( !rightBorder.equals( other.rightBorder ) ) {
      return false;
    }
    if( shadow != other.shadow ) {
      return false;
    }
    if( topBorder == null ) {
      if( other.topBorder != null ) {
        return false;
      }
    } else if( !topBorder.equals( other.topBorder ) ) {
      return false;
    }
    if( shadowColor != other.shadowColor ) {
      return false;
    }
    return true;
  }

  /**
   * Transforms an int border mode value into a BorderStyle value.
   * 
   * @param borderMode the border mode as int value
   * @return the corresponding {@link BorderStyle}
   * @throws IllegalArgumentException if the given value is not a known border mode.
   */
  static BorderStyle fromBorderMode( int borderMode ) {
    // Mode 3 gives DASHED and 4 gives DOTTED, which is not the enum order. Mode 0 and any other
    // value are rejected, so there is no mapping to NONE.
    switch( borderMode ) {
      case 1:
        return BorderStyle.SINGLE;
      case 2:
        return BorderStyle.DOUBLE;
      case 3:
        return BorderStyle.DASHED;
      case 4:
        return BorderStyle.DOTTED;
      default:
        throw new IllegalArgumentException( "Border mode " + borderMode + " is unknown!" );
    }
  }
}
