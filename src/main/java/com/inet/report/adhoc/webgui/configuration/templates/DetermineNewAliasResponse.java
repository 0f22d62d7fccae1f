/*
 * Returns the alias chosen for the added table, together with its table name.
 */
package com.inet.report.adhoc.webgui.configuration.templates;

import com.inet.annotations.JsonData;

@JsonData
public class DetermineNewAliasResponse {

    private TableAliasDescription addedAlias;

    public DetermineNewAliasResponse(TableAliasDescription addedAlias) {
        super();
        this.addedAlias = addedAlias;
    }

}
