// Stand-in for the EchoPointNG library class echopointng.table.TableActionEventEx, which no served
// artifact offers. It holds only the members the web GUI calls.
package echopointng.table;

import nextapp.echo2.app.event.ActionEvent;

/**
 * The action event of a table that tells the clicked cell.
 */
public class TableActionEventEx extends ActionEvent {

    private static final long serialVersionUID = 1L;

    private final int column;

    private final int row;

    /**
     * @param source the table
     * @param command the action command
     * @param column the clicked column
     * @param row the clicked row
     */
    public TableActionEventEx( Object source, String command, int column, int row ) {
        super( source, command );
        this.column = column;
        this.row = row;
    }

    /**
     * @return the clicked column
     */
    public int getColumn() {
        return column;
    }

    /**
     * @return the clicked row
     */
    public int getRow() {
        return row;
    }
}
