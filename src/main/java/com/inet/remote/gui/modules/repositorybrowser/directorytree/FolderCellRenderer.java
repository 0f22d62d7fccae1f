/*
 * Renders the label of each folder tree node. It starts from the default label and shows the
 * folder name. It swaps name and icon for two special folders directly below the root, and colours
 * the text. setSelectedElement stores one element drawn in red; the change shows only when the
 * node is rendered again, which is why DirectoryTreePane calls nodeChanged after setting it.
 */
package com.inet.remote.gui.modules.repositorybrowser.directorytree;

import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserEchoModule;
import com.inet.report.repository.CCElement;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.VirtualHomeInfo;
import com.inet.report.repository.virtual.VirtualFolder;

import echopointng.Tree;
import echopointng.tree.DefaultMutableTreeNode;
import echopointng.tree.DefaultTreeCellRenderer;

import nextapp.echo2.app.Color;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Label;

/**
 * Renderer for repository folder cell in folder tree.
 */
public class FolderCellRenderer extends DefaultTreeCellRenderer {
	private ImageReference homeIcon = RepositoryBrowserEchoModule.repositoryImage( "home_16.gif" );
	private ImageReference allUsersIcon = RepositoryBrowserEchoModule.repositoryImage( "allusers_16.png" );

	/**
	 * Element highlighted in red, compared with equals; null means no highlight.
	 */
	private CCElement selectedElement;
	private Msg msg;

	FolderCellRenderer( Msg msg ) {
		this.msg = msg;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Label getTreeCellRendererText( Tree tree, Object value, boolean selected, boolean expanded, boolean leaf ) {
		Label lab = super.getTreeCellRendererText( tree, value, selected, expanded, leaf );

		// Nodes whose user object is not a CCFolder, such as the "no repository" root, keep the
		// default label.
		if( value instanceof DefaultMutableTreeNode ) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
			Object userObject = node.getUserObject();
			if( userObject instanceof CCFolder ) {
				CCFolder folder = (CCFolder)userObject;
				lab.setText( folder.getName() );
				if( folder instanceof VirtualFolder ) {
					// virtual folder directly below the root
					if( folder.getParent() != null && folder.getParent().getParent() == null ) {
						lab.setText( msg.getMsg( "folder.virtual.displayname" ) );
						lab.setIcon( homeIcon );
					}
				} else {
					// "/users/" with virtual home folder
					if( folder.getRelativePath().equals( "/users/" ) && folder.getParent() != null && folder.getParent().getParent() == null && folder.getFolderPermissions() != null && new VirtualHomeInfo().isActive() ) {
						lab.setText( msg.getMsg( "folder.allusers.displayname" ) );
						lab.setIcon( allUsersIcon );
					}
				}
				// The red highlight takes precedence over tree selection; otherwise selected nodes
				// are white and others black.
				if( selectedElement != null && folder.equals( selectedElement ) ) {
					lab.setForeground( Color.RED );
				} else {
					lab.setForeground( selected ? Color.WHITE : Color.BLACK );
				}
			}
		}
		return lab;
	}

	/**
	 * @param element the element to render in red, can be null
	 */
	public void setSelectedElement( CCElement element ) {
		this.selectedElement = element;
	}
}
