// Stand-in for the EchoPointNG library class echopointng.table.SortableTableHeaderRenderer, which no
// served artifact offers. It holds only the members the web GUI calls.
package echopointng.table;

import nextapp.echo2.app.Border;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.LayoutData;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.table.TableCellRenderer;

/**
 * Shows a column name as a button with a mark of the sort direction. Clicking it sorts the rows of
 * the table's SortableTableModel by the column, ascending first, then the other way round.
 */
public class SortableTableHeaderRenderer implements TableCellRenderer {

    private static final long serialVersionUID = 1L;

    private Color background;

    private Color foreground;

    private Insets insets;

    private Border border;

    private LayoutData layoutData;

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getTableCellRendererComponent( final Table table, Object value, final int column, int row ) {
        String text = value == null ? "" : value.toString();
        if( table.getModel() instanceof SortableTableModel ) {
            SortableTableModel model = (SortableTableModel)table.getModel();
            if( model.getCurrentSortColumn() == column ) {
                int directive = model.getSortDirective( column );
                text += directive == SortableTableModel.ASCENDING ? " \u25b2"
                                : directive == SortableTableModel.DESCENDING ? " \u25bc" : "";
            }
        }
        Button button = new Button( text );
        button.setLineWrap( false );
        button.setBackground( background );
        button.setForeground( foreground );
        button.setInsets( insets );
        button.setBorder( border );
        if( layoutData != null ) {
            button.setLayoutData( layoutData );
        }
        button.addActionListener( new ActionListener() {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e ) {
                if( table.getModel() instanceof SortableTableModel ) {
                    SortableTableModel model = (SortableTableModel)table.getModel();
                    boolean ascending = model.getCurrentSortColumn() == column
                                    && model.getSortDirective( column ) == SortableTableModel.ASCENDING;
                    model.sortByColumn( column, ascending ? SortableTableModel.DESCENDING : SortableTableModel.ASCENDING );
                }
            }
        } );
        return button;
    }

    /**
     * @param background the background of the headers
     */
    public void setBackground( Color background ) {
        this.background = background;
    }

    /**
     * @param foreground the text color of the headers
     */
    public void setForeground( Color foreground ) {
        this.foreground = foreground;
    }

    /**
     * @param insets the insets of the headers
     */
    public void setInsets( Insets insets ) {
        this.insets = insets;
    }

    /**
     * @param border the border of the headers
     */
    public void setBorder( Border border ) {
        this.border = border;
    }

    /**
     * @param layoutData the layout data of the headers in the table
     */
    public void setLayoutData( LayoutData layoutData ) {
        this.layoutData = layoutData;
    }
}
