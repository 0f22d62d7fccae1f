package com.inet.shared.statistics.api.summary;

import com.inet.annotations.JsonData;
import com.inet.shared.statistics.api.DataContainer;

import java.util.List;

/**
 * A data container that shows a list of named values.
 */
public abstract class StatisticsSummary implements DataContainer<List<StatisticsSummary.LocalizedEntry>> {

    /**
     * A named value of a summary.
     */
    @JsonData
    public static class LocalizedEntry {

        private String key;

        private String value;

        /**
         * Creates an entry.
         *
         * @param key the name of the value
         * @param value the value as text
         */
        public LocalizedEntry( String key, String value ) {
            this.key = key;
            this.value = value;
        }

        /**
         * Returns the name of the value.
         *
         * @return the name
         */
        public String getKey() {
            return key;
        }

        /**
         * Returns the value as text.
         *
         * @return the value
         */
        public String getValue() {
            return value;
        }
    }
}
