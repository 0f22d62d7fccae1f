package com.inet.report.adhoc.server.api.dataview;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.annotations.PublicApi;
import com.inet.config.structure.model.LocalizedKey;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Filter on the data source of a view, given as a nested list of filter conditions.
 *
 */
@JsonData
@PublicApi
public class DataFilter {

    /**
     * Operation on the view columns.
     */
    @PublicApi
    public enum Operation {
        equals,
        notequals,
        lessthan,
        lessthanequals,
        greaterthan,
        greaterthanequals,
        contains,
        notcontains,
        startswith,
        notstartswith,
        endswith,
        notendswith,
        inrange,
        notinrange
    }

    /**
     * Single filter condition.
     */
    @JsonData
    @PublicApi
    public static class DataFilterEntry {
        @Nonnull
        private String column;
        @Nonnull
        private Operation operation;
        private LocalizedKey value;
        @JsonExcludeNull
        private LocalizedKey secondValue;

        private DataFilterEntry() {
            // Needed for JSON de-serialization
        }

        /**
         * Create a filter condition
         *
         * @param columnKey the key of the column
         * @param operation the Operation on the data
         * @param value the condition value
         * @param secondValue optional second condition value
         */
        public DataFilterEntry(@Nonnull String columnKey, @Nonnull Operation operation, @Nonnull String value,
                @Nullable String secondValue) {
            // Each string becomes a LocalizedKey whose key and display name are the same text, so
            // a later getValue() returns exactly the string passed in. A null second value stays
            // null instead of being wrapped.
            this(columnKey, operation, new LocalizedKey(value, value), secondValue != null ? new LocalizedKey(secondValue, secondValue) : null);
        }

        /**
         * Create a filter condition
         *
         * @param columnKey the key of the column
         * @param operation the Operation on the data
         * @param value the condition value
         * @param secondValue optional second condition value
         */
        public DataFilterEntry(@Nonnull String columnKey, @Nonnull Operation operation, @Nonnull LocalizedKey value,
                               @Nullable LocalizedKey secondValue) {
            this.column = columnKey;
            this.operation = operation;
            this.value = value;
            this.secondValue = secondValue;
        }

        /**
         * @return the key of the column of this condition
         */
        @Nonnull
        public String getColumnKey() {
            return column;
        }

        /**
         * @return the operation that is used for this filter
         */
        @Nonnull
        public Operation getOperation() {
            return operation;
        }

        /**
         * @return the first parameter of the filter
         */
        @Nonnull
        public String getValue() {
            // The field can still be null after JSON de-serialization through the private
            // constructor, so an empty string is returned in that case to keep the non-null
            // contract of this getter.
            return value == null ? "" : value.getKey();
        }

        /**
         * @return the first parameter of the filter with display name
         */
        @Nonnull
        public LocalizedKey getLocalizedValue() {
            return value;
        }

        /**
         * @return the second parameter of the filter, or null if it is not set
         */
        @Nullable
        public String getSecondValue() {
            // A null second value means the operation needs only one parameter; callers must check
            // for null before using it, for example with a range operation.
            return secondValue != null ? secondValue.getKey() : null;
        }

        /**
         * @return the second parameter of the filter with display name
         */
        @Nullable
        public LocalizedKey getLocalizedSecondValue() {
            return secondValue;
        }
    }


    /**
     * The outer list holds groups of conditions and each inner list holds the conditions of one
     * group. This class only stores the nesting and does not say how the groups are combined.
     */
    @Nonnull
    private List<List<DataFilterEntry>> filterList;

    private DataFilter() {
        // Needed for JSON de-serialization
    }

    /**
     * Create a filter from the nested list of conditions.
     *
     * @param filterLists the conditions
     */
    public DataFilter(@Nonnull List<List<DataFilterEntry>> filterLists) {
        // The given list is stored as it is, without a copy, so later changes by the caller also
        // change this filter.
        filterList = filterLists;
    }

    /**
     * @return the list of conditions
     */
    @Nonnull
    public List<List<DataFilterEntry>> getFilterLists() {
        return filterList;
    }
}
