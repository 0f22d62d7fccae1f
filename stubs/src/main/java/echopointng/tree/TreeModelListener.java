// Stand-in for the EchoPointNG library class echopointng.tree.TreeModelListener, which no served
// artifact offers. The Tree stand-in listens with it to the changes of its model.
package echopointng.tree;

import java.io.Serializable;
import java.util.EventListener;

/**
 * Is told of the changes of a tree model.
 */
public interface TreeModelListener extends EventListener, Serializable {

    /**
     * @param e nodes changed their values
     */
    void treeNodesChanged( TreeModelEvent e );

    /**
     * @param e nodes were inserted
     */
    void treeNodesInserted( TreeModelEvent e );

    /**
     * @param e nodes were removed
     */
    void treeNodesRemoved( TreeModelEvent e );

    /**
     * @param e the structure below a node changed
     */
    void treeStructureChanged( TreeModelEvent e );
}
