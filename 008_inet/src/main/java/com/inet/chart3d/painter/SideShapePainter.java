/*
 * Paints a bar as a flat figure after projection. A wedge runs from the projected center of one
 * end face to the two outermost points of that end's outline, and it is joined with the projected
 * end shape. The bar's shade decides which end is used: zero or more selects the top. The shade
 * also decides whether the end shape is filled before or after the combined figure. End shapes
 * come from the inherited buildEndShape and buildEndPolygon. A plain Color is turned into a
 * diagonal gradient before filling.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.PlotUtils;
import com.inet.chart3d.geom.Bar3D;
import com.inet.chart3d.geom.Point4D;
import com.inet.chart3d.geom.Renderer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A painter that paints a cylinder as a filled side shape together with its end shape.
 *
 */
class SideShapePainter
    extends CylinderPainter2
{

    public void paint( Bar3D bar, Renderer renderer, PlotInfo info )
    {

        // Bar3D's shade starts at 0, so a bar whose shade was never set is treated as showing its
        // top.
        boolean showTop = bar.getShade() >= 0;

        // get color from dataset
        Paint color = info.getPlot().getPaint( bar.getRow(), bar.getColumn() );
        Paint outColor = info.getPlot().getOutlinePaint();
        Stroke stroke = renderer.getStroke();
        Stroke outStroke = info.getPlot().getOutlineStroke();
        boolean drawOutline = info.getPlot().isDrawOutline();

        Shape side = createSideShape( bar, renderer, showTop );
        Shape top = buildEndShape( bar, renderer, showTop );

        // The gradient runs from the top-left to the bottom-right of the joint bounds of both
        // shapes, from the color to its darkened variant, without cycling. Other Paint types are
        // used unchanged.
        if( color instanceof Color )
        {
            Rectangle2D r1 = side.getBounds2D();
            Rectangle2D r2 = top.getBounds2D();
            Point2D start =
                new Point2D.Double( Math.min( r1.getMinX(), r2.getMinX() ), Math.min( r1.getMinY(), r2.getMinY() ) );
            Point2D end =
                new Point2D.Double( Math.max( r1.getMaxX(), r2.getMaxX() ), Math.max( r1.getMaxY(), r2.getMaxY() ) );
            color = new GradientPaint( start, (Color)color, end, (Color)PlotUtils.darkenPaint( color ), false );
        }

        // When the top shows, the end shape is filled first. The combined figure, whose area
        // includes the end, is then filled over it.
        if( showTop )
        {
            renderer.setPaint( PlotUtils.darkenPaint( color ) );
            renderer.fillShape( top );
            if( drawOutline )
            {
                renderer.setPaint( outColor );
                renderer.setStroke( outStroke );
                renderer.drawShape( top );
                // Restores the renderer's stroke so that later fills and outlines use it; the
                // paint is left as set.
                renderer.setStroke( stroke );
            }
        }

        renderer.setPaint( color );
        Area fig = new Area( side );
        fig.add( new Area( top ) );
        renderer.fillShape( fig );
        if( drawOutline )
        {
            renderer.setPaint( outColor );
            renderer.setStroke( outStroke );
            renderer.drawShape( fig );
            renderer.setStroke( stroke );
        }

        if( !showTop )
        {
            renderer.setPaint( PlotUtils.darkenPaint( color ) );
            renderer.fillShape( top );
            if( drawOutline )
            {
                renderer.setPaint( outColor );
                renderer.setStroke( outStroke );
                renderer.drawShape( top );
                renderer.setStroke( stroke );
            }
        }

    }

    protected Shape createSideShape( Bar3D bar, Renderer renderer, boolean top )
    {
        Point4D center = renderer.project( top ? bar.getTopCenter() : bar.getBottomCenter() );
        double x = center.getX();
        double y = center.getY();
        List<Point4D> points = buildEndPolygon( bar, top ).getPoints();
        double ax = 0;
        double ay = 0;
        double bx = 0;
        double by = 0;
        double minA = Double.POSITIVE_INFINITY;
        double maxA = Double.NEGATIVE_INFINITY;
        double px, py;
        // find the projected end points with the largest and smallest angle around the center
        for( int i = 0; i < points.size(); i++ )
        {
            Point4D p = renderer.project( points.get( i ) );
            px = p.getX();
            py = p.getY();
            // The y difference is flipped for the bottom end so both ends measure angles in the
            // same sense. atan2(dx, dy) measures from the y axis: relative to center (0,0), point
            // (1,1) gives 45° and (−1,1) gives −45°.
            double angle = Math.atan2( px - x, top ? py - y : y - py );
            if( angle > maxA )
            {
                maxA = angle;
                ax = px;
                ay = py;
            }
            if( angle < minA )
            {
                minA = angle;
                bx = px;
                by = py;
            }
        }
        // The path runs from the minimum-angle point through the center to the maximum-angle
        // point; with an empty point list both ends stay at (0,0).
        GeneralPath p = new GeneralPath();
        p.moveTo( (float)bx, (float)by );
        p.lineTo( (float)center.getX(), (float)center.getY() );
        p.lineTo( (float)ax, (float)ay );
        p.closePath();
        return p;
    }

}
