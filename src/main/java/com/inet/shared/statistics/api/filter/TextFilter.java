package com.inet.shared.statistics.api.filter;

import com.inet.annotations.JsonData;

/**
 * A filter whose value is a free text.
 */
@JsonData
public class TextFilter extends Filter {

    /**
     * Creates a text filter.
     *
     * @param key the key of the value
     * @param label the label of the filter
     * @param defaultValue the value when the user has not entered one
     */
    public TextFilter( String key, String label, String defaultValue ) {
        super( key, label, defaultValue );
    }
}
