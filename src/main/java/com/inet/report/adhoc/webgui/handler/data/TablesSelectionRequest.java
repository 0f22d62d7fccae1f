package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;

/**
 * Request for table selection.
 */
@SuppressWarnings("unused") // Sometimes the IDE reports non used attributes, but they are serialized and used in the frontend
@JsonData
public class TablesSelectionRequest {

    private String dataSourceName;
    /**
     * Text used to narrow the list of tables of the data source.
     */
    private String filter;

    /*
     * Nothing to do here. Just for JSon deserialisation.
     */
    private TablesSelectionRequest() {
    }

    /**
     * The name of the selected data source
     *
     * @return the name of the data source
     */
    public String getDataSourceName() {
        return dataSourceName;
    }

    /**
     * The filter string to shrink the tables
     *
     * @return the filter
     */
    public String getFilter() {
        return filter;
    }
}
