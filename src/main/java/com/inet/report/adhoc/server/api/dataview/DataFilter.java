package com.inet.report.adhoc.server.api.dataview;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.annotations.PublicApi;
import com.inet.config.structure.model.LocalizedKey;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Store a arbitrary filter for the {@link DataView}, take care that the
 * {@link TemplateDataViewDefaults#createDataView} also has to set the formula using
 * the parameters.
 */
@JsonData
@PublicApi
public class DataFilter
{
    /**
     * Positive combination of {@link DataFilterEntry}, all values will be used
     * by 'AND' and several groups will be OR combined.
     */
    @Nonnull
    private List<List<DataFilterEntry>> filterList;

    /**
     * 0 argument constructor for json io.
     */
    private DataFilter()
    {

    }

    /**
     * Of:<br>
     * <code>
     * <pre>
     * new DataFilter( List.of( 
     *    List.of( @DataFilterEntry([]), @DataFilterEntry([]) ), 
     *    List.of( @DataFilterEntry([]), @DataFilterEntry([]) ) ) )
     * </pre>
     * </code> <br>
     * means <br>
     * <code>
     * <pre>
     *    (@DataFilterEntry([]) && @DataFilterEntry([])) || (@DataFilterEntry([]) && @DataFilterEntry([]))
     * </pre>
     * </code>
     * 
     * @param filterLists filter entries
     */
    public DataFilter( @Nonnull List<List<DataFilterEntry>> filterLists )
    {
        // The outer and inner lists are stored as given, not copied, so later changes by the
        // caller show through getFilterLists; the outer list is OR-combined and each inner list is
        // AND-combined.
        this.filterList = filterLists;
    }

    /**
     * Predefined operations for filter entries
     */
    @PublicApi
    public enum Operation
    {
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
     * A filterentry consist of the column key value, the comparison operation
     * and a value. On some operation there are also a secondValue required.
     */
    @JsonData
    @PublicApi
    public static class DataFilterEntry
    {
        /**
         * The key of the column to use.
         */
        @Nonnull
        private String column;

        /**
         * Currently on of the comparison operation in enum operation.
         */
        @Nonnull
        private Operation operation;

        /**
         * The value to compare the column value with.
         */
        private LocalizedKey      value;

        /**
         * Some operations require a secondValue like {@link Operation#inrange}
         */
        @JsonExcludeNull
        private LocalizedKey      secondValue;

        /**
         * Kept for JSON reading, which fills the fields directly.
         */
        @SuppressWarnings("unused")
        private DataFilterEntry()
        {
        }

        /**
         * Create filterentry for a column
         * 
         * @param columnKey the key of column
         * @param operation the operation
         * @param value of the filter
         * @param secondValue of a filter if the operation requires two values
         */
        public DataFilterEntry( @Nonnull String columnKey, @Nonnull Operation operation, @Nonnull String value, @Nullable String secondValue )
        {
            // Plain strings become a LocalizedKey whose key and display name are the same text; a
            // null secondValue stays null instead of being wrapped.
            this(columnKey, operation, new LocalizedKey(value, value), secondValue != null ? new LocalizedKey(secondValue, secondValue)
                                                                                           : null);
        }

        /**
         * Create filterentry for a column
         * 
         * @param columnKey the key of column
         * @param operation the operation
         * @param value of the filter
         * @param secondValue of a filter if the operation requires two values
         */
        public DataFilterEntry( @Nonnull String columnKey,
                                @Nonnull Operation operation,
                                @Nonnull LocalizedKey value,
                                @Nullable LocalizedKey secondValue )
        {
            this.column = columnKey;
            this.operation = operation;
            this.value = value;
            this.secondValue = secondValue;
        }

        /**
         * Access {@link #column}
         * 
         * @return {@link #column}
         */
        public @Nonnull String getColumnKey()
        {
            return column;
        }

        /**
         * Access {@link #operation}
         * 
         * @return {@link #operation}
         */
        public @Nonnull Operation getOperation()
        {
            return operation;
        }

        /**
         * Access {@link #value}
         * 
         * @return {@link #value}
         */
        public @Nonnull String getValue()
        {
            // A null value, possible after JSON reading through the no-argument constructor, is
            // reported as an empty string so the declared non-null result still holds.
            return value == null ? "" : value.getKey();
        }

        /**
         * Access {@link #value}
         * 
         * @return {@link #value}
         */
        public @Nonnull LocalizedKey getLocalizedValue()
        {
            // Unlike getValue this returns the field as is, so it can be null after JSON reading
            // without a value.
            return value;
        }

        /**
         * Access {@link #secondValue}
         * 
         * @return {@link #secondValue}
         */
        @SuppressWarnings("javadoc")
        public @Nullable String getSecondValue()
        {
            // Null when the operation needs no second value, for example anything other than the
            // range operations.
            return secondValue != null ? secondValue.getKey() : null;
        }

        /**
         * Access {@link #secondValue}
         * 
         * @return {@link #secondValue}
         */
        @SuppressWarnings("javadoc")
        public @Nullable LocalizedKey getLocalizedSecondValue()
        {
            return secondValue;
        }

    }

    /**
     * Access {@link #filterList}
     * <p>
     * the internal list.
     * 
     * @return {@link #filterList}
     */
    public @Nonnull List<List<DataFilterEntry>> getFilterLists()
    {
        // Returns the stored list itself; changes made through it alter this filter.
        return filterList;
    }
}
