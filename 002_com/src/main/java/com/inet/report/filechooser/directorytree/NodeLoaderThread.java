/*
 * Daemon thread that loads the children of tree nodes away from the event thread. requestLoad and
 * requestLoadFirst queue nodes and register DirectoryTreeView listeners to be told when a load
 * ends. run pops nodes and calls loadNode, which fetches folders and posts the result to the event
 * thread. There updateChildren merges the sorted folder list into the existing child nodes and
 * fires a model event for each insert and removal. Folder state is set to 1 when queued, 0 when
 * unqueued while pending, and 2 while loading. The thread stops after 10 idle seconds and removes
 * itself from its LoaderManager.
 */
package com.inet.report.filechooser.directorytree;

import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.model.local.LocalFolder;
import com.inet.report.filechooser.model.webdav.WebDavRootFolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * this is the thread that does also load the children of the nodes.
 */
public class NodeLoaderThread extends Thread {
    /**
     * the loader will load the stack, one element after the other from last to first.
     */
    private Stack<TreeNode> pending = new Stack<TreeNode>();
    /**
     * here we will keep the list of all listeners that should be notified after the node is loaded.
     */
    Map<TreeNode, List<DirectoryTreeView>> listeners = new ConcurrentHashMap<TreeNode, List<DirectoryTreeView>>();
    /**
     * Taken from the tree at construction; updateChildren and LoadCompleteTask fire their events
     * on it.
     */
    DefaultTreeModel treeModel;
    private final JTree tree;
    private final LoaderManager host;

    public NodeLoaderThread(LoaderManager host, JTree tree, String rootName) {
        this.host = host;
        setName("NodeLoader" + rootName);
        setDaemon(true);
        this.tree = tree;
        // The tree's model must be a DefaultTreeModel, or this cast throws ClassCastException.
        treeModel = (DefaultTreeModel)tree.getModel();
    }

    /**
     * number of pending loads.
     * 
     * @return number
     */
    public int pendingCount(){
        // Counts only nodes not yet popped; the node currently inside loadNode is no longer in the
        // stack.
        return pending.size();
    }
    
    /**
     * load the given node.
     * 
     * @param node
     * @param listener
     */
    public void requestLoad(TreeNode node, DirectoryTreeView listener){
        // A node with grandchildren (getDepth() > 1) is always requeued. A shallower node that is
        // already pending or has listeners only gains the listener and is not queued twice. For
        // example, a folder whose children have no children of their own has depth 1 and is
        // deduplicated.
        boolean addFirst = node != null && ((DefaultMutableTreeNode)node).getDepth() > 1;
        List<DirectoryTreeView> l = listeners.get(node);
        if (!addFirst && (l != null || pending.contains(node))) {
            //already in process
            if (listener != null && l != null) {
                l.add(listener);
            }
            return;
        }

        if (l == null) {
            l = new ArrayList<DirectoryTreeView>();
        }
        // unqueue deletes the listener map entry, but l was read above, so the earlier listeners
        // are put back below along with the new one.
        unqueue(node);
        if (node != null) {//paranoia
            if (node instanceof FolderNode) {
                IFolder folder = ((FolderNode)node).getFolder();
                if (folder != null) {
                    folder.setState(1);
                }
            }
            if (listener != null) {
                l.add(listener);
            }
            // Only non-empty lists are stored, so a map entry means some view waits for this node.
            if (l.size() > 0) {
                listeners.put(node, l);
            }
            // Pushed on top, so run pops it before anything queued earlier.
            pending.push(node);
        }
    }

    
    /**
     * load the given node before all pending items.
     * 
     * @param node
     * @param listener
     */
    public void requestLoadFirst(TreeNode node, DirectoryTreeView listener) {
        List<DirectoryTreeView> l = listeners.get(node);
        if (l == null) {
            l = new ArrayList<DirectoryTreeView>();
        }
        unqueue(node);
        if (node != null) {//paranoia
            if (node instanceof FolderNode) {
                IFolder folder = ((FolderNode)node).getFolder();
                if (folder != null) {
                    folder.setState(1);
                }
            }
            if (listener != null) {
                l.add(listener);
            }
            if (l.size() > 0) {
                listeners.put(node, l);
            }
            pending.insertElementAt(node, 0);
        }
    }

