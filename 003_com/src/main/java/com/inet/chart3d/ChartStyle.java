/*
 * Defines a fixed set of twelve named 3D chart styles as constants of a class that cannot be
 * instantiated from outside, and maps each style to the Gap used for it. Equality and hashing go
 * by the name, and getAllStyles lists the constants in declaration order. getStyleGap groups the
 * styles: the six box and solid shapes plus floating cubes share the bar gap, the three surface
 * styles share the surface gap, and each connect style has its own gap.
 */
package com.inet.chart3d;

import com.inet.chart3d.geom.Gap;

public final class ChartStyle
{
  public static final ChartStyle BAR_STYLE = new ChartStyle("BAR_STYLE");
  public static final ChartStyle PYRAMID_STYLE = new ChartStyle("PYRAMID_STYLE");
  public static final ChartStyle CONE_STYLE = new ChartStyle("CONE_STYLE");
  public static final ChartStyle CYLINDER_STYLE = new ChartStyle("CYLINDER_STYLE");
  public static final ChartStyle OCTAGON_STYLE = new ChartStyle("OCTAGON_STYLE");
  public static final ChartStyle CUTCORNER_STYLE = new ChartStyle("CUTCORNER_STYLE");
  public static final ChartStyle SURFACE_STYLE = new ChartStyle("SURFACE_STYLE");
  public static final ChartStyle SURFACE_SOLID_STYLE = new ChartStyle("SURFACE_SOLID_STYLE");
  public static final ChartStyle SURFACE_HONEYCOMB_STYLE = new ChartStyle("SURFACE_HONEYCOMB_STYLE");
 
  public static final ChartStyle CONNECT_SERIES_STYLE = new ChartStyle("CONNECT_SERIES_STYLE");
  public static final ChartStyle CONNECT_GROUP_STYLE = new ChartStyle("CONNECT_GROUP_STYLE");
  public static final ChartStyle FLOATING_CUBES_STYLE = new ChartStyle("FLOATING_CUBES_STYLE");
  
  private String name;
  
  /**
   * Must stay below BAR_STYLE, because static fields initialize in textual order; placed above it,
   * this field would be null.
   */
  public static final ChartStyle DEFAULT_STYLE = BAR_STYLE;
  
  /**
   * @param style see styles contained in {@link #getAllStyles()}
   * @return the gap for the given style
   */
  public static Gap getStyleGap( ChartStyle style ){
    // Each comparison calls equals on the argument, so a null style throws a NullPointerException
    // here.
    if( style.equals( BAR_STYLE ) )  return Gap.BAR_GAP;
    else if( style.equals( PYRAMID_STYLE ) )  return Gap.BAR_GAP;
    else if( style.equals( CONE_STYLE ) )  return Gap.BAR_GAP;
    else if( style.equals( CYLINDER_STYLE ) )  return Gap.BAR_GAP;
    else if( style.equals( OCTAGON_STYLE ) )  return Gap.BAR_GAP;
    else if( style.equals( CUTCORNER_STYLE ) )  return Gap.BAR_GAP;
    
    else if( style.equals( SURFACE_STYLE ) )  return Gap.SURFACE_GAP;
    else if( style.equals( SURFACE_SOLID_STYLE ) )  return Gap.SURFACE_GAP;
    else if( style.equals( SURFACE_HONEYCOMB_STYLE ) )  return Gap.SURFACE_GAP;
    else if( style.equals( CONNECT_SERIES_STYLE ) )  return Gap.CONNECT_SERIES_GAP;
    
    else if( style.equals( CONNECT_GROUP_STYLE ) )  return Gap.CONNECT_GROUP_GAP;
    else if( style.equals( FLOATING_CUBES_STYLE ) )  return Gap.BAR_GAP;
    // default
    else  return Gap.DEFAULT_GAP;
  }
  
  public static final ChartStyle[] getAllStyles()
  {
    // A new array is built on each call, so a caller that changes it does not affect others. Its
    // size must match the twelve constants filled in below.
    ChartStyle chartstyle[] = new ChartStyle[12];
    
    chartstyle[0] = BAR_STYLE;
    chartstyle[1] = PYRAMID_STYLE;
    chartstyle[2] = CONE_STYLE;  
    chartstyle[3] = CYLINDER_STYLE;
    chartstyle[4] = OCTAGON_STYLE;
    chartstyle[5] = CUTCORNER_STYLE;
  
    chartstyle[6] = SURFACE_STYLE;
    chartstyle[7] = SURFACE_SOLID_STYLE;
    chartstyle[8] = SURFACE_HONEYCOMB_STYLE;
    chartstyle[9] = CONNECT_SERIES_STYLE;
  
    chartstyle[10] = CONNECT_GROUP_STYLE;
    chartstyle[11] = FLOATING_CUBES_STYLE;
    return chartstyle;
  }

  private ChartStyle(String name)
  {
   this.name = name;
  }
    
  @Override
  public String toString()
  {
    return name;
  }

  @Override
  public boolean equals(Object obj)
  {
    // Compares by name, which keeps it consistent with hashCode below.
    return obj instanceof ChartStyle && name.equals(((ChartStyle) obj).name); 
  }
  
  @Override
  public int hashCode(){
    return name.hashCode();
  }
}
