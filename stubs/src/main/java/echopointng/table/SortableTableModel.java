// Stand-in for the EchoPointNG library class echopointng.table.SortableTableModel, which no served
// artifact offers. The header renderer and the sortable table stand-ins sort through it.
package echopointng.table;

import nextapp.echo2.app.table.TableModel;

/**
 * A table model whose rows can be shown sorted by a column.
 */
public interface SortableTableModel extends TableModel {

    /** The column is not sorted. */
    int NOT_SORTED = 0;

    /** The column is sorted ascending. */
    int ASCENDING = 1;

    /** The column is sorted descending. */
    int DESCENDING = -1;

    /**
     * Sorts the rows by the column.
     * @param column the column
     * @param directive ASCENDING, DESCENDING or NOT_SORTED
     * @return the column
     */
    int sortByColumn( int column, int directive );

    /**
     * @param column a column
     * @return the sort directive of the column
     */
    int getSortDirective( int column );

    /**
     * @return the column the rows are sorted by, or -1
     */
    int getCurrentSortColumn();
}
