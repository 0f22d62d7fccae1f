/*
 * Fills chart sections with a two-color gradient taken from each section's paint. A plain Color
 * becomes its brighter and darker shades, a GradientPaint gives its own two colors, and any other
 * paint falls back to blue shades. Non-arc sections get a left-to-right gradient across their
 * bounds, or a solid fill when selected. Arc sections get a gradient that ends at the arc's end
 * point and starts at its center or its start point. Both paths skip sections whose first color is
 * fully transparent and then draw the outline with the inherited paintOutline.
 */
package com.inet.report.chart.painter;

import com.inet.report.chart.jfree.plot.SectionPlot;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;

public class GradientSectionPainter extends SectionPainter {

    /**
     * Picks the arc gradient's start point: the arc center when true, the arc's start point when
     * false.
     */
    private boolean fromCenter;

    public GradientSectionPainter( boolean fromCenter ) {
        this.fromCenter = fromCenter;
    }

    @Override
    public void paintArcSection( Graphics2D g2, SectionPlot sectionPlot, Comparable key, Arc2D.Double arc ) {
        // Uses the arc both as the filled shape and as the gradient reference, unselected.
        paintArcSection( g2, sectionPlot, key, arc, arc, false );
    }

    @Override
    public void paintSection( Graphics2D g2, SectionPlot sectionPlot, Comparable key, Shape shape, boolean selected ) {
        // A Color section paint is turned into a gradient of its brighter and darker shades.
        Paint itemPaint = sectionPlot.lookupSectionPaint( key, true );
        Paint gp = itemPaint;

        if( itemPaint instanceof Color ) {
            // Only the two colors of this paint are read later; its 0,0 to 10,10 points never
            // reach the graphics.
            gp = new GradientPaint( 0, 0, ( (Color)itemPaint ).brighter(), 10, 10, ( (Color)itemPaint ).darker() );
        }

        // gp is never a plain Color here, so this fallback is not taken.
        if( (Object)gp instanceof Color ) {
            // Fallback use the parents implementation
            super.paintSection( g2, sectionPlot, key, shape, selected );
            return;
        }

        Color color1, color2;
        if( gp instanceof GradientPaint ) {
            GradientPaint gradientPaint = (GradientPaint)gp;
            color1 = (Color)gradientPaint.getColor1();
            color2 = (Color)gradientPaint.getColor2();
        } else {
            // Any other paint type, such as a texture, is replaced by these blue shades.
            color1 = Color.BLUE;
            color2 = Color.BLUE.brighter();
        }

        if( color1.getAlpha() == 0 ) {
            // Don't paint fully transparent sections
            return;
        }
        Paint itemPaintDirection = color1;
        // Selected sections get a solid fill of color1, which is the brighter shade for a Color
        // paint.
        if( !selected ) {
            Rectangle2D bounds2d = shape.getBounds2D();
            // Both points share minY, so the gradient runs horizontally. For bounds spanning x 10
            // to 50, color2 sits at x=10 and color1 at x=50.
            itemPaintDirection = new GradientPaint( (float)bounds2d.getMinX(), (float)bounds2d.getMinY(), color2, (float)bounds2d.getMaxX(), (float)bounds2d.getMinY(), color1 );
        }
        g2.setPaint( itemPaintDirection );
        g2.fill( shape );
        paintOutline( g2, sectionPlot, shape, key );
    }

    @Override
    public void paintArcSection( Graphics2D g2, SectionPlot sectionPlot, Comparable key, Shape shape, Arc2D.Double arc,
                                 boolean selected ) {

        Paint itemPaint = sectionPlot.lookupSectionPaint( key, true );
        Paint gp = itemPaint;

        if( itemPaint instanceof Color ) {
            gp = new GradientPaint( 0, 0, ( (Color)itemPaint ).brighter(), 10, 10, ( (Color)itemPaint ).darker() );
        }

        if( (Object)gp instanceof Color ) {
            // Fallback use the parents implementation
            super.paintArcSection( g2, sectionPlot, key, shape, arc, selected );
            return;
        }

        Color color1, color2;
        if( gp instanceof GradientPaint ) {
            GradientPaint gradientPaint = (GradientPaint)gp;
            color1 = (Color)gradientPaint.getColor1();
            color2 = (Color)gradientPaint.getColor2();
        } else {
            color1 = Color.BLUE;
            color2 = Color.BLUE.brighter();
        }

        if( color1.getAlpha() == 0 ) {
            // Don't paint fully transparent sections
            return;
        }

        double xStart;
        double yStart;
        double xEnd;
        double yEnd;
        // The selected flag plays no part on this path, so arcs get the same gradient either way.
        if( fromCenter ) {
            xStart = arc.getCenterX();
            yStart = arc.getCenterY();
            xEnd = arc.getEndPoint().getX();
            yEnd = arc.getEndPoint().getY();
        } else {
            xStart = arc.getStartPoint().getX();
            yStart = arc.getStartPoint().getY();
            xEnd = arc.getEndPoint().getX();
            yEnd = arc.getEndPoint().getY();
        }
        // Color1 is placed at the chosen start point and color2 at the arc's end point.
        g2.setPaint( new GradientPaint( (float)xStart, (float)yStart, color1, (float)xEnd, (float)yEnd, color2 ) );
        g2.fill( shape );
        paintOutline( g2, sectionPlot, shape, key );
    }

}
