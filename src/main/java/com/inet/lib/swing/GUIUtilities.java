package com.inet.lib.swing;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Collection of some common GUI functions.
 * All methods of this class are static, and it is ensured, that no instances of
 * it can be created.
 * 
 */
public class GUIUtilities {

    /**
     * Generic client property for linked labes.
     */
    private static final String CP_LABEL= "cp.label";

    /**
     * Default identity transform.
     */
    private static final AffineTransform identityTransform= new AffineTransform();

    /**
     * Font render context for the default font.
     */
    private static final FontRenderContext fontRenderContext= new FontRenderContext( identityTransform, true, true );

    /**
     * Listener which synchronizes the enabled state of linked labeles.
     */
    private static final PropertyChangeListener enablingListener= new PropertyChangeListener() {

        // Fires for every property change on the source, so only "enabled" changes are passed on
        // to the linked labels.
        public final void propertyChange( PropertyChangeEvent event ) {
            if( "enabled".equals( event.getPropertyName() ) ) {
                JComponent comp= (JComponent)event.getSource();
                Object prop= comp.getClientProperty( CP_LABEL );
                if( prop instanceof JLabel ) {
                    JLabel label= (JLabel)prop;
                    label.setEnabled( comp.isEnabled() );
                } else {
                    // The client property holds either one JLabel or a JLabel array, since
                    // synchronizeEnabling stores a single label until a second one is linked.
                    JLabel[] labels= (JLabel[])prop;
                    for( int i= 0; i < labels.length; i++ ) {
                        labels[i].setEnabled( comp.isEnabled() );
                    }
                }
            }
        }
    };

    /**
     * Private constructor to ensure, that no instances can be created.
     */
    private GUIUtilities() {
    }

    /**
     * Add comps to comp. The enabled state of comp is also set to the enabled
     * state of comp if comp changes its enabled state.
     * 
     * @param c
     *            JComponent; the component influences the enabled state of comp
     * @param comp
     *            JLabel[]; an array of JLabels, which receives the enabled
     *            state
     */
    public final static void synchronizeEnabling( JComponent c, JLabel[] comp ) {
        // The label property grows from null to one label to an array, so each call keeps the
        // labels linked before it.
        Object o= c.getClientProperty( CP_LABEL );
        if( o == null ) {
            c.putClientProperty( CP_LABEL, comp );
        } else {
            if( o instanceof JLabel ) {
                // With one label already linked, the new array puts that label first and the given
                // labels after it, e.g. 1 old plus 3 new gives length 4.
                JLabel[] newLabels= new JLabel[comp.length + 1];
                System.arraycopy( comp, 0, newLabels, 1, comp.length );
                newLabels[0]= (JLabel)o;
                c.putClientProperty( CP_LABEL, newLabels );
            } else {
                JLabel[] oldLabels= (JLabel[])o;
                JLabel[] newLabels= new JLabel[oldLabels.length + comp.length];
                System.arraycopy( oldLabels, 0, newLabels, 0, oldLabels.length );
                System.arraycopy( comp, 0, newLabels, oldLabels.length, comp.length );
                c.putClientProperty( CP_LABEL, newLabels );
            }
        }
        // The labels take the current state right away, because the listener only reacts to later
        // changes.
        for( int i= 0; i < comp.length; i++ ) {
            comp[i].setEnabled( c.isEnabled() );
        }
        // Each call adds the same shared listener again, so repeated calls on one component
        // register it more than once and each change updates the labels once per registration.
        c.addPropertyChangeListener( enablingListener );
    }

