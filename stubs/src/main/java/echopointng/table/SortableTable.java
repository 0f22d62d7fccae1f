// Stand-in for the EchoPointNG library class echopointng.table.SortableTable, which no served
// artifact offers. It holds only the members the web GUI calls.
package echopointng.table;

import echopointng.TableEx;
import nextapp.echo2.app.table.TableModel;

/**
 * A table whose headers sort the rows of its SortableTableModel when clicked.
 */
public class SortableTable extends TableEx {

    private static final long serialVersionUID = 1L;

    /** The background of the header row. */
    public static final String PROPERTY_HEADER_BACKGROUND = "headerBackground";

    /** The background of the footer row. */
    public static final String PROPERTY_FOOTER_BACKGROUND = "footerBackground";

    /**
     * @param model the model; a model that is no SortableTableModel is wrapped into one
     */
    public SortableTable( TableModel model ) {
        super( model instanceof SortableTableModel ? model : new DefaultSortableTableModel( model ) );
        setDefaultHeaderRenderer( new SortableTableHeaderRenderer() );
    }
}
