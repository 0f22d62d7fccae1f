package com.inet.report.adhoc.server.api.renderer;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Abstract model for a data column.
 */
@JsonData
public abstract class AbstractColumn
{
  /**
   * Null after deserialization when the key is absent; the getter replaces it with an empty
   * string.
   */
  @Nonnull
  private String columnKey;

  @SuppressWarnings("unused")
  protected AbstractColumn()
  {
  }

  /**
   * A column with a key that references one of the available columns from the {@link com.inet.report.adhoc.server.api.dataview.DataViewDefinition}.
   * This reference links the column with the actual Formula column.
   * @param columnKey      a unique key that references a column
   */
  public AbstractColumn( @Nonnull String columnKey )
  {
    this.columnKey = columnKey;
  }

  /**
   * @return the column key. Unique identifier for the column.
   */
  @Nonnull
  public String getColumnKey()
  {
    // Lazily repairs a missing key so the getter keeps its non-null contract; the empty string is
    // stored, not just returned.
    if( this.columnKey == null )
    {
      this.columnKey = "";
    }
    return columnKey;
  }
}
