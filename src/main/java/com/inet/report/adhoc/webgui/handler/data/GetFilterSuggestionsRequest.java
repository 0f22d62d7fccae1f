package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;

import java.util.Map;

/**
 * A suggestion service request description
 */
@JsonData
public class GetFilterSuggestionsRequest
{

    private Map<String, String> properties;

    private String filterColumn;

    private String filterText;

    /**
     * for serialization
     */
    @SuppressWarnings("unused")
    private GetFilterSuggestionsRequest()
    {
    }

    /**
     * @return all properties of the request
     */
    public Map<String, String> getProperties()
    {
        return properties;
    }

    /**
     * @return the column for that the suggestions should be done
     */
    public String getFilterColumn()
    {
        return filterColumn;
    }

    /**
     * @return the already inserted filter text
     */
    public String getFilterText()
    {
        return filterText == null ? "" : filterText; //$NON-NLS-1$
    }

}
