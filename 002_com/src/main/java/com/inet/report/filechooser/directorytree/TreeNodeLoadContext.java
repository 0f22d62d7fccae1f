/*
 * Ties folder loading to tree expansion: before a node expands, a FolderRefreshCallback for it
 * runs under the tree's lock pane, and before a node collapses each of its children is collapsed
 * through the LoaderManager. Location nodes veto collapsing, so their rows stay open.
 */
package com.inet.report.filechooser.directorytree;

import com.inet.report.filechooser.utils.AsyncUiUtils;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;

/**
 * Loads the children of a node when it expands and collapses them when it collapses.
 */
class TreeNodeLoadContext implements TreeWillExpandListener {

    final DirectoryTreePanel panel;

    TreeNodeLoadContext( DirectoryTreePanel dirPanel ) {
        this.panel = dirPanel;
    }

    @Override
    public void treeWillExpand( TreeExpansionEvent event ) throws ExpandVetoException {
        final Object x = event.getPath().getLastPathComponent();
        FolderRefreshCallback c = new FolderRefreshCallback( this, x );
        AsyncUiUtils.executeWithLockPane( panel.tree, c );
    }

    @Override
    public void treeWillCollapse( TreeExpansionEvent event ) throws ExpandVetoException {
        // collapse all child nodes if this node will collapse; location nodes block the collapse operation
        final Object x = event.getPath().getLastPathComponent();
        if( x instanceof LocationNode ) {
            // Throwing ExpandVetoException cancels the collapse.
            throw new ExpandVetoException( event );
        } else if( x instanceof DefaultMutableTreeNode ) {
            final DefaultMutableTreeNode tn = (DefaultMutableTreeNode)x;
            int count = tn.getChildCount();
            // Children are visited from last to first; a FolderNode uses the loader for its
            // folder's root, and any other node uses the loader returned for null.
            for( int i = count; i > 0; i-- ) {
                if( tn instanceof FolderNode ) {
                    FolderNode fn = (FolderNode)tn;
                    panel.loader.getLoader( fn.getFolder().getRoot() ).collapse( tn.getChildAt( i - 1 ) );
                } else {
                    panel.loader.getLoader( null ).collapse( tn.getChildAt( i - 1 ) );
                }

            }
        }
    }
}
