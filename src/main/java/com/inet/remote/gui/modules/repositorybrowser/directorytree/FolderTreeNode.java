package com.inet.remote.gui.modules.repositorybrowser.directorytree;

import com.inet.report.repository.CCFolder;

import echopointng.Tree;
import echopointng.tree.DefaultMutableTreeNode;
import echopointng.tree.DefaultTreeModel;
import echopointng.tree.TreeNode;
import echopointng.tree.TreePath;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Special {@link DefaultMutableTreeNode} managing the user object as
 * {@link CCFolder} object. It is based on the given {@link CCFolder} object and
 * builds children nodes only if needed.
 */
public class FolderTreeNode extends DefaultMutableTreeNode {

    private CCFolder folder;
    /**
     * Children are loaded once, on the first getChildCount. After that only refreshChildren syncs
     * them with the repository.
     */
    private boolean initialized = false;

    /**
     * Construct a new tree node for a folder of the repository.
     * 
     * @param folder the folder this node represents
     */
    public FolderTreeNode( CCFolder folder ) {
        super( folder );
        this.folder = folder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getChildCount() {
        if (!initialized) {
            initialized = true;
            // The initial load reports nothing to any model.
            loadChildren(null,null);
        }
        return super.getChildCount();
    }

    /**
     * Synchronizes the child nodes with the sorted sub folders of the folder.
     * Changes are reported to the model, if one is given.
     *
     * @param model the model to notify, may be null
     * @param tree the tree showing this node, may be null
     */
    private void loadChildren(final DefaultTreeModel model, final Tree tree) {
        // Merges two lists sorted by CCFolder.COMPARATOR: the sub folders and the existing child
        // nodes, which must all be FolderTreeNodes in that order. Matching nodes are kept, so
        // their subtrees survive. For example, children a, c, d and folders a, b, d give: a kept,
        // b inserted, c removed, d kept.
        if(folder != null){
            List folders = folder.getFolders();
            // If the folder returns no list, the existing children are left unchanged.
            if(folders != null){
                // Sorts the returned list itself, in place.
                Collections.sort(folders,CCFolder.COMPARATOR);
                Iterator it = folders.iterator();
                boolean isExpanded = false;
                if(tree!= null){
                    isExpanded = tree.isExpanded( new TreePath(getPath()) );
                }
                int i = 0;
                while(it.hasNext()){
                    CCFolder f = (CCFolder)it.next();
                    // Once past the existing children, every further folder is appended. If the
                    // node had no children before (i is 0), a structure change is reported for
                    // this node; insert events are sent only while it is expanded.
                    if( i >= super.getChildCount() ) {
                        FolderTreeNode newChild = new FolderTreeNode(f);
                        add(newChild);
                        if(model!=null){
                            newChild.refreshChildren( model, tree );
                            if(isExpanded){
                                model.nodesWereInserted( this, new int[] { i } );
                            }
                            if( i==0 ) {
                                model.nodeStructureChanged( this );
                            }
                        }
                        i++;
                    } else {
                        while( i<super.getChildCount() ) {
                            FolderTreeNode existingChild = (FolderTreeNode)super.getChildAt( i );
                            int flag = CCFolder.COMPARATOR.compare(f, existingChild.getFolder());
                            if(flag == 0) {
                                // Subtrees of a collapsed node are not reloaded; they sync when
                                // refreshed while expanded.
                                if( isExpanded ) {
                                    if(model!=null) {
                                        model.nodeChanged( existingChild );
                                    }
                                    existingChild.refreshChildren( model, tree );
                                }
                                i++;
                                break;
                            } else if(flag < 0) {
                                // The folder sorts before the current child, so it is new and is
                                // inserted at i.
                                FolderTreeNode newChild = new FolderTreeNode(f);
                                insert(newChild,i);
                                if(model!=null) {
                                    model.nodesWereInserted( this, new int[] { i } );
                                }                                
                                if(isExpanded) {
                                    newChild.refreshChildren( model, tree );
                                }
                                i++;
                                break;
                            } else {   // flag > 0
                                // The current child sorts before the folder, so its folder is
                                // gone. Children are removed until one no longer sorts before the
                                // folder.
                                while( i<super.getChildCount() ) {
                                    TreeNode toRemove = super.getChildAt( i );
                                    remove(i);
                                    if(model!=null){
                                        model.nodesWereRemoved( this, new int[] { i }, new Object[] { toRemove } );
                                    }
                                    if( i>=super.getChildCount()) {
                                        break;
                                    }
                                    existingChild = (FolderTreeNode)super.getChildAt( i );
                                    flag = CCFolder.COMPARATOR.compare(f, existingChild.getFolder());
                                    if(flag <= 0) {
                                        break;
                                    }
                                }
                                // Every remaining child was removed, so the folder is appended as
                                // in the append case.
                                if( i>=super.getChildCount()) {
                                    FolderTreeNode newChild = new FolderTreeNode(f);
                                    add(newChild);
                                    if(model!=null) {
                                        newChild.refreshChildren( model, tree );
                                        if(isExpanded) {
                                            model.nodesWereInserted( this, new int[] { i } );
                                        }
                                        if( i==0 ) {
                                            model.nodeStructureChanged( this );
                                        }
                                    }
                                    i++;
                                }
                            }
                        }
                    }
                }
                // Children after the last sub folder no longer have a folder and are removed.
                while( i<super.getChildCount() ) {
                    TreeNode toRemove = super.getChildAt( i );
                    remove(i);
                    if(model!= null){
                        model.nodesWereRemoved( this, new int[] { i }, new Object[] { toRemove } );
                    }
                }
            }

        }
    }

    /**
     * Get the folder this node represents.
     * 
     * @return the folder
     */
    public CCFolder getFolder() {
        return folder;
    }

    /**
     * Reloads the child nodes and reports the changes to the given model.
     *
     * @param model the model to notify, may be null
     * @param tree the tree showing this node, may be null
     */
    public void refreshChildren(DefaultTreeModel model, Tree tree){
        // Does not set the loaded flag. If this is called before any getChildCount, that first
        // getChildCount merges again without sending events.
        loadChildren(model, tree);
    }



}
