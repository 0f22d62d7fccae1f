// Stand-in for the EchoPointNG library class echopointng.TextFieldEx, which no served artifact offers. It
// holds only the members the web GUI calls.
package echopointng;

import nextapp.echo2.app.TextField;

/**
 * A text field; it renders through Echo2's text field peer.
 */
public class TextFieldEx extends TextField {

    private static final long serialVersionUID = 1L;
}
