/*
 * Defines a closed set of named 3D chart styles as constants of a final class with a private
 * constructor, and maps each style to the painter type that renders it. Styles compare and hash by
 * their name string, so two instances with the same name are interchangeable, and toString returns
 * that name. DEFAULT is the same instance as BAR.
 */
package com.inet.chart3d;

import com.inet.chart3d.geom.PainterType;

public final class ChartStyle2 {

	public final static ChartStyle2 BAR = new ChartStyle2( "BAR_STYLE" );

	public final static ChartStyle2 PYRAMID = new ChartStyle2( "PYRAMID_STYLE" );

	public final static ChartStyle2 CONE = new ChartStyle2( "CONE_STYLE" );

	public final static ChartStyle2 CYLINDER = new ChartStyle2( "CYLINDER_STYLE" );

	public final static ChartStyle2 OCTAGON = new ChartStyle2( "OCTAGON_STYLE" );

	public final static ChartStyle2 CUTCORNER = new ChartStyle2( "CUTCORNER_STYLE" );

	public final static ChartStyle2 SURFACE = new ChartStyle2( "SURFACE_STYLE" );

	public final static ChartStyle2 SURFACE_SOLID = new ChartStyle2( "SURFACE_SOLID_STYLE" );

	public final static ChartStyle2 SURFACE_HONEYCOMB = new ChartStyle2( "SURFACE_HONEYCOMB_STYLE" );

	public final static ChartStyle2 CONNECT_SERIES = new ChartStyle2( "CONNECT_SERIES_STYLE" );

	public final static ChartStyle2 CONNECT_GROUP = new ChartStyle2( "CONNECT_GROUP_STYLE" );

	public final static ChartStyle2 FLOATING_CUBES = new ChartStyle2( "FLOATING_CUBES_STYLE" );

	public final static ChartStyle2 DEFAULT = BAR;

	private String name;

	private ChartStyle2( String name )
	{
		this.name = name;
	}

	/**
	 * Seven styles map to BAR: the six solid shapes and FLOATING_CUBES. The three surface styles
	 * map to SURFACE, each connect style gets its own type, and any other style yields NONE. The
	 * argument must not be null, because equals is invoked on it.
	 */
	public static PainterType getPainterType( ChartStyle2 style )
	{
		if( style.equals( BAR ) )
			return PainterType.BAR;
		else if( style.equals( PYRAMID ) )
			return PainterType.BAR;
		else if( style.equals( CONE ) )
			return PainterType.BAR;
		else if( style.equals( CYLINDER ) )
			return PainterType.BAR;
		else if( style.equals( OCTAGON ) )
			return PainterType.BAR;
		else if( style.equals( CUTCORNER ) )
			return PainterType.BAR;
		else if( style.equals( SURFACE ) )
			return PainterType.SURFACE;
		else if( style.equals( SURFACE_SOLID ) )
			return PainterType.SURFACE;
		else if( style.equals( SURFACE_HONEYCOMB ) )
			return PainterType.SURFACE;
		else if( style.equals( CONNECT_SERIES ) )
			return PainterType.CONNECT_SERIES;
		else if( style.equals( CONNECT_GROUP ) )
			return PainterType.CONNECT_GROUP;
		else if( style.equals( FLOATING_CUBES ) )
			return PainterType.BAR;
		else
			return PainterType.NONE;
	}

	public String toString()
	{
		return name;
	}

	/**
	 * Compares by name rather than identity, matching hashCode, so styles behave as hash keys.
	 */
	public boolean equals( Object obj )
	{
		return (obj instanceof ChartStyle2) && name.equals( ((ChartStyle2)obj).name );
	}

	public int hashCode()
	{
		return name.hashCode();
	}

}
