package com.inet.jfree.chart;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;

/**
 * The chart colors with the gradient paints of the gradient charts.
 */
public class ChartColor extends org.jfree.chart.ChartColor {

    private ChartColor() {
        super(0, 0, 0);
    }

    /**
     * Returns for each color a gradient from the brighter to the darker shade of the color, in the same order. The
     * gradient painters take the two colors of the gradient and lay them over the bounds of the item.
     *
     * @param colors the colors
     * @return the gradient paints, one for each color
     */
    public static Paint[] makeBrighterDarkerGradient(Color[] colors) {
        Paint[] result = new Paint[colors.length];
        for(int i = 0; i < colors.length; i++) {
            Color color = colors[i];
            result[i] = new GradientPaint(0f, 0f, color.brighter(), 0f, 1f, color.darker());
        }
        return result;
    }
}
