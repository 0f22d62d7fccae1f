package com.inet.report.chart.painter;

import com.inet.report.chart.jfree.plot.SectionPlot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Arc2D;

/**
 * Paints the sections of a plot in their plain colors. Subclasses may paint the sections differently.
 */
public class SectionPainter {

    /**
     * Paint a non arc shape.
     *
     * @param g2 the graphics target
     * @param sectionPlot the main plot
     * @param key the section/series key
     * @param shape the shape to paint
     * @param selected true if the shape is selected/enlarged
     */
    public void paintSection( Graphics2D g2, SectionPlot sectionPlot, Comparable key, Shape shape, boolean selected ) {
        // Only Color paints are supported; any other Paint makes painting fail with
        // IllegalStateException.
        Paint itemPaint = sectionPlot.lookupSectionPaint( key, true );

        if( itemPaint instanceof Color ) {
            Color color = (Color)itemPaint;
            // Selected sections are shown darker to mark them.
            if( selected ) {
                itemPaint = color.darker();
            }
        } else {
            throw new IllegalStateException( "Item paint is not a color: " + itemPaint );
        }

        g2.setPaint( itemPaint );
        g2.fill( shape );
        paintOutline( g2, sectionPlot, shape, key );
    }

    /**
     * Outline is drawn only when outlines are enabled and both paint and stroke are defined for
     * the key; it is drawn after the fill so it stays on top.
     */
    protected void paintOutline( Graphics2D g2, SectionPlot sectionPlot, Shape shape, Comparable key ) {
        if( sectionPlot.getSectionOutlinesVisible() ) {
            Paint outlinePaint = sectionPlot.lookupSectionOutlinePaint( key );
            Stroke outlineStroke = sectionPlot.lookupSectionOutlineStroke( key );
            if( outlinePaint != null && outlineStroke != null ) {
                g2.setPaint( outlinePaint );
                g2.setStroke( outlineStroke );
                g2.draw( shape );
            }
        }
    }

    /**
     * Paint a arc shape.
     *
     * @param g2 the graphics target
     * @param sectionPlot the main plot
     * @param key the section/series key
     * @param arc the shape to paint
     */
    public void paintArcSection( Graphics2D g2, SectionPlot sectionPlot, Comparable key, Arc2D.Double arc ) {
        paintSection( g2, sectionPlot, key, arc, false );
    }

    /**
     * Paint a arc shape.
     *
     * @param g2 the graphics target
     * @param sectionPlot the main plot
     * @param key the section/series key
     * @param shape to creted from the arc with the current radius
     * @param arc the original arc with 100% radius
     * @param selected true if the shape is selected/enlarged
     */
    public void paintArcSection( Graphics2D g2, SectionPlot sectionPlot, Comparable key, Shape shape, Arc2D.Double arc,
                                 boolean selected ) {
        // The selected flag and the full arc are ignored here, so the base painter never darkens
        // arc sections.
        paintSection( g2, sectionPlot, key, shape, false );
    }
}
