// Stand-in for the EchoPointNG library class echopointng.tree.TreeSelectionListener, which no
// served artifact offers. It holds only the members the web GUI calls.
package echopointng.tree;

import java.util.EventListener;

/**
 * Is told when the selection of a tree changes.
 */
public interface TreeSelectionListener extends EventListener {

    /**
     * @param e describes the change of the selection
     */
    void valueChanged( TreeSelectionEvent e );
}
