package com.inet.report.adhoc.server.api.renderer.table;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.server.api.renderer.AbstractColumn;

import javax.annotation.Nonnull;

@JsonData
public class TableSortingData extends AbstractColumn
{

    /**
     * Private constructor for JSON factory.
     */
    private TableSortingData()
    {
        // for json
    }

    private boolean ascending;

    /**
     * Value Constructor
     *
     * @param columnKey key name for column
     * @param ascending direction
     */
    public TableSortingData( @Nonnull String columnKey, boolean ascending )
    {
        super( columnKey );
        this.ascending = ascending;
    }

    /**
     * Sort direction
     *
     * @return true is sorting is ascending, else false
     */
    public boolean isAscending()
    {
        return ascending;
    }
}
