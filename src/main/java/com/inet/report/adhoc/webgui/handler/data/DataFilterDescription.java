package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.report.adhoc.server.api.dataview.DataFilter;

import java.util.List;

/**
 * The containing filter lists for the data filter dialog
 */
@JsonData
public class DataFilterDescription
{

    private List<List<DataFilterEntryDescription>> filterList;

    /**
     * for serialization
     */
    @SuppressWarnings("unused")
    private DataFilterDescription()
    {
    }

    /**
     * Creates a new instance of the filter description
     * 
     * @param dataLists The list of filter lists
     */
    public DataFilterDescription(List<List<DataFilterEntryDescription>> dataLists)
    {
        this.filterList = dataLists;
    }

    /**
     * Returns the filter lists
     * 
     * @return Filter Lists
     */
    public List<List<DataFilterEntryDescription>> getFilterLists()
    {
        return filterList;
    }

    /**
     * Class representing a filter entry on the client
     */
    @JsonData
    public static class DataFilterEntryDescription
    {

        private ColumnSelectOption column;

        private DataFilter.Operation operation;

        private LocalizedKey value;

        private LocalizedKey secondValue;

        /**
         * for serialization
         */
        @SuppressWarnings("unused")
        private DataFilterEntryDescription()
        {
        }

        /**
         * Creates a new filter description with set parameters
         * 
         * @param column The selected column
         * @param operation The selected operation
         * @param value The first value for the chosen operation
         * @param secondValue The corresponding second value for the chosen operatin
         */
        public DataFilterEntryDescription(ColumnSelectOption column,
                                          DataFilter.Operation operation,
                                          LocalizedKey value,
                                          LocalizedKey secondValue)
        {
            this.column = column;
            this.operation = operation;
            this.value = value;
            this.secondValue = secondValue;
        }

        /**
         * Getter for the cloumn select option
         * 
         * @return Column Select Option
         */
        public ColumnSelectOption getColumn()
        {
            return column;
        }

        /**
         * Returns the selected operation for the filter
         * 
         * @return Operation
         */
        public DataFilter.Operation getOperation()
        {
            return operation;
        }

        /**
         * Returns the first value for the chosen operation
         * 
         * @return First value
         */
        public LocalizedKey getValue()
        {
            return value;
        }

        /**
         * Returns the second value for the chosen operation, may be null if there is only one value needed
         * 
         * @return Seond value
         */
        public LocalizedKey getSecondValue()
        {
            return secondValue;
        }
    }

}
