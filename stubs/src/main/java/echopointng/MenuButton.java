// Stand-in for the EchoPointNG library class echopointng.MenuButton, which no served artifact
// offers. It holds only the members the web GUI calls.
package echopointng;

import nextapp.echo2.app.ImageReference;

/**
 * A button that opens a menu of the menu items added to it.
 */
public class MenuButton extends MenuItem {

    private static final long serialVersionUID = 1L;

    /**
     * A button without text.
     */
    public MenuButton() {
        super();
    }

    /**
     * @param text the text
     */
    public MenuButton( String text ) {
        super( text );
    }

    /**
     * @param icon the icon
     */
    public MenuButton( ImageReference icon ) {
        super( icon );
    }

    /**
     * @param text the text
     * @param icon the icon
     */
    public MenuButton( String text, ImageReference icon ) {
        super( text, icon );
    }
}
