package com.inet.viewer;

/**
 * Allows the host of a PromptPanel to provide additional data the panel.
 */
interface PromptHost
{
    /**
     * @return the default range value for a date range prompt
     * @throws Exception if the value can not be provided
     */
    DateRangeValue getRangeValue() throws Exception;
}
