package com.inet.report.plugins.config.server.data;

import com.inet.annotations.JsonData;

/**
 * Request data to read the property groups, properties and conditions of a category.
 */
@JsonData
public class GetCategoryRequestData extends AbstractPostRequestData
{

    /**
     * The key of the category.
     */
    private String category;

    /**
     * The key of the category.
     *
     * @return the key of the category
     */
    public String getCategory()
    {
        return category;
    }
}
