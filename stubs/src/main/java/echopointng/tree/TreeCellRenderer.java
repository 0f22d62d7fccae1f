// Stand-in for the EchoPointNG library class echopointng.tree.TreeCellRenderer, which no served
// artifact offers. The Tree stand-in draws its nodes with it.
package echopointng.tree;

import echopointng.Tree;
import nextapp.echo2.app.Label;

/**
 * Makes the label, text and icon, that shows a node of a tree.
 */
public interface TreeCellRenderer {

    /**
     * @param tree the tree
     * @param value the node
     * @param selected true if the node is selected
     * @param expanded true if the node is expanded
     * @param leaf true if the node is a leaf
     * @return the label of the node
     */
    Label getTreeCellRendererText( Tree tree, Object value, boolean selected, boolean expanded, boolean leaf );
}
