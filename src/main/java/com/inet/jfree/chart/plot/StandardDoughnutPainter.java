package com.inet.jfree.chart.plot;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Point2D;

import org.jfree.chart.plot.PiePlot;

import com.inet.jfree.chart.renderer.category.Face;

/**
 * Fills the faces of the sections of a 3D doughnut with the section color: the top face in the
 * color itself, all other faces darker so the top stands out as the lit side.
 */
public class StandardDoughnutPainter {

    /**
     * Fills one face of a section.
     *
     * @param g2 the graphics target
     * @param plot the plot that draws the section
     * @param key the key of the section
     * @param shape the shape of the face
     * @param face which face of the section the shape is
     * @param p1 start point of the arc of the face, null for the flat side faces
     * @param p2 end point of the arc of the face, null for the flat side faces
     */
    public void paintSection(Graphics2D g2, PiePlot plot, Comparable key, Shape shape, Face face, Point2D p1, Point2D p2) {
        Paint paint = getPaint(plot, key);
        if(paint instanceof GradientPaint) {
            paint = ((GradientPaint) paint).getColor1();
        }
        if(paint instanceof Color && face != Face.Top) {
            Color color = (Color) paint;
            paint = new Color(color.darker().getRed(), color.darker().getGreen(), color.darker().getBlue(), color.getAlpha());
        }
        g2.setPaint(paint);
        g2.fill(shape);
    }

    /**
     * Returns the paint of a section: the one the plot holds for the key, else the base section
     * paint.
     *
     * @param plot the plot
     * @param key the key of the section
     * @return the paint
     */
    protected Paint getPaint(PiePlot plot, Comparable key) {
        Paint paint = plot.getSectionPaint(key);
        return paint != null ? paint : plot.getBaseSectionPaint();
    }
}
