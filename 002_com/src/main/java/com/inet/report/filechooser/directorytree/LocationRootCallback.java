/*
 * Nothing is done in the background, since call() returns null. onSuccess walks the path stack
 * from the tree root to find the LocationNode for the location. It then asks the shared loader
 * from getLoader(null) to reload it, and reselects the panel's current entry once that load
 * reports back.
 */
package com.inet.report.filechooser.directorytree;

import com.inet.guilib.AsyncCallback;
import com.inet.report.filechooser.model.ILocation;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This callback will reload the children of the location root and reselect the current folder afterwards.
 */
class LocationRootCallback extends AsyncCallback<Object, Integer> {
    final ILocation location;
    final DirectoryTreePanel panel;

    LocationRootCallback(DirectoryTreePanel panel, ILocation location) {
        this.panel = panel;
        this.location = location;
    }

    @Override
    public Object call() throws Exception {
        return null;
    }

    @Override
    public void onSuccess(Object rootList) {
        DefaultMutableTreeNode root = panel.findNode((DefaultMutableTreeNode)panel.treeModel.getRoot(), panel.buildPathStack(location));
        // If the path does not resolve to a LocationNode, nothing is reloaded.
        if (root instanceof LocationNode) {
            panel.loader.getLoader(null).requestLoad(root, new DirectoryTreeView() {
                @Override
                public void onRefresh() {
                    panel.reselectCurrent();
                }
            });
        }
    }

    @Override
    public void onFailure(Throwable e) {
        e.printStackTrace();
        super.onFailure(e);
    }

    public int getMinimumTime() {
        return 200;
    }
}
