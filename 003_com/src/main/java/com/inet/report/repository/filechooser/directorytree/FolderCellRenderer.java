/*
 * Draws folder nodes of the repository tree with the folder's name, an open or closed folder icon,
 * and a foreground color. One folder can be marked in red through setHighlightedFolder. Setting it
 * does not repaint anything, so the caller must report the affected nodes as changed, which
 * FolderTreePanel does through its tree model. Values that are not FolderNode keep the default
 * rendering.
 */
package com.inet.report.repository.filechooser.directorytree;

import com.inet.report.repository.davclient.DavFolder;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders folder nodes with a folder icon and can highlight a single folder.
 */
public class FolderCellRenderer extends DefaultTreeCellRenderer {

    private static final long serialVersionUID = 1L;

    /**
     * Compared with equals against each rendered folder; null means no folder is highlighted.
     */
    private DavFolder highlightedFolder;

    /**
     * Both icons are static, so they are loaded once and shared by all renderers.
     */
    private static final ImageIcon closedFolderIcon = new ImageIcon(
            FolderCellRenderer.class.getResource( "/com/inet/report/repository/filechooser/images/tree_folder.gif" ) );

    private static final ImageIcon openFolderIcon = new ImageIcon(
            FolderCellRenderer.class.getResource( "/com/inet/report/repository/filechooser/images/tree_folderopen.gif" ) );

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getTreeCellRendererComponent( JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
            int row, boolean hasFocus ) {
        // The default renderer sets up the label first, and the code below then overrides its
        // text, color and icon.
        Component treeCellRendererComponent = super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row,
                hasFocus );

        if( treeCellRendererComponent instanceof JLabel ) {
            JLabel label = (JLabel)treeCellRendererComponent;
            if( value instanceof FolderNode ) {
                DavFolder folder = ( (FolderNode)value ).getFolder();
                if( folder != null ) {
                    label.setText( folder.getName() );

                    // The highlight takes priority over the selection: the highlighted folder is
                    // red even when selected, other selected folders are white, and the rest are
                    // black.
                    Color color = ( highlightedFolder != null && folder.equals( highlightedFolder ) ) ? Color.RED
                            : ( sel ? Color.WHITE : Color.BLACK );
                    label.setForeground( color );
                }
                // The icon is chosen even when the node holds a null folder; a selected node shows
                // the open icon even when collapsed.
                if( sel || expanded ) {
                    label.setIcon( openFolderIcon );
                } else {
                    label.setIcon( closedFolderIcon );
                }

            }
        }
        return treeCellRendererComponent;
    }

    public void setHighlightedFolder( DavFolder folder ) {
        this.highlightedFolder = folder;
    }
}
