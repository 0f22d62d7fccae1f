// Stand-in for the EchoPointNG library class echopointng.tree.TreeSelectionEvent, which no served
// artifact offers. It holds only the members the web GUI calls.
package echopointng.tree;

import java.util.EventObject;

/**
 * Describes a change of the selection of a tree: the paths that were added to or removed from the
 * selection.
 */
public class TreeSelectionEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final TreePath[] paths;

    private final boolean[] areNew;

    private final TreePath oldLeadSelectionPath;

    private final TreePath newLeadSelectionPath;

    /**
     * @param source the selection model or tree
     * @param paths the changed paths
     * @param areNew for each path true if it was added, false if it was removed
     * @param oldLeadSelectionPath the lead path before the change
     * @param newLeadSelectionPath the lead path after the change
     */
    public TreeSelectionEvent( Object source, TreePath[] paths, boolean[] areNew, TreePath oldLeadSelectionPath,
                               TreePath newLeadSelectionPath ) {
        super( source );
        this.paths = paths;
        this.areNew = areNew;
        this.oldLeadSelectionPath = oldLeadSelectionPath;
        this.newLeadSelectionPath = newLeadSelectionPath;
    }

    /**
     * @return the first changed path
     */
    public TreePath getPath() {
        return paths.length == 0 ? null : paths[0];
    }

    /**
     * @return all changed paths
     */
    public TreePath[] getPaths() {
        return paths.clone();
    }

    /**
     * @return true if the first changed path was added to the selection
     */
    public boolean isAddedPath() {
        return areNew.length > 0 && areNew[0];
    }

    /**
     * @param path one of the changed paths
     * @return true if the path was added to the selection
     */
    public boolean isAddedPath( TreePath path ) {
        for( int i = 0; i < paths.length; i++ ) {
            if( paths[i].equals( path ) ) {
                return areNew[i];
            }
        }
        throw new IllegalArgumentException( "path is not part of this event" );
    }

    /**
     * @return the lead path before the change
     */
    public TreePath getOldLeadSelectionPath() {
        return oldLeadSelectionPath;
    }

    /**
     * @return the lead path after the change
     */
    public TreePath getNewLeadSelectionPath() {
        return newLeadSelectionPath;
    }
}
