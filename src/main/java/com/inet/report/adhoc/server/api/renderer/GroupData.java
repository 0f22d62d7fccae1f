package com.inet.report.adhoc.server.api.renderer;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data class for Groups
 */
@JsonData
public class GroupData extends AbstractFormatableColumn {

    /**
     * Option for how long the time period should be in the resulting Group.
     */
    @JsonData
    public enum TimePeriod {
        /**
         * Group by Days.
         */
        DAY,
        /**
         * Group by Weeks.
         */
        WEEK,
        /**
         * Group by Two Weeks.
         */
        TWO_WEEKS,
        /**
         * Group by Half a Month.
         */
        HALF_MONTH,
        /**
         * Group by Months.
         */
        MONTH,
        /**
         * Group by Quarters.
         */
        QUARTER,
        /**
         * Group by Halfs of a year.
         */
        HALF_YEAR,
        /**
         * Group by Years.
         */
        YEAR,
        /**
         * Group by Seconds.
         */
        SECOND,
        /**
         * Group by all Minutes.
         */
        MINUTE,
        /**
         * Group by all Hours.
         */
        HOUR,
        /**
         * Group by a.m. and p.m.
         */
        AM_PM,
        /**
         * Group by Weekdays.
         */
        WEEKDAY,
        /**
         * Group by calendar weeks.
         */
        CALENDAR_WEEK,
        /**
         * Group by the first or second half of a month.
         */
        MONTHLY_HALVES,
        /**
         * Group by month names.
         */
        MONTH_NAMES,
        /**
         * Group by the quarters of a year
         */
        QUARTER_NUMBERS,
        /**
         * Group by the halfs of a year
         */
        HALF_YEAR_NUMBERS,
        /**
         * Group by second numbers
         */
        SECOND_NUMBERS,
        /**
         * Group by minute numbers
         */
        MINUTE_NUMBERS,
        /**
         * Group by hour numbers
         */
        HOUR_NUMBERS,
        /**
         * Group by time of day
         */
        TIME_OF_DAY;

        /**
         * Get all default {@link AbstractFormatableColumn.ValueFormat}s for each {@link TimePeriod}.
         *
         * @return the list of all default {@link AbstractFormatableColumn.ValueFormat}s.
         *         Will be null if none format exists for the specific {@link TimePeriod}.
         */
        public @Nullable List<AbstractFormatableColumn.ValueFormat> getFormats() {
            // Only SECOND, MINUTE, HOUR, AM_PM and the four day-based periods offer formats; every
            // other period returns null, and the caller must handle that as "no choice of format".
            return switch (this) {
                // SECOND has no short formats, since a short date-time or time style may not show
                // seconds.
                case SECOND -> List.of(ValueFormat.DATETIME_FORMAT_MEDIUM, ValueFormat.DATETIME_FORMAT_LONG,
                                                    ValueFormat.TIME_FORMAT_MEDIUM, ValueFormat.TIME_FORMAT_LONG);
                case MINUTE, HOUR, AM_PM -> List.of(ValueFormat.DATETIME_FORMAT_SHORT, ValueFormat.DATETIME_FORMAT_MEDIUM,
                                                    ValueFormat.DATETIME_FORMAT_LONG, ValueFormat.TIME_FORMAT_SHORT, ValueFormat.TIME_FORMAT_MEDIUM,
                                                    ValueFormat.TIME_FORMAT_LONG);
                // Day-based periods get date formats only, since the time of day does not separate
                // these groups.
                case DAY, WEEK, TWO_WEEKS, HALF_MONTH -> List.of(ValueFormat.DATE_FORMAT_SHORT, ValueFormat.DATE_FORMAT_MEDIUM,
                                                    ValueFormat.DATE_FORMAT_LONG);
                default -> null; // remains unformatted
            };
        }
    }

    /**
     * Used whenever no period is given, both in the constructor and after JSON deserialization
     * leaves the field unset.
     */
    @Nonnull
    private static final TimePeriod DEFAULT_TIME_PERIOD = TimePeriod.DAY;

    @Nonnull
    private SortOrder sortOrder;

    @Nonnull
    private TimePeriod timePeriod;

    /**
     * Deserialization bypasses the public constructors, so sortOrder and timePeriod can stay null
     * here; the getters fill in defaults lazily.
     */
    private GroupData() {
        // just for JSon deserialization
    }

    /**
     * Create new instance.
     *
     * @param columnKey the name of the group column
     * @param sortOrder the sort order
     */
    public GroupData(@Nonnull String columnKey, @Nonnull SortOrder sortOrder) {
        // A null period falls back to DEFAULT_TIME_PERIOD in the full constructor.
        this(columnKey, sortOrder, null, ValueFormat.UNFORMATTED);
    }

    /**
     * Create new instance.
     *
     * @param columnKey   the name of the group column
     * @param sortOrder   the sort order
     * @param valueFormat the used {@link ValueFormat}
     */
    public GroupData(@Nonnull String columnKey, @Nonnull SortOrder sortOrder, @Nonnull ValueFormat valueFormat) {
        this(columnKey, sortOrder, null, valueFormat);
    }

    /**
     * Create new instance.
     *
     * @param columnKey the name of the group column
     * @param sortOrder the sort order
     * @param timePeriod the length of the time period
     * @param valueFormat the used {@link ValueFormat}
     */
    public GroupData(@Nonnull String columnKey, @Nonnull SortOrder sortOrder, @Nullable TimePeriod timePeriod, @Nonnull ValueFormat valueFormat) {
        super(columnKey, valueFormat);
        this.sortOrder = sortOrder;
        // A null timePeriod is replaced here, so instances built through this constructor never
        // hold null.
        this.timePeriod = timePeriod != null ? timePeriod : DEFAULT_TIME_PERIOD;
    }

    /**
     * Get the {@link SortOrder}.
     *
     * @return gets the {@link SortOrder}
     */
    public @Nonnull SortOrder getSortOrder() {
        // Only instances created by deserialization can reach here with null; they default to
        // ASCENDING on first access.
        if (sortOrder == null) {
            sortOrder = SortOrder.ASCENDING;
        }
        return sortOrder;
    }

    /**
     * Get sort order as a number.
     * Ascending == 0 and descending == 1.
     *
     * @return the sort order.
     */
    public int getSortOrderCC() {
        // The switch covers every SortOrder constant, so adding a constant requires a new case
        // here or it will not compile.
        return switch (getSortOrder()) {
            case ASCENDING -> 0;
            case DESCENDING -> 1;
        };
    }

    /**
     * Get the time range for the group column.
     *
     * @return the Time Period
     */
    public @Nonnull TimePeriod getTimePeriod() {
        // The same lazy default as in the constructor, needed for instances filled by JSON, which
        // may have no period set.
        if (timePeriod == null) {
            timePeriod = DEFAULT_TIME_PERIOD;
        }
        return timePeriod;
    }
}
