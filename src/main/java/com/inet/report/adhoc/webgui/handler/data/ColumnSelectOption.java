package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.SortOrder;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;

@JsonData
public class ColumnSelectOption extends SelectOption
{

    /** the sort order. */
    private SortOrder sorting = SortOrder.ASCENDING;

    /** The summary operation for the column. */
    private SummaryOperation summaryOperation;

    /** the format of values for formulas */
    private AbstractFormatableColumn.ValueFormat valueFormat = AbstractFormatableColumn.ValueFormat.UNFORMATTED;

    /** The time period used for grouping. Only available for columns of type date, time, dateTime. */
    private GroupData.TimePeriod timePeriod;

    /** the data type */
    private int dataType;

    /** customized alias name */
    private String displayAlias;

    /**
     * for serialization
     */
    @SuppressWarnings("unused")
    private ColumnSelectOption()
    {
    }

    /**
     * Creates a new instance.
     *
     * @param columnName the column to reference
     * @param displayName the name used in the report for the output
     * @param dataType the data type of the column
     * @param valueFormat the format of values used for formula
     */
    public ColumnSelectOption(String columnName,
                              String displayName,
                              int dataType,
                              AbstractFormatableColumn.ValueFormat valueFormat)
    {
        super(columnName, displayName, "" + dataType);
        this.dataType = dataType;
        this.valueFormat = valueFormat;
    }

    /**
     * Creates a new instance.
     *
     * @param columnName the column to reference
     * @param displayName the name used in the report for the output
     * @param customDisplayName The custom name that the user uses to display without changing the name of the output keys
     * @param dataType the data type of the column
     * @param valueFormat the format of values used for formula
     * @param timePeriod The interval used for date-related grouping.
     */
    public ColumnSelectOption(String columnName,
                              String displayName,
                              String customDisplayName,
                              int dataType,
                              AbstractFormatableColumn.ValueFormat valueFormat,
                              GroupData.TimePeriod timePeriod)
    {
        super(columnName, displayName, "" + dataType);
        this.dataType = dataType;
        this.displayAlias = customDisplayName;
        this.valueFormat = valueFormat;
        this.timePeriod = timePeriod;
    }

    /**
     * Get the default value format for the given data type.
     *
     * @param dataType the data type
     * @return the default valueFormat
     */
    public static AbstractFormatableColumn.ValueFormat getDefaultValueFormatForDataType(int dataType)
    {
        AbstractFormatableColumn.ValueFormat defaultFormat;
        switch (dataType)
        {
            case 6:
                defaultFormat = AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_FRACTIONAL;
                break;
            case 7:
                defaultFormat = AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_CURRENCY;
                break;
            case 9:
                defaultFormat = AbstractFormatableColumn.ValueFormat.DATE_FORMAT_MEDIUM;
                break;
            case 10:
                defaultFormat = AbstractFormatableColumn.ValueFormat.TIME_FORMAT_MEDIUM;
                break;
            case 15:
                defaultFormat = AbstractFormatableColumn.ValueFormat.DATETIME_FORMAT_MEDIUM;
                break;
            default:
                defaultFormat = AbstractFormatableColumn.ValueFormat.UNFORMATTED;
                break;
        }
        return defaultFormat;
    }

    /**
     * Getter of the custom display name
     * 
     * @return the custom display name
     */
    public String getDisplayAlias()
    {
        return displayAlias;
    }

    /**
     * @return the dataType
     */
    public int getDataType()
    {
        return dataType;
    }

    /**
     * @param dataType the dataType to set
     */
    public void setDataType(int dataType)
    {
        this.dataType = dataType;
    }

    /**
     * @return the sorting
     */
    public SortOrder getSorting()
    {
        return sorting;
    }

    /**
     * @param sorting the sorting to set
     */
    public void setSorting(SortOrder sorting)
    {
        this.sorting = sorting;
    }

    /**
     * @return the summaryOperation
     */
    public SummaryOperation getSummaryOperation()
    {
        return summaryOperation;
    }

    /**
     * @param summaryOperation the summaryOperation to set
     */
    public void setSummaryOperation(SummaryOperation summaryOperation)
    {
        this.summaryOperation = summaryOperation;
    }

    /**
     * @return the valueFormat
     */
    public AbstractFormatableColumn.ValueFormat getValueFormat()
    {
        return valueFormat;
    }

    /**
     * Get the time period used for grouping. Only available for columns of type date, time, dateTime.
     * 
     * @return the time period or null, if no period is used.
     */
    public GroupData.TimePeriod getTimePeriod()
    {
        return timePeriod;
    }
}
