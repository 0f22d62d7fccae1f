package com.inet.report.adhoc.webgui.handler;

import com.inet.annotations.JsonData;

/**
 * Data class to pass the request of the client.
 */
@JsonData
public class DataSourceSelectionRequest {
    /** true if only datasource allowed to be selected */
    private boolean datasourceOnly;
    private String filter;

    /**
     * The constructor is private, so no other class can create an instance. Requests reach this
     * class only as JSON from the client.
     */
    private DataSourceSelectionRequest() {
    }

    /**
     * @return true if only datasource allowed to be selected
     */
    public boolean isDatasourceOnly() {
        return datasourceOnly;
    }

    /**
     * @return the given filter string
     */
    public String getFilter() {
        return filter;
    }
}
