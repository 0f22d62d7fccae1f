/*
 * Wraps another TableModel and shows its rows in an order set by clicks on a JTableHeader. Sort
 * state is a list of Directives (column, direction 1 or -1), with earlier directives taking
 * priority. The header renderer draws an arrow that gets smaller with the directive's position in
 * that list. The view order is cached as a sorted Row array plus its inverse, viewIndexes, and
 * both caches are dropped whenever the sort or the underlying data changes. setModel must be
 * called before rows are read, and setTableHeader connects the click handling and the arrow
 * renderer.
 */
package com.inet.report.config.datasource.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public final class SortableTableModel extends AbstractTableModel {

    /* ------------------------------------------------------------------ */
    // DEFINITIONS
    /* ------------------------------------------------------------------ */
    private static final class Directive {

        /**
         * direction 1 keeps each comparator's order, -1 reverses it, and 0 means unsorted, which
         * only the shared default directive carries.
         */
        public Directive(int column, int direction) {
            this.column = column;
            this.direction = direction;
        }

        private int column;

        private int direction;

    }

    private final class MouseHandler extends MouseAdapter {

        private MouseHandler() {
            owner = SortableTableModel.this;
        }

        /**
         * Each click on a column cycles its direction: unsorted goes to 1, and an existing
         * direction flips sign. Without Ctrl all other sorts are cleared first. With Ctrl the
         * column is appended as a further key, and a column that was already sorted moves to the
         * lowest priority because setSortDirection removes and re-adds it.
         */
        public final void mouseClicked(MouseEvent event) {
            JTableHeader jtableheader = (JTableHeader) event.getSource();
            TableColumnModel tablecolumnmodel = jtableheader.getColumnModel();
            int i = tablecolumnmodel.getColumnIndexAtX(event.getX());
            int modelIndex = tablecolumnmodel.getColumn(i).getModelIndex();
            if (modelIndex != -1) {
                int[] selected = owner.getTableHeader().getTable().getSelectedRows();
                // remember the selection by model row so it survives the re-sort
                for (int i2 = 0; i2 < selected.length; i2++) {
                    selected[i2] = owner.convertRowIndexToModel(selected[i2]);
                }
                // Read before clearSorts, since clearing would otherwise make every column report
                // 0.
                int k = owner.getSortDirection(modelIndex);
                if (!event.isControlDown()) {
                    clearSorts(owner);
                }
                if (k == 0) {
                    k = 1;
                }
                else {
                    k = -k;
                }
                owner.setSortDirection(modelIndex, k);

                // The sort change fires a full data change, which makes JTable drop its selection.
                // The saved model rows are therefore selected again at their new view positions.
                if (selected.length > 0) {
                    int viewIndex;
                    for (int i2 = 0; i2 < selected.length; i2++) {
                        viewIndex = owner.convertRowIndexToView(selected[i2]);
                        owner.getTableHeader().getTable().getSelectionModel().addSelectionInterval(
                                viewIndex, viewIndex);
                    }
                }
            }
        }

        private final SortableTableModel owner;

    }

    private final class TableModelHandler implements TableModelListener {

        private TableModelHandler() {
            owner = SortableTableModel.this;
        }

        /**
         * Unsorted: the cache is dropped and the event is passed on as it is, because view rows
         * equal model rows.
         */
        public void tableChanged(TableModelEvent tablemodelevent) {
            if (!isSorted()) {
                clearRowCache(owner);
                owner.fireTableChanged(tablemodelevent);
                return;
            }
            // A first row of -1 is TableModelEvent.HEADER_ROW, a structure change, so all sorts
            // are cleared.
            if (tablemodelevent.getFirstRow() == -1) {
                clearSorts(owner);
                owner.fireTableChanged(tablemodelevent);
                return;
            }
            int i = tablemodelevent.getColumn();
            // A single-cell update on a column that is not a sort key cannot change the order. It
            // is forwarded for the matching view row, but only when viewIndexes is already cached;
            // every other case rebuilds the view and fires a full data change.
            if (tablemodelevent.getFirstRow() == tablemodelevent.getLastRow() && i != -1
                    && owner.getSortDirection(i) == 0 && getRowIndexes(owner) != null) {
                int j = computeViewIndexes(owner)[tablemodelevent.getFirstRow()];
                owner.fireTableChanged(new TableModelEvent(owner, j, j, i,
                        tablemodelevent.getType()));
                return;
            }
            else {
                clearRowCache(owner);
                owner.fireTableDataChanged();
                return;
            }
        }

        private final SortableTableModel owner;

    }

    private final class Row implements Comparable {

        public Row(int rowIndex) {
            owner = SortableTableModel.this;
            modelIndex = rowIndex;
        }

        /**
         * Compares the two model rows column by column in directive order, and the first non-zero
         * result decides. Nulls sort before any value. For example, with directives
         * [(2,1),(0,-1)], rows equal in column 2 are ordered by column 0 reversed. Rows equal in
         * every key return 0, and Arrays.sort on objects is stable, so such rows keep their model
         * order.
         */
        public final int compareTo(Object obj) {
            int rowA = modelIndex;
            int rowB = ((Row) obj).modelIndex;
            Directive directive;
            int iColumnNr;
            Object valA;
            Object valB;
            int value;
            for (Iterator it = getDirectives(owner).iterator(); it.hasNext();) {
                directive = (Directive) it.next();
                iColumnNr = directive.column;

                valA = owner.model.getValueAt(rowA, iColumnNr);
                valB = owner.model.getValueAt(rowB, iColumnNr);

                if (valA == null && valB == null) {
                    value = 0;
                }
                else if (valA == null) {
                    value = -1;
                }
                else if (valB == null) {
                    value = 1;
                }
                else {
                    Comparator comparator = owner.getComparator(iColumnNr);
                    value = comparator.compare(valA, valB);
                }

                if (value != 0) {
                    if (directive.direction == -1) {
                        return -value;
                    }
                    return value;
                }
            }

            return 0;
        }

        private int modelIndex;

        private final SortableTableModel owner;

    }

    private final class SortableHeaderRenderer implements TableCellRenderer {

        public SortableHeaderRenderer(TableCellRenderer tablecellrenderer) {
            owner = SortableTableModel.this;
            delegate = tablecellrenderer;
        }

        /**
         * The delegate renders the cell first and the arrow is added only when the result is a
         * JLabel. Position 2 is SwingConstants.LEFT, which places the text left of the icon.
         */
        public final Component getTableCellRendererComponent(JTable jtable, Object obj,
                boolean flag, boolean flag1, int row, int col) {

            Component component = delegate.getTableCellRendererComponent(jtable, obj, flag,
                    flag1, row, col);
            if (component instanceof JLabel) {
                JLabel jlabel = (JLabel) component;
                jlabel.setHorizontalTextPosition(2);
                // The view column is converted to the model index so that the arrow follows a
                // column the user has dragged.
                col = jtable.convertColumnIndexToModel(col);
                jlabel.setIcon(owner.getSortIcon(col, jlabel.getFont().getSize()));
            }
            return component;
        }

        private TableCellRenderer delegate;

        private final SortableTableModel owner;

    }

    private static final class Arrow implements Icon {

        public Arrow(boolean flag, int i, int j) {
            ascending = flag;
            size = i;
            level = j;
        }

        /**
         * The arrow shrinks by 0.8 per priority level: for size 12, dx is 6 at level 0, 4 at level
         * 1 and 3 at level 2 after truncation. With the flag true the tip is drawn below the base
         * line, otherwise above it. Darker and brighter copies of the background color give it a
         * shaded edge.
         */
        public final void paintIcon(Component component, Graphics g, int x, int y) {
            Color color = component == null ? Color.GRAY : component.getBackground();
            int dx = (int) ((size / 2) * Math.pow(.8D, level));
            int dy = ascending ? dx : -dx;
            y = y + (5 * size) / 6 + (ascending ? -dy : 0);
            int shift = ascending ? 1 : -1;
            g.translate(x, y);
            g.setColor(color.darker());
            g.drawLine(dx / 2, dy, 0, 0);
            g.drawLine(dx / 2, dy + shift, 0, shift);
            g.setColor(color.brighter());
            g.drawLine(dx / 2, dy, dx, 0);
            g.drawLine(dx / 2, dy + shift, dx, shift);
            if (ascending) {
                g.setColor(color.darker().darker());
            }
            else {
                g.setColor(color.brighter().brighter());
            }
            g.drawLine(dx, 0, 0, 0);
            g.setColor(color);
            g.translate(-x, -y);
        }

        public final int getIconWidth() {
            return size;
        }

        public final int getIconHeight() {
            return size;
        }

        private boolean ascending;

        private int size;

        private int level;

    }

    /* ------------------------------------------------------------------ */
    // CONSTRUCTOR
    /* ------------------------------------------------------------------ */
    public SortableTableModel() {
        // Both listeners are created once, so setModel and setTableHeader can later remove the
        // same instances they added.
        mouseListener = new MouseHandler();
        tableModelListener = new TableModelHandler();
    }

    /* ------------------------------------------------------------------ */
    // MEMBERS
    /* ------------------------------------------------------------------ */
    protected TableModel model;

    /**
     * Sentinel returned for columns without a directive. It is compared by identity and always has
     * direction 0.
     */
    private static Directive defaultDirective = new Directive(-1, 0);

    /**
     * Casts values to Comparable, so getComparator chooses it only for Comparable column classes.
     */
    public static final Comparator NATURAL_ORDER = new Comparator() {

        public final int compare(Object a, Object b) {
            return ((Comparable) a).compareTo(b);
        }

    };

    /**
     * Compares the toString() forms of the values with case ignored; used for every other column
     * class.
     */
    public static final Comparator CASE_INSENSITIVE_ORDER = new Comparator() {

        public final int compare(Object a, Object b) {
            return String.CASE_INSENSITIVE_ORDER.compare(a.toString(), b.toString());
        }

    };

    /**
     * Rows in view order: rows[view].modelIndex is the model row shown at that view position.
     */
    private Row[] rows;

    /**
     * Inverse of rows: viewIndexes[model] is the view position; null until first needed.
     */
    private int[] viewIndexes;

    private JTableHeader header;

    private MouseListener mouseListener;

    private TableModelListener tableModelListener;

    /**
     * Checked first in getComparator, keyed by column class.
     */
    private Map comparatorsByColumnClass = new HashMap();

    /**
     * Active sort keys in priority order; a column appears at most once because setSortDirection
     * removes its old entry.
     */
    private List directives = new ArrayList();

    /* ------------------------------------------------------------------ */
    // CHANGE MODEL
    /* ------------------------------------------------------------------ */
    private void resetRowCache() {
        rows = null;
        viewIndexes = null;
    }

    public final void setModel(TableModel tablemodel) {
        // Moves the listener from the old model to the new one so that events from the old model
        // stop arriving.
        if (model != null) {
            model.removeTableModelListener(tableModelListener);
        }
        model = tablemodel;
        if (model != null) {
            model.addTableModelListener(tableModelListener);
        }
        resetRowCache();
        fireTableStructureChanged();
    }

    /* ------------------------------------------------------------------ */
    // UPDATE HEADER
    /* ------------------------------------------------------------------ */
    public final JTableHeader getTableHeader() {
        return header;
    }

    public final void setTableHeader(JTableHeader jtableheader) {
        // Removes the mouse listener from the old header and gives it back its original renderer
        // by unwrapping the sort renderer.
        if (header != null) {
            header.removeMouseListener(mouseListener);
            TableCellRenderer tablecellrenderer = header.getDefaultRenderer();
            if (tablecellrenderer instanceof SortableHeaderRenderer) {
                header
                        .setDefaultRenderer(((SortableHeaderRenderer) tablecellrenderer).delegate);
            }
        }
        header = jtableheader;
        if (header != null) {
            header.addMouseListener(mouseListener);
            // Wraps the header's current renderer so that the label text stays and only the arrow
            // is added.
            header.setDefaultRenderer(new SortableHeaderRenderer(header.getDefaultRenderer()));
        }
    }

    /* ------------------------------------------------------------------ */
    // GET SORT DIRECTIVE
    /* ------------------------------------------------------------------ */
    public final boolean isSorted() {
        return directives.size() != 0;
    }

    private Directive findDirective(int column) {
        // Linear search; returns the default directive, not null, when the column is unsorted.
        for (int index = 0; index < directives.size(); index++) {
            Directive directive = (Directive) directives.get(index);
            if (directive.column == column) {
                return directive;
            }
        }
        return defaultDirective;
    }

    public final int getSortDirection(int column) {
        return findDirective(column).direction;
    }

    /* ------------------------------------------------------------------ */
    // SET SORT DIRECTIVE
    /* ------------------------------------------------------------------ */
    private void fireSortChanged() {
        // Drops both caches so the next access sorts again. The header is repainted so the arrows
        // match the new state.
        resetRowCache();
        fireTableDataChanged();
        if (header != null) {
            header.repaint();
        }
    }

    public final void setSortDirection(int column, int direction) {
        // Any old directive for the column is removed before the new one is appended, so the
        // column moves to the lowest priority. Direction 0 just removes it.
        Directive directive = findDirective(column);
        if (directive != defaultDirective) {
            directives.remove(directive);
        }
        if (direction != 0) {
            directives.add(new Directive(column, direction));
        }
        fireSortChanged();
    }

    /**
     * i is the font size used as the icon size; the directive's position in the list sets how much
     * the arrow shrinks.
     */
    protected final Icon getSortIcon(int column, int i) {
        Directive directive = findDirective(column);
        if (directive == defaultDirective) {
            return null;
        }
        else {
            return new Arrow(directive.direction == -1, i, directives.indexOf(directive));
        }
    }

    private void clearSorts() {
        directives.clear();
        fireSortChanged();
    }

    /* ------------------------------------------------------------------ */
    // UPDATE SORT
    /* ------------------------------------------------------------------ */
    protected final Comparator getComparator(int columnNr) {
        // A comparator registered for the column class wins. Otherwise Comparable classes such as
        // Integer use natural order, and anything else, including Object, uses case-insensitive
        // string order.
        Class columnClass = model.getColumnClass(columnNr);
        Comparator comparator = (Comparator) comparatorsByColumnClass.get(columnClass);
        if (comparator != null) {
            return comparator;
        }
        if (comparableClass == null) {
            comparableClass = classForName("java.lang.Comparable");
        }

        if (comparableClass.isAssignableFrom(columnClass)) {
            return NATURAL_ORDER;
        }
        else {
            return CASE_INSENSITIVE_ORDER;
        }
    }

    private Row[] getRows() {
        // Built lazily from the model's current row count. When nothing is sorted the rows stay in
        // model order.
        if (rows == null) {
            int rowCount = model.getRowCount();
            rows = new Row[rowCount];
            for (int rowNr = 0; rowNr < rowCount; rowNr++) {
                rows[rowNr] = new Row(rowNr);
            }
            if (isSorted()) {
                Arrays.sort(rows);
            }
        }
        return rows;
    }

    /* ------------------------------------------------------------------ */
    // MODEL
    /* ------------------------------------------------------------------ */
    public final int convertRowIndexToModel(int viewRowNr) {
        // Any view-to-model lookup triggers the lazy sort on first use.
        return getRows()[viewRowNr].modelIndex;
    }

    public final int convertRowIndexToView(int modelRowNr) {
        return getViewIndexes()[modelRowNr];
    }

    private int[] getViewIndexes() {
        // Inverts the sorted order. For example, rows holding model rows [2, 0, 1] give
        // viewIndexes [1, 2, 0].
        if (viewIndexes == null) {
            int length = getRows().length;
            viewIndexes = new int[length];
            for (int rowNr = 0; rowNr < length; rowNr++) {
                int modelRow = convertRowIndexToModel(rowNr);
                viewIndexes[modelRow] = rowNr;
            }
        }
        return viewIndexes;
    }

    public final int getRowCount() {
        // A missing model reports zero rows and columns; the other accessors read model directly.
        if (model == null) {
            return 0;
        }
        else {
            return model.getRowCount();
        }
    }

    public final int getColumnCount() {
        if (model == null) {
            return 0;
        }
        else {
            return model.getColumnCount();
        }
    }

    public final String getColumnName(int column) {
        return model.getColumnName(column);
    }

    public final Class getColumnClass(int cclass) {
        return model.getColumnClass(cclass);
    }

    /**
     * Cell access translates the view row to the model row but passes the column through
     * unchanged.
     */
    public final boolean isCellEditable(int rowNr, int colNr) {
        return model.isCellEditable(convertRowIndexToModel(rowNr), colNr);
    }

    public final Object getValueAt(int rowNr, int colNr) {
        return model.getValueAt(convertRowIndexToModel(rowNr), colNr);
    }

    public final void setValueAt(Object obj, int rowNr, int colNr) {
        model.setValueAt(obj, convertRowIndexToModel(rowNr), colNr);
    }

    /* ------------------------------------------------------------------ */
    // HELP
    /* ------------------------------------------------------------------ */
    static Class classForName(String className) {
        // Turns the checked ClassNotFoundException into a NoClassDefFoundError for the lazy class
        // cache.
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Static accessors used by the inner classes to reach private state.
     */
    static List getDirectives(SortableTableModel model) {
        return model.directives;
    }

    static void clearRowCache(SortableTableModel model) {
        model.resetRowCache();
    }

    static void clearSorts(SortableTableModel model) {
        model.clearSorts();
    }

    /**
     * Returns the cached inverse, which may be null, while computeViewIndexes builds it when it is
     * missing.
     */
    static int[] getRowIndexes(SortableTableModel model) {
        return model.viewIndexes;
    }

    static int[] computeViewIndexes(SortableTableModel model) {
        return model.getViewIndexes();
    }

    /**
     * Cache for the Comparable class, filled on the first getComparator call that finds no
     * registered comparator.
     */
    static Class comparableClass;

}
