/*
 * Defines a fixed set of twelve 3D chart styles, each a single instance identified by its name,
 * and maps each style to the StyleGap that spaces the drawn items. Equality and hashing use only
 * the name. The private constructor means the constants below are the only instances this class
 * creates.
 */
package com.inet.chart3d;

import com.inet.chart3d.geom.StyleGap;

/**
 * Defines the chart style.
 */
public final class ChartStyle {

    /**
     * The available 3d chart styles.
     */
    public static final ChartStyle BAR_STYLE               = new ChartStyle( "BAR_STYLE" );
    public static final ChartStyle PYRAMID_STYLE           = new ChartStyle( "PYRAMID_STYLE" );
    public static final ChartStyle CONE_STYLE              = new ChartStyle( "CONE_STYLE" );
    public static final ChartStyle CYLINDER_STYLE          = new ChartStyle( "CYLINDER_STYLE" );
    public static final ChartStyle OCTAGON_STYLE           = new ChartStyle( "OCTAGON_STYLE" );
    public static final ChartStyle CUTCORNER_STYLE         = new ChartStyle( "CUTCORNER_STYLE" );
    public static final ChartStyle SURFACE_STYLE           = new ChartStyle( "SURFACE_STYLE" );
    public static final ChartStyle SURFACE_SOLID_STYLE     = new ChartStyle( "SURFACE_SOLID_STYLE" );
    public static final ChartStyle SURFACE_HONEYCOMB_STYLE = new ChartStyle( "SURFACE_HONEYCOMB_STYLE" );
    public static final ChartStyle CONNECT_SERIES_STYLE    = new ChartStyle( "CONNECT_SERIES_STYLE" );
    public static final ChartStyle CONNECT_GROUP_STYLE     = new ChartStyle( "CONNECT_GROUP_STYLE" );
    public static final ChartStyle FLOATING_CUBES_STYLE    = new ChartStyle( "FLOATING_CUBES_STYLE" );

    /**
     * The default chart style. It is {@link #BAR_STYLE}
     */
    public static final ChartStyle DEFAULT_STYLE           = BAR_STYLE;

    /**
     * Gets a style gap.
     *
     * @param style which is given.
     * @return Returns an instance of type <code>StyleGap</code> which describes the gaps between drawn items in 3D chart.
     */

    public static StyleGap getStyleGap( ChartStyle style ) {
        // Checked one after another: the six solid bar shapes and FLOATING_CUBES_STYLE give BARS,
        // the three surface styles give SURFACE, and each connect style gets its own gap. A null
        // style throws NullPointerException at the first equals call.
        if (style.equals(BAR_STYLE)) {
            return StyleGap.BARS;
        }
        if (style.equals(PYRAMID_STYLE)) {
            return StyleGap.BARS;
        }
        if (style.equals(CONE_STYLE)) {
            return StyleGap.BARS;
        }
        if (style.equals(CYLINDER_STYLE)) {
            return StyleGap.BARS;
        }
        if (style.equals(OCTAGON_STYLE)) {
            return StyleGap.BARS;
        }
        if (style.equals(CUTCORNER_STYLE)) {
            return StyleGap.BARS;
        }
        if (style.equals(SURFACE_STYLE)) {
            return StyleGap.SURFACE;
        }
        if (style.equals(SURFACE_SOLID_STYLE)) {
            return StyleGap.SURFACE;
        }
        if (style.equals(SURFACE_HONEYCOMB_STYLE)) {
            return StyleGap.SURFACE;
        }
        if (style.equals(CONNECT_SERIES_STYLE)) {
            return StyleGap.CONNECT_SERIES;
        }
        if (style.equals(CONNECT_GROUP_STYLE)) {
            return StyleGap.CONNECT_GROUP;
        }
        if (style.equals(FLOATING_CUBES_STYLE)) {
            return StyleGap.BARS;
        }
        // Reached only by a style whose name matches none of the twelve checked above.
        return StyleGap.DEFAULT;
    }

    /**
     * Provides all available styles
     *
     * @return an array
     */
    public static final ChartStyle[] getAllStyles() {
        // Builds a new array on every call, in declaration order, so a caller may change it
        // without affecting other callers.
        return new ChartStyle[] {BAR_STYLE, PYRAMID_STYLE, CONE_STYLE, CYLINDER_STYLE, OCTAGON_STYLE, CUTCORNER_STYLE, SURFACE_STYLE, SURFACE_SOLID_STYLE, SURFACE_HONEYCOMB_STYLE, CONNECT_SERIES_STYLE, CONNECT_GROUP_STYLE, FLOATING_CUBES_STYLE, };
    }
    
    private String name;

    /**
     * Private, so no styles exist beyond the constants declared above.
     */
    private ChartStyle( String s ) {
        name = s;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals( Object obj ) {
        // Compares by name, so two instances with the same name count as the same style; hashCode
        // uses the same name to stay consistent with this.
        return obj instanceof ChartStyle && name.equals( ( (ChartStyle)obj ).name );
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        return name.hashCode();
    }

}
