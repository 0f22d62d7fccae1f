// Stand-in for the EchoPointNG library class echopointng.SelectFieldEx, which no served artifact offers. It
// holds only the members the web GUI calls.
package echopointng;

import nextapp.echo2.app.SelectField;

/**
 * A select field that can select an item by its value; it renders through Echo2's list peer.
 */
public class SelectFieldEx extends SelectField {

    private static final long serialVersionUID = 1L;

    /**
     * @param items the items to choose from
     */
    public SelectFieldEx( Object[] items ) {
        super( items );
    }

    /**
     * Selects the first item that equals the value; nothing is selected if there is none.
     * @param item the item to select
     */
    public void setSelectedItem( Object item ) {
        int index = -1;
        for( int i = 0; i < getModel().size(); i++ ) {
            Object value = getModel().get( i );
            if( value == null ? item == null : value.equals( item ) ) {
                index = i;
                break;
            }
        }
        setSelectedIndex( index );
    }
}
