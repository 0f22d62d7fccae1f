package com.inet.chart3d;

import com.inet.chart3d.geom.GapType;

/**
 * Values to define the look of this chart. Every value can be used to set the related chart style over {@link Plot3D#setChartStyle(ChartStyle)} at the
 * desired chart.
 */
public final class ChartStyle {

    /**
     * This is the default style. Every Bar of the chart represents one value.
     */
    static public final ChartStyle BAR_STYLE = new ChartStyle( "BAR_STYLE" );

    /**
     * Every Bar of the chart represents one value, drawn as a pyramid.
     */
    static public final ChartStyle PYRAMID_STYLE = new ChartStyle( "PYRAMID_STYLE" );

    /**
     * Every Bar of the chart represents one value, drawn as a cone.
     */
    static public final ChartStyle CONE_STYLE = new ChartStyle( "CONE_STYLE" );

    /**
     * Every Bar of the chart represents one value, drawn as a cylinder.
     */
    static public final ChartStyle CYLINDER_STYLE = new ChartStyle( "CYLINDER_STYLE" );

    /**
     * Every Bar of the chart represents one value, drawn as an octagon.
     */
    static public final ChartStyle OCTAGON_STYLE = new ChartStyle( "OCTAGON_STYLE" );

    /**
     * Every Bar of the chart represents one value, drawn with cut corners.
     */
    static public final ChartStyle CUTCORNER_STYLE = new ChartStyle( "CUTCORNER_STYLE" );

    /**
     * The data is drawn as a surface.
     */
    static public final ChartStyle SURFACE_STYLE = new ChartStyle( "SURFACE_STYLE" );

    /**
     * The data is drawn as a solid surface.
     */
    static public final ChartStyle SURFACE_SOLID_STYLE = new ChartStyle( "SURFACE_SOLID_STYLE" );

    /**
     * The data is drawn as a honeycomb surface.
     */
    static public final ChartStyle SURFACE_HONEYCOMB_STYLE = new ChartStyle( "SURFACE_HONEYCOMB_STYLE" );

    /**
     * The data of a series is connected.
     */
    static public final ChartStyle CONNECT_SERIES_STYLE = new ChartStyle( "CONNECT_SERIES_STYLE" );

    /**
     * The data of a group is connected.
     */
    static public final ChartStyle CONNECT_GROUP_STYLE = new ChartStyle( "CONNECT_GROUP_STYLE" );

    /**
     * Every Bar of the chart represents one value, drawn as a floating cube.
     */
    static public final ChartStyle FLOATING_CUBES_STYLE = new ChartStyle( "FLOATING_CUBES_STYLE" );

    /**
     * The default.
     */
    static public final ChartStyle DEFAULT_STYLE = ChartStyle.BAR_STYLE;

    /**
     * This method give the recommended gap for the given style which could be used to draw the chart.
     *
     * @param style the style
     * @return the gap
     */
    static public GapType getStyleGap( ChartStyle style ) {

        // A null style throws NullPointerException here. Styles are compared by name through
        // equals, so each branch matches the constant of the same name. Every constant has its own
        // branch, so the default gap is returned only for a style outside this list.
        if( style.equals( BAR_STYLE ) ) {
            return GapType.QUADRATIC_GAP;
        }
        if( style.equals( PYRAMID_STYLE ) ) {
            return GapType.QUADRATIC_GAP;
        }
        if( style.equals( CONE_STYLE ) ) {
            return GapType.QUADRATIC_GAP;
        }
        if( style.equals( CYLINDER_STYLE ) ) {
            return GapType.QUADRATIC_GAP;
        }
        if( style.equals( OCTAGON_STYLE ) ) {
            return GapType.QUADRATIC_GAP;
        }
        if( style.equals( CUTCORNER_STYLE ) ) {
            return GapType.QUADRATIC_GAP;
        }
        if( style.equals( SURFACE_STYLE ) ) {
            return GapType.EMPTY_GAP;
        }
        if( style.equals( SURFACE_SOLID_STYLE ) ) {
            return GapType.EMPTY_GAP;
        }
        if( style.equals( SURFACE_HONEYCOMB_STYLE ) ) {
            return GapType.EMPTY_GAP;
        }
        // Connecting series gets a column gap and connecting groups a row gap, so these two
        // branches are not interchangeable.
        if( style.equals( CONNECT_SERIES_STYLE ) ) {
            return GapType.COLUMN_GAP;
        }
        if( style.equals( CONNECT_GROUP_STYLE ) ) {
            return GapType.ROW_GAP;
        }
        if( style.equals( FLOATING_CUBES_STYLE ) ) {
            return GapType.QUADRATIC_GAP;
        }
        return GapType.DEFAULT_GAP;
    }

    /**
     * Returns all styles.
     *
     * @return all styles.
     */
    static public final ChartStyle[] getAllStyles() {
        // A new array is built on every call, so callers may change it freely. DEFAULT_STYLE is
        // left out because it is the same object as BAR_STYLE.
        return new ChartStyle[]{ BAR_STYLE, PYRAMID_STYLE, CONE_STYLE, CYLINDER_STYLE, OCTAGON_STYLE, CUTCORNER_STYLE, SURFACE_STYLE, SURFACE_SOLID_STYLE,
                                 SURFACE_HONEYCOMB_STYLE, CONNECT_SERIES_STYLE, CONNECT_GROUP_STYLE, FLOATING_CUBES_STYLE };
    }

    private String name;

    /**
     * The constructor is private, so the constants of this class are its only instances.
     */
    private ChartStyle( String name ) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals( Object obj ) {
        // Equality and hashCode both rest on the name, so they stay consistent in hashed
        // collections.
        return (obj instanceof ChartStyle) && name.equals( ( (ChartStyle)obj ).name );
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
