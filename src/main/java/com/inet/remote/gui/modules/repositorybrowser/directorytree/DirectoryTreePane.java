package com.inet.remote.gui.modules.repositorybrowser.directorytree;

import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.FolderListener;
import com.inet.remote.gui.modules.repositorybrowser.FolderResourceListener;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserEchoModule;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.ResourceListener;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchFolder;
import com.inet.remote.gui.modules.repositorybrowser.toolbar.FolderToolbar;
import com.inet.remote.gui.style.DefaultStyle;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;

import echopointng.Tree;
import echopointng.tree.DefaultMutableTreeNode;
import echopointng.tree.DefaultTreeIcons;
import echopointng.tree.DefaultTreeModel;
import echopointng.tree.TreeNode;
import echopointng.tree.TreePath;
import echopointng.tree.TreeSelectionEvent;
import echopointng.tree.TreeSelectionListener;

import java.util.ArrayList;
import java.util.List;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.SplitPane;

/**
 * A {@link DirectoryTreePane} is a container for the tree which represents the folder structure of the
 * {@code com.inet.report.repository.Repository}.
 *
 */
public class DirectoryTreePane extends ContentPane implements FolderListener, ResourceListener, FolderResourceListener {
	private Tree tree;
	private DefaultTreeModel treeModel;
	private RepositoryBrowserState browser;
	private Msg msg;
	private FolderCellRenderer cellRenderer;
	private FolderNode highlightedNode;

	/**
	 * Create a new {@link DirectoryTreePane} with resource loading and title bar
	 * 
	 * @param browser tracks the state of the complete repository browser.
	 * @param withToolbar true if the pane has a title bar
	 * @param msg the msg
	 */
	public DirectoryTreePane( RepositoryBrowserState browser, boolean withToolbar, Msg msg ) {
		this.browser = browser;
		this.msg = msg;
		if( this.browser != null ) {
			this.browser.addFolderListener( this );
			this.browser.addSelectionListener( this );
			this.browser.addResourceListener( this );
		}
		// The tree must exist before the listener is added; initTree selects the root itself,
		// which runs onPathSelected once by hand.
		initTree( withToolbar );
		addSelectionListener();
	}

	/**
	 * Add a tree selection listener to the tree
	 */
	private void addSelectionListener() {
		tree.addTreeSelectionListener( new TreeSelectionListener() {
			@Override
			public void valueChanged( TreeSelectionEvent e ) {
				TreePath selectionPath = tree.getSelectionPath();
				// Leaving a search result view clears the listed resources before the new folder
				// is set.
				if( browser != null && browser.getFolder() instanceof SearchFolder ) {
					browser.fireResourcesCleared();
				}
				// Any highlight from onFolderAction is dropped, and the previously highlighted
				// node is redrawn to lose its red colour.
				cellRenderer.setSelectedElement( null );
				if( highlightedNode != null ) {
					treeModel.nodeChanged( highlightedNode );
				}
				onPathSelected( selectionPath );
				if( selectionPath != null ) {
					// scroll to selected node
					int y = tree.getRowForPath( selectionPath ) * tree.getRowHeight();
					setVerticalScroll( new Extent( y, Extent.PX ) );
				}
			}
		} );
	}

	/**
	 * If a {@link FolderNode} was found, the selected {@link FolderNode#getFolder() folder} element
	 * is set and a hierarchy selection was fired.
	 * 
	 * @param selectionPath the path of the new selected tree node, can be null.
	 */
	private void onPathSelected( TreePath selectionPath ) {
		cellRenderer.setSelectedElement( null );
		if( highlightedNode != null ) {
			treeModel.nodeChanged( highlightedNode );
		}
		// With nothing selected, or with a node that is not a FolderNode, the browser's folder is
		// set to null.
		if( selectionPath == null ) {
			if( this.browser != null ) {
				this.browser.setFolder( (CCFolder)null );
			}
			return;
		}
		Object selectedNode = selectionPath.getLastPathComponent();
		if( selectedNode instanceof FolderNode ) {
			FolderNode folderNode = (FolderNode)selectedNode;
			if( this.browser != null ) {
				this.browser.setFolder( folderNode.getFolder() );
			}
		} else {
			if( this.browser != null ) {
				this.browser.setFolder( (CCFolder)null );
			}
		}
	}

