package com.inet.report.chart.jfree.label;

import org.jfree.chart.LegendItem;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.List;

/**
 * Legend item carrying several labels; AlignedLegendTitle lays them out side by side instead of
 * the single label.
 */
public class MultiLabelLegendItem extends LegendItem
{

    private List labels;

    /**
     * The first entries of the label and tool tip lists are used as the label and tool tip of the item.
     */
    public MultiLabelLegendItem( List itemLabels, String itemDescription, List toolTipTextList, String urlText,
                                boolean shapeVisible, Shape itemShape, boolean shapeFilled, Paint fillPaint,
                                boolean shapeOutlineVisible, Paint outlinePaint, Stroke outlineStroke,
                                boolean lineVisible, Shape line, Stroke lineStroke, Paint linePaint )
    {
        // Both lists must hold at least one entry, otherwise get(0) throws.
        super( (String)itemLabels.get( 0 ), itemDescription, (String)toolTipTextList.get( 0 ), urlText, shapeVisible,
               itemShape, shapeFilled, fillPaint, shapeOutlineVisible, outlinePaint, outlineStroke, lineVisible, line,
               lineStroke, linePaint );

        // The list is stored as passed, so later changes by the caller show up in the legend.
        labels = itemLabels;
    }

    /**
     * @return the {@link #labels}.
     */
    public List getLabels()
    {
        return labels;
    }
}
