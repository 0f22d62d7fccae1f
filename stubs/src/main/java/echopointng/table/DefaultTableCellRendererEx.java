// Stand-in for the EchoPointNG library class echopointng.table.DefaultTableCellRendererEx, which no
// served artifact offers. It holds only the members the web GUI calls.
package echopointng.table;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.table.TableCellRenderer;

/**
 * Shows a cell value as a label with its string; a component value is shown as it is.
 */
public class DefaultTableCellRendererEx implements TableCellRenderer {

    private static final long serialVersionUID = 1L;

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getTableCellRendererComponent( Table table, Object value, int column, int row ) {
        if( value instanceof Component ) {
            return (Component)value;
        }
        Label label = new Label( value == null ? null : value.toString() );
        label.setLineWrap( false );
        return label;
    }
}
