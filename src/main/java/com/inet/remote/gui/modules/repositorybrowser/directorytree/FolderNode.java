package com.inet.remote.gui.modules.repositorybrowser.directorytree;

import com.inet.report.repository.CCFolder;

import echopointng.Tree;
import echopointng.tree.DefaultMutableTreeNode;
import echopointng.tree.DefaultTreeModel;
import echopointng.tree.TreeNode;
import echopointng.tree.TreePath;

import java.util.Collections;
import java.util.List;

/**
 * A {@link FolderNode} is a tree node for a folder of the repository structure. The child folders are loaded on first access.
 * 
 */
public class FolderNode extends DefaultMutableTreeNode {
	private CCFolder folder;
	private boolean loaded = false;

	/**
	 * Create a new {@link FolderNode}
	 * 
	 * @param folder the cached {@link CCFolder} in this tree node.
	 */
	public FolderNode( CCFolder folder ) {
		super( folder );
		this.folder = folder;
	}

	/**
	 * {@inheritDoc}<br>
	 * Call the {@link #loadChildren(DefaultTreeModel, Tree) load children} function for the folders to get the amount of folders.
	 */
	@Override
	public int getChildCount() {
		// Children are loaded lazily on first count, with no model or tree, so no change events
		// are fired then.
		if( !loaded ) {
			loaded = true;
			loadChildren( null, null );
		}
		return super.getChildCount();
	}

	/**
	 * Add all subfolders of {@link #folder this folder element} to the tree as a {@link FolderNode repository node}
	 *
	 * @param model model of the tree
	 * @param tree tree for expansion detection
	 */
	@SuppressWarnings("unchecked")
	private void loadChildren( DefaultTreeModel model, Tree tree ) {
		if( folder == null ) {
			return;
		}
		List<CCFolder> folders = folder.getFolders();
		if( folders == null ) {
			return;
		}
		// Sorting the list returned by getFolders changes that list itself.
		Collections.sort( folders, CCFolder.COMPARATOR );
		boolean isExpanded = false;
		if( tree != null ) {
			isExpanded = tree.isExpanded( new TreePath( getPath() ) );
		}
		int i = 0;
		for( CCFolder newFolder : folders ) {
			if( i < super.getChildCount() ) {
				// search
				while( i < super.getChildCount() ) {
					FolderNode fn;
					fn = (FolderNode)super.getChildAt( i );
					int compare = CCFolder.COMPARATOR.compare( newFolder, fn.getFolder() );
					if( compare == 0 ) {
						// Matching nodes are refreshed recursively, which reloads the whole
						// subtree that is already loaded.
						if( isExpanded && model != null ) {
							model.nodeChanged( fn );
						}
						fn.refresh( model, tree );
						i++;
						break;
					} else if( compare < 0 ) {
						fn = new FolderNode( newFolder );
						insert( fn, i );
						if( model != null ) {
							model.nodesWereInserted( this, new int[]{ i } );
						}
						fn.refresh( model, tree );
						i++;
						break;
					}
					// remove loop
					while( i < super.getChildCount() ) {
						remove( i );
						if( model != null ) {
							model.nodesWereRemoved( this, new int[]{ i }, new Object[]{ fn } );
						}
						if( i >= super.getChildCount() ) {
							break;
						}
						fn = (FolderNode)super.getChildAt( i );
						if( CCFolder.COMPARATOR.compare( newFolder, fn.getFolder() ) <= 0 ) {
							break;
						}
					} // end of remove loop
					// Every remaining child was removed, so newFolder is appended at the end.
					if( i >= super.getChildCount() ) {
						fn = new FolderNode( newFolder );
						add( fn );
						if( model != null ) {
							fn.refresh( model, tree );
							if( isExpanded ) {
								model.nodesWereInserted( this, new int[]{ i } );
							}
							// For a first child, a structure change is also fired so the client
							// draws the parent again as a non-leaf.
							if( i == 0 ) {
								model.nodeStructureChanged( this );
							}
						}

						i++;
					}
				} // end of search
			} else {
				FolderNode fn = new FolderNode( newFolder );
				add( fn );
				if( model != null ) {
					fn.refresh( model, tree );
					if( isExpanded ) {
						model.nodesWereInserted( this, new int[]{ i } );
					}
					if( i == 0 ) {
						model.nodeStructureChanged( this );
					}
				}

				i++;
			}
		}

		// clean-up if there are more children than elements
		while( i < super.getChildCount() ) {
			TreeNode fn;
			fn = super.getChildAt( i );
			remove( i );
			if( model != null ) {
				model.nodesWereRemoved( this, new int[]{ i }, new Object[]{ fn } );
			}
		}
	}

	/**
	 * @return the {@link CCFolder} of this {@link FolderNode}
	 */
	public CCFolder getFolder() {
		return folder;
	}

	/**
	 * Update the {@link DefaultTreeModel tree model} for this {@link FolderNode repository node}.
	 * 
	 * @param model {@link DefaultTreeModel the new model} which can be null
	 * @param tree the tree, used to check whether this node is expanded; can be null
	 */
	public void refresh( DefaultTreeModel model, Tree tree ) {
		loadChildren( model, tree );
	}

}
