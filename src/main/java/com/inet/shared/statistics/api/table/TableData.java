package com.inet.shared.statistics.api.table;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The data of a statistics table: the headers, the rows of cells and the initial sort.
 */
@JsonData
public class TableData {

    /**
     * The type of a column; it decides how the client shows and sorts the cells.
     */
    public enum ColumnType {
        /** text, sorted by text */
        string,
        /** sorted by the number value of the cells, shown with their text */
        number,
        /** a text shown on demand, not sorted */
        details
    }

    private List<TableHeader>  headers;

    private List<TableCell[]>  rows = new ArrayList<>();

    private TableSort          sort;

    /**
     * Creates a table.
     *
     * @param headers the headers of the columns
     */
    public TableData( TableHeader[] headers ) {
        this.headers = Arrays.asList( headers );
    }

    /**
     * Sets the initial sort.
     *
     * @param sort the sort
     */
    public void setSort( TableSort sort ) {
        this.sort = sort;
    }

    /**
     * Adds a row; the cells must be in the order of the headers.
     *
     * @param cells the cells
     */
    public void addRow( TableCell[] cells ) {
        rows.add( cells );
    }

    /**
     * Returns the headers.
     *
     * @return the headers
     */
    public List<TableHeader> getHeaders() {
        return headers;
    }

    /**
     * Returns the rows.
     *
     * @return the rows
     */
    public List<TableCell[]> getRows() {
        return rows;
    }

    /**
     * Returns the initial sort.
     *
     * @return the sort, null if unsorted
     */
    public TableSort getSort() {
        return sort;
    }

    /**
     * The header of a column.
     */
    @JsonData
    public static class TableHeader {

        private ColumnType type;

        private String     key;

        private String     label;

        /**
         * Creates a header.
         *
         * @param type the type of the column
         * @param key the key of the column
         * @param label the label of the column
         */
        public TableHeader( ColumnType type, String key, String label ) {
            this.type = type;
            this.key = key;
            this.label = label;
        }

        /**
         * Creates a header of a column that is not sorted by, e.g. details.
         *
         * @param type the type of the column
         * @param label the label of the column
         */
        public TableHeader( ColumnType type, String label ) {
            this( type, null, label );
        }

        /**
         * Returns the type of the column.
         *
         * @return the type
         */
        public ColumnType getType() {
            return type;
        }

        /**
         * Returns the key of the column.
         *
         * @return the key, null if there is none
         */
        public String getKey() {
            return key;
        }

        /**
         * Returns the label of the column.
         *
         * @return the label
         */
        public String getLabel() {
            return label;
        }
    }

    /**
     * A cell of a row: the value that is sorted by, the shown text and an optional link.
     */
    @JsonData
    public static class TableCell {

        private Object value;

        private String text;

        private String link;

        /**
         * Creates a text cell.
         *
         * @param text the text
         */
        public TableCell( String text ) {
            this( text, text, null );
        }

        /**
         * Creates a number cell.
         *
         * @param value the value that is sorted by
         * @param text the shown text
         */
        public TableCell( long value, String text ) {
            this.value = Long.valueOf( value );
            this.text = text;
        }

        /**
         * Creates a link cell.
         *
         * @param value the value that is sorted by
         * @param text the shown text
         * @param link the link target
         */
        public TableCell( String value, String text, String link ) {
            this.value = value;
            this.text = text;
            this.link = link;
        }

        /**
         * Returns the value that is sorted by.
         *
         * @return the value
         */
        public Object getValue() {
            return value;
        }

        /**
         * Returns the shown text.
         *
         * @return the text
         */
        public String getText() {
            return text;
        }

        /**
         * Returns the link target.
         *
         * @return the link, null if there is none
         */
        public String getLink() {
            return link;
        }
    }

    /**
     * The sort of a table.
     */
    @JsonData
    public static class TableSort {

        private String  key;

        private boolean descending;

        /**
         * Creates a sort.
         *
         * @param key the key of the column
         * @param descending true, to sort the largest value first
         */
        public TableSort( String key, boolean descending ) {
            this.key = key;
            this.descending = descending;
        }

        /**
         * Returns the key of the column.
         *
         * @return the key
         */
        public String getKey() {
            return key;
        }

        /**
         * Returns whether the largest value is first.
         *
         * @return true, if descending
         */
        public boolean isDescending() {
            return descending;
        }
    }
}