    /**
     * Add comps to comp. The enabled state of comp is also set to the enabled
     * state of comp if comp changes its enabled state.
     * 
     * @param c
     *            JComponent; the component influences the enabled state of comp
     * @param comp
     *            JLabel; a label which receives the enabled state
     */
    public final static void synchronizeEnabling( JComponent c, JLabel comp ) {
        Object o= c.getClientProperty( CP_LABEL );
        if( o == null ) {
            c.putClientProperty( CP_LABEL, comp );
        } else {
            if( o instanceof JLabel ) {
                // A second label turns the stored single label into a two-element array, with the
                // old label first.
                JLabel newLabels[]= new JLabel[2];
                newLabels[0]= (JLabel)o;
                newLabels[1]= comp;
                c.putClientProperty( CP_LABEL, newLabels );
            } else {
                JLabel[] oldLabels= (JLabel[])o;
                JLabel[] newLabels= new JLabel[oldLabels.length + 1];
                System.arraycopy( oldLabels, 0, newLabels, 0, oldLabels.length );
                newLabels[oldLabels.length]= comp;
                c.putClientProperty( CP_LABEL, newLabels );
            }
        }
        comp.setEnabled( c.isEnabled() );
        c.addPropertyChangeListener( enablingListener );
    }

    /**
     * Expand a JTree to a certain level.
     * 
     * @param tree
     *            JTree; the tree to expand
     * @param level
     *            int; the level to expand to (> 0)
     */
    public final static void expandToLevel( JTree tree, int level ) {
        // The pre-decrement makes level 1 expand nothing and level 3 run two passes; each pass
        // expands the rows that are visible at that moment.
        while( --level > 0 ) {
            // Walking backwards keeps the lower row indexes valid while expanding a row inserts
            // its children below it.
            for( int i= tree.getRowCount() - 1; i >= 0; i-- ) {
                tree.expandRow( i );
            }
        }

    }

    /**
     * This method will expand the tree to hide nodes with only one subnode in
     * each level.
     * 
     * @param tree
     *            JTree the tree to expand
     */
    public static void expandTrivialNodes( JTree tree ) {
        TreeModel model= tree.getModel();
        // The cast requires a model whose root is a DefaultMutableTreeNode; any other root type
        // throws ClassCastException.
        DefaultMutableTreeNode root= (DefaultMutableTreeNode)model.getRoot();
        if( root != null ) {
            for( int i= 0; i < root.getChildCount(); i++ ) {
                DefaultMutableTreeNode child= (DefaultMutableTreeNode)root.getChildAt( i );
                TreePath path= new TreePath( new Object[] { root, child } );
                tree.expandPath( extendPathSingleChildren( path, child ) );
            }
        }
    }

    /**
     * @param path A tree path.
     * @param node A tree node to extend the path.
     * @return The paths that shows the first non-trivial children of the node.
     */
    private static TreePath extendPathSingleChildren( TreePath path, DefaultMutableTreeNode node ) {
        // Follows chains of single children down to the first node with zero or more than one
        // child, so those chains are opened in one step.
        while( node.getChildCount() == 1 ) {
            DefaultMutableTreeNode child= (DefaultMutableTreeNode)node.getChildAt( 0 );
            path= path.pathByAddingChild( child );
            node= child;
        }
        return path;
    }

    /**
     * Expand the complete tree.
     * 
     * @param tree
     *            JTree the tree to expand
     */
    public final static void expandAll( JTree tree ) {
        // getRowCount is read again on every pass, so the rows added by an expansion are visited
        // too and the whole tree ends up open.
        for( int i= 0; i < tree.getRowCount(); i++ ) {
            tree.expandRow( i );
        }
    }

    /**
     * Get the FRAME ancestor of a specified component.
     * 
     * @param comp
     *            Component the component, from which we start searching for the
     *            FRAME ancestor
     * @return the FRAME of the comp, null if no frame ancestor can be found
     */
    public final static Frame getFrame( Component comp ) {
        // Walks up through owners of dialogs until a Frame is found, and stops with null when
        // there is no owner or the owner is the component itself.
        while( true ) {
            if( comp instanceof Frame ) {
                return (Frame)comp;
            }
            Window w= SwingUtilities.getWindowAncestor( comp );
            if( w instanceof Dialog ) {
                Dialog d= (Dialog)w;
                w= d.getOwner();
                if( w instanceof Frame ) {
                    return (Frame)w;
                } else if( w != null && w != comp ) {
                    comp= w;
                } else {
                    return null;
                }
            } else if( w instanceof Frame ) {
                return (Frame)w;
            } else {
                return null;
            }
        }
    }

