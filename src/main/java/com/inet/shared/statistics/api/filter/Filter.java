package com.inet.shared.statistics.api.filter;

import com.inet.annotations.JsonData;

/**
 * A filter of a statistics entry. Its value is handed to the data containers under its key.
 */
@JsonData
public abstract class Filter {

    private String key;

    private String label;

    private String defaultValue;

    /**
     * Creates a filter.
     *
     * @param key the key of the value
     * @param label the label of the filter
     * @param defaultValue the value when the user has not set one
     */
    protected Filter( String key, String label, String defaultValue ) {
        this.key = key;
        this.label = label;
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the key of the value.
     *
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the label of the filter.
     *
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Returns the value when the user has not set one.
     *
     * @return the default value
     */
    public String getDefaultValue() {
        return defaultValue;
    }
}
