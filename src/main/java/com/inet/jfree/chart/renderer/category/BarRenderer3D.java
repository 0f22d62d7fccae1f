package com.inet.jfree.chart.renderer.category;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.plot.CategoryPlot;

/**
 * A 3D bar renderer whose left wall and bottom wall can have their own paints, so each wall can take the color of
 * the axis it stands at. A wall without its own paint keeps the wall paint.
 */
public class BarRenderer3D extends org.jfree.chart.renderer.category.BarRenderer3D {

    private Paint leftWallPaint;

    private Paint bottomWallPaint;

    /**
     * Sets the paint of the left wall.
     *
     * @param paint the paint, null for the wall paint
     */
    public void setLeftWallPaint(Paint paint) {
        this.leftWallPaint = paint;
        fireChangeEvent();
    }

    /**
     * Sets the paint of the bottom wall.
     *
     * @param paint the paint, null for the wall paint
     */
    public void setBottomWallPaint(Paint paint) {
        this.bottomWallPaint = paint;
        fireChangeEvent();
    }

    /**
     * Draws the background and the walls, then paints the left and the bottom wall again with their own paints,
     * over the plot background as the walls are painted.
     */
    @Override
    public void drawBackground(Graphics2D g2, CategoryPlot plot, Rectangle2D dataArea) {
        super.drawBackground(g2, plot, dataArea);
        float x0 = (float) dataArea.getX();
        float x1 = x0 + (float) Math.abs(getXOffset());
        float x3 = (float) dataArea.getMaxX();
        float x2 = x3 - (float) Math.abs(getXOffset());
        float y0 = (float) dataArea.getMaxY();
        float y1 = y0 - (float) Math.abs(getYOffset());
        float y3 = (float) dataArea.getMinY();
        float y2 = y3 + (float) Math.abs(getYOffset());
        if(leftWallPaint != null) {
            paintWall(g2, plot, quad(x0, y0, x0, y2, x1, y3, x1, y1), leftWallPaint);
        }
        if(bottomWallPaint != null) {
            paintWall(g2, plot, quad(x0, y0, x1, y1, x3, y1, x2, y0), bottomWallPaint);
        }
    }

    private static void paintWall(Graphics2D g2, CategoryPlot plot, GeneralPath wall, Paint paint) {
        Composite saved = g2.getComposite();
        if(plot.getBackgroundPaint() != null) {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, plot.getBackgroundAlpha()));
            g2.setPaint(plot.getBackgroundPaint());
            g2.fill(wall);
        }
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, plot.getForegroundAlpha()));
        g2.setPaint(paint);
        g2.fill(wall);
        g2.setComposite(saved);
    }

    private static GeneralPath quad(float xa, float ya, float xb, float yb, float xc, float yc, float xd, float yd) {
        GeneralPath path = new GeneralPath();
        path.moveTo(xa, ya);
        path.lineTo(xb, yb);
        path.lineTo(xc, yc);
        path.lineTo(xd, yd);
        path.closePath();
        return path;
    }
}
