package com.inet.jfree.chart.plot;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A painter that fills pie sections with a radial gradient: the first color at the center of the
 * pie, the second at its rim.
 */
public class GradientPiePainter {

    /**
     * Creates the fill of a section. A gradient paint gives its two colors; a plain color runs
     * from a brighter tone at the center to the color itself at the rim. Other paints are kept.
     *
     * @param sectionPaint the paint of the section
     * @param pieArea the area of the whole pie
     * @return the paint to fill the section with
     */
    public Paint getSectionPaint(Paint sectionPaint, Rectangle2D pieArea) {
        Color c0;
        Color c1;
        if(sectionPaint instanceof GradientPaint) {
            GradientPaint gp = (GradientPaint) sectionPaint;
            c0 = gp.getColor1();
            c1 = gp.getColor2();
        } else if(sectionPaint instanceof Color) {
            c1 = (Color) sectionPaint;
            c0 = new Color(c1.brighter().getRed(), c1.brighter().getGreen(), c1.brighter().getBlue(), c1.getAlpha());
        } else {
            return sectionPaint;
        }
        float radius = (float) (Math.max(pieArea.getWidth(), pieArea.getHeight()) / 2);
        if(radius <= 0 || c0.equals(c1)) {
            return c1;
        }
        Point2D center = new Point2D.Double(pieArea.getCenterX(), pieArea.getCenterY());
        return new RadialGradientPaint(center, radius, new float[] { 0f, 1f }, new Color[] { c0, c1 });
    }
}
