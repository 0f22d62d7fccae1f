package com.inet.chart3d.painter;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.PlotUtils;
import com.inet.chart3d.geom.Bar3D;
import com.inet.chart3d.geom.Point4D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.Renderer;
import org.jfree.data.category.CategoryDataset;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Paint;
import java.awt.Stroke;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A class with utility methods for painters.
 */
public class PainterUtils {

    /**
     * Prints an array of Polygons on a renderer.
     * @param polygons The polygons to print
     * @param renderer The renderer to print on
     * @param info the plot information object
     */
    public static void drawPolygons(Polygon3D[] polygons, Renderer renderer, PlotInfo info) {
        // Sorting is on by default because callers passing faces in arbitrary order need back
        // faces drawn first.
        drawPolygons(polygons, renderer, info, true);
    }

    /**
     * Prints an array of Polygons on a renderer.
     * @param polygons The polygons to print
     * @param renderer The renderer to print on
     * @param info the plot information object
     * @param sort flag indicating whether the polygons should be sorted by depth or not.
     * 		Sorting is required to ensure that the depth correlation is correct.
     * 		If the polygons are sorted by depth in the calling code sorting here can be skipped
     */
    public static void drawPolygons(Polygon3D[] polygons, final Renderer renderer, PlotInfo info, boolean sort) {
        if(sort) {
            // sort the polygons so that the deeper are earlier
            sortByDepth(renderer, polygons);
        }
            
        // Outline settings are read once before the loop instead of per polygon.
        Paint outlinePaint = info.getPlot().getOutlinePaint();
        Stroke originalStroke = renderer.getStroke();
        Stroke outlineStroke = info.getPlot().getOutlineStroke();
        boolean isDrawOutline = info.getPlot().isDrawOutline();

        // then, draw each polygon
        for (int ii = 0; ii < polygons.length; ii++) {
            // fill the fill
            renderer.setPaint(polygons[ii].getFill());
            // Each polygon is filled and then outlined before the next one, so a later fill can
            // cover the outline of an earlier face.
            renderer.fillPolygon(polygons[ii]);

            if (isDrawOutline) {
                // first, draw the border with its color
                renderer.setPaint(outlinePaint);
                renderer.setStroke(outlineStroke);
                renderer.drawPolygon(polygons[ii]);
                // The stroke is restored after every outline so fills and other drawing done later
                // keep the renderer's original stroke.
                renderer.setStroke(originalStroke);
            }
        }
    }

    /**
     * Sort the array of Polygons deeper before the less deeper
     * @param renderer the used renderer
     * @param polygons the polygons to sort
     */
    private static void sortByDepth(final Renderer renderer, Polygon3D[] polygons) {
        // The sort is done in place on the caller's array, so the caller sees the new order.
        Arrays.sort(polygons, new Comparator<Object>() {

            /**
             * Compares the depth of two polygons
             * @param o1 first polygon
             * @param o2 second polygon
             * @return the comparison result, the polygon with the greater projected z comes first
             */
            @Override
            public int compare(Object o1, Object o2) {
                Point4D p1 = ((Polygon3D)o1).getNormal();
                Point4D p2 = ((Polygon3D)o2).getNormal();
                double p1Scr = renderer.project(p1).getZ();
                double p2Scr = renderer.project(p2).getZ();
                // Arguments are swapped to sort descending: the greater projected z is drawn
                // first, treating it as farther away. Faces without a normal cannot be compared
                // here.
                return Double.compare(p2Scr, p1Scr);
            }
        });
    }

    /**
     * Draws the value of the specified bar at the top of the bar.
     * @param gc the bar to print the value for.
     * @param renderer the renderer to use.
     * @param info the plot information object
     * @param showValue flag indicating whether the summary value should be displayed
     * @param showKeys flag indicating whether the names of the row/column keys should be displayed
     */
    public static void drawSummaryValues(Bar3D gc, final Renderer renderer, PlotInfo info, boolean showValue, boolean showKeys) {
        Plot3D plot = info.getPlot();
        CategoryDataset dataSet = plot.getDataset();

        // With neither flag set the string stays empty and an empty string is drawn.
        String s = "";
        if(showValue) {
            double value = PlotUtils.valueAt(dataSet, gc.getRow(), gc.getColumn());
            s = plot.getSummaryValuesFormatter().format(value);
        }

        if(showKeys) {
            String column = dataSet.getColumnKey(gc.getColumn()).toString();
            String row = dataSet.getRowKey(gc.getRow()).toString();
            // With both flags the result is " column row value"; with keys only it ends in a
            // trailing space because s is still empty.
            s = (showValue ? " " : "") + column + " " + row + " " + s;
        }

        Font font = plot.getSummaryValuesFont();
        FontMetrics metrics = renderer.getGraphics().getFontMetrics(font);
        int w = metrics.stringWidth(s);

        // print the string at the middle of the top quad, but a few pixels above
        Point4D top = renderer.project(gc.getTopCenter());
        // Centring subtracts half the pixel width from the projected top centre; integer division
        // drops half a pixel for odd widths.
        int x = (int)top.getX() - (w / 2);
        // Three pixels above the top so the text does not touch the bar.
        int y = (int)top.getY() - 3;

        renderer.setFont(plot.getSummaryValuesFont());
        renderer.setPaint(plot.getSummaryValuesPaint());
        renderer.getGraphics().drawString(s, x, y);
    }
}
