package com.inet.report.filechooser.directorytree;

import com.inet.report.filechooser.model.FolderChangeListener;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.local.LocalFolder;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A {@link DefaultMutableTreeNode} that represents a {@link IFolder}.
 */
public class FolderTreeNode extends DefaultMutableTreeNode implements FolderChangeListener {

    private static final long serialVersionUID = 1L;
    private IFolder folder;

    /**
     * New instance showing that folder.
     *
     * @param folder The folder to show
     */
    public FolderTreeNode( IFolder folder ) {
        super( folder );
        this.folder = folder;
        // The node registers itself, so later folder changes reach notifyFolderChanged and climb
        // up to the LocationTreeNode.
        folder.setFolderChangedListener( this );
    }

    /**
     * The folder
     *
     * @return the folder representated by this tree node
     */
    public IFolder getFolder() {
        return folder;
    }

    /**
     * Notify all parent nodes that the given node changed. The notification is
     * passed up to the next {@link LocationTreeNode}.
     *
     * @param node
     *            The node
     */
    public void notifyNodeChanged( TreeNode node ) {
        // Recursion stops at the first LocationTreeNode; a node with any other parent, or none,
        // sends no notification.
        TreeNode parent = getParent();
        if( parent instanceof LocationTreeNode ) {
            LocationTreeNode loc = (LocationTreeNode)parent;
            loc.fireNodeChanged( node );
        } else if( parent instanceof FolderTreeNode ) {
            FolderTreeNode loc = (FolderTreeNode)parent;
            loc.notifyNodeChanged( node );
        }
    }

    /**
     * Notify the model that the displayed node has changed.
     */
    @Override
    public void notifyFolderChanged() {
        notifyNodeChanged( this );
    }

    /**
     * A local folder of type 5 in state 5 without children reports one
     * placeholder child.
     *
     * @return the count of children
     */
    @Override
    public int getChildCount()
    {
        int count = super.getChildCount();
        // Reporting one child makes the tree draw an expand handle even though no real children
        // were loaded.
        if( count == 0
            && folder instanceof LocalFolder
            && ((LocalFolder)folder).getType() == 5 ) {
           if( folder.getState() == 5 )
              count = 1;
        }
        return count;
    }

   /**
    *
    * @param childIndex the index of the child
    * @return the child tree node to the index child
    */
   @Override
    public TreeNode getChildAt(int childIndex)
    {
       // While the folder is in this state and has no loaded children, a new empty node is
       // returned.
       if( super.getChildCount() == 0
           && folder instanceof LocalFolder
           && ((LocalFolder)this.folder).getType() == 5
           && folder.getState() == 5 )
       {
          // placeholder child, see getChildCount()
          return new DefaultMutableTreeNode();
       }
       else
          return super.getChildAt( childIndex );
    }

}
