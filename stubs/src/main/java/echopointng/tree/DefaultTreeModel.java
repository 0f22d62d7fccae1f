// Stand-in for the EchoPointNG library class echopointng.tree.DefaultTreeModel, which no served
// artifact offers. It holds only the members the web GUI calls.
package echopointng.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A tree model made of TreeNodes. Changes made through it, or announced to it, are passed on to
 * its listeners.
 */
public class DefaultTreeModel implements TreeModel, Serializable {

    private static final long serialVersionUID = 1L;

    private TreeNode root;

    private final boolean asksAllowsChildren;

    private final List<TreeModelListener> listeners = new ArrayList<>();

    /**
     * @param root the root node
     */
    public DefaultTreeModel( TreeNode root ) {
        this( root, false );
    }

    /**
     * @param root the root node
     * @param asksAllowsChildren true if a node is a leaf when it does not allow children; false if
     *            a node is a leaf when it has no children
     */
    public DefaultTreeModel( TreeNode root, boolean asksAllowsChildren ) {
        this.root = root;
        this.asksAllowsChildren = asksAllowsChildren;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getRoot() {
        return root;
    }

    /**
     * @param root the new root; the whole tree is reloaded
     */
    public void setRoot( TreeNode root ) {
        this.root = root;
        reload();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getChild( Object parent, int index ) {
        return ((TreeNode)parent).getChildAt( index );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getChildCount( Object parent ) {
        return ((TreeNode)parent).getChildCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLeaf( Object node ) {
        TreeNode treeNode = (TreeNode)node;
        return asksAllowsChildren ? !treeNode.getAllowsChildren() : treeNode.isLeaf();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIndexOfChild( Object parent, Object child ) {
        return parent == null || child == null ? -1 : ((TreeNode)parent).getIndex( (TreeNode)child );
    }

    /**
     * Sets the value as user object of the node at the path and tells the listeners.
     * {@inheritDoc}
     */
    @Override
    public void valueForPathChanged( TreePath path, Object newValue ) {
        MutableTreeNode node = (MutableTreeNode)path.getLastPathComponent();
        node.setUserObject( newValue );
        nodeChanged( node );
    }

    /**
     * Inserts the child into the parent and tells the listeners.
     * @param newChild the new child
     * @param parent the parent
     * @param index the index of the child in the parent
     */
    public void insertNodeInto( MutableTreeNode newChild, MutableTreeNode parent, int index ) {
        parent.insert( newChild, index );
        nodesWereInserted( parent, new int[] { index } );
    }

    /**
     * Removes the node from its parent and tells the listeners.
     * @param node a node that has a parent
     */
    public void removeNodeFromParent( MutableTreeNode node ) {
        MutableTreeNode parent = (MutableTreeNode)node.getParent();
        if( parent == null ) {
            throw new IllegalArgumentException( "node does not have a parent" );
        }
        int index = parent.getIndex( node );
        parent.remove( index );
        nodesWereRemoved( parent, new int[] { index }, new Object[] { node } );
    }

    /**
     * Tells the listeners that the node changed its value.
     * @param node the changed node
     */
    public void nodeChanged( TreeNode node ) {
        if( node == null ) {
            return;
        }
        TreeNode parent = node.getParent();
        if( parent == null ) {
            fire( 0, new TreeModelEvent( this, getPathToRoot( node ), null, null ) );
        } else {
            int index = parent.getIndex( node );
            fire( 0, new TreeModelEvent( this, getPathToRoot( parent ), new int[] { index }, new Object[] { node } ) );
        }
    }

    /**
     * Tells the listeners that children were inserted into the node.
     * @param node the parent
     * @param childIndices the indices of the new children
     */
    public void nodesWereInserted( TreeNode node, int[] childIndices ) {
        if( node == null || childIndices == null || childIndices.length == 0 ) {
            return;
        }
        Object[] children = new Object[childIndices.length];
        for( int i = 0; i < childIndices.length; i++ ) {
            children[i] = node.getChildAt( childIndices[i] );
        }
        fire( 1, new TreeModelEvent( this, getPathToRoot( node ), childIndices, children ) );
    }

    /**
     * Tells the listeners that children were removed from the node.
     * @param node the parent
     * @param childIndices the former indices of the removed children
     * @param removedChildren the removed children
     */
    public void nodesWereRemoved( TreeNode node, int[] childIndices, Object[] removedChildren ) {
        if( node == null || childIndices == null ) {
            return;
        }
        fire( 2, new TreeModelEvent( this, getPathToRoot( node ), childIndices, removedChildren ) );
    }

    /**
     * Tells the listeners that anything below the node may have changed.
     * @param node the node
     */
    public void nodeStructureChanged( TreeNode node ) {
        if( node != null ) {
            fire( 3, new TreeModelEvent( this, getPathToRoot( node ), null, null ) );
        }
    }

    /**
     * Tells the listeners that the whole tree may have changed.
     */
    public void reload() {
        if( root != null ) {
            nodeStructureChanged( root );
        } else {
            fire( 3, new TreeModelEvent( this, (Object[])null, null, null ) );
        }
    }

    /**
     * @param node a node of this model
     * @return the nodes from the root down to the node
     */
    public TreeNode[] getPathToRoot( TreeNode node ) {
        LinkedList<TreeNode> path = new LinkedList<>();
        for( TreeNode n = node; n != null; n = n.getParent() ) {
            path.addFirst( n );
            if( n == root ) {
                break;
            }
        }
        return path.toArray( new TreeNode[path.size()] );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addTreeModelListener( TreeModelListener listener ) {
        listeners.add( listener );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeTreeModelListener( TreeModelListener listener ) {
        listeners.remove( listener );
    }

    /**
     * @param type 0 changed, 1 inserted, 2 removed, 3 structure changed
     * @param event the event to send
     */
    private void fire( int type, TreeModelEvent event ) {
        for( TreeModelListener listener : new ArrayList<>( listeners ) ) {
            switch( type ) {
                case 0:
                    listener.treeNodesChanged( event );
                    break;
                case 1:
                    listener.treeNodesInserted( event );
                    break;
                case 2:
                    listener.treeNodesRemoved( event );
                    break;
                default:
                    listener.treeStructureChanged( event );
            }
        }
    }
}
