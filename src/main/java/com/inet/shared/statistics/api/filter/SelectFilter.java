package com.inet.shared.statistics.api.filter;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter whose value is one of a list of options.
 */
@JsonData
public class SelectFilter extends Filter {

    private List<LocalizedOption> options;

    /**
     * Creates a select filter.
     *
     * @param key the key of the value
     * @param label the label of the filter
     * @param defaultValue the value of the option selected when the user has not chosen one
     * @param options the options
     */
    public SelectFilter( String key, String label, String defaultValue, List<LocalizedOption> options ) {
        super( key, label, defaultValue );
        this.options = new ArrayList<>( options );
    }

    /**
     * Returns the options.
     *
     * @return the options
     */
    public List<LocalizedOption> getOptions() {
        return options;
    }

    /**
     * An option of a select filter: a value with its display text.
     */
    @JsonData
    public static class LocalizedOption {

        private String value;

        private String label;

        /**
         * Creates an option.
         *
         * @param value the value of the filter when the option is chosen
         * @param label the display text
         */
        public LocalizedOption( String value, String label ) {
            this.value = value;
            this.label = label;
        }

        /**
         * Returns the value of the filter when the option is chosen.
         *
         * @return the value
         */
        public String getValue() {
            return value;
        }

        /**
         * Returns the display text.
         *
         * @return the label
         */
        public String getLabel() {
            return label;
        }
    }
}
