/*
 * Presents a DavFolder as a Swing tree node whose sub folders are loaded when the tree first asks
 * for the child count, and can be read again later through refresh. Each load merges the sorted
 * sub folders into the existing children. When a tree model is given, it reports insertions,
 * changes and removals to that model and recurses into the children through refresh.
 */
package com.inet.report.repository.filechooser.directorytree;

import com.inet.report.repository.davclient.DavFolder;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class FolderNode extends DefaultMutableTreeNode {
	
	private static final long serialVersionUID = 1L;
	
	private DavFolder folder;
	/**
	 * Set on the first getChildCount call. DefaultMutableTreeNode.add asks getChildCount for its
	 * insertion index, so the flag is set before updateChildren runs; otherwise the first add
	 * would start the load again.
	 */
	private boolean initialized = false;
	
	public FolderNode(DavFolder folder){
	    super(folder);
		this.folder = folder;
	}
	
	public int getChildCount(){
		if(!initialized){
			initialized = true;
			updateChildren(null, null);
		}
		return super.getChildCount();
	}
	
	
	private static final Comparator<DavFolder> FOLDER_COMPARATOR = new Comparator<DavFolder>() {
		public int compare(DavFolder f1, DavFolder f2) {
			return f1.getFolder().getPath().compareToIgnoreCase(f2.getFolder().getPath());
		}
	};
	
	/* Merge the sorted list of sub folders into the existing child nodes */
	private void updateChildren(DefaultTreeModel model, JTree tree){
		if(folder == null)
			return;
		List children = folder.getFolders();
		if(children == null)
			return;
		Collections.sort(children, FOLDER_COMPARATOR);
		boolean visible = false;
		if(tree != null){
			if(tree.isExpanded(new TreePath(this.getPath())) || this.isRoot())
				visible = true;
		}
		// index walks the existing children in step with the sorted list. Example: children a, c,
		// d merged with sub folders b, c gives this result: a is removed, b is inserted before c,
		// c is matched, and the trailing d is removed.
		int index = 0;
		Iterator it = children.iterator();
		while(it.hasNext()){
			DavFolder otherFolder = (DavFolder)it.next();
			if(index >= super.getChildCount()){
				FolderNode node = new FolderNode(otherFolder);
				add(node);
				if(model != null){
					node.refresh(model, tree);
					if(visible)
						model.nodesWereInserted(this, new int[]{index});
					// Reaching the append path with index 0 means this node had no children, so
					// listeners are also told that its structure changed.
					if(index == 0)
						model.nodeStructureChanged(this);
				}
				index++;
				continue;
			}
			boolean inserted = false;
			while(index < super.getChildCount()){
				FolderNode node = (FolderNode)super.getChildAt(index);
				int compareResult = FOLDER_COMPARATOR.compare(otherFolder, node.getFolder());
				if(compareResult == 0){
					if(visible){
						if(model != null)
							model.nodeChanged(node);
						node.refresh(model, tree);
					}
					index++;
					inserted = true;
					break;
				}
				if(compareResult < 0){
						node = new FolderNode(otherFolder);
						insert(node, index);
						if(model != null)
							model.nodesWereInserted(this, new int[]{index});
						if(visible)
							node.refresh(model, tree);
						index++;
						inserted = true;
						break;
				}
				// The sub folder sorts after this child, so the child has no counterpart. Children
				// are removed until one sorts at or after the sub folder or none are left, and
				// then the comparison is tried again.
				while(index < super.getChildCount()){
					TreeNode o = super.getChildAt(index);
					remove(index);
					if(model != null)
						model.nodesWereRemoved(this, new int[]{index}, new Object[]{o});
					if(index == super.getChildCount())
						break;
					node = (FolderNode)super.getChildAt(index);
					if(FOLDER_COMPARATOR.compare(otherFolder, node.getFolder()) <= 0)
						break;
				}
			}
			if(!inserted){
				FolderNode node = new FolderNode(otherFolder);
				add(node);
				if(model != null){
					node.refresh(model, tree);
					if(visible)
						model.nodesWereInserted(this, new int[]{index});
					if(index == 0)
						model.nodeStructureChanged(this);
				}
				index++;
			}
		}
		while(index < super.getChildCount()){
			TreeNode o = super.getChildAt(index);
			remove(index);
			if(model != null)
				model.nodesWereRemoved(this, new int[]{index}, new Object[]{o});
		}
	}

	public DavFolder getFolder() {
		return folder;
	}
	
	public void refresh(DefaultTreeModel model, JTree tree){
		folder.clearCache();
		updateChildren(model, tree);
	}
	
}
