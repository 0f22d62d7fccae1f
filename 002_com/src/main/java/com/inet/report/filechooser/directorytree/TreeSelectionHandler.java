/*
 * Debounces tree selection changes: each change replaces the panel's one-shot 250 ms Swing timer,
 * so during fast arrow-key movement only the row where the selection settles is handled. When the
 * timer fires it clears an active search, starts loading the settled node's children if needed,
 * and then pushes the selection out through syncSelection.
 */
package com.inet.report.filechooser.directorytree;

import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.search.SearchFolder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Handles the changes of the tree selection.
 */
class TreeSelectionHandler implements TreeSelectionListener {

    final DirectoryTreePanel panel;

    TreeSelectionHandler( DirectoryTreePanel dirPanel ) {
        this.panel = dirPanel;
    }

    @Override
    public void valueChanged( TreeSelectionEvent e ) {
        // only select the folder if the selection stays for 1/4 second
        // remove the old timer
        final IFolder folder = panel.selection.getFolder();
        // Stopping the pending timer means only the latest change acts.
        if( panel.timer != null && panel.timer.isRunning() ) {
            panel.timer.stop();
        }
        panel.timer = new Timer( 250, new ActionListener() {

            // The folder is captured when the selection changes, not when the timer fires; if it
            // was a SearchFolder, the search is cleared.
            final IFolder folder2 = folder;

            @Override
            public void actionPerformed( ActionEvent event ) {
                if( folder2 instanceof SearchFolder ) {
                    panel.search.fireSearchCleared();
                }
                TreePath treePath = panel.tree.getSelectionPath();
                if( treePath != null ) {
                    Object x = treePath.getLastPathComponent();
                    if( x instanceof DefaultMutableTreeNode ) {
                        DefaultMutableTreeNode n = (DefaultMutableTreeNode)x;
                        boolean unloaded = false;
                        if( n instanceof FolderNode ) {
                            FolderNode fn = (FolderNode)n;
                            IFolder f = fn.getFolder();
                            if( f != null ) {
                                // State 5 counts as unloaded even when the node already has
                                // children, as with the roots marked in loadRoots.
                                unloaded = f.getState() == 5;
                            }
                        }
                        // Loading starts for leaves and state 5 folders; non-folder nodes such as
                        // location nodes use the loader returned for null.
                        if( n.isLeaf() || unloaded ) {

                            if( n instanceof FolderNode ) {
                                FolderNode fn = (FolderNode)n;
                                IFolder f = fn.getFolder();
                                // load the folder unless it is up to date
                                if( f != null && f.getState() != 3 ) {
                                    panel.loader.getLoader( f.getRoot() ).loadChildren( n, null );
                                }
                            } else {
                                panel.loader.getLoader( null ).loadChildren( n, null );
                            }
                        }
                    }
                }
                // Called whether or not loading started, without waiting for it to finish.
                panel.syncSelection();
            }
        } );
        panel.timer.setRepeats( false );
        panel.timer.start();
    }
}
