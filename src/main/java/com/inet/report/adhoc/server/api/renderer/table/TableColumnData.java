package com.inet.report.adhoc.server.api.renderer.table;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A data class to store information about a column.
 */
@JsonData
public class TableColumnData extends AbstractFormatableColumn
{

  /**
   * Summary operations to display for the columns.
   */
  @Nonnull
  private List<@Nonnull SummaryOperation> sumOperations;

  /**
   * Leaves sumOperations null; getSumOperations() replaces it with an empty list.
   */
  @SuppressWarnings("unused")
  private TableColumnData()
  {
    // for framework
  }

  /**
   * Creates a table column without summary and number format.
   *
   * @param columnKey the name of the column
   */
  public TableColumnData( @Nonnull String columnKey )
  {
    super( columnKey );
    // An immutable empty list; fine because the getter never exposes it for modification.
    this.sumOperations = Collections.emptyList();
  }

  /**
   * Creates a table column without number format.
   *
   * @param columnKey the name of the column
   * @param sumOperations the summaries
   */
  public TableColumnData( @Nonnull String columnKey, @Nonnull List<@Nonnull SummaryOperation> sumOperations )
  {
    this( columnKey, ValueFormat.UNFORMATTED, sumOperations );
  }

  /**
   * Creates a table column
   *
   * @param columnKey the name of the column
   * @param valueFormat the name of the format
   * @param sumOperations the summaries
   */
  public TableColumnData( @Nonnull String columnKey, @Nonnull ValueFormat valueFormat, @Nonnull List<@Nonnull SummaryOperation> sumOperations )
  {
    super( columnKey, valueFormat );
    // Copies the list so later changes to the caller's list do not affect this column.
    this.sumOperations = new ArrayList<>( sumOperations );
  }

  /**
   * @return a list of summary operations
   */
  @Nonnull
  public List<@Nonnull SummaryOperation> getSumOperations()
  {
    // prevent deserialization issues
    if( sumOperations == null )
    {
      sumOperations = Collections.emptyList();
    }
    // Read-only view over the stored list; callers cannot add or remove summaries through it.
    return Collections.unmodifiableList( sumOperations );
  }
}
