// Stand-in for the EchoPointNG library class echopointng.ButtonEx, which no served artifact offers. It
// holds only the members the web GUI calls.
package echopointng;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.ImageReference;

/**
 * A button; it renders through Echo2's button peer.
 */
public class ButtonEx extends Button {

    private static final long serialVersionUID = 1L;

    /**
     * A button without text.
     */
    public ButtonEx() {
        super();
    }

    /**
     * @param text the text
     */
    public ButtonEx( String text ) {
        super( text );
    }

    /**
     * @param icon the icon
     */
    public ButtonEx( ImageReference icon ) {
        super( icon );
    }

    /**
     * @param text the text
     * @param icon the icon
     */
    public ButtonEx( String text, ImageReference icon ) {
        super( text, icon );
    }
}
