// Stand-in for the EchoPointNG library class echopointng.Separator, which no served artifact offers. It
// holds only the members the web GUI calls.
package echopointng;

import nextapp.echo2.app.Color;
import nextapp.echo2.app.Label;

/**
 * A thin vertical line between the components of a row, drawn as a grey bar character through
 * Echo2's label peer.
 */
public class Separator extends Label {

    private static final long serialVersionUID = 1L;

    /**
     * A separator.
     */
    public Separator() {
        super( "|" );
        setForeground( Color.LIGHTGRAY );
    }
}
