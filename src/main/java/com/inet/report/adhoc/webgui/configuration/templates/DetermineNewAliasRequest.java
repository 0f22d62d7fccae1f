/*
 * Request for DetermineNewAliasMethod: the data source reference, the table being added, and the
 * aliases that data source already has.
 */
package com.inet.report.adhoc.webgui.configuration.templates;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;

import java.util.ArrayList;
import java.util.List;

@JsonData
public class DetermineNewAliasRequest {

    /**
     * The alias method cuts off the length of "datasource:" from the start before creating the
     * data source.
     */
    private String source;

    private SelectOption addedTable;

    private List<TableAliasDescription> existingAliases = new ArrayList<>();

    @SuppressWarnings("unused")
    private DetermineNewAliasRequest() {
        // for JSON deserialization
    }

    public String getSource() {
        return source;
    }

    public SelectOption getAddedTable() {
        return addedTable;
    }

    public List<TableAliasDescription> getExistingAliases() {
        return existingAliases;
    }

}
