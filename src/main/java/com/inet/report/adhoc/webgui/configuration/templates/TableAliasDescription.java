/*
 * Pairs a table alias with its table name. The name is stored as label, read through
 * getDisplayName, and passed as the table name when the alias method recreates existing table
 * sources.
 */
package com.inet.report.adhoc.webgui.configuration.templates;

import com.inet.annotations.JsonData;

@JsonData
public class TableAliasDescription {

    private String alias;

    private String label;

    @SuppressWarnings("unused")
    private TableAliasDescription() {
        // for JSON deserialization
    }

    public TableAliasDescription(String alias, String label) {
        super();
        this.alias = alias;
        this.label = label;
    }

    public String getAlias() {
        return alias;
    }

    public String getDisplayName() {
        return label;
    }

}
