// Stand-in for the EchoPointNG library class echopointng.tree.TreeSelectionModel, which no served
// artifact offers. It holds only the members the web GUI calls.
package echopointng.tree;

/**
 * The selected paths of a tree.
 */
public interface TreeSelectionModel {

    /** Only one path can be selected. */
    int SINGLE_TREE_SELECTION = 1;

    /** The selected paths must follow each other. */
    int CONTIGUOUS_TREE_SELECTION = 2;

    /** Any paths can be selected. */
    int DISCONTIGUOUS_TREE_SELECTION = 4;

    /**
     * @param mode one of the selection modes
     */
    void setSelectionMode( int mode );

    /**
     * @return the selection mode
     */
    int getSelectionMode();

    /**
     * @param path the only selected path, or null to clear the selection
     */
    void setSelectionPath( TreePath path );

    /**
     * @param paths the selected paths
     */
    void setSelectionPaths( TreePath[] paths );

    /**
     * @param path a path to add to the selection
     */
    void addSelectionPath( TreePath path );

    /**
     * @param path a path to remove from the selection
     */
    void removeSelectionPath( TreePath path );

    /**
     * @return the first selected path or null
     */
    TreePath getSelectionPath();

    /**
     * @return the selected paths
     */
    TreePath[] getSelectionPaths();

    /**
     * @return the number of selected paths
     */
    int getSelectionCount();

    /**
     * @param path a path
     * @return true if the path is selected
     */
    boolean isPathSelected( TreePath path );

    /**
     * @return true if nothing is selected
     */
    boolean isSelectionEmpty();

    /**
     * Removes all paths from the selection.
     */
    void clearSelection();

    /**
     * @param listener a listener told of changes of the selection
     */
    void addTreeSelectionListener( TreeSelectionListener listener );

    /**
     * @param listener a listener added before
     */
    void removeTreeSelectionListener( TreeSelectionListener listener );
}
