// Stand-in for the EchoPointNG library class echopointng.tree.MutableTreeNode, which no served
// artifact offers. It holds only the members the web GUI calls.
package echopointng.tree;

/**
 * A tree node whose children, parent and user object can be changed.
 */
public interface MutableTreeNode extends TreeNode {

    /**
     * Adds the child at the index; it is removed from its former parent first.
     * @param child the new child
     * @param index the index for the child
     */
    void insert( MutableTreeNode child, int index );

    /**
     * @param index index of the child to remove
     */
    void remove( int index );

    /**
     * @param node the child to remove
     */
    void remove( MutableTreeNode node );

    /**
     * @param object the new user object of this node
     */
    void setUserObject( Object object );

    /**
     * Removes this node from its parent.
     */
    void removeFromParent();

    /**
     * @param newParent the new parent of this node
     */
    void setParent( MutableTreeNode newParent );
}
