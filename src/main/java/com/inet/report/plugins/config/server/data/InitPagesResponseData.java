package com.inet.report.plugins.config.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Response data with the tree of the configuration pages.
 */
@JsonData
public class InitPagesResponseData
{

    /**
     * The top pages; the child pages hang below them.
     */
    private List<ConfigPageDescription> configPages;

    /**
     * Sets the top pages.
     *
     * @param configPages the top pages
     */
    public void setConfigPages( List<ConfigPageDescription> configPages )
    {
        this.configPages = configPages;
    }
}
