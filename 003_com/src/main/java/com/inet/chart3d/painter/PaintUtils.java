package com.inet.chart3d.painter;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.Plot3DUtils;
import com.inet.chart3d.PlotContext;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.geom.ProjectionContext;
import com.inet.chart3d.geom.Series3D;
import org.jfree.data.category.CategoryDataset;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Some paint utils.
 */
public class PaintUtils
{

    /**
     * Draws an array of polygons.
     * <p>
     * The faces are sorted by depth before they are drawn.
     * </p>
     *
     * @param faces An array of polygons
     * @param context The projection context
     * @param plotContext The plot context
     */
    public static void paintFaces( Polygon3D[] faces, ProjectionContext context, PlotContext plotContext )
    {
        PaintUtils.paintFacesSorted( faces, context, plotContext, true );
    }

    /**
     * Paints an array of polygons.
     *
     * @param faces An array of polygons
     * @param context The projection context
     * @param plotContext The plot context
     * @param sorted true to sort the faces by depth before drawing them
     */
    public static void paintFacesSorted( Polygon3D[] faces, ProjectionContext context, PlotContext plotContext,
                                         boolean sorted )
    {
        if( sorted )
        {
            // Sorting changes the order of the passed array itself, which the caller sees
            // afterwards.
            PaintUtils.sortByDepth( context, faces );
        }

        Paint outlinePaint = plotContext.getPlot().getOutlinePaint();
        Stroke outlineStroke = context.getStroke();
        Stroke s = plotContext.getPlot().getOutlineStroke();
        boolean drawOutlines = plotContext.getPlot().isDrawOutline();
        // Faces are drawn in array order, so a face drawn later covers one drawn before; with
        // sorting this is a far-to-near painter's order.
        for( int i = 0; i < faces.length; i++ )
        {
            Polygon3D q = faces[i];
            context.setPaint( q.getPaint() );
            context.fillPolygon( q );
            if( drawOutlines )
            {
                context.setPaint( outlinePaint );
                context.setStroke( s );
                context.drawPolygon( q );
                // The projection's own stroke is restored after each outline so the next face
                // starts with it.
                context.setStroke( outlineStroke );
            }
        }
    }

    private static void sortByDepth( final ProjectionContext projection, Polygon3D[] polygons )
    {
        Arrays.sort( polygons, new Comparator()
        {

            @Override
            public int compare( Object p1, Object p2 )
            {
                Point3D c1 = ((Polygon3D)p1).getCenter();
                Point3D c2 = ((Polygon3D)p2).getCenter();
                double z1 = projection.project( c1 ).getZ();
                double z2 = projection.project( c2 ).getZ();

                // Arguments are swapped so larger projected Z sorts first; faces are ordered by
                // their centre's depth only, so large overlapping faces may still paint in the
                // wrong order.
                return Double.compare( z2, z1 );
            }
        } );
    }

    /**
     * Draw the summary label of a bar.
     * 
     * @param item the series item
     * @param projection the projection
     * @param plotContext the plot context
     * @param drawValue true to show the correct bar value
     * @param drawSerie true to show the category of the serie and the row key of the value
     */
    public static void drawSummaryLabel( Series3D item, ProjectionContext projection, PlotContext plotContext,
                                         boolean drawValue, boolean drawSerie )
    {
        Plot3D p = plotContext.getPlot();
        CategoryDataset d = p.getDataset();
        String text = "";
        if( drawValue )
        {
            double v = Plot3DUtils.getValueOrZero( d, item.getRow(), item.getColumn() );
            text = p.getSummaryValuesFormatter().format( v );
        }
        if( drawSerie )
        {
            // With the value shown, the text becomes a space, column key, row key and the value,
            // giving a leading space; without it the text ends in a space.
            String column = d.getColumnKey( item.getColumn() ).toString();
            String row = d.getRowKey( item.getRow() ).toString();
            text = (drawValue ? " " : "") + column + " " + row + " " + text;
        }
        Graphics2D g = projection.getGraphics2D();
        FontMetrics m = g.getFontMetrics( p.getSummaryValuesFont() );
        int textWidth = m.stringWidth( text );
        Point3D p1 = item.getTopPoint();
        Point3D p2 = projection.project( p1 );
        // Text is centred on the projected top point and raised 3 pixels above it.
        int ox = (int)p2.getX() - textWidth / 2;
        int oy = (int)p2.getY() - 3;
        projection.setFont( p.getSummaryValuesFont() );
        projection.setPaint( p.getSummaryValuesPaint() );
        projection.getGraphics2D().drawString( text, ox, oy );
    }
}
