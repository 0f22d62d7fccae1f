package com.inet.report.adhoc.server.api.renderer.chart.model;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;

import javax.annotation.Nonnull;

/**
 * Contains everything required for creating, formatting, and displaying a data field.
 */
@JsonData
@PublicApi
public class DataField extends AbstractFormatableColumn {

  /**
   * May be null after deserialization through the no-argument constructor, so read it through
   * getSummaryOperation rather than directly.
   */
  @Nonnull
  private SummaryOperation sumOperation;

  /**
   * Constructor for deserialization.
   */
  @SuppressWarnings("unused")
  private DataField() {
  }
  /**
   * Consists of the key, how the data is to be summarized and how it is to be formatted.
   * @param fieldKey the key of the field to display
   * @param sumOperation which operation should be performed on the data
   * @param valueFormat how the data should be formatted
   */

  public DataField( @Nonnull String fieldKey, @Nonnull SummaryOperation sumOperation, @Nonnull ValueFormat valueFormat ) {
    super( fieldKey, valueFormat );
    this.sumOperation = sumOperation;
  }

  /**
   * Returns a SummaryOperation.
   * @return a none-null {@link SummaryOperation}
   */
  @Nonnull
  public SummaryOperation getSummaryOperation() {
    // A missing operation is replaced by the default once and stored, so later calls return that
    // same instance.
    if (sumOperation == null) {
      sumOperation = new SummaryOperation( 6, 0, null );
    }
    return sumOperation;
  }

}
