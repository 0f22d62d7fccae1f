package com.inet.chart3d.painter;

import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Space3D;

/**
 * A painter for only single data item.
 * 
 */
public interface ItemPainter extends Painter {

	/**
	 * Draw the element.
	 * 
	 * @param space the space as rectangle volume
	 * @param g2 the graphics context for 3D
	 * @param info the optional plot infos
	 */
	public void draw( Space3D space, Graphics3D g2, PlotInfo info );
	
}