    /**
     * A pending folder has its state reset to 0 before removal; a node that is not pending keeps
     * its state but still loses its listeners.
     */
    public void unqueue(TreeNode node) {
        if (node instanceof FolderNode) {
            if (pending.contains(node)) {
                IFolder folder = ((FolderNode)node).getFolder();
                if (folder != null) {
                    folder.setState(0);
                }
            }
        }
        listeners.remove(node);
        pending.remove(node);
    }
    @Override
    public void run() {
        // The idle timer starts at thread start and is reset after each load.
        long lastLoad = System.currentTimeMillis();
        while (true) {
            try {
                while (!pending.isEmpty()) {
                    TreeNode node = pending.pop();
                    if (node != null) {
                        loadNode(node);
                        lastLoad = System.currentTimeMillis();
                    }
                }
                // Once 10 s pass with an empty stack, the loop ends. For example, with the last
                // load at t=0, the check after about 10.1 s breaks out.
                if (lastLoad + 10000 < System.currentTimeMillis()) {
                    break;
                }
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            } catch (Throwable t) {
                // just to make sure, run on
            }
        }
        host.removeLoader(this);
    }

    /**
     * getFolders and the name preloading run on this thread; the tree model is only touched in the
     * task posted with invokeLater.
     */
    private void loadNode(TreeNode node) {
        if (node instanceof FolderNode) {
            final FolderNode folderNode = (FolderNode)node;
            final IFolder folder = folderNode.getFolder();
            if (folder != null) {
                // Set before the fetch, so the folder reports state 2 for as long as getFolders
                // runs.
                folder.setState(2);
                final List<IFolder> l = folder.getFolders();
                for (IFolder current : l) {
                    current.getDisplayName(); //pre load name
                }
                SwingUtilities.invokeLater(new LoadCompleteTask(this, folderNode, l, folder, node));
            }
        } else if (node instanceof LocationNode) {
            final LocationNode locationNode = (LocationNode)node;
            final ILocation location = locationNode.getLocation();
            if (location != null) {
                final List<IFolder> roots = location.getRoots();
                for (IFolder folder : roots) {
                    // Local folders of type 5 and WebDAV roots drop their cache only while in
                    // state 0, so a root already queued or loaded keeps its content; every other
                    // root is cleared on each location load.
                    if (folder instanceof LocalFolder && ((LocalFolder)folder).getType() == 5) {
                        if (folder.getState() == 0) {
                            folder.clearCache();
                        }
                    } else if (folder instanceof WebDavRootFolder) {
                        if (folder.getState() == 0) {
                            folder.clearCache();
                        }
                    }  else {
                        folder.clearCache();
                    }
                }
                // Same listener handling as LoadCompleteTask, but location roots get no state
                // change.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updateChildren(roots, locationNode);
                        //use a list for the listeners,
                        // because any listener could call the refresh of another element.
                        List<DirectoryTreeView> listList = new ArrayList<DirectoryTreeView>();
                        List<DirectoryTreeView> list = listeners.get(node);
                        if (list != null) {
                            listList.addAll(list);
                        }
                        for (DirectoryTreeView d : listList) {
                            d.onRefresh();
                        }
                        listeners.remove(node);
                    }
                });
            }
        }
    }

    /**
     * update the children.
     * 
     * @param modelList
     * @param parent
     */
    void updateChildren(List<IFolder> modelList, DefaultMutableTreeNode parent) {
        // A merge of two sorted sequences: modelList is sorted in place with FOLDER_COMPARATOR,
        // and the existing children are taken to be in the same order. Index i walks both, keeping
        // equal entries, inserting folders that sort before the current child and removing
        // children that sort before the current folder. For example, children [A,C,D] and list
        // [A,B,D] give: A kept, B inserted at 1, C removed, D kept, ending as [A,B,D]. A null list
        // leaves the children untouched.
        if (modelList == null) {
            return;
        }
        Collections.sort(modelList, IFolder.FOLDER_COMPARATOR);
        boolean isExpanded = false;
        if (tree != null) {
            // The root always counts as expanded; with no tree the flag stays false. The flag
            // decides whether new or matching children in state 0 are queued on their root's
            // loader through requestLoadFirst.
            isExpanded = tree.isExpanded(new TreePath(parent.getPath())) || parent.isRoot();
        }
        int i = 0;
        for (IFolder model : modelList) {
            if (i >= parent.getChildCount()) {
                //are there any elements left?
                FolderNode node = new FolderNode(model);
                parent.add(node);
                treeModel.nodesWereInserted(parent, new int[] {i});
                // Roots under a LocationNode are always queued on the shared loader; deeper new
                // nodes are queued only when the parent is expanded.
                if (parent instanceof LocationNode) {
                    //it will load it in a second thread
                    host.getLoader(null).requestLoad(node, null);
                } else if (isExpanded) {
                    IFolder folderItem = node.getFolder();
                    if (folderItem != null && folderItem.getState() == 0) {
                        folderItem.clearCache();
                        host.getLoader(folderItem.getRoot()).requestLoadFirst(node, null);
                    }
                }
                // Adding the first real child also fires nodeStructureChanged. That rebuilds views
                // of a parent that had no children, including any placeholder child FolderNode
                // reported for it.
                if (i == 0) {
                    treeModel.nodeStructureChanged(parent);
                }
                i++;
                continue;
            }
            while (i < parent.getChildCount()) {
                // Every child of a node merged here must be a FolderNode, or this cast fails.
                FolderNode next = (FolderNode)parent.getChildAt(i);
                IFolder fileItem = next.getFolder();
                int comp = IFolder.FOLDER_COMPARATOR.compare(model, fileItem);
                if (comp == 0) {
                    // the element is already shown, and will not be created and added.
                    if (isExpanded) {
                        treeModel.nodeChanged(next);
                        fileItem = next.getFolder();
                        if (fileItem != null) {
                            // fileItem is the existing node's folder and model the freshly fetched
                            // one. The cache is dropped unless the fetched folder is in state 3 or
                            // 5, and a state-0 folder is queued again.
                            if (model.getState() != 3 && model.getState() != 5) {
                                fileItem.clearCache();
                            }
                            if (fileItem.getState() == 0) {
                                fileItem.clearCache();
                                host.getLoader(fileItem.getRoot()).requestLoadFirst(next, null);
                            }
                        }
                    }
                    i++;
                    break;
                } else if (comp < 0) {
                    //currentNode is larger, so add before this element
                    FolderNode node = new FolderNode(model);
                    parent.insert(node, i);
                    treeModel.nodesWereInserted(parent, new int[] {i});
                    if (parent instanceof LocationNode) {
                        host.getLoader(null).requestLoad(node, null);
                    }
                    i++;
                    break;
                }
                //comp > 0, so it is not part of this list, and should be removed from the parent.
                while (i < parent.getChildCount()) {
                    TreeNode delete = parent.getChildAt(i);
                    parent.remove(i);
                    treeModel.nodesWereRemoved(parent, new int[] {i}, new Object[] {delete});
                    if (i == parent.getChildCount()) {
                        break;
                    }
                    next = (FolderNode)parent.getChildAt(i);
                    if (IFolder.FOLDER_COMPARATOR.compare(model, next.getFolder()) <= 0) {
                        break;
                    }
                }
                // If every remaining child was removed, model is appended here; otherwise the
                // outer while compares it again with the child now at i.
                if (i >= parent.getChildCount()) {
                    //add at the end
                    FolderNode node = new FolderNode(model);
                    parent.add(node);
                    if (isExpanded) {
                        IFolder folderItem = node.getFolder();
                        if (folderItem != null && folderItem.getState() == 0) {
                            folderItem.clearCache();
                            host.getLoader(folderItem.getRoot()).requestLoadFirst(node, null);
                        }
                    }
                    treeModel.nodesWereInserted(parent, new int[] {i});
                    if (parent instanceof LocationNode) {
                        host.getLoader(null).requestLoad(node, null);
                    }
                    if (i == 0) {
                        treeModel.nodeStructureChanged(parent);
                    }
                    i++;
                    continue;
                }
            }
        }
        //remove the rest of the elements, that has not be updated
        while (i < parent.getChildCount()) {
            TreeNode delete = parent.getChildAt(i);
            parent.remove(i);
            treeModel.nodesWereRemoved(parent, new int[] {i}, new Object[] {delete});
        }
    }
}
