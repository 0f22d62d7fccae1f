package com.inet.html.views;

import com.inet.html.ViewPainter;
import com.inet.html.css.HTML;
import com.inet.html.views.layouts.Layout;
import com.inet.html.views.layouts.TableLayout;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * The view of a table. It reads the structure of the table element, the row groups, rows, cells and column
 * descriptions, into a {@link TableContainer} for the {@link TableLayout}; its children are the views of the cells.
 */
public class TableView extends BlockView {

    /**
     * A cell of a row: its view and how many columns and rows it spans.
     */
    public static class TableCellInfo {

        private final BoxView content;

        private int colspan;

        private final int rowspan;

        /**
         * Create a cell.
         * @param content the view of the cell
         * @param colspan the number of columns, at least 1
         * @param rowspan the number of rows, at least 1
         */
        public TableCellInfo( BoxView content, int colspan, int rowspan ) {
            this.content = content;
            this.colspan = colspan;
            this.rowspan = rowspan;
        }

        /**
         * The view of the cell.
         * @return the view
         */
        public BoxView getContent() {
            return content;
        }

        /**
         * The number of columns the cell spans.
         * @return at least 1
         */
        public int getColspan() {
            return colspan;
        }

        /**
         * Set the number of columns the cell spans, e.g. to fill a short row.
         * @param colspan the number of columns
         */
        public void setColspan( int colspan ) {
            this.colspan = Math.max( 1, colspan );
        }

        /**
         * The number of rows the cell spans.
         * @return at least 1
         */
        public int getRowspan() {
            return rowspan;
        }
    }

    /**
     * A row with its cells.
     */
    public static class TableRowInfo {

        private final Element source;

        private final List<TableCellInfo> cells = new ArrayList<TableCellInfo>();

        private int errorCells;

        /**
         * Create a row.
         * @param source the tr element
         */
        public TableRowInfo( Element source ) {
            this.source = source;
        }

        /**
         * The row element.
         * @return the tr element
         */
        public Element getSource() {
            return source;
        }

        /**
         * The cells of the row.
         * @return the cells
         */
        public List<TableCellInfo> getCells() {
            return cells;
        }

        /**
         * The number of td and th cells.
         * @return the number of cells
         */
        public int countValidCells() {
            return cells.size();
        }

        /**
         * The number of children of the row that are no cells.
         * @return the number of wrong children
         */
        public int countErrorCells() {
            return errorCells;
        }
    }

    /**
     * The rows of a thead, tbody or tfoot, or of the rows directly in the table.
     */
    public static class TableRowGroup {

        private final List<TableRowInfo> rows = new ArrayList<TableRowInfo>();

        /**
         * The rows of the group.
         * @return the rows
         */
        public List<TableRowInfo> getRows() {
            return rows;
        }
    }

    /**
     * A col element.
     */
    public static class TableColumnInfo {

        private final Element source;

        /**
         * Create a column.
         * @param source the col element
         */
        public TableColumnInfo( Element source ) {
            this.source = source;
        }

        /**
         * The column element.
         * @return the col element
         */
        public Element getSource() {
            return source;
        }
    }

    /**
     * A colgroup element with its col elements, or a col element directly in the table.
     */
    public static class TableColumnGroupInfo {

        private final Element source;

        private final List<TableColumnInfo> columns = new ArrayList<TableColumnInfo>();

        /**
         * Create a column group.
         * @param source the colgroup or col element
         */
        public TableColumnGroupInfo( Element source ) {
            this.source = source;
        }

        /**
         * The group element.
         * @return the colgroup or col element
         */
        public Element getSource() {
            return source;
        }

        /**
         * The col elements of the group.
         * @return the columns
         */
        public List<TableColumnInfo> getColumns() {
            return columns;
        }
    }

    /**
     * The structure of a table: header, body and footer rows and the column descriptions.
     */
    public static class TableContainer {

        private TableRowGroup header;

        private TableRowGroup body;

        private TableRowGroup footer;

        private final List<TableColumnGroupInfo> colDescription = new ArrayList<TableColumnGroupInfo>();

        /**
         * The rows of the thead.
         * @return the rows or null
         */
        public TableRowGroup getHeader() {
            return header;
        }

        /**
         * The rows of the tbody elements and the rows directly in the table.
         * @return the rows or null
         */
        public TableRowGroup getBody() {
            return body;
        }

        /**
         * The rows of the tfoot.
         * @return the rows or null
         */
        public TableRowGroup getFooter() {
            return footer;
        }

        /**
         * The colgroup and col elements.
         * @return the column groups, maybe empty
         */
        public List<TableColumnGroupInfo> getColDescription() {
            return colDescription;
        }
    }

    private TableContainer container = new TableContainer();

    /**
     * Create the view of a table element.
     * @param elem the element
     */
    public TableView( Element elem ) {
        super( elem );
    }

    /**
     * Create the view of a table element.
     * @param elem the element
     * @param painter the painter that decides whether the view paints, or null
     */
    public TableView( Element elem, ViewPainter painter ) {
        super( elem, painter );
    }

    @Override
    protected Layout createLayout() {
        return new TableLayout( this );
    }

    @Override
    protected IBoxPainter createBoxPainter() {
        return new TableBoxPainter( this, getElement() );
    }

    /**
     * The structure of the table.
     * @return the rows and columns
     */
    public TableContainer getTableContainer() {
        return container;
    }

    /**
     * The value of the border attribute of the table.
     * @return the width, 1 for border without a value, -1 if not set
     */
    public int getHTMLBorderValue() {
        return BoxPainter.getHtmlInt( getElement().getAttributes(), HTML.Attribute.BORDER, -1 );
    }

