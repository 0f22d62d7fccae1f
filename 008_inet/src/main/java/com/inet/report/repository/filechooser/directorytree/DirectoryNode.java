/*
 * Represents one repository folder as a Swing tree node whose child nodes mirror the folder's
 * subfolders, kept sorted by name without regard to case. Children are loaded lazily the first
 * time the tree asks for the child count, and that load sends no model events. refresh later
 * merges the current subfolder list into the existing children and fires insert, change and remove
 * events on a given model, so an open tree updates in place. The merge relies on the children
 * already being in the comparator's order, which only this merge establishes.
 */
package com.inet.report.repository.filechooser.directorytree;

import com.inet.report.repository.davclient.DavFolder;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A tree node represents a {@link DavFolder}.
 *
 */
public class DirectoryNode extends DefaultMutableTreeNode {
    private DavFolder folder;
    /**
     * Set once the first lazy load has started; refresh neither reads nor changes it.
     */
    private boolean loaded = false;
    /**
     * Orders folders by name with compareToIgnoreCase, so "Apps" and "apps" compare equal and the
     * merge treats them as the same folder; both arguments must be DavFolder instances.
     */
    private static final Comparator folderOrder=new Comparator(){

        public int compareByName(DavFolder df1, DavFolder df2) {
            return df1.getName().compareToIgnoreCase(df2.getName());
        }

        public int compare(Object o1, Object o2) {
            return compareByName((DavFolder)o1, (DavFolder)o2);
        }
        
    };

    /**
     * Constructs a new DirectoryNode.
     *
     * @param folder The <code>DavFolder</code> represented by this node.
     */
    public DirectoryNode(DavFolder folder) {
        super(folder);
        this.folder = folder;
    }

    @Override
    public int getChildCount() {
        if(!loaded){
            // Set before syncing so that any getChildCount call reached while children are being
            // added returns at once instead of starting another load.
            loaded=true;
            syncChildren(null, null);
            
        }
        return super.getChildCount();
    }

    /**
     * Merges the sorted sub folders into the child nodes, inserting nodes for new folders
     * and removing nodes of folders that no longer exist.
     */
    private void syncChildren(DefaultTreeModel model, JTree tree) {
        // A null folder or a null subfolder list leaves the current children untouched.
        if(folder!=null){
            List fList=folder.getFolders();
            if(fList!=null){
                // Sorting brings the list into the order the existing children are kept in, which
                // the merge below depends on.
                Collections.sort(fList, folderOrder);
                int i=0;
                // Change events and recursive syncs of matched children only happen when this node
                // is expanded in the given tree; without a tree it counts as collapsed.
                boolean isExpanded=false;
                if(tree!=null){
                    isExpanded=tree.isExpanded(new TreePath(getPath()));
                }
                for (Iterator it = fList.iterator(); it.hasNext();) {
                    DavFolder tmp = (DavFolder)it.next();
                    // All existing children are matched, so the folder is appended; with a model
                    // the new node is synced at once, and as the first child nodeStructureChanged
                    // tells the tree this node stopped being a leaf.
                    if(i==super.getChildCount()){
                        DirectoryNode subDirNode=new DirectoryNode(tmp);
                        add(subDirNode);
                        if(model!=null){
                            subDirNode.refresh(model, tree);
                            if(isExpanded){
                                model.nodesWereInserted(this, new int[]{i});
                            }
                            if(i==0){
                                model.nodeStructureChanged(this);
                            }
                        }
                        i++;
                    }else{
                        boolean cont=true;
                        // Compares the folder with the child at i until it is matched, inserted
                        // before that child, or all remaining children are dropped. Example:
                        // children [a, c, d] and folders [b, c]: b > a removes a, b < c inserts b
                        // at 0, c equals c and keeps its node, and d is removed after the loop,
                        // leaving [b, c].
                        while(cont){
                            DirectoryNode oldDirNode=(DirectoryNode)super.getChildAt(i);                        
                            int order=folderOrder.compare(tmp, oldDirNode.getFolder());
                            // An equal name keeps the existing node and its old DavFolder object;
                            // when expanded the node is repainted and its own children are merged
                            // recursively.
                            if(order==0){
                                if(isExpanded){
                                    if(model!=null){
                                        model.nodeChanged(oldDirNode);
                                    }
                                    oldDirNode.refresh(model, tree);
                                }
                                i++;
                                break;
                            }else if(order<0){
                                DirectoryNode subDirNode=new DirectoryNode(tmp);
                                insert(subDirNode,i);
                                if(model!=null){
                                    model.nodesWereInserted(this, new int[]{i});
                                }
                                if(isExpanded){
                                    subDirNode.refresh(model,tree);
                                }
                                i++;
                                break;
                            }else{
                                while(i<super.getChildCount()){
                                    TreeNode r=super.getChildAt(i);
                                    remove(i);
                                    if(model!=null){
                                        model.nodesWereRemoved(this, new int[]{i}, new Object[]{r});
                                    }
                                    // Running out of children ends the comparison loop, and the
                                    // folder is appended just below.
                                    if(i==super.getChildCount()){
                                        cont=false;
                                        break;
                                    }else{
                                        DirectoryNode tmp2=(DirectoryNode)super.getChildAt(i);
                                        if(folderOrder.compare(tmp, tmp2.getFolder())<=0){
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if(!cont){
                            // all remaining old nodes were removed, append the folder
                            DirectoryNode subDirNode=new DirectoryNode(tmp);
                            insert(subDirNode,i);
                            if(model!=null){
                                model.nodesWereInserted(this, new int[]{i});
                            }
                            if(isExpanded){
                                subDirNode.refresh(model,tree);
                            }
                            i++;
                        }
                    }
                }
                // Children beyond the last placed folder belong to folders that no longer exist;
                // removing index i repeatedly drops them all.
                while(i<super.getChildCount()){
                    TreeNode r=super.getChildAt(i);
                    remove(i);
                    if(model!=null){
                        model.nodesWereRemoved(this, new int[]{i}, new Object[]{r});
                    }
                }
            }
        }
    }

    /**
     * Returns the <code>DavFolder</code> represented by this node.
     * @return the <code>DavFolder</code> represented by this node.
     */
    public DavFolder getFolder() {
        return folder;
    }
    
    /**
    * Refreshes the subtree of this node.
    * If the folder which is represented by this node doesn't exist anymore,
    * the parent node is refreshed instead.
    *
    * @param treeModel The <code>DefaultTreeModel</code> of the folder tree, may be null.
    * @param tree The folder tree, may be null.
    */
    public void refresh(DefaultTreeModel treeModel, JTree tree){
        // A vanished folder hands the refresh to its parent, whose merge drops this node; a node
        // without a DirectoryNode parent syncs itself instead.
        if (!folder.exists()) {
            TreeNode parent = getParent();
            if (parent instanceof DirectoryNode) {
                ((DirectoryNode) parent).refresh(treeModel, tree);
                return;
            }
        }
        syncChildren(treeModel, tree);
    }
}
