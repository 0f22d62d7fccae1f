package com.inet.report.chart.jfree.plot;

import org.jfree.chart.plot.PiePlot;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;

/**
 * Draws pie sections with gradient paint on 2D.
 */
public class GradientPieSectionRenderer extends PieSectionRenderer
{
    /**
     * Draws a section of a pie on 2D.
     *
     * @param g2
     *            the graphics device.
     * @param plot
     *            the plot that owns this renderer.
     * @param key
     *            the series key.
     * @param section
     *            the section shape.
     * @param arc
     *            the arc shape (to the center of the base).
     * @param face
     *            the face to draw.
     */
    @Override
    public void drawSection( Graphics2D g2, PiePlot plot, Comparable key, Shape section, Arc2D arc,
            SectionFace face )
    {
        // The section paint is looked up for the key; it may be a color or any other paint.
        final Paint lookupPaint = plot.lookupSectionPaint( key, true );
        Paint surfacePaint = null;
        // A lookup color becomes a gradient of a brighter and a darker shade; any other
        // paint is used as it is.
        Paint objectpaintFit = lookupPaint instanceof Color ? new GradientPaint( 0.0f, 0.0f, ( (Color)lookupPaint ).brighter(), 10.0f, 10.0f,
                ( (Color)lookupPaint ).darker() ) : lookupPaint;

        if( objectpaintFit instanceof Color )
        {
            // plain colors are drawn by the base renderer
            super.drawSection( g2, plot, key, section, arc, face );
            return;
        }
        Color color1 = null;
        Color color2 = null;
        if( objectpaintFit instanceof GradientPaint )
        {
            color1 = ( (GradientPaint)objectpaintFit ).getColor1();
            color2 = ( (GradientPaint)objectpaintFit ).getColor2();
        }
        else
        {
            color1 = Color.BLUE;
            color2 = Color.BLUE.brighter();
        }

        // Sections whose first color is fully transparent are not drawn at all.
        if( color1.getAlpha() == 0 )
            return;

        // Only these faces get a horizontal gradient across the section bounds, running from
        // color2 on the left to color1 on the right; other faces are filled with color1 only.
        if( face.equals( SectionFace.Top ) || face.equals( SectionFace.Bottom ) || face.equals( SectionFace.Front )
                || face.equals( SectionFace.Back ) )
        {
            Rectangle2D bounds = section.getBounds2D();
            surfacePaint = new GradientPaint( (float)bounds.getMinX(), (float)bounds.getMinY(), color2,
                    (float)bounds.getMaxX(), (float)bounds.getMinY(), color1 );
        }
        else
        {
            surfacePaint = color1;
        }

        g2.setPaint( surfacePaint );
        g2.fill( section );
    }

}
