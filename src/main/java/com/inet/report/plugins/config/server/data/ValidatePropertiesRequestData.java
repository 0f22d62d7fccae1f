package com.inet.report.plugins.config.server.data;

import com.inet.annotations.JsonData;

/**
 * Request data to check the values of a category.
 */
@JsonData
public class ValidatePropertiesRequestData extends AbstractPostRequestData
{

    /**
     * The key of the category to check, null to check all.
     */
    private String category;

    /**
     * The key of the category to check, null for all.
     *
     * @return the key of the category to check, null for all
     */
    public String getCategory()
    {
        return category;
    }
}