    /**
     * This method will return the selection state of tree (see
     * setTreeSelectionState).
     * 
     * @param tree
     *            JTree the tree to get the selection state from
     * @return Vector with the selected paths as arrays of strings, null if
     *         nothing is selected
     */
    public final static Object getTreeSelectionState( JTree tree ) {
        TreePath[] paths= tree.getSelectionPaths();
        if( paths != null && paths.length != 0 ) {
            Vector selection= new Vector();
            for( int i= 0; i < paths.length; i++ ) {
                // Nodes are stored by their String.valueOf text, so restoring depends on that text
                // staying the same, and siblings with equal text can't be told apart.
                Object[] pa= paths[i].getPath();
                for( int ii= 0; ii < pa.length; ii++ ) {
                    pa[ii]= String.valueOf( pa[ii] );
                }
                selection.add( pa );
            }
            return selection;
        } else {
            return null;
        }
    }

    /**
     * This method will set the selection of tree to the selection information
     * of state (see getTreeState).
     * 
     * @param tree
     *            JTree the tree to set the selection state
     * @param state
     *            Object the state information to set to the tree
     */
    public final static void setTreeSelectionState( JTree tree, Object state ) {
        // Anything that is not a Vector, null included, is ignored, so a missing state leaves the
        // selection as it is.
        if( state != null && state instanceof Vector ) {
            Vector selection= (Vector)state;
            for( int i= 0; i < selection.size(); i++ ) {
                Object[] pathArray= (Object[])selection.get( i );
                TreeNode child= null;
                TreeNode parent= (TreeNode)tree.getModel().getRoot();
                TreePath path= new TreePath( parent );
                // Index 0 is the root entry and is skipped; the path is always rebuilt from the
                // model's current root, whatever its text.
                for( int ii= 1; ii < pathArray.length; ii++ ) {
                    child= getChild( parent, (String)pathArray[ii] );
                    if( child != null ) {
                        parent= child;
                        path= path.pathByAddingChild( child );
                    } else {
                        // If any step of the path no longer exists, that selection is dropped
                        // instead of selecting a partial path.
                        path= null;
                        break;
                    }
                }
                if( path != null ) {
                    // addSelectionPath adds to the current selection and does not replace it.
                    tree.getSelectionModel().addSelectionPath( path );
                }
            }
        }
    }

    /**
     * Search a child by name.
     * 
     * @param parent
     *            the parent node to search through
     * @param childname
     *            the name of the child node
     * @return the child node with matching name or null
     */
    public final static TreeNode getChild( TreeNode parent, String childname ) {
        for( int i= 0; i < parent.getChildCount(); i++ ) {
            TreeNode tn= parent.getChildAt( i );
            // Returns the first child whose text matches, so when names repeat only the earliest
            // sibling is found.
            if( childname.equals( String.valueOf( tn ) ) ) {
                return tn;
            }
        }
        return null;
    }

    /**
     * This method will return the expanded state and the selected states of a
     * JTree.
     * 
     * @param tree
     *            JTree the tree for which we want to have the state info
     * @return Vector containing the expanded nodes and the selected nodes of
     *         the tree
     */
    public final static Object getTreeState( JTree tree ) {
        Vector paths= new Vector();
        Object selection= getTreeSelectionState( tree );
        // Element 0 always holds the selection state, null if nothing was selected; the expanded
        // paths follow from index 1.
        paths.add( selection );
        for( int i= 0; i < tree.getRowCount(); i++ ) {
            if( tree.isExpanded( i ) ) {
                Object[] pathArray= tree.getPathForRow( i ).getPath();
                for( int ii= 0; ii < pathArray.length; ii++ ) {
                    pathArray[ii]= String.valueOf( pathArray[ii] );
                }
                paths.add( pathArray );
            }
        }
        return paths;
    }

