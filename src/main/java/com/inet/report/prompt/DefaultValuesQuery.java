package com.inet.report.prompt;

import com.inet.annotations.InternalApi;

import java.util.Map;

/**
 * The parameters of a request to the {@link PromptManager}: the report, the current prompt values and, for the default
 * values of one prompt, its name, a filter text and the range of the matching values to return.
 */
@InternalApi
public class DefaultValuesQuery
{
    /**
     * The properties of the report request, for example "report".
     */
    public Map<String, String> reportProps;

    /**
     * The current prompt values, keyed by prompt name; may be null.
     */
    public Map<String, String> promptValues;

    /**
     * The name of the prompt whose default values are requested.
     */
    public String promptName;

    /**
     * The filter text for the default values; null or empty for all.
     */
    public String filter;

    /**
     * The index of the first matching default value to return.
     */
    public int fromIndex;

    /**
     * The index after the last matching default value to return.
     */
    public int toIndex;
}
