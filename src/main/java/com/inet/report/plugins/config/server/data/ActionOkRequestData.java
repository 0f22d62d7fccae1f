package com.inet.report.plugins.config.server.data;

import com.inet.annotations.JsonData;

/**
 * Request data to run the action that the user confirmed, after which the category is read again.
 */
@JsonData
public class ActionOkRequestData extends AbstractPostRequestData
{

    /**
     * The key of the action.
     */
    private String action;

    /**
     * The key of the category that the client shows.
     */
    private String category;

    /**
     * The key of the action.
     *
     * @return the key of the action
     */
    public String getAction()
    {
        return action;
    }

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
