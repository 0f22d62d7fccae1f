/*
 * Draws folder tree nodes with the folder's name and a closed or open folder icon, colouring the
 * highlighted folder red. The highlight is set from DirectoryTreePanel and only shows once a node
 * is repainted.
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
 * Renderer for the folder tree.
 */
public class FolderTreeCellRenderer extends DefaultTreeCellRenderer {
	
	/**
	 * Loaded once and shared by every renderer instance.
	 */
	private static final ImageIcon folderIcon = new ImageIcon(FolderTreeCellRenderer.class.getResource(
			"/com/inet/report/repository/filechooser/images/tree_folder.gif")); //$NON-NLS-1$
	private static final ImageIcon folderOpenIcon = new ImageIcon(FolderTreeCellRenderer.class.getResource(
			"/com/inet/report/repository/filechooser/images/tree_folderopen.gif")); //$NON-NLS-1$

	/**
	 * Folder drawn in red; null means no highlight.
	 */
	private DavFolder highlightedFolder;

	/**
	 * @see DefaultTreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
	 */
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		Component renderer = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		if (renderer instanceof JLabel) {
			JLabel label = (JLabel) renderer;
			if (value instanceof FolderTreeNode) {
				DavFolder folder = ((FolderTreeNode) value).getFolder();
				if (folder != null) {
					label.setText(folder.getName());
					// The highlight wins over selection, so a selected highlighted folder is red;
					// otherwise selected nodes are white and others black.
					label.setForeground(this.highlightedFolder != null && folder.equals(this.highlightedFolder)
							? Color.RED : (sel ? Color.WHITE : Color.BLACK));
				}
				
				// The open icon is used for selected as well as expanded nodes; nodes that are not
				// FolderTreeNode keep the default text, colour and icon.
				label.setIcon(sel || expanded ? folderOpenIcon : folderIcon);
			}
		}
		return renderer;
	}
	
	/**
	 * set highlighted folder
	 *
	 */
	public void setHighlightedFolder(DavFolder highlightedFolder){
		this.highlightedFolder = highlightedFolder;
	}
}
