// Stand-in for the EchoPointNG library class echopointng.tree.DefaultTreeIcons, which no served
// artifact offers. It holds only the members the web GUI and the Tree stand-in call.
package echopointng.tree;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import nextapp.echo2.app.ImageReference;

/**
 * The icons of a tree, by name: the node icons "root", "rootopen", "folder", "folderopen" and
 * "leaf", and the handle icons "plus" and "minus". A name without icon is drawn as text.
 */
public class DefaultTreeIcons implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Icon of a root node. */
    public static final String ICON_ROOT = "root";

    /** Icon of an expanded root node. */
    public static final String ICON_ROOTOPEN = "rootopen";

    /** Icon of a collapsed node with children. */
    public static final String ICON_FOLDER = "folder";

    /** Icon of an expanded node with children. */
    public static final String ICON_FOLDEROPEN = "folderopen";

    /** Icon of a leaf. */
    public static final String ICON_LEAF = "leaf";

    /** Handle that expands a node. */
    public static final String ICON_PLUS = "plus";

    /** Handle that collapses a node. */
    public static final String ICON_MINUS = "minus";

    private final Map<String, ImageReference> icons = new HashMap<>();

    /**
     * @param key the name of the icon
     * @return the icon or null if none is set
     */
    public ImageReference getIcon( String key ) {
        return icons.get( key );
    }

    /**
     * @param key the name of the icon
     * @param icon the icon, or null to remove it
     */
    public void setIcon( String key, ImageReference icon ) {
        if( icon == null ) {
            icons.remove( key );
        } else {
            icons.put( key, icon );
        }
    }
}
