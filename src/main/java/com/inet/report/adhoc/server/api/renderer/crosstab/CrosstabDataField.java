package com.inet.report.adhoc.server.api.renderer.crosstab;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;

import javax.annotation.Nonnull;

/**
 * Contains everything required for creating, formatting, and displaying a crosstab data field.
 */
@JsonData
public class CrosstabDataField extends AbstractFormatableColumn {

  /**
   * Null after deserialization through the private constructor; getSummaryOperation substitutes
   * the default.
   */
  @Nonnull
  private SummaryOperation sumOperation;

  /**
   * Leaves every field unset and is meant only for JSON deserialization.
   */
  @SuppressWarnings( "unused" )
  private CrosstabDataField() {
  }

  /**
   * @param columnKey The key of the data field in the result set.
   * @param sumOperation The {@link SummaryOperation} to apply to the values from the result set.
   */
  public CrosstabDataField( @Nonnull String columnKey, @Nonnull SummaryOperation sumOperation ) {
    super( columnKey );
    this.sumOperation = sumOperation;
  }

  /**
   * @param columnKey The key of the data field in the result set.
   * @param valueFormat How the column values should be formatted in the report.
   * @param sumOperation The {@link SummaryOperation} to apply to the values from the result set.
   */
  public CrosstabDataField( @Nonnull String columnKey, @Nonnull ValueFormat valueFormat, @Nonnull SummaryOperation sumOperation ) {
    super( columnKey, valueFormat );
    this.sumOperation = sumOperation;
  }

  /**
   * @return A none-null {@link SummaryOperation}
   */
  @Nonnull
  public SummaryOperation getSummaryOperation() {
    // Same default as in the chart data field: it is created once, then stored and reused on later
    // calls.
    if( sumOperation == null ) {
      sumOperation = new SummaryOperation( 6, 0, null );
    }
    return sumOperation;
  }
}
