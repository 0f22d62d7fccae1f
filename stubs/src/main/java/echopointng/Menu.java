// Stand-in for the EchoPointNG library class echopointng.Menu, which no served artifact offers.
// The web GUI names it only as the class of a style.
package echopointng;

/**
 * A menu item that holds further menu items.
 */
public class Menu extends MenuItem {

    private static final long serialVersionUID = 1L;

    /**
     * @param text the text
     */
    public Menu( String text ) {
        super( text );
    }
}
