package com.inet.jfree.chart.renderer;

import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PolarPlot;
import org.jfree.chart.renderer.DefaultPolarItemRenderer;
import org.jfree.data.xy.XYDataset;

/**
 * A polar renderer for stacked series: a filled series covers only the band between its own
 * outline and the outline of the series below it, so the series show as rings around each other.
 */
public class StackedPolarItemRenderer extends DefaultPolarItemRenderer {

    /** Fill flag for all series; null leaves it to the flags per series. */
    private Boolean allSeriesFilled;

    /**
     * Sets whether all series are filled and redraws.
     *
     * @param filled the flag for all series, null to use the flags per series
     */
    public void setAllSeriesFilled(Boolean filled) {
        this.allSeriesFilled = filled;
        fireChangeEvent();
    }

    /**
     * Returns the fill flag for all series.
     *
     * @return the flag, or null if the flags per series apply
     */
    public Boolean getAllSeriesFilled() {
        return allSeriesFilled;
    }

    @Override
    public boolean isSeriesFilled(int series) {
        if(allSeriesFilled != null) {
            return allSeriesFilled.booleanValue();
        }
        return super.isSeriesFilled(series);
    }

    /**
     * Draws a series; a filled series after the first is filled only outside of the series below
     * it and gets the outline of its own polygon.
     */
    @Override
    public void drawSeries(Graphics2D g2, Rectangle2D dataArea, PlotRenderingInfo info, PolarPlot plot, XYDataset dataset, int seriesIndex) {
        if(seriesIndex == 0 || !isSeriesFilled(seriesIndex) || dataset.getItemCount(seriesIndex) == 0) {
            super.drawSeries(g2, dataArea, info, plot, dataset, seriesIndex);
            return;
        }
        Polygon outer = createPolygon(dataArea, plot, dataset, seriesIndex);
        Area band = new Area(outer);
        band.subtract(new Area(createPolygon(dataArea, plot, dataset, seriesIndex - 1)));
        Paint paint = getUseFillPaint() ? lookupSeriesFillPaint(seriesIndex) : lookupSeriesPaint(seriesIndex);
        Composite saved = g2.getComposite();
        g2.setComposite(getFillComposite());
        g2.setPaint(paint);
        g2.fill(band);
        g2.setComposite(saved);
        if(getDrawOutlineWhenFilled()) {
            g2.setPaint(lookupSeriesOutlinePaint(seriesIndex));
            g2.setStroke(lookupSeriesStroke(seriesIndex));
            g2.draw(outer);
        }
    }

    /**
     * Creates the closed polygon through the points of a series.
     */
    private static Polygon createPolygon(Rectangle2D dataArea, PolarPlot plot, XYDataset dataset, int series) {
        Polygon polygon = new Polygon();
        for(int item = 0; item < dataset.getItemCount(series); item++) {
            double theta = dataset.getXValue(series, item);
            double radius = dataset.getYValue(series, item);
            if(Double.isNaN(theta) || Double.isNaN(radius)) {
                continue;
            }
            Point p = plot.translateValueThetaRadiusToJava2D(theta, radius, dataArea);
            polygon.addPoint(p.x, p.y);
        }
        return polygon;
    }
}
