/*
 * Draws each folder row with the folder's getName2 text. The row is red when it matches the folder
 * stored with setRepository, and otherwise white when selected and black when not. DirectoryTree
 * stores a folder to highlight it and resets the stored folder to null before repainting.
 */
package com.inet.remote.gui.modules.repositorybrowser.directorytree;

import com.inet.report.repository.RepositoryFolder;

import echopointng.Tree;
import echopointng.tree.DefaultMutableTreeNode;
import echopointng.tree.DefaultTreeCellRenderer;

import nextapp.echo2.app.Color;
import nextapp.echo2.app.Label;

/**
 * For rendering a DirectoryTreeNode
 */
public class DirectoryTreeCellRenderer extends DefaultTreeCellRenderer
{

    /**
     * Folder to highlight; null means no row is red.
     */
    private RepositoryFolder repository;

    /**
     * {@inheritDoc}
     */
    @Override
    public Label getTreeCellRendererText( Tree tree, Object value, boolean selected, boolean expanded, boolean leaf )
    {

        Label l = super.getTreeCellRendererText( tree, value, selected, expanded, leaf );

        if( value instanceof DefaultMutableTreeNode )
        {
            DefaultMutableTreeNode source = (DefaultMutableTreeNode)value;
            Object nodeObject = source.getUserObject();
            if( nodeObject instanceof RepositoryFolder )
            {
                RepositoryFolder repository = (RepositoryFolder)nodeObject;
                l.setText( repository.getName2() );
                // A match is decided by the row folder's moveTo against the stored folder, and it
                // takes priority over the selection colours. Nodes without a RepositoryFolder user
                // object keep the default label.
                l.setForeground( this.repository != null && repository.moveTo( this.repository )
                                ? Color.RED
                                : selected ? Color.WHITE : Color.BLACK );
            }
        }
        return l;
    }

    /**
     * Set the repository
     *
     * @param repository
     */
    public void setRepository( RepositoryFolder repository )
    {
        this.repository = repository;
    }
}
