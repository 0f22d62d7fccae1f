// Stand-in for the EchoPointNG library class echopointng.tree.TreeModelEvent, which no served
// artifact offers. The Tree stand-in receives it from its model.
package echopointng.tree;

import java.util.EventObject;

/**
 * Describes a change of a tree model below the node at a path.
 */
public class TreeModelEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final TreePath path;

    private final int[] childIndices;

    private final Object[] children;

    /**
     * @param source the model
     * @param path the nodes from the root to the parent of the change
     * @param childIndices the indices of the changed children, or null
     * @param children the changed children, or null
     */
    public TreeModelEvent( Object source, Object[] path, int[] childIndices, Object[] children ) {
        super( source );
        this.path = path == null ? null : new TreePath( path );
        this.childIndices = childIndices;
        this.children = children;
    }

    /**
     * @return the path to the parent of the change
     */
    public TreePath getTreePath() {
        return path;
    }

    /**
     * @return the indices of the changed children, or null
     */
    public int[] getChildIndices() {
        return childIndices == null ? null : childIndices.clone();
    }

    /**
     * @return the changed children, or null
     */
    public Object[] getChildren() {
        return children == null ? null : children.clone();
    }
}
