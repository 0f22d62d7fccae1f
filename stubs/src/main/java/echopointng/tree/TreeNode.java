// Stand-in for the EchoPointNG library class echopointng.tree.TreeNode, which no served artifact
// offers. It holds only the members the web GUI calls.
package echopointng.tree;

import java.util.Enumeration;

/**
 * A node of a tree model: it knows its parent and its children.
 */
public interface TreeNode {

    /**
     * @param childIndex index of the child
     * @return the child at the index
     */
    TreeNode getChildAt( int childIndex );

    /**
     * @return the number of children
     */
    int getChildCount();

    /**
     * @return the parent node or null for a root
     */
    TreeNode getParent();

    /**
     * @param node a child node
     * @return the index of the child or -1 if it is no child of this node
     */
    int getIndex( TreeNode node );

    /**
     * @return true if this node may have children
     */
    boolean getAllowsChildren();

    /**
     * @return true if this node has no children
     */
    boolean isLeaf();

    /**
     * @return the children of this node
     */
    Enumeration<? extends TreeNode> children();
}
