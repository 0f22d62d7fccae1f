// Stand-in for the EchoPointNG library class echopointng.ComboBox, which no served artifact
// offers. It holds only the members the web GUI calls.
package echopointng;

import nextapp.echo2.app.TextField;
import nextapp.echo2.app.list.DefaultListModel;
import nextapp.echo2.app.list.ListModel;

/**
 * A text field with a list of proposed values. It renders through Echo2's text field peer; the
 * text can be typed freely.
 */
public class ComboBox extends TextField {

    private static final long serialVersionUID = 1L;

    private ListModel listModel;

    /**
     * @param items the proposed values
     */
    public ComboBox( Object[] items ) {
        this.listModel = new DefaultListModel( items );
    }

    /**
     * @return the proposed values
     */
    public ListModel getListModel() {
        return listModel;
    }

    /**
     * @param listModel the proposed values
     */
    public void setListModel( ListModel listModel ) {
        this.listModel = listModel;
    }
}
