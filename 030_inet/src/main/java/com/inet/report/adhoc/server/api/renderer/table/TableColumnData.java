package com.inet.report.adhoc.server.api.renderer.table;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Information about the table column.
 */
@JsonData
public class TableColumnData extends AbstractFormatableColumn
{

    /**
     * List of summary operations.
     */
    @Nonnull
    private List<@Nonnull SummaryOperation> sumOperations;

    /**
     * Private constructor for JSON factory.
     */
    private TableColumnData()
    {
        // do nothing
    }

    /**
     * Create a new data column of a table.
     *
     * @param columnKey The column key.
     */
    public TableColumnData( @Nonnull String columnKey )
    {
        super( columnKey );
        this.sumOperations = Collections.emptyList();
    }

    /**
     * Create a new data column of a table.
     *
     * @param columnKey The column key.
     * @param sumOperations The list of summary sumOperations.
     */
    public TableColumnData( @Nonnull String columnKey, @Nonnull List<@Nonnull SummaryOperation> sumOperations )
    {
        this( columnKey, ValueFormat.UNFORMATTED, sumOperations );
    }

    /**
     * Create a new data column of a table.
     *
     * @param columnKey The column key.
     * @param valueFormat the value format
     * @param sumOperations The list of summary sumOperations.
     */
    public TableColumnData( @Nonnull String columnKey, @Nonnull ValueFormat valueFormat,
                            @Nonnull List<@Nonnull SummaryOperation> sumOperations )
    {
        super( columnKey, valueFormat );
        this.sumOperations = new ArrayList<>( sumOperations );
    }

    /**
     * @return The list of all summary operation for this column.
     */
    @Nonnull
    public List<@Nonnull SummaryOperation> getSumOperations()
    {
        if( sumOperations == null )
        {
            //fix resources without summary...
            sumOperations = Collections.emptyList();
        }
        return Collections.unmodifiableList( sumOperations );
    }
}
