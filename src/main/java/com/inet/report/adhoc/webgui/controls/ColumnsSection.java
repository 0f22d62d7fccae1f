package com.inet.report.adhoc.webgui.controls;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class for defining which column field
 * has which properties.
 */
@JsonData
public class ColumnsSection extends ConditionalLocalizedKey {

    public enum ColumnOption {
        Sorting,
        Summary,
        Optional_Summary,
        Number_Summary,
        Value_Formats,
        Time_Periods,

    }

    private enum SummaryMode {
        Mandatory,
        Optional,
        None;
    }

    private int maxColumns;

    private boolean sorting;

    private SummaryMode summary = SummaryMode.None;

    private boolean onlyNumberSummaries = false;

    private boolean valuesFormatable = false;

    private boolean allowsTimePeriods = false;

    /**
     * Creates a section with the given label
     *
     * @param key the key to use
     * @param label the section label
     * @param maxColumns the max number of columns that can be placed in this section
     * @param extras additional characteristics of the section
     */
    public ColumnsSection( @Nonnull String key, @Nullable String label, int maxColumns, ColumnOption ...extras )
    {
        super(key, label);
        this.maxColumns = maxColumns;
        // Passing a null array is tolerated and leaves all defaults in place.
        if (extras != null) {
            for (ColumnOption extra: extras) {
                switch (extra) {
                case Sorting:
                    this.sorting = true;
                    break;
                case Summary:
                    // When several summary extras are given, the last one in the array wins.
                    this.summary = SummaryMode.Mandatory;
                    break;
                case Optional_Summary:
                    this.summary = SummaryMode.Optional;
                    break;
                case Number_Summary:
                    // Number_Summary also makes the summary mandatory, so it overrides an earlier
                    // Optional_Summary.
                    this.summary = SummaryMode.Mandatory;
                    this.onlyNumberSummaries = true;
                    break;
                case Value_Formats:
                    this.valuesFormatable = true;
                    break;
                case Time_Periods:
                    this.allowsTimePeriods = true;
                    break;
                }
            }
        }
    }

}
