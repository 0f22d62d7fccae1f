package com.inet.jfree.chart.labels;

import java.text.DateFormat;
import java.text.NumberFormat;

import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.data.xy.XYDataset;

/**
 * An XY item label generator that shows the group name of an item in place of its x value: the
 * pattern argument {1} is the group name where one is recorded for the item, else the formatted x
 * value. {0} is the series key and {2} the formatted y value.
 */
public class GroupNameLabelGenerator extends StandardXYItemLabelGenerator {

    private GroupNameValuesContainer groupNameValues;

    /**
     * Creates a generator for numeric x values.
     *
     * @param formatString the label pattern
     * @param xFormat the format of the x values
     * @param yFormat the format of the y values
     */
    public GroupNameLabelGenerator(String formatString, NumberFormat xFormat, NumberFormat yFormat) {
        super(formatString, xFormat, yFormat);
    }

    /**
     * Creates a generator for date x values.
     *
     * @param formatString the label pattern
     * @param xFormat the format of the x values
     * @param yFormat the format of the y values
     */
    public GroupNameLabelGenerator(String formatString, DateFormat xFormat, NumberFormat yFormat) {
        super(formatString, xFormat, yFormat);
    }

    /**
     * Sets the group names to show.
     *
     * @param groupNameValues the group names by series and item, null to show the x values
     */
    public void setGroupNameValues(GroupNameValuesContainer groupNameValues) {
        this.groupNameValues = groupNameValues;
    }

    @Override
    protected Object[] createItemArray(XYDataset dataset, int series, int item) {
        Object[] result = super.createItemArray(dataset, series, item);
        if(groupNameValues != null) {
            String name = groupNameValues.getGroupName(series, item);
            if(name != null) {
                result[1] = name;
            }
        }
        return result;
    }
}
