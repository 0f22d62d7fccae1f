package com.inet.report.adhoc.server.renderer.chart;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * How the records are grouped for a chart. The name is stored in the component properties and is part of the key of the
 * localized label ("groupingType." + name).
 */
public enum GroupingType
{
    /** The values are summarized per group of one category. */
    oneGroup,
    /** The values are summarized per group of a category and a second category (series). */
    twoGroups,
    /** Every record is one data point. */
    forEachRecord,
    /** The values are summarized over all records. */
    forAllRecords;

    /**
     * Returns the groupings that the given chart type supports, in the order they are offered.
     * @param type the chart type
     * @return the supported groupings
     */
    @Nonnull
    public static List<@Nonnull GroupingType> getGroupingTypes( @Nonnull ChartType type )
    {
        switch( type )
        {
            case bar:
            case line:
            case radar:
                return List.of( oneGroup, twoGroups, forEachRecord );
            case doughnut:
            case pie:
                return List.of( oneGroup, forEachRecord, forAllRecords );
            default: // bubble, scatter
                return List.of( oneGroup, forEachRecord );
        }
    }

    /**
     * Returns the groupings that are valid for the given chart type.
     * @param type the chart type
     * @return the valid groupings
     */
    @Nonnull
    public static List<@Nonnull GroupingType> getAllowedTypes( @Nonnull ChartType type )
    {
        return getGroupingTypes( type );
    }
}
