/*
 * Renders directory-tree cells for repository folders. The default renderer's label is relabelled
 * with the folder name, two top-level folders get a localized name and their own icon, and the
 * text color marks either the tree selection or one element highlighted through
 * setSelectedElement. Nodes whose user object is not a folder keep the default label.
 */
package com.inet.remote.gui.modules.repositorybrowser.directorytree;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserModule;
import com.inet.report.repository.CCElement;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.VirtualHomeInfo;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.virtual.VirtualFolder;

import echopointng.Tree;
import echopointng.tree.DefaultMutableTreeNode;
import echopointng.tree.DefaultTreeCellRenderer;

import nextapp.echo2.app.Color;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Label;

/**
 * Implementation of the {@link DefaultTreeCellRenderer} that uses icons for
 * specific folders.
 */
public class FolderTreeCellRenderer extends DefaultTreeCellRenderer {

    private ImageReference homeIcon;
    private ImageReference allUsersIcon;
    /**
     * The element drawn in red, or null for no highlight. It is read only while a cell is drawn,
     * so callers must ask the tree model to repaint the affected nodes after changing it.
     */
    private CCElement selectedElement;
    private MessageBundle messages;

    FolderTreeCellRenderer( MessageBundle messages ) {
        this.messages = messages;
        homeIcon = RepositoryBrowserModule.getImageReference( "home_16.gif" );
        allUsersIcon = RepositoryBrowserModule.getImageReference( "allusers_16.png" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Label getTreeCellRendererText( Tree tree, Object value, boolean selected, boolean expanded, boolean leaf ) {
        Label label = super.getTreeCellRendererText( tree, value, selected, expanded, leaf );

        if( value instanceof DefaultMutableTreeNode ) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
            Object data = node.getUserObject();

            if( data instanceof CCFolder ) {
                CCFolder folder = (CCFolder)data;
                label.setText( folder.getName() );

                if( folder instanceof VirtualFolder ) {
                    // Only a virtual folder directly below the root, whose parent has no parent,
                    // is shown as the home folder.
                    if( folder.getParent() != null && folder.getParent().getParent() == null ) {
                        label.setText( messages.getMsg( "folder.virtual.displayname" ) );
                        label.setIcon( homeIcon );
                    }
                } else if( folder.getRelativePath().equals( "/users/" ) ) {
                    // The users folder is renamed only when it sits directly below the root and
                    // its permissions report the virtual home setting as active. Otherwise it
                    // keeps its plain name and default icon.
                    if( folder.getParent() != null && folder.getParent().getParent() == null ) {
                        FolderPermissions folderPermissions = folder.getFolderPermissions();
                        if( folderPermissions != null
                            && new VirtualHomeInfo( folderPermissions.getPermissionsInfo() ).isActive() ) {
                            label.setText( messages.getMsg( "folder.allusers.displayname" ) );
                            label.setIcon( allUsersIcon );
                        }
                    }
                }

                Color foreground = null;
                // Highlight wins over selection: a folder equal to selectedElement is red even
                // when selected. Other folders are white when selected and black otherwise.
                if( selectedElement == null || !folder.equals( selectedElement ) ) {
                    // not a highlighted element, white only if selected
                    foreground = selected ? Color.WHITE : Color.BLACK;
                } else {
                    foreground = Color.RED;
                }

                // set the foreground color
                label.setForeground( foreground );
            }
        }
        return label;
    }

    public void setSelectedElement( CCElement element ) {
        this.selectedElement = element;
    }
}
