/*
 * Holds colors keyed by comparable values, kept in ascending key order, so get returns the color
 * at a sorted position rather than looking it up by key.
 */
package com.inet.report.chart;

import com.inet.jfree.chart.ChartColor;
import com.inet.report.chart.plot.AbstractPlot;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Collections;

public class ColorFormulaList {

    private ArrayList<Comparable<Object>> indexes = new ArrayList<Comparable<Object>>();
    private ArrayList<Paint> colors = new ArrayList<Paint>();

    public void add(Comparable<Object> key, Color formula) {
        if (indexes.contains(key)) {
            throw new IllegalArgumentException("The index already in the list.");
        }

        indexes.add(key);
        Collections.sort(indexes);
        // After sorting, the new key's position is where its color is inserted, which keeps both
        // lists aligned; e.g. adding key 5 then key 2 gives keys [2, 5] and colors [c2, c5].
        colors.add(indexes.indexOf(key), formula);
    }

    public boolean contains(int index) {
        return indexes.size() > index;
    }

    public Paint get(int index) {
        if (!contains(index)) {
            throw new IllegalArgumentException("Object with index " + index + " not found.");
        }
        return colors.get(index);
    }
    
    /**
     * create a color gradient for the color formula list
     * @param gradientSetting the settings for the gradient
     */
    public void applyGradientSettings(AbstractPlot.GradientSetting gradientSetting){
        // Replaces the stored colors with the paints that ChartColor builds from them.
        Paint[] temp = ChartColor.makeBrighterDarkerGradient(colors.toArray(new Color[colors.size()]));
        colors = new ArrayList<Paint>(temp.length);
        Collections.addAll(colors, temp);
    }
}
