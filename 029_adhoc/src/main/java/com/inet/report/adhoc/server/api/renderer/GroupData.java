package com.inet.report.adhoc.server.api.renderer;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A data class to store information about a group field in ad-hoc.
 */
@JsonData
public class GroupData extends AbstractFormatableColumn {

  /**
   * Date groupings run from calendar intervals (DAY to YEAR) through finer intervals (SECOND to
   * AM_PM) to recurring parts such as WEEKDAY or MONTH_NAMES.
   */
  @JsonData
  public enum TimePeriod {
      DAY, WEEK, TWO_WEEKS, HALF_MONTH ,
      MONTH, QUARTER, HALF_YEAR, YEAR,
      SECOND, MINUTE, HOUR, AM_PM,
      WEEKDAY, CALENDAR_WEEK, MONTHLY_HALVES, MONTH_NAMES, QUARTER_NUMBERS, HALF_YEAR_NUMBERS,
      SECOND_NUMBERS, MINUTE_NUMBERS, HOUR_NUMBERS,
      TIME_OF_DAY;

      /**
       * Return available value formats for the group.
       *
       * @return list of value formats that fits this enum. <code>null</code> if all formats are possible.
       */
      @Nullable
      public List<ValueFormat> getFormats()
      {
        List<ValueFormat> possibleFormats;
        // Interval periods are limited to date or time formats at their resolution; SECOND leaves
        // out the short formats, likely because they would drop the seconds. Every other period
        // returns null, meaning no restriction.
        switch( this )
        {
          case DAY:
          case WEEK:
          case TWO_WEEKS:
          case HALF_MONTH:
            possibleFormats = List.of( ValueFormat.DATE_FORMAT_SHORT,  ValueFormat.DATE_FORMAT_MEDIUM, ValueFormat.DATE_FORMAT_LONG);
            break;
          case SECOND:
            possibleFormats = List.of( ValueFormat.DATETIME_FORMAT_MEDIUM, ValueFormat.DATETIME_FORMAT_LONG, ValueFormat.TIME_FORMAT_MEDIUM, ValueFormat.TIME_FORMAT_LONG);
            break;
          case MINUTE:
          case HOUR:
          case AM_PM:
            possibleFormats = List.of( ValueFormat.DATETIME_FORMAT_SHORT, ValueFormat.DATETIME_FORMAT_MEDIUM, ValueFormat.DATETIME_FORMAT_LONG,
                                       ValueFormat.TIME_FORMAT_SHORT, ValueFormat.TIME_FORMAT_MEDIUM, ValueFormat.TIME_FORMAT_LONG);
            break;
          default:
            possibleFormats = null;
        }
        return possibleFormats;
      }
  }

  /**
   * Used both when the constructor gets a null period and when a deserialized object lacks one, so
   * both paths yield the same grouping.
   */
  @Nonnull
  private static final TimePeriod DEFAULT_TIME_PERIOD = TimePeriod.DAY;

  /**
   * The way the table should be sorted
   */
  @Nonnull
  private SortOrder sortOrder;

  /**
   * For date fields the user can choose an interval from a list (@link TimePeriod)
   */
  @Nonnull
  private TimePeriod timePeriod;

  private GroupData() {
    // for the framework
  }

  /**
   * Creates a Group without number format
   *
   * @param columnKey the name of the column
   * @param sortOrder the sort order
   */
  public GroupData( @Nonnull String columnKey, @Nonnull SortOrder sortOrder ) {
    // A null period falls back to DEFAULT_TIME_PERIOD, so non-date columns still carry DAY.
    this( columnKey, sortOrder, null, ValueFormat.UNFORMATTED );
  }

  /**
   * Creates a Group
   *
   * @param columnKey the name of the column
   * @param sortOrder the sort order
   * @param valueFormat the name of the format
   */
  public GroupData( @Nonnull String columnKey, @Nonnull SortOrder sortOrder, @Nonnull ValueFormat valueFormat ) {
    this( columnKey, sortOrder, null, valueFormat );
  }

  /**
   * Creates a Group
   *
   * @param columnKey the name of the column
   * @param sortOrder the sort order
   * @param timePeriod the timePeriod
   * @param valueFormat the name of the format
   */
  public GroupData( @Nonnull String columnKey, @Nonnull SortOrder sortOrder, @Nullable TimePeriod timePeriod,
                    @Nonnull ValueFormat valueFormat ) {
    super( columnKey, valueFormat );
    this.sortOrder = sortOrder;
    // A null argument is replaced by DAY here rather than stored, which keeps the field non-null
    // for constructed objects.
    this.timePeriod = timePeriod != null ? timePeriod : DEFAULT_TIME_PERIOD;
  }

  /**
   * @return the sort order of this group column.
   */
  @Nonnull
  public SortOrder getSortOrder() {
    // prevent deserialization issues
    if( sortOrder == null ) {
      // Missing sort order after deserialization is stored as ascending, so later calls return the
      // same value.
      sortOrder = SortOrder.ASCENDING;
    }
    return sortOrder;
  }

  /**
   * Return the sort order as an int constant: 0 for ascending, 1 for descending.
   *
   * @return the sort order
   */
  public int getSortOrderCC() {
    // Maps the enum onto the int convention 0 ascending, 1 descending expected by callers of this
    // method.
    switch( getSortOrder() ) {
      case ASCENDING:
        return 0;
      case DESCENDING:
        return 1;
    }
    // Reached only if SortOrder gains a constant not handled by the switch above.
    throw new IncompatibleClassChangeError();
  }

  /**
   * @return the time period of this group.
   */
  @Nonnull
  public TimePeriod getTimePeriod() {
    // prevent deserialization issues
    if( timePeriod == null ) {
      timePeriod = DEFAULT_TIME_PERIOD;
    }
    return timePeriod;
  }
}
