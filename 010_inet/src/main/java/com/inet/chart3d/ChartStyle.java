package com.inet.chart3d;

import com.inet.chart3d.geom.GapType;

/**
 * Defines charting style.
 */
public final class ChartStyle {

  // STYLES for CATEGORY DATA:

  /** Chart style where data values are mapped to bars. */
  public static final ChartStyle BAR_STYLE             = new ChartStyle("BAR_STYLE");

  /** Chart style where data values are mapped to pyramids. */
  public static final ChartStyle PYRAMID_STYLE         = new ChartStyle("PYRAMID_STYLE");

  /** Chart style where data values are mapped to cones. */
  public static final ChartStyle CONE_STYLE            = new ChartStyle("CONE_STYLE");

  /** Chart style where data values are mapped to cylinders. */
  public static final ChartStyle CYLINDER_STYLE        = new ChartStyle("CYLINDER_STYLE");

  /** Chart style where data values are mapped to octagonal bars. */
  public static final ChartStyle OCTAGON_STYLE         = new ChartStyle("OCTAGON_STYLE");

  /** Chart style where data values are mapped to bars with cut corners. */
  public static final ChartStyle CUTCORNER_STYLE       = new ChartStyle("CUTCORNER_STYLE");

  /** Chart style where data values are mapped to a surface. */
  public static final ChartStyle SURFACE_STYLE         = new ChartStyle("SURFACE_STYLE");

  /** Chart style where data values are mapped to a solid surface. */
  public static final ChartStyle SURFACE_SOLID_STYLE   = new ChartStyle("SURFACE_SOLID_STYLE");

  /** Chart style where data values are mapped to a honeycomb surface. */
  public static final ChartStyle SURFACE_HONEYCOMB_STYLE = new ChartStyle("SURFACE_HONEYCOMB_STYLE");

  /** Chart style where the values of a series are connected. */
  public static final ChartStyle CONNECT_SERIES_STYLE  = new ChartStyle("CONNECT_SERIES_STYLE");

  /** Chart style where the values of a group are connected. */
  public static final ChartStyle CONNECT_GROUP_STYLE   = new ChartStyle("CONNECT_GROUP_STYLE");

  /** Chart style where floating cubes are drawn for each category. */
  public static final ChartStyle FLOATING_CUBES_STYLE  = new ChartStyle("FLOATING_CUBES_STYLE");


  /**
   * The style used by Plot3D until setChartStyle is called; it is the same instance as BAR_STYLE.
   */
  public static final ChartStyle DEFAULT_STYLE = BAR_STYLE;

  /**
   * Identity of the style: equals and hashCode compare only this name, so two instances with the
   * same name are treated as the same style.
   */
  private String          name;


  /**
   * Constructor
   * @param name
   */
  private ChartStyle( String name )
  {
    // The constructor is private, so the constants above are the only instances; callers cannot
    // add styles.
    this.name     = name;
  }

  /**
   * Returns the gap type that suits the given chart style.
   *
   * @param style The style of the chart.
   * @return GapType the gap type of the chart.
   */
  public static GapType getStyleGap( ChartStyle style )
  {
    // Throws NullPointerException for a null style, because equals is called on the argument.
    if ( style.equals( BAR_STYLE ) ) {
      return GapType.QUADRATIC_GAP;
    }
    else if ( style.equals( PYRAMID_STYLE ) ) {
      return GapType.QUADRATIC_GAP;
    }
    else if ( style.equals( CONE_STYLE ) ) {
      return GapType.QUADRATIC_GAP;
    }
    else if ( style.equals( CYLINDER_STYLE ) ) {
      return GapType.QUADRATIC_GAP;
    }
    else if ( style.equals( OCTAGON_STYLE ) ) {
      return GapType.QUADRATIC_GAP;
    }
    else if ( style.equals( CUTCORNER_STYLE ) ) {
      return GapType.QUADRATIC_GAP;
    }
    else if ( style.equals( SURFACE_STYLE ) ) {
      // Surface styles get no gap between cells, so neighbouring cells touch and form one
      // continuous surface.
      return GapType.EMPTY_GAP;
    }
    else if ( style.equals( SURFACE_SOLID_STYLE ) ) {
      return GapType.EMPTY_GAP;
    }
    else if ( style.equals( SURFACE_HONEYCOMB_STYLE ) ) {
      return GapType.EMPTY_GAP;
    }
    else if ( style.equals( CONNECT_SERIES_STYLE ) ) {
      // Connected series leave gaps along one direction only; connected groups leave them along
      // the other.
      return GapType.COLUMN_GAP;
    }
    else if ( style.equals( CONNECT_GROUP_STYLE ) ) {
      return GapType.ROW_GAP;
    }
    else if ( style.equals( FLOATING_CUBES_STYLE ) ) {
      return GapType.QUADRATIC_GAP;
    }
    // Reached only by a style that none of the branches above handles; every constant declared
    // here is matched above.
    return GapType.DEFAULT_GAP;
  }


  /**
   * Returns all styles supported in category charts.
   * @return
   */
  public static final ChartStyle[] getAllStyles()
  {
    // A new array is built on each call, so callers may change it without affecting other callers.
    // The order is the declaration order of the constants.
    return new ChartStyle[]{ BAR_STYLE, PYRAMID_STYLE, CONE_STYLE, CYLINDER_STYLE, OCTAGON_STYLE, CUTCORNER_STYLE, SURFACE_STYLE, SURFACE_SOLID_STYLE, SURFACE_HONEYCOMB_STYLE, CONNECT_SERIES_STYLE, CONNECT_GROUP_STYLE, FLOATING_CUBES_STYLE };
  }

  /**
   * Returns the name of this {@code ChartStyle}.
   * @return
   */
  public String toString()
  {
    return name;
  }


  /**
   * Returns {@code true} if {@code obj} equals this chart style.
   * @param obj
   * @return
   */
  public boolean equals( Object obj )
  {
    if ( obj instanceof ChartStyle ) {
      // Compares by name rather than by reference, so two instances with equal names compare
      // equal.
      return name.equals( ((ChartStyle)obj).name );
    }
    return false;
  }


  /**
   * Returns the hash code of this {@code ChartStyle} object.
   * @return
   */
  public int hashCode()
  {
    // Agrees with equals, because both depend only on name.
    return name.hashCode();
  }

}
