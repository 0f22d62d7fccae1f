/*
 * Carries the plot, its full drawing area and the inner area through one rendering pass; the inner
 * area stays null until drawPlotContent sets it.
 */
package com.inet.chart3d;

import java.awt.geom.Rectangle2D;

public class PlotContext {

	private Plot3D plot;

	private Rectangle2D area;

	private Rectangle2D innerArea;

	public PlotContext( Plot3D p, Rectangle2D a )
	{
		this.plot = p;
		this.area = a;
	}

	public Plot3D getPlot()
	{
		return plot;
	}

	public Rectangle2D getArea()
	{
		return area;
	}

	public void setInnerArea( Rectangle2D area )
	{
		this.innerArea = area;
	}

	public Rectangle2D getInnerArea()
	{
		return innerArea;
	}

}
