/*
 * Renders each folder node's label as the folder's name and colors it red when the folder matches
 * the one set through setSelectedItem, where a match means Folder.moveTo returns true. Otherwise
 * the label is white for a selected cell and black for others. Nodes whose user object is not a
 * Folder keep the default text and color.
 */
package com.inet.remote.gui.modules.repositorybrowser.directorytree;

import echopointng.Tree;
import echopointng.tree.DefaultMutableTreeNode;
import echopointng.tree.DefaultTreeCellRenderer;

import nextapp.echo2.app.Color;
import nextapp.echo2.app.Label;

import com.inet.report.repository.Folder;

/**
 * Tree cell renderer to modify the tree cell text.
 *
 */
public class RepositoryTreeCellRenderer extends DefaultTreeCellRenderer {
    private static final long serialVersionUID = 1L;
    
    /**
     * Folder drawn in red; null means no highlight.
     */
    private Folder selectedItem;

    public RepositoryTreeCellRenderer() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Label getTreeCellRendererText( Tree tree, Object value, boolean selected, boolean expanded, boolean leaf ) {
        // The default label is built first and then only its text and foreground are overwritten
        // for folder nodes.
        Label treeCellRendererText = super.getTreeCellRendererText( tree, value, selected, expanded, leaf );
        if( value instanceof DefaultMutableTreeNode ) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
            Object userObject = node.getUserObject();
            if( userObject instanceof Folder ) {
                Folder folder = (Folder)userObject;
                treeCellRendererText.setText( folder.getName() );
                if( selectedItem != null && folder.moveTo( selectedItem ) ) {
                    treeCellRendererText.setForeground( Color.RED );
                } else {
                    treeCellRendererText.setForeground( selected ? Color.WHITE : Color.BLACK );
                }
            }
        }
        return treeCellRendererText;
    }

    /**
     * Sets the {@link Folder} to render red.
     *
     * @param item the folder to highlight, or null for none
     */
    public void setSelectedItem( Folder item ) {
        selectedItem = item;
    }
}
