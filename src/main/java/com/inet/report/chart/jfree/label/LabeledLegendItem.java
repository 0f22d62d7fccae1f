package com.inet.report.chart.jfree.label;

import org.jfree.chart.LegendItem;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.List;

/**
 * A legend item of one graph item consisting of several labels.
 * 
 * @see PieLabelGenerators
 */
public final class LabeledLegendItem extends LegendItem {
	
	/**
	 * An arraylist of strings created with
	 * {@link PieLabelGenerators#generateLabels(org.jfree.data.general.PieDataset, Comparable)} 
	 */
    private List labels;
    
	/**
	 * Constructs a new element for the legend.
	 * @param labels A list of strings, the first one is the label
	 * @param group The description
	 * @param groupTT A list of strings, the first one is the tooltip
	 * @param toolTipText The URL text
	 * @param shapeVisible Determines whether the shape is visible
	 * @param shape	The shape
	 * @param shapeFilled Determines whether the shape is filled
	 * @param fillPaint The fill paint
	 * @param shapeOutlineVisible Determines whether the outline of the shape is drawn
	 * @param outlinePaint The outline paint
	 * @param outlineStroke The stroke for the shape' outline
	 * @param lineVisible Determines whether the line is drawn
	 * @param line The line
	 * @param lineStroke The line's stroke
	 * @param linePaint The line's paint
	 */
	public LabeledLegendItem(List labels, String group, 
			List groupTT, String toolTipText, boolean shapeVisible, Shape shape, 
			boolean shapeFilled, Paint fillPaint, 
			boolean shapeOutlineVisible, Paint outlinePaint,
			Stroke outlineStroke, boolean lineVisible, Shape line, 
			Stroke lineStroke, Paint linePaint) {
		// Both lists must be non-empty; their first entries become the plain label and tooltip
		// used by the superclass.
		super((String) labels.get(0), group, (String) groupTT.get(0), toolTipText, shapeVisible,
				shape, shapeFilled, fillPaint, shapeOutlineVisible,
				outlinePaint, outlineStroke, lineVisible, line,
				lineStroke, linePaint);
		// The list is stored as given, not copied, so later changes to it show in the legend.
		this.labels = labels;
	}
	
	/**
	 * Returns a list of strings, all the labels for this item. 
	 */
	public final List getLabels() {
		return this.labels;
	}
}