    /**
     * Read the structure of the table and create the views of the cells.
     */
    @Override
    protected void loadChildren( ViewFactory f ) {
        if( f == null ) {
            return;
        }
        TableContainer table = new TableContainer();
        List<View> cells = new ArrayList<View>();
        Element elem = getElement();
        for( int i = 0; i < elem.getElementCount(); i++ ) {
            Element child = elem.getElement( i );
            Object tag = getTag( child );
            if( tag == HTML.Tag.THEAD ) {
                if( table.header == null ) {
                    table.header = new TableRowGroup();
                }
                readRows( child, table.header, f, cells );
            } else if( tag == HTML.Tag.TFOOT ) {
                if( table.footer == null ) {
                    table.footer = new TableRowGroup();
                }
                readRows( child, table.footer, f, cells );
            } else if( tag == HTML.Tag.TBODY || tag == HTML.Tag.TR ) {
                if( table.body == null ) {
                    table.body = new TableRowGroup();
                }
                if( tag == HTML.Tag.TR ) {
                    table.body.rows.add( readRow( child, f, cells ) );
                } else {
                    readRows( child, table.body, f, cells );
                }
            } else if( tag == HTML.Tag.COLGROUP ) {
                TableColumnGroupInfo group = new TableColumnGroupInfo( child );
                for( int c = 0; c < child.getElementCount(); c++ ) {
                    if( getTag( child.getElement( c ) ) == HTML.Tag.COL ) {
                        group.columns.add( new TableColumnInfo( child.getElement( c ) ) );
                    }
                }
                table.colDescription.add( group );
            } else if( tag == HTML.Tag.COL ) {
                // a col outside of a colgroup describes its columns as a group of its own
                table.colDescription.add( new TableColumnGroupInfo( child ) );
            }
        }
        container = table;
        replace( 0, getViewCount(), cells.toArray( new View[cells.size()] ) );
    }

    private static Object getTag( Element elem ) {
        return elem.getAttributes().getAttribute( StyleConstants.NameAttribute );
    }

    private static void readRows( Element group, TableRowGroup rows, ViewFactory f, List<View> cells ) {
        for( int i = 0; i < group.getElementCount(); i++ ) {
            Element child = group.getElement( i );
            if( getTag( child ) == HTML.Tag.TR ) {
                rows.rows.add( readRow( child, f, cells ) );
            }
        }
    }

    private static TableRowInfo readRow( Element tr, ViewFactory f, List<View> cells ) {
        TableRowInfo row = new TableRowInfo( tr );
        for( int i = 0; i < tr.getElementCount(); i++ ) {
            Element child = tr.getElement( i );
            Object tag = getTag( child );
            if( tag == HTML.Tag.TD || tag == HTML.Tag.TH ) {
                View view = f.create( child );
                BoxView content = view instanceof BoxView ? (BoxView)view : null;
                if( view != null ) {
                    cells.add( view );
                }
                int colspan = Math.max( 1, BoxPainter.getHtmlInt( child.getAttributes(), HTML.Attribute.COLSPAN, 1 ) );
                int rowspan = Math.max( 1, BoxPainter.getHtmlInt( child.getAttributes(), HTML.Attribute.ROWSPAN, 1 ) );
                row.cells.add( new TableCellInfo( content, colspan, rowspan ) );
            } else {
                row.errorCells++;
            }
        }
        return row;
    }

    @Override
    public Rectangle performLayout( boolean force ) {
        Rectangle span = super.performLayout( force );
        // the columns and the cell spacing between them
        setContentWidth( getLayout().getCurrentWidth() );
        setNaturalHeight( getContentHeight() );
        span.width = getOuterWidth();
        return span;
    }

    /**
     * The minimum width of the columns as measured by the last pre layout.
     */
    @Override
    public float getMinimumSpan( int axis ) {
        if( axis == X_AXIS ) {
            return getLayout().getMinimumWidth();
        }
        return super.getMinimumSpan( axis );
    }

    /**
     * The preferred width of the columns as measured by the last pre layout.
     */
    @Override
    public float getPreferredSpan( int axis ) {
        if( axis == X_AXIS ) {
            return getLayout().getPreferredWidth();
        }
        return super.getPreferredSpan( axis );
    }

    /**
     * Paint the box of the table, the backgrounds of the columns and rows behind each cell, and the cells.
     */
    @Override
    public void paint( Graphics g, Shape a ) {
        if( getVisibility() != 0 ) {
            return;
        }
        Rectangle alloc = a.getBounds();
        if( !isCanceledByPainter( g, alloc ) ) {
            getBox().paint( g, alloc, 0, this );
        }
        Layout layout = getLayout();
        for( Layout.PositionInfo info : layout.getChildren() ) {
            if( info.view == null ) {
                continue;
            }
            Rectangle r = layout.getChildAllocation( info, alloc );
            if( info instanceof TableLayout.CellPositionInfo ) {
                TableLayout.CellPositionInfo cell = (TableLayout.CellPositionInfo)info;
                if( cell.getColumnPainter() != null ) {
                    cell.getColumnPainter().paint( g, r.x, r.y, r.width, r.height );
                }
                if( cell.getRowPainter() != null ) {
                    cell.getRowPainter().paint( g, r.x, r.y, r.width, r.height );
                }
            }
            info.view.paint( g, r );
        }
    }

    @Override
    public String toString() {
        return "Table " + getStartOffset() + "," + getEndOffset();
    }
}
