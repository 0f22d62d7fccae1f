package com.inet.report.filechooser.directorytree;

import com.inet.report.filechooser.model.FolderChangedListener;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.local.LocalFolder;
import com.inet.report.filechooser.model.webdav.WebDavRootFolder;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * This node represent a folder.
 */
public class FolderNode extends DefaultMutableTreeNode implements FolderChangedListener {
    private IFolder folder;

    /**
     * Registers this node as the folder's change listener, so folder changes reach the tree
     * through this node.
     */
    public FolderNode(IFolder folder) {
        super(folder);
        this.folder = folder;
        this.folder.setFolderChangedListener(this);
    }

    /**
     * Get the node's folder.
     *
     * @return the folder.
     */
    public IFolder getFolder() {
        return folder;
    }

    /**
     * Walks up the parents until a LocationNode fires the change. A node with no parent, or whose
     * chain has no LocationNode, notifies nobody.
     */
    public void propagateChange(TreeNode node) {
        TreeNode parent = getParent();
        if (parent instanceof LocationNode) {
            ((LocationNode) parent).fireNodeChanged(node);
        } else if (parent instanceof FolderNode) {
            ((FolderNode)parent).propagateChange(node);
        }
    }

    @Override
    public void folderChanged() {
        propagateChange(this);
    }

    @Override
    public int getChildCount() {
        //report a dummy child for these folders to allow to expand.
        int count = super.getChildCount();
        if (count == 0 && folder instanceof LocalFolder  && ((LocalFolder)folder).getType() == 5 && folder.getState() == 5) {
            return 1;
        }
        if (count == 0 && folder instanceof WebDavRootFolder && folder.getState() == 5) {
            return 1;
        }
        return count;

    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        // Must match getChildCount. In these states a new empty node is returned, only while the
        // folder has no loaded children.
        if (super.getChildCount() == 0 && folder instanceof LocalFolder && ((LocalFolder)folder).getType() == 5
                && folder.getState() == 5) {
            // we return a dummy node
            return new DefaultMutableTreeNode();
        }
        if (super.getChildCount() == 0 && folder instanceof WebDavRootFolder && folder.getState() == 5) {
            return new DefaultMutableTreeNode();
        }

        return super.getChildAt(childIndex);
    }
}
