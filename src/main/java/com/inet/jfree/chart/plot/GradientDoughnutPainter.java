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
 * Fills the faces of the sections of a 3D doughnut with a gradient that runs along the arc of the
 * section, from its start point to its end point. The flat side faces, which have no arc, take the
 * darker solid end color.
 */
public class GradientDoughnutPainter extends StandardDoughnutPainter {

    @Override
    public void paintSection(Graphics2D g2, PiePlot plot, Comparable key, Shape shape, Face face, Point2D p1, Point2D p2) {
        Paint paint = getPaint(plot, key);
        Color c0;
        Color c1;
        if(paint instanceof GradientPaint) {
            c0 = ((GradientPaint) paint).getColor1();
            c1 = ((GradientPaint) paint).getColor2();
        } else if(paint instanceof Color) {
            c0 = ((Color) paint).brighter();
            c1 = (Color) paint;
        } else {
            super.paintSection(g2, plot, key, shape, face, p1, p2);
            return;
        }
        if(face != Face.Top) {
            c0 = c0.darker();
            c1 = c1.darker();
        }
        if(p1 == null || p2 == null || p1.equals(p2)) {
            g2.setPaint(c1);
        } else {
            g2.setPaint(new GradientPaint(p1, c0, p2, c1));
        }
        g2.fill(shape);
    }
}
