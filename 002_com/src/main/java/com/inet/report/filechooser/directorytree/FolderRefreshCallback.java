package com.inet.report.filechooser.directorytree;

import com.inet.guilib.AsyncCallback;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.local.LocalFolder;
import com.inet.report.filechooser.model.webdav.WebDavRootFolder;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This Callback will convert the given node to a FolderNode. From the FolderNode we get the associated IFolder.
 * This folder will be reloaded and the children will be added under the Node.
 */
class FolderRefreshCallback extends AsyncCallback<Object, Integer> {
    final Object target;
    final TreeNodeLoadContext owner;

    FolderRefreshCallback(TreeNodeLoadContext owner, Object target) {
        this.owner = owner;
        this.target = target;
    }

    @Override
    public Object call() throws Exception {
        // Anything that is not a FolderNode with a folder is ignored.
        if (target instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) target;
            //if the node isn't a folder, we can do nothing.
            if (node instanceof FolderNode) {
                FolderNode folderNode = (FolderNode) node;
                IFolder folder = folderNode.getFolder();
                if (folder != null) {
                        // A LocalFolder of type 5 in state 3 returns here, before the cache is
                        // cleared and before any reload.
                        if (folder instanceof LocalFolder && ((LocalFolder)folder).getType() == 5) {
                            if (folder.getState() == 3) {
                                return null;
                            }
                            // In state 5 the node reports a placeholder child, so the tree is told
                            // the whole structure changed before reloading.
                            if (folder.getState() == 5) {
                                // on the event thread, ahead of the reload's own tree updates
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        owner.panel.treeModel.nodeStructureChanged(folderNode);
                                    }
                                });
                            }
                        }
                        // Update WebDAV root folder
                        if (folder instanceof WebDavRootFolder && folder.getState() == 5) {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    owner.panel.treeModel.nodeStructureChanged(folderNode);
                                }
                            });
                        }
                        //Clear the folder
                        folder.clearCache();
                    //request the reload through the loader of the folder's root
                    owner.panel.loader.getLoader(folder.getRoot()).requestLoad(node, null);
                }
            }
        }
        return null;
    }

    public int getMinimumTime() {
        return 1000;
    }
}
