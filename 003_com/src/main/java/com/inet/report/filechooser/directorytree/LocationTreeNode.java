/*
 * Tree node for a location that passes change notices from nested folder nodes to the Swing tree.
 * fireNodeChanged posts a nodeChanged call to the event thread and reads the tree's model only
 * when that task runs, so a model swapped meanwhile is the one notified.
 */
package com.inet.report.filechooser.directorytree;

import com.inet.report.filechooser.model.ILocation;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

public class LocationTreeNode extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 1L;

    private ILocation location;

    /**
     * May be null, in which case fireNodeChanged does nothing.
     */
    private final JTree tree;

    /**
     * New instance
     *
     * @param location
     *            {@link ILocation}
     * @param tree
     *            the Tree
     */
    public LocationTreeNode( ILocation location, JTree tree ) {
        super( location );
        this.location = location;
        this.tree = tree;
    }

    public ILocation getLocation() {
        return location;
    }

    /**
     * FolderTreeNode.notifyNodeChanged calls this with the changed descendant; callable off the
     * event thread because the update is posted.
     */
    public void fireNodeChanged( final TreeNode node ) {
        if( tree != null ) {
            SwingUtilities.invokeLater( new Runnable() {

                @Override
                public void run() {
                    // model could have changed!
                    TreeModel treeModel = tree.getModel();
                    // Models other than DefaultTreeModel get no notice.
                    if( treeModel instanceof DefaultTreeModel ) {
                        ( (DefaultTreeModel)treeModel ).nodeChanged( node );
                    }
                }
            } );
        }
    }
}
