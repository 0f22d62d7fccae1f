package com.inet.report.chart;

import com.inet.jfree.chart.ChartColor;
import com.inet.report.chart.plot.AbstractPlot;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A simpler list of Paint objects.
 */
public class IndexedPaintList
{
    private ArrayList<Comparable<Object>> indices = new ArrayList<>();
    private ArrayList<Paint> paints = new ArrayList<>();
    
    /**
     * Creates a new list
     */
    public IndexedPaintList()
    {
    }
    
    /**
     * add a paint to the list.
     * @param in the index of the paint.
     * @param paint the paint
     */
    public void addPaint(Comparable<Object> in, Color paint)
    {
        if(indices.contains(in))
        {
            throw new IllegalArgumentException("The index already in the list.");
        }
        indices.add(in);
        // The indices are kept sorted, and each paint is inserted at its index's sorted position,
        // so both lists stay aligned.
        Collections.sort(indices);
        paints.add(indices.indexOf(in), paint);

    }

    /**
     *  Indicates if the list has the paint with the index
     * @param index the index
     * @return true, if the paint contained in the list.
     */
    public boolean contains(int index)
    {
        // Checks only the list size, not whether a paint was added under that index value.
        return indices.size() > index;
    }
    
    /**
     * Returns the paint for a given index.
     *
     * @param index  the index.
     *
     * @return The paint (possibly <code>null</code>).
     */
    public Paint getPaint(int index)
    {
        if (!contains(index))
        {
            throw new IllegalArgumentException("Object with index "
                    + index + " not found.");
        }
        return paints.get(index);
    }
    
    /**
     * Applys a gradient on the Paints in the list.
     * @param gradientType the gradient type.
     */
    public void applyGradient(AbstractPlot.GradientSetting gradientType)
    {
        // The cast works only because addPaint accepts Color alone; gradientType is not used, and
        // every paint is replaced by its gradient.
        Paint[] gradient = ChartColor.makeBrighterDarkerGradient(paints.toArray(new Color[paints.size()]));
        paints = new ArrayList<>(gradient.length);
        Collections.addAll(paints, gradient);
    }
}
