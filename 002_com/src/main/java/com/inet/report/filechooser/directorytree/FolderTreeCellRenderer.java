package com.inet.report.filechooser.directorytree;

import com.inet.report.filechooser.model.FileEntry;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.webdav.WebDavRootFolder;
import com.inet.report.filechooser.utils.AsyncUiUtils;

import java.awt.Component;
import java.awt.Font;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Tree cell renderer for the directory tree.
 */
public class FolderTreeCellRenderer extends DefaultTreeCellRenderer {
    /**
     * A folder equal to this one has its text colors swapped, so it stands out regardless of the
     * tree's own selection.
     */
    private IFolder selectedFolder;

    /** Empty icon for nodes without a user object */
    private ImageIcon folderIcon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR));

    /** {@inheritDoc} */
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object node, boolean selected, boolean expanded, boolean leaf, int row,
            boolean focus) {
        // Let parent do all the hard work
        Component component = super.getTreeCellRendererComponent(tree, node, selected, expanded, leaf, row, focus);

        // check if we must do something here
        if (component instanceof JLabel) {
            JLabel label = (JLabel) component;
            // The renderer component is reused for every cell, so border and tooltip are reset
            // here. Otherwise a previous cell's drop border or tooltip would stick.
            label.setBorder(new EmptyBorder(1, 1, 1, 1));
            label.setToolTipText(null);

            // check if this node is the drop target
            IFolder folder = null;
            // Only a FolderNode equal to this node, stored under "dropTargetNode", gets a line
            // border in the foreground color.
            Object dropTargetNode = tree.getClientProperty("dropTargetNode");
            if (dropTargetNode instanceof FolderNode && ((FolderNode) dropTargetNode).equals(node)) {
                label.setBorder(new LineBorder(label.getForeground()));
            }

            if (node instanceof DefaultMutableTreeNode) {
                Object userObject = ((DefaultMutableTreeNode) node).getUserObject();
                if (userObject instanceof FileEntry) {
                    // use file icon
                    FileEntry fsObject = (FileEntry) userObject;
                    label.setText(fsObject.getDisplayName());
                    // The opened variant of the icon is used when the node is expanded or
                    // selected.
                    label.setIcon(fsObject.getIcon(expanded || selected, false));
                } else if (userObject != null) {
                    label.setIcon(AsyncUiUtils.ICON_ERROR);
                } else {
                    // use the default icon
                    label.setIcon(folderIcon);
                }
                // folder stays null unless the user object is an IFolder, so other nodes always
                // get the normal text colors below.
                if (userObject instanceof IFolder) {
                    folder = (IFolder) userObject;
                    // add tooltip for invalid WebDAV nodes
                    if (folder instanceof WebDavRootFolder && folder.getState() == 4) {
                        label.setToolTipText(((WebDavRootFolder) folder).getError());
                    }
                }
                // LocationNode is bold and everything else is plain. The font is set on each call
                // because the label is reused.
                label.setFont(label.getFont().deriveFont(node instanceof LocationNode ? Font.BOLD : Font.PLAIN));
            }
            // colors should be correct for node and cell selected state
            label.setForeground(selectedFolder == null || !selectedFolder.equals(folder)
                    ? selected ? textSelectionColor : textNonSelectionColor
                    : selected ? backgroundNonSelectionColor : backgroundSelectionColor);
        }
        return component;
    }

    /**
     * Set the selected folder to make sure its label in the tree is drawn right.
     *
     * @param selectedFolder the selected folder
     */
    public void setSelectedFolder(IFolder selectedFolder) {
        this.selectedFolder = selectedFolder;
    }
}