    /**
     * This method will set the expanded states and the selected states to a
     * JTree.
     * 
     * @param tree
     *            JTree
     * @param path
     *            Object contains the path information
     */
    public final static void setTreeState( JTree tree, Object path ) {
        Vector paths= (Vector)path;
        if( paths.size() > 0 ) {
            // This removes element 0 from the caller's Vector, so passing the same state object a
            // second time treats the first expanded path as the selection.
            Object selection= paths.remove( 0 );
            for( int i= 0; i < paths.size(); i++ ) {
                Object[] pathArray= (Object[])paths.get( i );
                TreeNode child= null;
                TreeNode parent= (TreeNode)tree.getModel().getRoot();
                TreePath tp= new TreePath( parent );
                for( int ii= 1; ii < pathArray.length; ii++ ) {
                    child= getChild( parent, (String)pathArray[ii] );
                    // A path that no longer exists is only opened down to its last node that still
                    // matches.
                    if( child == null ) {
                        break;
                    }
                    parent= child;
                    tp= tp.pathByAddingChild( child );
                    if( !tree.isExpanded( tp ) ) {
                        tree.expandPath( tp );
                    }
                }
            }
            setTreeSelectionState( tree, selection );
        }
    }

    /**
     * Get the dimensions for a string in a certain font. This method will
     * return the dimensions for a font, which will render the specified number
     * of 'W's.
     * 
     * @param font
     *            Font the font, to which we want to get the dimension
     * @param n
     *            int the number of 'W's (worst case width for a character)
     * @return Dimension the bounding box for n 'W's in the specified font
     */
    public final static Dimension getStringDimensions( Font font, int n ) {
        // A negative n throws NegativeArraySizeException; n 0 measures the empty string.
        char[] s= new char[n];
        Arrays.fill( s, 'W' );
        return getStringDimensions( font, new String( s ) );
    }

    /**
     * Get the dimensions for a string in a certain font.
     * 
     * @param font
     *            Font the font, to which we want to get the dimension
     * @param str
     *            String the string which should be rendered
     * @return Dimension the bounding box for the String str in the specified
     *         font
     */
    public final static Dimension getStringDimensions( Font font, String str ) {
        // Uses a fixed identity, antialiased context with fractional metrics, so the result does
        // not depend on any screen; the casts cut off the fractions, e.g. 52.8 becomes 52.
        Rectangle2D bounds= font.getStringBounds( str, fontRenderContext );
        return new Dimension( (int)bounds.getWidth(), (int)bounds.getHeight() );
    }

    /**
     * Test if a point is on a line (+- 1 pixel).
     * 
     * @param p
     *            Point the point to test, if its on the line [l0,l1]
     * @param l0
     *            Point Start of the line.
     * @param l1
     *            Point End of the line
     * @return boolean true if the pixel [p.x,p.y] is on the line [l0,l1]
     */
    public final static boolean isPointOnLine( Point p, Point l0, Point l1 ) {
        return isPointOnLine( p, l0, l1, 1 );
    }

    /**
     * Test if a point is on a line (+- 1 pixel).
     * 
     * @param p
     *            Point the point to test, if its on the line [l0,l1]
     * @param l0
     *            Point Start of the line.
     * @param l1
     *            Point End of the line
     * @param pixel
     *            int a pixel increase at the end points of the line-segment
     *            (bounding box of the lin)
     * @return boolean true if the pixel [p.x,p.y] is on the line [l0,l1]
     */
    public final static boolean isPointOnLine( Point p, Point l0, Point l1, int pixel ) {
        return isPointOnLine( p.x, p.y, l0.x, l0.y, l1.x, l1.y, pixel );
    }