	/**
	 * Update the hierarchy selection if a new folder was set.
	 * 
	 * @param folder {@link CCFolder} {@inheritDoc}
	 */
	@Override
	public void onFolderSet( CCFolder folder ) {
		cellRenderer.setSelectedElement( null );
		if( highlightedNode != null ) {
			treeModel.nodeChanged( highlightedNode );
		}
		// Returning early when the folder is already selected stops a loop with onPathSelected,
		// which sets the folder on the browser again.
		if( getSelectedFolder() == folder ) {
			return;
		}
		FolderNode node = findNode( (DefaultMutableTreeNode)tree.getModel().getRoot(), folder );
		if( node != null ) {
			tree.setSelectionPath( new TreePath( node.getPath() ) );
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResourceSet( CCResource resource ) {
		// ignore
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onFolderSelected( CCFolder folder ) {
		// The selection is read before the refresh, because the refresh can remove the selected
		// node.
		TreePath selectionPath = tree.getSelectionModel().getSelectionPath();
		FolderNode node = findNode( (DefaultMutableTreeNode)tree.getModel().getRoot(), folder );
		if( node != null ) {
			node.refresh( (DefaultTreeModel)tree.getModel(), tree );
			tree.validate();
			// SelectionPath could be changed
			node = null;
			if( selectionPath != null ) {
				Object selectedNode = selectionPath.getLastPathComponent();
				if( selectedNode instanceof FolderNode ) {
					FolderNode folderNode = (FolderNode)selectedNode;
					node = findNode( (DefaultMutableTreeNode)tree.getModel().getRoot(), folderNode.getFolder() );
				}
			}
			if( node == null ) {
				tree.getSelectionModel().clearSelection();
			}
		}
	}

	/**
	 * {@inheritDoc}<br>
	 * Refreshes the given folder and, if the element is a folder, selects it or expands the tree to it and highlights it.
	 */
	@Override
	public void onFolderAction( CCFolder folder, Object element ) {
		// With a null folder, onFolderSelected finds no node, so nothing is refreshed.
		onFolderSelected( folder );
		if( element instanceof CCFolder ) {
			CCFolder selectedFolder = (CCFolder)element;
			FolderNode n = findNode( (DefaultMutableTreeNode)treeModel.getRoot(), selectedFolder );
			if( n != null ) {
				// With a parent folder the new folder is selected; without one the tree only
				// expands to it and draws it in red, so the current selection stays.
				if( folder != null ) {
					tree.setSelectionPath( new TreePath( n.getPath() ) );
				} else {
					TreeNode[] tn = n.getPath();
					if( tn != null ) {
						TreePath path = null;
						// Each step of the path is expanded in turn, from the root downward, so
						// every ancestor is opened.
						for( int i = 0; i < tn.length; i++ ) {
							if( path == null ) {
								path = new TreePath( tn[i] );
							} else {
								path = new TreePath( path, tn[i] );
							}
							tree.expandPath( path );
						}
					}
					cellRenderer.setSelectedElement( selectedFolder );
					if( highlightedNode != null ) {
						treeModel.nodeChanged( highlightedNode );
					}
					treeModel.nodeChanged( n );
					// The node is remembered so the next change can redraw it without the
					// highlight.
					highlightedNode = n;
				}
			}
		} else {
			if( cellRenderer != null ) {
				cellRenderer.setSelectedElement( null );
			}
			if( highlightedNode != null ) {
				treeModel.nodeChanged( highlightedNode );
			}
		}
	}

	/**
	 * 
	 * Recursive function, that searches inside this tree view for the given {@code folder}.<br>
	 * The {@link FolderNode} which contains the same {@link CCFolder} and appears first at the recursive deep search will be returned.
	 * 
	 * @param node the search starts at this {@link DefaultMutableTreeNode tree node}
	 * @param folder the {@link CCFolder} which is search
	 * @return the first {@link FolderNode tree node}, that contains this {@link CCFolder} else null
	 */
	private FolderNode findNode( DefaultMutableTreeNode node, CCFolder folder ) {
		if( folder == null ) {
			return null;
		}
		if( node instanceof FolderNode ) {
			FolderNode fn = (FolderNode)node;
			if( folder.equals( fn.getFolder() ) ) {
				return fn;
			}
		}

		if( !node.isLeaf() ) {
			for( int i = 0; i < node.getChildCount(); i++ ) {
				TreeNode treeNode = node.getChildAt( i );
				if( (treeNode instanceof DefaultMutableTreeNode) ) {
					FolderNode fn = findNode( (DefaultMutableTreeNode)treeNode, folder );
					if( fn != null ) {
						return fn;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Initialize the folder tree
	 * 
	 * @param withToolbar true if the tree has a title bar and a choose all folders button
	 */
	private void initTree( boolean withToolbar ) {
		tree = new Tree();
		tree.setTreeIcons( new RepositoryTreeIcons() );
		tree.setPartialUpdateSupport( true );
		// Scrolling is done on the server side in the selection listener instead.
		tree.setScrollIntoViewUsed( false ); // prohibits client-side code from scrolling to the selected element whenever the tree is rerendered.
		// The value 1 is the single-selection mode.
		tree.getSelectionModel().setSelectionMode( 1 ); // single selection

		if( withToolbar ) {
			// The toolbar takes a fixed 34 px strip of the split pane.
			SplitPane mainSplitPane = new SplitPane( 5, new Extent( 34, Extent.PX ) );
			add( mainSplitPane );

			FolderToolbar toolBar = new FolderToolbar( browser, msg );
			mainSplitPane.add( toolBar );

			ContentPane cp = new ContentPane();
			cp.setStyleName( "template.spacing" );
			mainSplitPane.add( cp );
			{
				SplitPane buttonSplitPane = new SplitPane( 5, new Extent( 30, Extent.PX ) );
				// The button has no action listener attached here.
				Button chooseAllFolders = new Button( msg.getMsg( "gui.label.directories" ) );
				chooseAllFolders.setAlignment( Alignment.ALIGN_CENTER );
				buttonSplitPane.add( chooseAllFolders );
				cp.add( buttonSplitPane );
				cp = new ContentPane();
				buttonSplitPane.add( cp );
			}
			cp.add( tree );
		}

		// Add repository structure to the tree
		Repository rep = RepositoryManager.getInstance().getActiveRepository();
		DefaultMutableTreeNode root;
		if( rep != null ) {
			root = new FolderNode( rep.getRoot() );
		} else {
			// Without an active repository the root is a plain node, so selecting it sets the
			// browser folder to null.
			root = new DefaultMutableTreeNode( "no repository" ); //$NON-NLS-1$
		}
		treeModel = new DefaultTreeModel( root );
		tree.setModel( treeModel );

		cellRenderer = new FolderCellRenderer( msg );
		cellRenderer.setSelectedBackground( DefaultStyle.HIGHLIGHT_COLOR );
		tree.setCellRenderer( cellRenderer );

		TreePath path = new TreePath( ((DefaultMutableTreeNode)treeModel.getRoot()).getPath() );
		// The root is selected at start, and onPathSelected is called directly so the browser gets
		// the root folder.
		tree.getSelectionModel().setSelectionPath( path );
		onPathSelected( path );
	}

	/**
	 * @return the {@link CCFolder} that was selected inside this {@link DirectoryTreePane folder tree}.
	 */
	public CCFolder getSelectedFolder() {
		TreePath selectionPath = tree.getSelectionPath();
		if( selectionPath != null ) {
			Object selectedNode = selectionPath.getLastPathComponent();
			if( selectedNode instanceof FolderNode ) {
				return ((FolderNode)selectedNode).getFolder();
			}
		}
		return null;
	}

	/**
	 * @return the {@link Tree} used for the folder structure
	 */
	public Tree getTree() {
		return tree;
	}

	/**
	 * Expand the folder tree to a specific level.
	 * 
	 * @param level the expand level
	 */
	public void expandToLevel( int level ) {
		List<FolderNode> nodes = findNodesAtLevel( (DefaultMutableTreeNode)treeModel.getRoot(), level );
		for( FolderNode node : nodes ) {
			tree.expandPath( new TreePath( node.getPath() ) );
		}
	}

	/**
	 * Gets all elements to a specific level.
	 * 
	 * @param node the search starts at this {@link DefaultMutableTreeNode tree node}
	 * @param level the limit level
	 * @return List of elements at specific level
	 */
	private List<FolderNode> findNodesAtLevel( DefaultMutableTreeNode node, int level ) {
		List<FolderNode> nodes = new ArrayList<>();
		if( node instanceof FolderNode ) {
			FolderNode fn = (FolderNode)node;
			if( fn.getLevel() <= level ) {
				nodes.add( fn );
			}
		}
		// stop at the level limit
		if( node.getLevel() >= level || node.isLeaf() ) {
			return nodes;
		}
		for( int i = 0; i < node.getChildCount(); i++ ) {
			TreeNode treeNode = node.getChildAt( i );
			if( (treeNode instanceof DefaultMutableTreeNode) ) {
				nodes.addAll( findNodesAtLevel( (DefaultMutableTreeNode)treeNode, level ) );
			}
		}
		return nodes;
	}

	/**
	 * {@inheritDoc} <br>
	 * Ignore
	 */
	@Override
	public void onResourcesLoaded( List<CCResource> list ) {
		// ignore
	}

	/**
	 * {@inheritDoc} <br>
	 * Set again the selected folder
	 */
	@Override
	public void onResourcesCleared() {
		// Setting the folder again reloads its content after search results were cleared; this
		// assumes the browser is not null.
		browser.setFolder( getSelectedFolder() );
	}

	/**
	 * Icons for the tree of the repository browser
	 *
	 */
	private static class RepositoryTreeIcons extends DefaultTreeIcons {
		private ImageReference repositoryIcon = RepositoryBrowserEchoModule.repositoryImage( "repository_16.gif" );
		private ImageReference closedFolderIcon = RepositoryBrowserEchoModule.repositoryImage( "folder_close_16.png" );
		private ImageReference openFolderIcon = RepositoryBrowserEchoModule.repositoryImage( "folder_open_16.png" );

		@Override
		public ImageReference getIcon( String ico ) {
			// Leaf nodes are still folders, so they get the closed-folder icon instead of a file
			// icon.
			if( "leaf".equals( ico ) ) {
				return getIcon( "folder" );
			} else if( "root".equals( ico ) ) {
				return repositoryIcon;
			} else if( "rootopen".equals( ico ) ) {
				return repositoryIcon;
			} else if( "folder".equals( ico ) ) {
				return closedFolderIcon;
			} else if( "folderopen".equals( ico ) ) {
				return openFolderIcon;
			}
			return super.getIcon( ico );
		}
	}
}
