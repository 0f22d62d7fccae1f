// Stand-in for the EchoPointNG library class echopointng.MenuBar, which no served artifact
// offers. It holds only the members the web GUI calls.
package echopointng;

/**
 * A bar that shows its menu items and menu buttons side by side.
 */
public class MenuBar extends MenuItem {

    private static final long serialVersionUID = 1L;

    /**
     * An empty bar.
     */
    public MenuBar() {
        super( null, null, false );
        getSubMenu().setProperty( PROPERTY_HORIZONTAL, Boolean.TRUE );
    }

    /**
     * A bar with one item.
     * @param item the first item
     */
    public MenuBar( MenuItem item ) {
        this();
        add( item );
    }
}
