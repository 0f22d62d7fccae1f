// Stand-in for the EchoPointNG library class echopointng.table.DefaultSortableTableModel, which no
// served artifact offers. It holds only the members the web GUI calls.
package echopointng.table;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import nextapp.echo2.app.event.TableModelEvent;
import nextapp.echo2.app.event.TableModelListener;
import nextapp.echo2.app.table.AbstractTableModel;
import nextapp.echo2.app.table.TableModel;

/**
 * Shows the rows of an underlying table model sorted by one column. Values are compared with the
 * comparator set for the class of the column, else as Comparable, else by their strings. A change
 * of the underlying model sorts the rows anew.
 */
public class DefaultSortableTableModel extends AbstractTableModel implements SortableTableModel {

    private static final long serialVersionUID = 1L;

    private TableModel underlying;

    private final Map<Class<?>, Comparator<?>> comparators = new HashMap<>();

    private final Map<Integer, Integer> directives = new HashMap<>();

    private int sortColumn = -1;

    /** view row to model row */
    private Integer[] viewToModel = new Integer[0];

    private final TableModelListener listener = new TableModelListener() {

        private static final long serialVersionUID = 1L;

        @Override
        public void tableChanged( TableModelEvent e ) {
            sort();
            fireTableChanged( new TableModelEvent( DefaultSortableTableModel.this, e.getColumn(), 0, Integer.MAX_VALUE,
                                                   e.getType() == TableModelEvent.STRUCTURE_CHANGED
                                                                   ? TableModelEvent.STRUCTURE_CHANGED
                                                                   : TableModelEvent.UPDATE ) );
        }
    };

    /**
     * @param underlying the model with the rows
     */
    public DefaultSortableTableModel( TableModel underlying ) {
        setUnderlyingTableModel( underlying );
    }

    /**
     * @return the model with the rows
     */
    public TableModel getUnderlyingTableModel() {
        return underlying;
    }

    /**
     * @param model the model with the rows
     */
    public void setUnderlyingTableModel( TableModel model ) {
        if( underlying != null ) {
            underlying.removeTableModelListener( listener );
        }
        underlying = model;
        underlying.addTableModelListener( listener );
        sort();
        fireTableStructureChanged();
    }

    /**
     * @param columnClass the class of the column values
     * @param comparator the comparator of the values of columns of that class
     */
    public void setColumnComparator( Class<?> columnClass, Comparator<?> comparator ) {
        comparators.put( columnClass, comparator );
    }

    /**
     * Sets the directive of a column without sorting.
     * @param column the column
     * @param directive ASCENDING, DESCENDING or NOT_SORTED
     */
    public void setSortDirective( int column, int directive ) {
        directives.put( Integer.valueOf( column ), Integer.valueOf( directive ) );
        if( column == sortColumn ) {
            sort();
            fireTableDataChanged();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSortDirective( int column ) {
        Integer directive = directives.get( Integer.valueOf( column ) );
        return directive == null ? NOT_SORTED : directive.intValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCurrentSortColumn() {
        return sortColumn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int sortByColumn( int column, int directive ) {
        directives.clear();
        directives.put( Integer.valueOf( column ), Integer.valueOf( directive ) );
        sortColumn = directive == NOT_SORTED ? -1 : column;
        sort();
        fireTableDataChanged();
        return column;
    }

    /**
     * @param modelRow a row of the underlying model
     * @return the row that shows it
     */
    public int toSortedViewRowIndex( int modelRow ) {
        for( int i = 0; i < viewToModel.length; i++ ) {
            if( viewToModel[i].intValue() == modelRow ) {
                return i;
            }
        }
        return modelRow;
    }

    /**
     * @param viewRow a shown row
     * @return the row of the underlying model
     */
    public int toUnsortedModelRowIndex( int viewRow ) {
        return viewRow >= 0 && viewRow < viewToModel.length ? viewToModel[viewRow].intValue() : viewRow;
    }

    /**
     * Computes the order of the rows.
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private void sort() {
        int rows = underlying.getRowCount();
        viewToModel = new Integer[rows];
        for( int i = 0; i < rows; i++ ) {
            viewToModel[i] = Integer.valueOf( i );
        }
        if( sortColumn < 0 || sortColumn >= underlying.getColumnCount() ) {
            return;
        }
        final int column = sortColumn;
        final int directive = getSortDirective( column );
        final Comparator comparator = comparators.get( underlying.getColumnClass( column ) );
        Arrays.sort( viewToModel, new Comparator<Integer>() {

            @Override
            public int compare( Integer row1, Integer row2 ) {
                Object o1 = underlying.getValueAt( column, row1.intValue() );
                Object o2 = underlying.getValueAt( column, row2.intValue() );
                int result;
                if( o1 == null || o2 == null ) {
                    result = o1 == o2 ? 0 : o1 == null ? -1 : 1;
                } else if( comparator != null ) {
                    result = comparator.compare( o1, o2 );
                } else if( o1 instanceof Comparable && o1.getClass().isInstance( o2 ) ) {
                    result = ((Comparable)o1).compareTo( o2 );
                } else {
                    result = o1.toString().compareTo( o2.toString() );
                }
                return directive == DESCENDING ? -result : result;
            }
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnCount() {
        return underlying.getColumnCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowCount() {
        return Math.min( viewToModel.length, underlying.getRowCount() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValueAt( int column, int row ) {
        return underlying.getValueAt( column, toUnsortedModelRowIndex( row ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColumnName( int column ) {
        return underlying.getColumnName( column );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class getColumnClass( int column ) {
        return underlying.getColumnClass( column );
    }
}
