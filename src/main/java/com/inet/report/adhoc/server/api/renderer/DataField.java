package com.inet.report.adhoc.server.api.renderer;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

import javax.annotation.Nonnull;

/**
 * A data field describes a Formula column of the selected {@link com.inet.report.adhoc.server.api.dataview.DataViewDefinition} and all its properties.
 */
@JsonData
@PublicApi
public class DataField extends AbstractFormatableColumn
{
  /**
   * Null after deserialization when absent; the getter creates a fallback.
   */
  @Nonnull
  private SummaryOperation sumOperation;

  @SuppressWarnings("unused")
  private DataField()
  {

  }

  /**
   * @param fieldKey     a unique key that references a column from the data source.
   * @param sumOperation the type of {@link SummaryOperation} that is performed on the data of this column.
   * @param valueFormat      the {@link ValueFormat format} that is applied to values of this column
   */
  public DataField( @Nonnull String fieldKey, @Nonnull SummaryOperation sumOperation, @Nonnull ValueFormat valueFormat )
  {
    // The value format is required here, unlike AbstractFormatableColumn, which offers a
    // constructor defaulting to UNFORMATTED.
    super( fieldKey, valueFormat );
    this.sumOperation = sumOperation;
  }

  /**
   * @return the type of {@link SummaryOperation} that is performed on the data of this column.
   *         If none was set, a default summary operation is created.
   */
  @Nonnull
  public SummaryOperation getSummaryOperation()
  {
    if( this.sumOperation == null )
    {
      // Fallback summary built with the arguments 6, 0 and null, stored so later calls return the
      // same instance.
      this.sumOperation = new SummaryOperation( 6, 0, null );
    }
    return sumOperation;
  }
}
