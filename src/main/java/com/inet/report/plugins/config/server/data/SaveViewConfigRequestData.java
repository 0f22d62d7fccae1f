package com.inet.report.plugins.config.server.data;

import com.inet.annotations.JsonData;

/**
 * Request data to store the view settings of the configuration page for the current user.
 */
@JsonData
public class SaveViewConfigRequestData
{

    /**
     * The view settings as the client writes them.
     */
    private String viewModel;

    /**
     * The view settings.
     *
     * @return the view settings
     */
    public String getViewModel()
    {
        return viewModel;
    }
}
