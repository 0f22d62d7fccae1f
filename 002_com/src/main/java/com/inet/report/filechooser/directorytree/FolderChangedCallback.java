/*
 * Reloads the tree branch of one changed folder in two steps. call resolves the folder's node,
 * clears the cached data of that node's folder and of every descendant folder node, and reads the
 * folder's subfolders; onSuccess resolves the node again and reloads its children, then reselects
 * the current selection once they are refreshed. Nodes whose folder is a LocalFolder of type 5 are
 * skipped in both steps.
 */
package com.inet.report.filechooser.directorytree;

import com.inet.guilib.AsyncCallback;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.local.LocalFolder;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Reloads the node of a changed folder in the tree.
 */
class FolderChangedCallback extends AsyncCallback<Object, Integer> {
    final IFolder folder;

    final DirectoryTreePanel panel;

    FolderChangedCallback( DirectoryTreePanel dirPanel, IFolder folder ) {
        this.panel = dirPanel;
        this.folder = folder;
    }

    @Override
    public Object call() throws Exception {
        DefaultMutableTreeNode parent = panel.findNode( (DefaultMutableTreeNode)panel.treeModel.getRoot(), panel.buildPathStack( folder ) );
        if( parent instanceof FolderNode ) {
            IFolder treeFolder = ((FolderNode)parent).getFolder();
            if( treeFolder instanceof LocalFolder && ( (LocalFolder)treeFolder ).getType() == 5 ) {
                return null;
            }
            panel.clearFolderCache( (FolderNode)parent );
        }
        // Runs even when no node was found, so the folder's subfolders are read either way.
        folder.getFolders();
        return null;
    }

    @Override
    public void onSuccess( Object result ) {
        // The node is looked up again because call returns nothing.
        DefaultMutableTreeNode parent = panel.findNode( (DefaultMutableTreeNode)panel.treeModel.getRoot(), panel.buildPathStack( folder ) );
        if( parent instanceof FolderNode ) {
            IFolder treeFolder = ((FolderNode)parent).getFolder();
            if( treeFolder instanceof LocalFolder && ( (LocalFolder)treeFolder ).getType() == 5 ) {
                return;
            }
            panel.loader.getLoader( ( (FolderNode)parent ).getFolder().getRoot() ).loadChildren( parent, new DirectoryTreeView() {
                @Override
                public void onRefresh() {
                    // Once the new children exist, the current selection is mapped back onto them.
                    panel.reselectCurrent();
                }
            } );
        }
    }

    @Override
    public void onFailure( Throwable t ) {
        t.printStackTrace();
        super.onFailure( t );
    }

    public int getMinimumTime() {
        return 200;
    }
}
