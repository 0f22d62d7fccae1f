// Stand-in for the EchoPointNG library class echopointng.tree.TreePath, which no served artifact
// offers. It holds only the members the web GUI calls.
package echopointng.tree;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The path from the root of a tree down to a node, as the array of the nodes on the way.
 */
public class TreePath implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object[] path;

    /**
     * @param path the nodes from the root to the last node; must not be empty
     */
    public TreePath( Object[] path ) {
        if( path == null || path.length == 0 ) {
            throw new IllegalArgumentException( "path must not be empty" );
        }
        this.path = path.clone();
    }

    /**
     * The path of a child node below a parent path.
     * @param parent the path of the parent, null for a root node
     * @param lastPathComponent the child node
     */
    public TreePath( TreePath parent, Object lastPathComponent ) {
        this( parent == null ? new Object[] { lastPathComponent } : parent.pathByAddingChild( lastPathComponent ).getPath() );
    }

    /**
     * A path of a single node.
     * @param singlePath the node
     */
    public TreePath( Object singlePath ) {
        this( new Object[] { singlePath } );
    }

    /**
     * @return a copy of the nodes of this path, root first
     */
    public Object[] getPath() {
        return path.clone();
    }

    /**
     * @return the last node of this path
     */
    public Object getLastPathComponent() {
        return path[path.length - 1];
    }

    /**
     * @return the number of nodes in this path
     */
    public int getPathCount() {
        return path.length;
    }

    /**
     * @param index the index in the path
     * @return the node at the index
     */
    public Object getPathComponent( int index ) {
        return path[index];
    }

    /**
     * @return the path without its last node, or null for a path of one node
     */
    public TreePath getParentPath() {
        return path.length <= 1 ? null : new TreePath( Arrays.copyOf( path, path.length - 1 ) );
    }

    /**
     * @param child the node to add
     * @return a new path that ends with the child
     */
    public TreePath pathByAddingChild( Object child ) {
        Object[] newPath = Arrays.copyOf( path, path.length + 1 );
        newPath[path.length] = child;
        return new TreePath( newPath );
    }

    /**
     * @param other another path
     * @return true if the other path starts with all nodes of this path
     */
    public boolean isDescendant( TreePath other ) {
        if( other == null || other.path.length < path.length ) {
            return false;
        }
        for( int i = 0; i < path.length; i++ ) {
            if( !path[i].equals( other.path[i] ) ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof TreePath && Arrays.equals( path, ((TreePath)obj).path );
    }

    @Override
    public int hashCode() {
        return getLastPathComponent().hashCode();
    }

    @Override
    public String toString() {
        return Arrays.toString( path );
    }
}