    /**
     * Test if a point is on a line (+- 1 pixel).
     * 
     * @param x
     *            int x-coordinate of the point to test
     * @param y
     *            int y-coordinate of the point
     * @param x0
     *            int x-coordinate of the start of the line.
     * @param y0
     *            int y-coordinate of the start of the line.
     * @param x1
     *            int x-coordinate of the end of the line
     * @param y1
     *            int y-coordinate of the end of the line
     * @return boolean true if the coordinates [x,y] are on the line [x0,y0,x1,
     *         y1]
     */
    public final static boolean isPointOnLine( int x, int y, int x0, int y0, int x1, int y1 ) {
        return isPointOnLine( x, y, x0, y0, x1, y1, 1 );
    }

    /**
     * Test if a point is on a line (+- 1 pixel).
     * 
     * @param x
     *            x-coordinate of the point to test
     * @param y
     *            y-coordinate of the point
     * @param x0
     *            x-coordinate of the start of the line.
     * @param y0
     *            y-coordinate of the start of the line.
     * @param x1
     *            x-coordinate of the end of the line
     * @param y1
     *            y-coordinate of the end of the line
     * @param pixel
     *            int a pixel increase at the end points of the line-segment
     *            (bounding box of the line)
     * @return boolean true if the coordinates [x,y] are on the line [x0,y0,x1,
     *         y1]
     */
    public final static boolean isPointOnLine( int x, int y, int x0, int y0, int x1, int y1, int pixel ) {
        // calc the bounding box of the line
        int minx= Math.min( x0, x1 ) - pixel;
        // Endpoints are widened by pixel on each side, so a point just past either end of the
        // segment still passes this first check.
        int maxx= Math.max( x0, x1 ) + pixel;
        int miny= Math.min( y0, y1 ) - pixel;
        int maxy= Math.max( y0, y1 ) + pixel;
        // test if the point is on the bounding box
        if( x < minx || y < miny || x > maxx || y > maxy ) {
            return false;
        }
        // normalize the direction vector
        double dx= (double)x1 - (double)x0;
        double dy= (double)y1 - (double)y0;
        // When both endpoints are equal, dLen is 0 and dx and dy turn into NaN; the distance test
        // below is then false, so only a non-degenerate segment can match.
        double dLen= Math.sqrt( dx * dx + dy * dy );
        dx= dx / dLen;
        dy= dy / dLen;
        // calculate an distance vector from the startpoint of the
        // edge to this point
        double dsx= (double)x - (double)x0;
        double dsy= (double)y - (double)y0;
        // distance of the point from the line
        double s= dsx * dx + dsy * dy;
        // Squared perpendicular distance by Pythagoras: total squared distance minus the squared
        // projection. Rounding can make it slightly negative, which is clamped to 0.
        double dd= ( dsx * dsx + dsy * dsy - s * s );
        double d= dd <= 0 ? 0 : Math.sqrt( dd );
        // The tolerance is at least 1 even when pixel is 0 or negative. Example: segment
        // (0,0)-(10,0), point (5,1) gives d=1 and returns true.
        if( d <= Math.max( 1, (double)pixel ) ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Test if a point is on a path. If the point [x,y] is near the path
     * described by the GeneralPath p then we return true. In this method we
     * will look, if the point is on one of the segments of the path.
     * 
     * @param x
     *            int x-coordinate of the point
     * @param y
     *            int y-coordinate of the point
     * @param p
     *            GeneralPath containing the path
     * @param pixel
     *            int a pixel increase at the end points of the line-segment
     *            (bounding box of the line)
     * @return boolean true if the point is on the path, false otherwise
     */
    public final static boolean isPointOnPath( int x, int y, GeneralPath p, int pixel ) {
        PathIterator iter= p.getPathIterator( identityTransform );
        double[] prev= new double[6];
        double[] curr= new double[6];
        if( iter.isDone() ) {
            return false;
        }
        // Only the first two coordinates of each segment are read, i.e. the first point of a
        // curve; curves are tested as straight lines, and close segments, whose coordinates are
        // not filled, are tested with the previous values.
        iter.currentSegment( prev );
        while( !iter.isDone() ) {
            iter.currentSegment( curr );
            // Coordinates are truncated to int, so fractional path points are moved toward zero
            // before testing.
            if( isPointOnLine( x, y, (int)prev[0], (int)prev[1], (int)curr[0], (int)curr[1], pixel ) ) {
                return true;
            }
            iter.next();
            // The first pass compares the start point with itself, a zero-length segment.
            System.arraycopy( curr, 0, prev, 0, curr.length );
        }
        return false;
    }

    /**
     * Test if a point is on a path (same as calling isPointOnPath( x, y, p, 1
     * )).
     * 
     * @param x
     *            The x value of the point to test.
     * @param y
     *            The y value of the point to test.
     * @param p
     *            The path to check.
     * @return True, if the point is in a distance of one from the path.
     */
    public final static boolean isPointOnPath( int x, int y, GeneralPath p ) {
        return isPointOnPath( x, y, p, 1 );
    }

    /**
     * Test if a point is on a path. If the point [x,y] is near the path
     * described by the polygon p then we return the index of the begin of the
     * segment. In this method we will look, if the point is on one of the
     * segments of the path.
     * 
     * @param x
     *            x-coordinate of the point
     * @param y
     *            y-coordinate of the point
     * @param px x-coordinates of the path
     * @param py y-coordinates of the path
     * @return int the index of the segment located left of the point (so don't
     *         mix up points with lines) or -1 if the point is not on the path
     */
    public final static int isPointOnPath( int x, int y, int[] px, int[] py ) {
        return isPointOnPath( x, y, px, py, 1 );
    }

    /**
     * Test if a point is on a path. If the point [x,y] is near the path
     * described by the polygon [px,py] then we return the index of the begin
     * of the segment. In this method we will look, if the point is on one of
     * the segments of the path.
     * 
     * @param x
     *            x-coordinate of the point
     * @param y
     *            y-coordinate of the point
     * @param px x-coordinates of the path
     * @param py y-coordinates of the path
     * @param pixel
     *            int a pixel increase at the end points of the line-segment
     *            (bounding box of the line)
     * @return int the index of the segment located left of the point (so don't
     *         mix up points with lines) or -1 if the point is not on the path
     */
    public final static int isPointOnPath( int x, int y, int[] px, int[] py, int pixel ) {
        // Fewer than two points give -1. px and py must have the same length at least as far as px
        // goes.
        for( int i= 1; i < px.length; i++ ) {
            if( isPointOnLine( x, y, px[i - 1], py[i - 1], px[i], py[i], pixel ) ) {
                return i - 1;
            }
        }
        return -1;
    }
    
    /**
     * Create a titled border with an empty border inside to provide some space.
     * @param text Text for the title.
     * @return Titled border with title and blank.
     */
    public final static Border createTitledBorder(String text) {
        // The 10-pixel empty border sits inside the title frame and puts space between the frame
        // and the content.
        return BorderFactory.createCompoundBorder( BorderFactory.createTitledBorder( text ),
                BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
    }
    
    /** Adds an escape action to a dialog, so it can be closed with the escape keystroke.
     * @param dialog The dialog which will be closed.
     */
    public static void disposeOnEscape(final JDialog dialog) {
        KeyStroke escapeKS= KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        String escapeStr= "escape";
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child of the dialog has focus.
        dialog.getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( escapeKS, escapeStr );
        dialog.getRootPane().getActionMap().put( escapeStr, new AbstractAction() {
            public void actionPerformed( ActionEvent e ) {
                dialog.dispose();
            }
        } );
    }
}
