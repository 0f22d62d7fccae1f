package com.inet.report.adhoc.server.api.renderer;

import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A request for a data view: which data (the definition) and which filter.
 */
public interface DataViewRequest
{
    /**
     * @return the definition of the data view
     */
    @Nonnull
    DataViewDefinition getDefinition();

    /**
     * @return the filter of the data, null for all rows
     */
    @Nullable
    DataFilter getFilter();
}
