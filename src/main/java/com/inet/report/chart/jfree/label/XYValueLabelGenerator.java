/*
 * Builds XY item labels from three slots: the series key, the x value and the y value. The x slot
 * comes from a LabelRegistry once setLabelTable has supplied one; otherwise it uses the date or
 * number format chosen by the constructor. The y value is formatted with the number format. The
 * base class fills its pattern from the returned array.
 */
package com.inet.report.chart.jfree.label;

import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.data.xy.XYDataset;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

public class XYValueLabelGenerator extends StandardXYItemLabelGenerator
{
    private NumberFormat xNumberFormat;
    private DateFormat xDateFormat;
    private NumberFormat yNumberFormat;
    private LabelRegistry labelTable;

    public XYValueLabelGenerator(String label, NumberFormat xLabel, NumberFormat yLabel)
    {
        super(label, xLabel, yLabel);

        this.xNumberFormat = xLabel;
        this.yNumberFormat = yLabel;
    }

    public XYValueLabelGenerator(String label, DateFormat xLabel, NumberFormat yLabel)
    {
        super(label, xLabel, yLabel);

        this.xDateFormat = xLabel;
        this.yNumberFormat = yLabel;
    }

    @Override
    protected Object[] createItemArray(XYDataset dataset, int series, int item)
    {
        Object[] result = new Object[3];
        result[0] = dataset.getSeriesKey(series).toString();

        // With a registry, x is not read at all, and an unregistered series and item pair shows as
        // an empty label.
        if (this.labelTable != null)
        {
            result[1] = this.labelTable.getLabel(series, item);
        }
        else
        {
            double x = dataset.getXValue(series, item);
            if (this.xDateFormat != null)
            {
                // The x double is truncated to whole milliseconds: 1500.9 becomes new Date(1500).
                result[1] = this.xDateFormat.format(new Date((long)x));
            }
            else
            {
                result[1] = this.xNumberFormat.format(x);
            }
        }

        double y = dataset.getYValue(series, item);
        // A NaN y counts as missing only when getY is also null; then the literal text null is
        // shown, while a stored NaN is still formatted.
        if ((Double.isNaN(y)) && (dataset.getY(series, item) == null))
        {
            result[2] = "null";
        }
        else
        {
            result[2] = this.yNumberFormat.format(y);
        }

        return result;
    }

    public void setLabelTable(LabelRegistry labelTable)
    {
        this.labelTable = labelTable;
    }
}
