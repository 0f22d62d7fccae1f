// Stand-in for the EchoPointNG library class echopointng.TableEx, which no served artifact offers.
// It holds only the members the web GUI calls; it renders through Echo2's table peer, or the
// TableExPeer stand-in.
package echopointng;

import java.util.EventListener;

import echopointng.table.TableActionEventEx;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.table.TableCellRenderer;
import nextapp.echo2.app.table.TableModel;

/**
 * A table whose action events tell the clicked row, and that reports a double click as the
 * action command "dblActionCommand".
 */
public class TableEx extends Table {

    private static final long serialVersionUID = 1L;

    /** The action command of a double click, sent by a peer with double click support. */
    public static final String INPUT_DOUBLE_CLICK_ACTION = "dblActionCommand";

    /** The height of the table. */
    public static final String PROPERTY_HEIGHT = "height";

    /**
     * An empty table.
     */
    public TableEx() {
        super();
    }

    /**
     * @param model the model
     */
    public TableEx( TableModel model ) {
        super( model );
    }

    /**
     * @param renderer the renderer of all cells whose class has no renderer of its own
     */
    public void setDefaultRenderer( TableCellRenderer renderer ) {
        setDefaultRenderer( Object.class, renderer );
    }

    /**
     * @param height the height
     */
    public void setHeight( Extent height ) {
        setProperty( PROPERTY_HEIGHT, height );
    }

    /**
     * @return the height
     */
    public Extent getHeight() {
        return (Extent)getProperty( PROPERTY_HEIGHT );
    }

    /**
     * Sends clicks and double clicks as TableActionEventEx with the selected row.
     * {@inheritDoc}
     */
    @Override
    public void processInput( String inputName, Object inputValue ) {
        if( INPUT_ACTION.equals( inputName ) ) {
            fireAction( getActionCommand() );
        } else if( INPUT_DOUBLE_CLICK_ACTION.equals( inputName ) ) {
            fireAction( INPUT_DOUBLE_CLICK_ACTION );
        } else {
            super.processInput( inputName, inputValue );
        }
    }

    /**
     * @param command the action command
     */
    private void fireAction( String command ) {
        if( !hasEventListenerList() ) {
            return;
        }
        int row = getSelectionModel().getMinSelectedIndex();
        ActionEvent event = new TableActionEventEx( this, command, -1, row );
        for( EventListener listener : getEventListenerList().getListeners( ActionListener.class ) ) {
            ((ActionListener)listener).actionPerformed( event );
        }
    }
}
