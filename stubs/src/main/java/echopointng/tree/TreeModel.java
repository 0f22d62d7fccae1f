// Stand-in for the EchoPointNG library class echopointng.tree.TreeModel, which no served artifact
// offers. It holds only the members the web GUI and the Tree stand-in call.
package echopointng.tree;

/**
 * The data of a tree: a root and the children of each node.
 */
public interface TreeModel {

    /**
     * @return the root node or null for an empty tree
     */
    Object getRoot();

    /**
     * @param parent a node of this model
     * @param index index of the child
     * @return the child at the index
     */
    Object getChild( Object parent, int index );

    /**
     * @param parent a node of this model
     * @return the number of children of the node
     */
    int getChildCount( Object parent );

    /**
     * @param node a node of this model
     * @return true if the node is a leaf
     */
    boolean isLeaf( Object node );

    /**
     * @param parent a node of this model
     * @param child a child of the parent
     * @return the index of the child or -1
     */
    int getIndexOfChild( Object parent, Object child );

    /**
     * Called when the user changed the value of the node at the path.
     * @param path the path of the changed node
     * @param newValue the new value
     */
    void valueForPathChanged( TreePath path, Object newValue );

    /**
     * @param listener listener that is told of changes of this model
     */
    void addTreeModelListener( TreeModelListener listener );

    /**
     * @param listener a listener added before
     */
    void removeTreeModelListener( TreeModelListener listener );
}
