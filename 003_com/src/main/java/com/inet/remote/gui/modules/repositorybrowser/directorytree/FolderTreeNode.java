package com.inet.remote.gui.modules.repositorybrowser.directorytree;

import echopointng.Tree;
import echopointng.tree.DefaultMutableTreeNode;
import echopointng.tree.DefaultTreeModel;
import echopointng.tree.TreeNode;
import echopointng.tree.TreePath;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.inet.report.repository.Folder;

/**
 * A node in a tree with a {@link Folder}
 *
 */
public class FolderTreeNode extends DefaultMutableTreeNode {
    private static final long serialVersionUID = 1L;

    private Folder repository;
    private boolean initialized = false;
    /**
     * Orders folders by name, ignoring case; loadChildren relies on this order to merge existing
     * nodes with new folders in one pass.
     */
    private static final Comparator<Folder> FOLDER_COMPARATOR = new Comparator<Folder>() {

        @Override
        public int compare( Folder o1, Folder o2 ) {
            return o1.getName().compareToIgnoreCase( o2.getName() );
        }
    };

    /**
     * Create a new node with a repository.
     *
     * @param repository the folder
     */
    public FolderTreeNode( Folder repository ) {
        super( repository );
        this.repository = repository;
    }

    @Override
    public int getChildCount() {
        // Children are loaded lazily on the first count, without a model or tree, so no model
        // events are fired; later updates go through refresh.
        if( !initialized ) {
            initialized = true;
            loadChildren( null, null );
        }
        return super.getChildCount();
    }

    private void loadChildren( DefaultTreeModel treeModel, Tree tree ) {
        if( repository == null ) {
            return;
        }
        List<Folder> folders = repository.getFolders();
        if( folders == null ) {
            return;
        }
        // sort all folders
        Collections.sort( folders, FOLDER_COMPARATOR );
        boolean expanded = false;
        if( tree != null ) {
            // Nodes below are only refreshed recursively when this node is expanded, so collapsed
            // subtrees are not loaded.
            expanded = tree.isExpanded( new TreePath( getPath() ) );
        }
        // index of the next child node to compare
        int index = 0;
        for( Folder nextFolder : folders ) {
            if( index >= super.getChildCount() ) {
                // end of nodes reached => add all nodes
                FolderTreeNode child = new FolderTreeNode( nextFolder );
                add( child );
                if( treeModel != null ) {
                    child.refresh( treeModel, tree );
                    if( expanded ) {
                        treeModel.nodesWereInserted( this, new int[] { index } );
                    }
                    if( index == 0 ) { // first child of this node
                        // When the first child is added the whole structure is reported, because
                        // the node was shown as a leaf before.
                        treeModel.nodeStructureChanged( this );
                    }
                }
                index++;
                continue;
            }
            // search location
            while( index < super.getChildCount() ) {
                // The cast assumes every child is a FolderTreeNode, which holds as long as only
                // this method adds children.
                FolderTreeNode currentNode = (FolderTreeNode)super.getChildAt( index );
                int compareResult = FOLDER_COMPARATOR.compare( nextFolder, currentNode.getRepository() );
                if( compareResult == 0 ) {
                    // equal => node already exists
                    if( expanded ) {
                        if( treeModel != null ) {
                            treeModel.nodeChanged( currentNode );
                        }
                        currentNode.refresh( treeModel, tree );
                    }
                    index++;
                    break;
                } else if( compareResult < 0 ) {
                    // new node inserted before this node
                    FolderTreeNode newNode = new FolderTreeNode( nextFolder );
                    insert( newNode, index );
                    if( treeModel != null ) {
                        treeModel.nodesWereInserted( this, new int[] { index } );
                    }
                    if( expanded ) {
                        newNode.refresh( treeModel, tree );
                    }
                    index++;
                    break;
                } else {
                    // new index is behind => remove current node as it does not exist anymore
                    while( index < super.getChildCount() ) {
                        TreeNode node = super.getChildAt( index );
                        remove( index );
                        if( treeModel != null ) {
                            // The index is not advanced after a removal, because the next child
                            // moves into the same slot.
                            treeModel.nodesWereRemoved( this, new int[] { index }, new Object[] { node } );
                        }
                        if( index >= super.getChildCount() ) {
                            // end of the list reached => add at the end
                            break;
                        }
                        FolderTreeNode otherNode = (FolderTreeNode)super.getChildAt( index );
                        int compare = FOLDER_COMPARATOR.compare( nextFolder, otherNode.getRepository() );
                        if( compare <= 0 ) {
                            // position found => handle in next iteration
                            break;
                        }
                    }
                    if( index >= super.getChildCount() ) {
                        // end of nodes reached => add all nodes
                        FolderTreeNode child = new FolderTreeNode( nextFolder );
                        add( child );
                        if( treeModel != null ) {
                            child.refresh( treeModel, tree );
                            if( expanded ) {
                                treeModel.nodesWereInserted( this, new int[] { index } );
                            }
                            if( index == 0 ) { // first child of this node
                                treeModel.nodeStructureChanged( this );
                            }
                        }
                        index++;
                    }
                }
            }
        }
        // remove all nodes that are missing at the end
        while( index < super.getChildCount() ) {
            TreeNode currentNode = super.getChildAt( index );
            remove( index );
            if( treeModel != null ) {
                treeModel.nodesWereRemoved( this, new int[] { index }, new Object[] { currentNode } );
            }
        }
    }

    /**
     * Returns the {@link Folder} for this node.
     *
     * @return the folder of this node
     */
    public Folder getRepository() {
        return repository;
    }

    /**
     * Load the repository folders and create {@link FolderTreeNode}s for them.
     *
     * @param treeModel the tree model to use
     * @param tree the tree to use
     */
    public void refresh( DefaultTreeModel treeModel, Tree tree ) {
        loadChildren( treeModel, tree );
    }
}
