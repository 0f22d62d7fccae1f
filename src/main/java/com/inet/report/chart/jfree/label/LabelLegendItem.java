/*
 * A legend item that keeps a whole list of labels while the JFreeChart base receives only the
 * first label and the first tooltip. getLabels returns the stored list itself, not a copy.
 */
package com.inet.report.chart.jfree.label;

import org.jfree.chart.LegendItem;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.List;

public class LabelLegendItem extends LegendItem
{
    private List labels;

    public LabelLegendItem(List labels, String description, List toolTipText, String urlText, boolean shapeVisible, Shape shape, boolean shapeFilled, Paint fillPaint, boolean shapeOutlineVisible, Paint outlinePaint, Stroke outlineStroke, boolean lineVisible,
                           Shape line, Stroke lineStroke, Paint linePaint)
    {
        // Both lists must be non-null and hold a String at index 0, or construction throws.
        super((String)labels.get(0), description, (String)toolTipText.get(0), urlText, shapeVisible, shape, shapeFilled, fillPaint, shapeOutlineVisible, outlinePaint, outlineStroke, lineVisible, line, lineStroke, linePaint);
        this.labels = labels;
    }

    public List getLabels()
    {
        return this.labels;
    }
}
