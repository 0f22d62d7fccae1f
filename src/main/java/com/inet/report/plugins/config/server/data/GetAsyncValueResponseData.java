package com.inet.report.plugins.config.server.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import java.util.List;

/**
 * Response data with a page of the values of a select property whose values are loaded on demand.
 */
@JsonData
public class GetAsyncValueResponseData
{

    /**
     * The values of the page.
     */
    private List<LocalizedKey> values;

    /**
     * The number of all values that match the filter.
     */
    private int totalCount;

    /**
     * Creates the response.
     *
     * @param values the values of the page
     */
    public GetAsyncValueResponseData( List<LocalizedKey> values )
    {
        this.values = values;
    }

    /**
     * Sets the number of all values that match the filter.
     *
     * @param totalCount the number of all values that match the filter
     */
    public void setTotalCount( int totalCount )
    {
        this.totalCount = totalCount;
    }
}
