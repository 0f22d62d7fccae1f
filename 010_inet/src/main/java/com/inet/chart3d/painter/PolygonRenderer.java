package com.inet.chart3d.painter;

import com.inet.chart3d.Chart3D;
import com.inet.chart3d.DatasetUtil;
import com.inet.chart3d.Plot3D;
import com.inet.chart3d.geom.Item3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Renderer3D;
import org.jfree.data.category.CategoryDataset;

import java.awt.Paint;
import java.awt.Stroke;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Functionality for rendering sorted polygons
 */
public class PolygonRenderer {

    /**
     * Sort by normal points and draw them
     * 
     * @param polygons the list of polygons
     * @param r the current renderer
     * @param chart the chart
     */
    public static void drawPolygons( Polygon3D[] polygons, Renderer3D r, Chart3D chart ) {
        drawPolygonsSorted(polygons, r, chart, true);
    }
    
    /**
     * Draw the polygons, sorted by normal points if requested
     * 
     * @param polygons the list of polygons
     * @param r the current renderer
     * @param chart the chart
     * @param sort true if the polygons are sorted before drawing
     */
    public static void drawPolygonsSorted( Polygon3D[] polygons, Renderer3D r, Chart3D chart, boolean sort ) {
        // Without sorting, the array order is the painting order, so callers must pass faces back
        // to front.
        if (sort) {
            sortByDepth( r, polygons );
        }
        Paint outlinePaint = chart.getPlot().getOutlinePaint();
        Stroke oldStroke = r.getStroke();

        Stroke outlineStroke = chart.getPlot().getOutlineStroke();
        boolean drawOutline = chart.getPlot().isDrawOutline();

        // The outline of each face is drawn right after its fill, so a later face may cover
        // earlier outlines.
        for( int i = 0; i < polygons.length; i++ ) {
            r.setPaint( polygons[i].getPaint() );

            r.fillPolygon( polygons[i] );
            if( drawOutline ) {
                r.setPaint( outlinePaint );
                r.setStroke( outlineStroke );

                r.drawPolygon( polygons[i] );
                // Restores the stroke after every outline, so fills and later callers see the
                // stroke held on entry.
                r.setStroke( oldStroke );
            }
        }
    }

    private static void sortByDepth( final Renderer3D r, Polygon3D[] polygons ) {
        // The comparator uses only each polygon's normal point, so every polygon handed in must
        // have one set.
        Arrays.sort( polygons, new Comparator() {

            // Each comparison maps both normal points to screen space again, so a sort of n faces
            // does this about n log n times.
            public int compare( Object o1, Object o2 ) {
                Point3D p1 = ( (Polygon3D)o1 ).getNormalPoint();
                Point3D p2 = ( (Polygon3D)o2 ).getNormalPoint();
                double z1 = r.toScreen( p1 ).getZ();
                double z2 = r.toScreen( p2 ).getZ();
                // descending by screen depth
                return Double.compare( z2, z1 );
            }
        } );
    }

    /**
     * Draws the summary value above the item
     * 
     * @param item the bar
     * @param r the current renderer
     * @param chart the chart
     * @param showValue true if the value is printed
     * @param showKeys true if the keys are printed
     */
    public static void drawSummaryValues( Item3D item, Renderer3D r, Chart3D chart, boolean showValue, boolean showKeys ) {
        Plot3D plot = chart.getPlot();
        CategoryDataset data = plot.getDataset();
        // compose the string for value and/or keys
        String s = "";
        if( showValue ) {
            // A missing value is shown as zero.
            double value = DatasetUtil.valueOrZero( data, item.getRow(), item.getColumn() );
            s = plot.getSummaryValuesFormatter().format( value );
        }
        if( showKeys ) {
            String columnKey = data.getColumnKey( item.getColumn() ).toString();
            String rowKey = data.getRowKey( item.getRow() ).toString();
            // When both are shown the keys come before the value, led by a space; with keys only s
            // is still empty, leaving a trailing space.
            s = ( showValue ? " " : "" ) + columnKey + " " + rowKey + " " + s;
        }
        // width of the text in the summary values font
        int width = r.getGraphics().getFontMetrics( plot.getSummaryValuesFont() ).stringWidth( s );
        // anchor position and move it half the width of the summary value, so it is in the center
        Point3D m = r.toScreen( item.getTopCenter() );
        // Centers the text horizontally on the projected top center; the 3 pixel lift below keeps
        // it off the item.
        int px = (int)m.getX() - width / 2;
        // a little above the anchor
        int py = (int)m.getY() - 3;

        r.setFont( plot.getSummaryValuesFont() );
        r.setPaint( plot.getSummaryValuesPaint() );
        r.getGraphics().drawString( s, px, py );
    }
}
