package com.inet.report.filechooser.directorytree;

import com.inet.report.filechooser.model.ILocation;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * This class represents the actual location. This will be
 * the entry point of the tree after the rootlocation.
 */
public class LocationNode extends DefaultMutableTreeNode {

    private ILocation location;
    private final JTree tree;

    public LocationNode(ILocation location, JTree tree) {
        super(location);
        this.location = location;
        this.tree = tree;
    }

    /**
     * Get the node's location.
     *
     * @return the location.
     */
    public ILocation getLocation() {
        return location;
    }

    /**
     * Can be called from a loader thread. The model event is posted to the event dispatch thread.
     * With a null tree, or a model that is not a DefaultTreeModel, nothing happens.
     */
    public void fireNodeChanged(final TreeNode node) {
        if (tree != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    TreeModel model = tree.getModel();
                    if (model instanceof DefaultTreeModel) {
                        ((DefaultTreeModel)model).nodeChanged(node);
                    }
                }
            });
        }
    }
}
