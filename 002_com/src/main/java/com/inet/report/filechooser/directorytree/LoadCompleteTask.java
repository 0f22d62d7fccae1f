/*
 * Runs on the event thread once NodeLoaderThread.loadNode has fetched a folder's subfolders. It
 * merges the fetched list into the folder's node through updateChildren and sets the folder's
 * state according to whether it is initialized. For an uninitialized WebDAV root it also starts a
 * daemon WebDavConnectTask thread. Finally it notifies, then drops, the listeners registered for
 * the node.
 */
package com.inet.report.filechooser.directorytree;

import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.webdav.WebDavRootFolder;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * This task will be called, if the list was loaded.
 * The nodes in the panel will be updated now.
 */
class LoadCompleteTask implements Runnable {
    final NodeLoaderThread nodeLoader;
    final FolderNode folderNode;
    final List<IFolder> l;
    final IFolder folder;
    final TreeNode node;

    LoadCompleteTask(NodeLoaderThread nodeLoader, FolderNode folderNode, List<IFolder> l, IFolder folder, TreeNode node) {
        this.nodeLoader = nodeLoader;
        this.folderNode = folderNode;
        this.l = l;
        this.folder = folder;
        this.node = node;
    }

    @Override
    public void run() {
        nodeLoader.treeModel.nodeChanged(folderNode);
        nodeLoader.updateChildren(l, folderNode);
        // An initialized folder ends in state 3 and has any WebDAV error cleared; otherwise it
        // ends in state 4.
        if (folder.isInitialzed()) {
            folder.setState(3);
            if (folder instanceof WebDavRootFolder) {
                ((WebDavRootFolder)folder).setError(null);
            }
        } else {
            folder.setState(4);
            if (folder instanceof WebDavRootFolder) {
                Thread checkTask = new Thread(new WebDavConnectTask(this));
                checkTask.setDaemon(true);
                checkTask.setName("Checking " + folder.getDisplayName());
                checkTask.start();
            }
        }
        // Fired again after setState, so the node is repainted with its final state.
        nodeLoader.treeModel.nodeChanged(folderNode);

        //use a list for the listeners,
        // because any listener could call the refresh of another element.
        List<DirectoryTreeView> listList = new ArrayList<DirectoryTreeView>();
        List<DirectoryTreeView> list = nodeLoader.listeners.get(node);
        if (list != null) {
            listList.addAll(list);
        }
        for (DirectoryTreeView d : listList) {
            d.onRefresh();
        }
        nodeLoader.listeners.remove(node);
    }
}
