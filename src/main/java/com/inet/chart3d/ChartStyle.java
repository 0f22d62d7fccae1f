package com.inet.chart3d;

import com.inet.chart3d.geom.Gap3D;

/**
 * Class for the styles to display a point of a dataset.
 */
public final class ChartStyle {

    /**
     * The default style
     */
    public static final ChartStyle BAR_STYLE = new ChartStyle( "BAR_STYLE" );

    /**
     * The style of a pyramid
     */
    public static final ChartStyle PYRAMID_STYLE = new ChartStyle( "PYRAMID_STYLE" );

    /**
     * The style of a cone
     */
    public static final ChartStyle CONE_STYLE = new ChartStyle( "CONE_STYLE" );

    /**
     * The style of a cylinder
     */
    public static final ChartStyle CYLINDER_STYLE = new ChartStyle( "CYLINDER_STYLE" );

    /**
     * The style of an octagonal
     */
    public static final ChartStyle OCTAGON_STYLE = new ChartStyle( "OCTAGON_STYLE" );

    /**
     * A bar style with cutted corner
     */
    public static final ChartStyle CUTCORNER_STYLE = new ChartStyle( "CUTCORNER_STYLE" );

    /**
     * A surface bar style
     */
    public static final ChartStyle SURFACE_STYLE = new ChartStyle( "SURFACE_STYLE" );

    /**
     * A filled surface bar style
     */
    public static final ChartStyle SURFACE_SOLID_STYLE = new ChartStyle( "SURFACE_SOLID_STYLE" );

    /**
     * A honeycomb surface bar style
     */
    public static final ChartStyle SURFACE_HONEYCOMB_STYLE = new ChartStyle( "SURFACE_HONEYCOMB_STYLE" );

    /**
     * A style to connect all points of a serie.
     */
    public static final ChartStyle CONNECT_SERIES_STYLE = new ChartStyle( "CONNECT_SERIES_STYLE" );

    /**
     * A style to connect all points of a group.
     */
    public static final ChartStyle CONNECT_GROUP_STYLE = new ChartStyle( "CONNECT_GROUP_STYLE" );

    /**
     * A style to display cubes floating above the ground of the plot.
     */
    public static final ChartStyle FLOATING_CUBES_STYLE = new ChartStyle( "FLOATING_CUBES_STYLE" );

    /**
     * The default style
     */
    @SuppressWarnings( "javadoc" )
    public static final ChartStyle DEFAULT_STYLE = BAR_STYLE;

    /**
     * @param style
     *            style
     * @return returns the default {@link Gap3D} for a given {@link ChartStyle}
     */
    public static Gap3D getStyleGap( ChartStyle style ) {
        // A null style throws a NullPointerException here, because equals is called on the
        // argument. Equality is by name, so any instance with a matching name maps the same way.
        if( style.equals( ChartStyle.BAR_STYLE ) ) {
            return Gap3D.QUADRATIC_GAP;
        }
        if( style.equals( ChartStyle.PYRAMID_STYLE ) ) {
            return Gap3D.QUADRATIC_GAP;
        }
        if( style.equals( ChartStyle.CONE_STYLE ) ) {
            return Gap3D.QUADRATIC_GAP;
        }
        if( style.equals( ChartStyle.CYLINDER_STYLE ) ) {
            return Gap3D.QUADRATIC_GAP;
        }
        if( style.equals( ChartStyle.OCTAGON_STYLE ) ) {
            return Gap3D.QUADRATIC_GAP;
        }
        if( style.equals( ChartStyle.CUTCORNER_STYLE ) ) {
            return Gap3D.QUADRATIC_GAP;
        }
        // The three surface styles get EMPTY_GAP, so adjacent cells touch and the surface has no
        // breaks between points.
        if( style.equals( ChartStyle.SURFACE_STYLE ) ) {
            return Gap3D.EMPTY_GAP;
        }
        if( style.equals( ChartStyle.SURFACE_SOLID_STYLE ) ) {
            return Gap3D.EMPTY_GAP;
        }
        if( style.equals( ChartStyle.SURFACE_HONEYCOMB_STYLE ) ) {
            return Gap3D.EMPTY_GAP;
        }
        // Connecting a series keeps the gap only between columns, while connecting a group keeps
        // it only between rows, matching the direction of the connecting line.
        if( style.equals( ChartStyle.CONNECT_SERIES_STYLE ) ) {
            return Gap3D.COLUMN_GAP;
        }
        if( style.equals( ChartStyle.CONNECT_GROUP_STYLE ) ) {
            return Gap3D.ROW_GAP;
        }
        if( style.equals( ChartStyle.FLOATING_CUBES_STYLE ) ) {
            return Gap3D.QUADRATIC_GAP;
        }

        // This is reached only for a style not listed above, which the private constructor makes
        // impossible unless a new constant is added without a branch.
        return Gap3D.DEFAULT_GAP;
    }

    /**
     * @return all known {@link ChartStyle}, not just the default
     */
    public static final ChartStyle[] getAllStyles() {
        // A new array is built on every call, so callers may modify it freely. Keep it in step
        // with the constants when a style is added.
        return new ChartStyle[]{ ChartStyle.BAR_STYLE, ChartStyle.PYRAMID_STYLE, ChartStyle.CONE_STYLE, ChartStyle.CYLINDER_STYLE,
                                 ChartStyle.OCTAGON_STYLE, ChartStyle.CUTCORNER_STYLE, ChartStyle.SURFACE_STYLE,
                                 ChartStyle.SURFACE_SOLID_STYLE, ChartStyle.SURFACE_HONEYCOMB_STYLE,
                                 ChartStyle.CONNECT_SERIES_STYLE, ChartStyle.CONNECT_GROUP_STYLE,
                                 ChartStyle.FLOATING_CUBES_STYLE };
    }

    /**
     * Name of this style
     */
    private String name;

    /**
     * private constructor
     * 
     * @param name
     *            name
     */
    private ChartStyle( String name ) {
        this.name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o ) {
        // Comparing by name keeps equality stable even if a second instance with the same name
        // appears, for example through deserialization. hashCode uses the same name to stay
        // consistent with equals.
        return o instanceof ChartStyle && name.equals( ( (ChartStyle)o ).name );
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
