/*
 * A JSON request holding a source name, a table name and an alias. No setter or public constructor
 * fills these fields, and each getter returns its field unchanged, so the result can be null.
 */
package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;

@JsonData
public class ColumnsSelectionRequest
{

    private String sourceName;

    private String tableName;

    private String alias;

    /**
     * for serialization
     */
    @SuppressWarnings("unused")
    private ColumnsSelectionRequest()
    {
    }

    /**
     * @return the sourceName
     */
    public String getSourceName()
    {
        return sourceName;
    }

    /**
     * @return the tableName
     */
    public String getTableName()
    {
        return tableName;
    }

    /**
     * @return the alias
     */
    public String getAlias()
    {
        return alias;
    }

}
