/*
 * Refreshes the children of a folder tree node in the background. call() clears the folder's cache
 * and asks the directory tree for the folder's root to reload the node. For a local folder of type
 * 5, state 3 skips the refresh entirely. State 5 first posts a structure redisplay of the node to
 * the event thread. The tree model and registry are reached through the owning task's loader.
 */
package com.inet.report.filechooser.directorytree;

import com.inet.guilib.AsyncCallback;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.local.LocalFolder;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

class FolderRefreshCallback extends AsyncCallback<Object, Integer> {

    /**
     * The node to refresh; call() acts only when it is a FolderTreeNode with a non-null folder,
     * otherwise it returns null with no effect.
     */
    final Object     node;
    final NodeLoaderTask owner;

    FolderRefreshCallback( NodeLoaderTask owner, Object node )
    {
        this.owner = owner;
        this.node = node;

    }

    /**
     * Always returns null; its work is the cache clear and the queued reload.
     */
    public Object call() throws Exception {
        if (node instanceof DefaultMutableTreeNode ) {
            DefaultMutableTreeNode treenode = ((DefaultMutableTreeNode)node);
            if( treenode instanceof FolderTreeNode ) {
            FolderTreeNode ftnode = (FolderTreeNode) treenode;
                IFolder folder = ftnode.getFolder();

            if( folder != null ) {
                if( folder instanceof LocalFolder
                    && ((LocalFolder)folder).getType() == 5 ) {

                    // State 3 means no cache clear and no reload for this folder.
                    if( folder.getState() == 3 )
                        return null;
                    else if( folder.getState() == 5 ) {
                            // redisplay the node on the event thread, ahead of the reload's own tree updates
                        SwingUtilities.invokeLater( new Runnable() {
                            public void run() {
                                owner.loader.treeModel.nodeStructureChanged(ftnode);
                            }
                        } );
                        }
                    }

                    // Cleared before requestLoad, so the reload of the node starts from an emptied
                    // cache; any non-local folder always reaches this step.
                    folder.clearCache();
                    // reload the children of the node
                    owner.loader.registry.getDirectoryTree(folder.getRoot()).requestLoad(treenode, null);
                }

            }
        }
        return null;
    }

    /**
     * Replaces the base callback's minimum time with 1000; its unit and use are set by
     * AsyncCallback.
     */
    @Override
    public int getMinimumTime() {
        return 1000;
    }

}
