package com.inet.lib.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A table model that shows the rows of another table model sorted by one column. A click on a column of the table
 * header sorts by this column: ascending, descending, unsorted. Row indices of the view and of the wrapped model are
 * converted with {@link #modelIndex(int)} and {@link #viewIndex(int)}.
 */
public class TableSorter extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    /** Sort status: descending. */
    public static final int DESCENDING = -1;

    /** Sort status: not sorted. */
    public static final int NOT_SORTED = 0;

    /** Sort status: ascending. */
    public static final int ASCENDING  = 1;

    private TableModel tableModel;

    private JTableHeader tableHeader;

    private int sortColumn = -1;

    private int sortStatus = NOT_SORTED;

    /** view row -> model row, null if it must be computed */
    private Integer[] viewToModel;

    /** model row -> view row, null if it must be computed */
    private int[] modelToView;

    private final TableModelListener modelListener = new TableModelListener() {
        @Override
        public void tableChanged( TableModelEvent e ) {
            clearSorting();
            if( e.getFirstRow() == TableModelEvent.HEADER_ROW ) {
                fireTableStructureChanged();
            } else {
                fireTableDataChanged();
            }
        }
    };

    private final MouseAdapter headerListener = new MouseAdapter() {
        @Override
        public void mouseClicked( MouseEvent e ) {
            JTableHeader header = (JTableHeader)e.getSource();
            int viewColumn = header.getColumnModel().getColumnIndexAtX( e.getX() );
            if( viewColumn < 0 ) {
                return;
            }
            int column = header.getColumnModel().getColumn( viewColumn ).getModelIndex();
            int status = column == sortColumn ? sortStatus : NOT_SORTED;
            // ascending -> descending -> not sorted -> ascending
            status = status == ASCENDING ? DESCENDING : status == DESCENDING ? NOT_SORTED : ASCENDING;
            setSortingStatus( column, status );
        }
    };

    /**
     * Create a sorter without a model.
     */
    public TableSorter() {
    }

    /**
     * Create a sorter for the given model.
     *
     * @param tableModel the model to sort
     */
    public TableSorter( TableModel tableModel ) {
        setTableModel( tableModel );
    }

    /**
     * @return the wrapped model
     */
    public TableModel getTableModel() {
        return tableModel;
    }

    /**
     * Set the model to sort. The sorting is kept.
     *
     * @param tableModel the model, can be null
     */
    public void setTableModel( TableModel tableModel ) {
        if( this.tableModel != null ) {
            this.tableModel.removeTableModelListener( modelListener );
        }
        this.tableModel = tableModel;
        if( tableModel != null ) {
            tableModel.addTableModelListener( modelListener );
        }
        clearSorting();
        fireTableStructureChanged();
    }

    /**
     * Set the table header whose clicks change the sorting.
     *
     * @param tableHeader the header, can be null
     */
    public void setTableHeader( JTableHeader tableHeader ) {
        if( this.tableHeader != null ) {
            this.tableHeader.removeMouseListener( headerListener );
        }
        this.tableHeader = tableHeader;
        if( tableHeader != null ) {
            tableHeader.addMouseListener( headerListener );
        }
    }

    /**
     * Sort by a column.
     *
     * @param column the model column
     * @param status ASCENDING, DESCENDING or NOT_SORTED
     */
    public void setSortingStatus( int column, int status ) {
        sortColumn = status == NOT_SORTED ? -1 : column;
        sortStatus = status == NOT_SORTED ? NOT_SORTED : status;
        clearSorting();
        fireTableDataChanged();
        if( tableHeader != null ) {
            tableHeader.repaint();
        }
    }

    /**
     * @param column the model column
     * @return the sort status of the column: ASCENDING, DESCENDING or NOT_SORTED
     */
    public int getSortingStatus( int column ) {
        return column == sortColumn ? sortStatus : NOT_SORTED;
    }

    /**
     * Convert a row of the view to the row of the wrapped model.
     *
     * @param viewIndex the row in this sorted model
     * @return the row in the wrapped model
     */
    public int modelIndex( int viewIndex ) {
        return getViewToModel()[viewIndex].intValue();
    }

    /**
     * Convert a row of the wrapped model to the row of the view.
     *
     * @param modelIndex the row in the wrapped model
     * @return the row in this sorted model
     */
    public int viewIndex( int modelIndex ) {
        if( modelToView == null ) {
            Integer[] v2m = getViewToModel();
            int[] m2v = new int[v2m.length];
            for( int i = 0; i < v2m.length; i++ ) {
                m2v[v2m[i].intValue()] = i;
            }
            modelToView = m2v;
        }
        return modelToView[modelIndex];
    }

    private void clearSorting() {
        viewToModel = null;
        modelToView = null;
    }

    private Integer[] getViewToModel() {
        if( viewToModel == null ) {
            int count = tableModel == null ? 0 : tableModel.getRowCount();
            Integer[] rows = new Integer[count];
            for( int i = 0; i < count; i++ ) {
                rows[i] = Integer.valueOf( i );
            }
            if( sortStatus != NOT_SORTED && sortColumn >= 0 && sortColumn < tableModel.getColumnCount() ) {
                Arrays.sort( rows, new RowComparator() );
            }
            viewToModel = rows;
        }
        return viewToModel;
    }

    /**
     * Compares two model rows by the value of the sort column. Comparable values of the same class are compared
     * directly, other values by their string; null values come first.
     */
    private class RowComparator implements Comparator<Integer> {
        @SuppressWarnings( { "unchecked", "rawtypes" } )
        @Override
        public int compare( Integer row1, Integer row2 ) {
            Object o1 = tableModel.getValueAt( row1.intValue(), sortColumn );
            Object o2 = tableModel.getValueAt( row2.intValue(), sortColumn );
            int result;
            if( o1 == null ) {
                result = o2 == null ? 0 : -1;
            } else if( o2 == null ) {
                result = 1;
            } else if( o1 instanceof Comparable && o1.getClass() == o2.getClass() ) {
                result = ( (Comparable)o1 ).compareTo( o2 );
            } else {
                result = o1.toString().compareToIgnoreCase( o2.toString() );
            }
            return sortStatus == DESCENDING ? -result : result;
        }
    }

    @Override
    public int getRowCount() {
        return tableModel == null ? 0 : tableModel.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return tableModel == null ? 0 : tableModel.getColumnCount();
    }

    @Override
    public String getColumnName( int column ) {
        return tableModel.getColumnName( column );
    }

    @Override
    public Class<?> getColumnClass( int column ) {
        return tableModel.getColumnClass( column );
    }

    @Override
    public boolean isCellEditable( int row, int column ) {
        return tableModel.isCellEditable( modelIndex( row ), column );
    }

    @Override
    public Object getValueAt( int row, int column ) {
        return tableModel.getValueAt( modelIndex( row ), column );
    }

    @Override
    public void setValueAt( Object aValue, int row, int column ) {
        tableModel.setValueAt( aValue, modelIndex( row ), column );
    }
}
