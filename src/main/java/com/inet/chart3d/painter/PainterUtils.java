package com.inet.chart3d.painter;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.Utils3D;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Space3D;
import org.jfree.data.category.CategoryDataset;

import java.awt.FontMetrics;
import java.awt.Paint;
import java.awt.Stroke;
import java.util.Arrays;
import java.util.Comparator;

public class PainterUtils {

	/**
	 * Draws a series of polygons. The order of the drawing is calculated by {@link #sortByDistancePoint(Graphics3D, Polygon3D[])}.
	 * 
	 * @param polys the polygons to draw
	 * @param g2 the graphics context for 3D
	 * @param info the plot infos
	 */
	public static void draw( Polygon3D[] polys, Graphics3D g2, PlotInfo info ) {
		draw(polys, g2, info, true);
	}
	
	/**
	 * Draws a series of polygons. The order of the drawing is calculated by {@link #sortByDistancePoint(Graphics3D, Polygon3D[])}.
	 * @param polys the polygons to draw
	 * @param g2 the graphics context for 3D
	 * @param info the plot infos
	 * @param sort true, if the polygons ared part of one element
	 */
	public static void draw( Polygon3D[] polys, Graphics3D g2, PlotInfo info, boolean sort ) {
	    // Sorting reorders the caller's array in place; with sort=false the array order is the
	    // paint order.
	    if(sort) {
	        sortByDistancePoint( g2, polys );
	    }
		Paint outlinePaint= info.getPlot().getOutlinePaint();
		Stroke oldStroke= g2.getStroke();
		Stroke outlineStroke= info.getPlot().getOutlineStroke();
		boolean drawOutline= info.getPlot().isDrawOutline();
		
		for( int i= 0; i < polys.length; i++ ) {
			g2.setPaint( polys[i].getPaint() );
			g2.fillPolygon( polys[i] );
			// The outline is drawn straight after each fill, so a later polygon can cover part of
			// an earlier polygon's outline.
			if( drawOutline ) {
				g2.setPaint( outlinePaint );
				g2.setStroke( outlineStroke );
				g2.drawPolygon( polys[i] );
				g2.setStroke( oldStroke );
			}
		}
	}

	/**
	 * Sort the polygon list by the distance. The order is set to draw from back to front for 3D effect.
	 * 
	 * @param g2 the graphics context to calculate 2D
	 * @param polygons the polygons to sort
	 */
	private static void sortByDistancePoint( final Graphics3D g2, Polygon3D[] polygons ) {
		Arrays.sort( polygons, new Comparator() {
			public int compare( Object o1, Object o2 ) {
				// Negating the comparison sorts by descending projected z, so the polygon with the
				// largest z is drawn first and the smallest last.
				int mod= -1;
				Point3D p1= ((Polygon3D)o1).getDistancePoint();
				Point3D p2= ((Polygon3D)o2).getDistancePoint();

				double z1= g2.convertTo2D( p1 ).getZ();
				double z2= g2.convertTo2D( p2 ).getZ();
				return mod * Double.compare( z1, z2 );
			}
		});
	}

	/**
	 * Draws the label centred horizontally 3 pixels above the projected top centre of the space.
	 * The value, the keys, both or neither can be shown; with neither, an empty string is drawn.
	 */
	public static void drawSummaryValue( Space3D space, Graphics3D g2, PlotInfo info, boolean value, boolean keys ) {
		Plot3D plot = info.getPlot();
		CategoryDataset dataset = plot.getDataset();
		String s= "";
		if( value ) {
			double value2= Utils3D.getValue( dataset, space.getRow(), space.getColumn() );
			s= plot.getSummaryValuesFormatter().format( value2 );
		}
		if( keys ) {
			String columnKey= dataset.getColumnKey( space.getColumn() ).toString();
			String rowKey= dataset.getRowKey( space.getRow() ).toString();
			// When both are shown the text becomes " column row value", starting with a space.
			s= (value ? " " : "") + columnKey + " " + rowKey + " " + s;
		}
		// The width is measured with the summary font before that font is set, so centring does
		// not depend on the font currently in use.
		FontMetrics fm= g2.getGraphics().getFontMetrics( plot.getSummaryValuesFont() );
		int width= fm.stringWidth( s );
		Point3D p= g2.convertTo2D( space.getPointTopCenter() );
		int x= (int)p.getX() - width / 2;
		int y= (int)p.getY() - 3;
		g2.setFont( plot.getSummaryValuesFont() );
		g2.setPaint( plot.getSummaryValuesPaint() );
		g2.getGraphics().drawString(s, x, y );
	}
}
