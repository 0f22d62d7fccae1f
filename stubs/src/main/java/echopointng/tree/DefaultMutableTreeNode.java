// Stand-in for the EchoPointNG library class echopointng.tree.DefaultMutableTreeNode, which no
// served artifact offers. It holds only the members the web GUI calls.
package echopointng.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

/**
 * A general tree node with a user object, a parent and an ordered list of children.
 */
public class DefaultMutableTreeNode implements MutableTreeNode, Serializable {

    private static final long serialVersionUID = 1L;

    /** The parent or null. */
    protected MutableTreeNode parent;

    private final List<TreeNode> childList = new ArrayList<>();

    /** The user object. */
    protected Object userObject;

    /** True if the node may have children. */
    protected boolean allowsChildren;

    /**
     * A node without user object that allows children.
     */
    public DefaultMutableTreeNode() {
        this( null );
    }

    /**
     * A node that allows children.
     * @param userObject the user object
     */
    public DefaultMutableTreeNode( Object userObject ) {
        this( userObject, true );
    }

    /**
     * @param userObject the user object
     * @param allowsChildren true if the node may have children
     */
    public DefaultMutableTreeNode( Object userObject, boolean allowsChildren ) {
        this.userObject = userObject;
        this.allowsChildren = allowsChildren;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void insert( MutableTreeNode child, int index ) {
        if( !allowsChildren ) {
            throw new IllegalStateException( "node does not allow children" );
        }
        if( child == null ) {
            throw new IllegalArgumentException( "child is null" );
        }
        if( child.getParent() != null ) {
            ((MutableTreeNode)child.getParent()).remove( child );
        }
        child.setParent( this );
        childList.add( index, child );
    }

    /**
     * Adds the child as last child of this node.
     * @param child the new child
     */
    public void add( MutableTreeNode child ) {
        if( child != null && child.getParent() == this ) {
            insert( child, getChildCount() - 1 );
        } else {
            insert( child, getChildCount() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove( int index ) {
        MutableTreeNode child = (MutableTreeNode)childList.remove( index );
        child.setParent( null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove( MutableTreeNode node ) {
        int index = getIndex( node );
        if( index < 0 ) {
            throw new IllegalArgumentException( "node is no child" );
        }
        remove( index );
    }

    /**
     * Removes all children of this node.
     */
    public void removeAllChildren() {
        for( int i = childList.size() - 1; i >= 0; i-- ) {
            remove( i );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeFromParent() {
        if( parent != null ) {
            parent.remove( this );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setParent( MutableTreeNode newParent ) {
        this.parent = newParent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TreeNode getParent() {
        return parent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TreeNode getChildAt( int index ) {
        return childList.get( index );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getChildCount() {
        return childList.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIndex( TreeNode node ) {
        return node == null ? -1 : childList.indexOf( node );
    }

    /**
     * @return the first child
     * @throws java.util.NoSuchElementException if this node has no children
     */
    public TreeNode getFirstChild() {
        if( childList.isEmpty() ) {
            throw new java.util.NoSuchElementException( "node has no children" );
        }
        return childList.get( 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings( "rawtypes" )
    public Enumeration children() {
        return Collections.enumeration( new ArrayList<>( childList ) );
    }

    /**
     * @param allows true if the node may have children; false removes all present children
     */
    public void setAllowsChildren( boolean allows ) {
        if( allows != allowsChildren ) {
            allowsChildren = allows;
            if( !allows ) {
                removeAllChildren();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getAllowsChildren() {
        return allowsChildren;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserObject( Object userObject ) {
        this.userObject = userObject;
    }

    /**
     * @return the user object of this node
     */
    public Object getUserObject() {
        return userObject;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLeaf() {
        return childList.isEmpty();
    }

    /**
     * @return the root of the tree of this node
     */
    public TreeNode getRoot() {
        TreeNode node = this;
        while( node.getParent() != null ) {
            node = node.getParent();
        }
        return node;
    }

    /**
     * @return true if this node has no parent
     */
    public boolean isRoot() {
        return parent == null;
    }

    /**
     * @return the number of ancestors of this node; 0 for a root
     */
    public int getLevel() {
        int level = 0;
        for( TreeNode node = parent; node != null; node = node.getParent() ) {
            level++;
        }
        return level;
    }

    /**
     * @return the nodes from the root down to this node
     */
    public TreeNode[] getPath() {
        LinkedList<TreeNode> path = new LinkedList<>();
        for( TreeNode node = this; node != null; node = node.getParent() ) {
            path.addFirst( node );
        }
        return path.toArray( new TreeNode[path.size()] );
    }

    /**
     * @return this node and all its descendants, level by level
     */
    @SuppressWarnings( "rawtypes" )
    public Enumeration breadthFirstEnumeration() {
        List<TreeNode> result = new ArrayList<>();
        result.add( this );
        for( int i = 0; i < result.size(); i++ ) {
            TreeNode node = result.get( i );
            for( int c = 0; c < node.getChildCount(); c++ ) {
                result.add( node.getChildAt( c ) );
            }
        }
        return Collections.enumeration( result );
    }

    /**
     * @return the string of the user object, or null if there is none
     */
    @Override
    public String toString() {
        return userObject == null ? null : userObject.toString();
    }
}
