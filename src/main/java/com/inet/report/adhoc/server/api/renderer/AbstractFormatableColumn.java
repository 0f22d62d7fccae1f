package com.inet.report.adhoc.server.api.renderer;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Abstract model for data columns that can be styled to a certain extent
 */
@JsonData
public class AbstractFormatableColumn extends AbstractColumn
{

  /**
   * The order of these constants fixes their ordinal values, so reordering may change anything
   * that persists or compares ordinals.
   */
  @InternalApi
  public enum ValueFormat
  {
    UNFORMATTED,
    NUMBER_FORMAT_INTEGER,
    NUMBER_FORMAT_INTEGER_PLAIN,
    NUMBER_FORMAT_FRACTIONAL,
    NUMBER_FORMAT_CURRENCY,
    NUMBER_FORMAT_PERCENT_INTEGER,
    NUMBER_FORMAT_PERCENT_FRACTIONAL,
    DATETIME_FORMAT_LONG,
    DATETIME_FORMAT_MEDIUM,
    DATETIME_FORMAT_SHORT,
    DATE_FORMAT_LONG,
    DATE_FORMAT_MEDIUM,
    DATE_FORMAT_SHORT,
    TIME_FORMAT_LONG,
    TIME_FORMAT_MEDIUM,
    TIME_FORMAT_SHORT,
  }

  @Nonnull
  private ValueFormat valueFormat;

  /**
   * Deserialization entry point; UNFORMATTED is preset so a JSON payload without a format still
   * yields a usable value.
   */
  @SuppressWarnings("unused")
  protected AbstractFormatableColumn()
  {
    this.valueFormat = ValueFormat.UNFORMATTED;
  }

  /**
   * A column with a key that references one of the available columns from the {@link com.inet.report.adhoc.server.api.dataview.DataViewDefinition}.
   * This reference links the column with the actual Formula column.
   * <p>
   * The column format is by default set to {@link ValueFormat#UNFORMATTED}.
   * </p>
   *
   * @param columnKey      a unique key that references a column from the data source
   */
  public AbstractFormatableColumn( @Nonnull String columnKey )
  {
    super( columnKey );
    this.valueFormat = ValueFormat.UNFORMATTED;
  }

  /**
   * A column with a key that references one of the available columns from the {@link com.inet.report.adhoc.server.api.dataview.DataViewDefinition}.
   * This reference links the column with the actual Formula column.
   *
   * @param columnKey      a unique key that references a column from the data source
   * @param valueFormat    the {@link ValueFormat format} that is applied to values of this column.
   */
  public AbstractFormatableColumn( @Nonnull String columnKey, @Nonnull ValueFormat valueFormat )
  {
    super( columnKey );
    this.valueFormat = valueFormat;
  }

  /**
   * @return the {@link ValueFormat format} that is applied to values of this column.
   */
  @Nonnull
  public ValueFormat getValueFormat()
  {
    // Guards against an explicit null from JSON, which overwrites the constructor default; the
    // fallback is stored back into the field.
    if( this.valueFormat == null )
    {
      this.valueFormat = ValueFormat.UNFORMATTED;
    }

    return valueFormat;
  }
}
