package com.inet.lib.swing;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.SplitPaneUI;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Een groot aantal handige functies voor gemakkelijker GUI development.
 */
public class GUIUtilities {

    /**
     * The client property key on a component holds either a single JLabel or a JLabel array. Which
     * one depends on how many labels are registered.
     */
    private final static String CP_LABEL = "cp.label";

    private final static AffineTransform identityTransform = new AffineTransform();

    private final static FontRenderContext fontRenderContext = new FontRenderContext(
            identityTransform, true, true );

    /**
     * One shared listener for all components. It reads the labels from each component's own client
     * property, so it holds no per-component state.
     */
    private final static PropertyChangeListener enablingListener = new PropertyChangeListener() {

        @Override
        public final void propertyChange( PropertyChangeEvent e )
        {
            // Only changes to "enabled" are passed on. All other property changes are ignored.
            if( "enabled".equals( e.getPropertyName() ) ) {
                JComponent component = (JComponent)e.getSource();
                Object obj = component.getClientProperty( GUIUtilities.CP_LABEL );
                if( obj instanceof JLabel ) {
                    ((JLabel)obj).setEnabled( component.isEnabled() );
                } else {
                    // This assumes the property is a JLabel array once it is not a single JLabel.
                    // If the property is null, for example because it was cleared while the
                    // listener is still registered, this throws a NullPointerException.
                    JLabel[] labels = (JLabel[])obj;
                    for( int i = 0; i < labels.length; i++ ) {
                        labels[i].setEnabled( component.isEnabled() );
                    }
                }
            }
        }
    };

    private GUIUtilities()
    {
    }

    /**
     * Hiermee worden de enabling properties van component en label gesynchroniseerd.
     * 
     * @param component De component.
     * @param label Het label.
     */
    public final static void synchronizeEnabling( JComponent component, JLabel[] label )
    {
        // The stored value grows in three steps: null, then a single JLabel, then a JLabel array.
        // The enablingListener must handle each of these forms.
        Object cp = component.getClientProperty( CP_LABEL );
        if( cp == null ) {
            component.putClientProperty( CP_LABEL, label );
        } else if( cp instanceof JLabel ) {
            // The existing single label goes in front. For example, label X stored and new labels
            // [A, B] give [X, A, B].
            JLabel[] labels = new JLabel[label.length + 1];
            System.arraycopy( label, 0, labels, 1, label.length );
            labels[0] = (JLabel)cp;
            component.putClientProperty( CP_LABEL, labels );
        } else {
            JLabel[] labels = (JLabel[])cp;
            JLabel[] newLabels = new JLabel[labels.length + label.length];
            System.arraycopy( labels, 0, newLabels, 0, labels.length );
            System.arraycopy( label, 0, newLabels, labels.length, label.length );
            component.putClientProperty( CP_LABEL, newLabels );
        }
        // The new labels take on the component's current state right away. Otherwise they would
        // stay out of sync until the next change.
        for( int i = 0; i < label.length; i++ ) {
            label[i].setEnabled( component.isEnabled() );
        }
        // The listener is added on every call. The component ends up with one listener per call,
        // and each one updates every stored label.
        component.addPropertyChangeListener( enablingListener );
    }

    /**
     * Hiermee worden de enabling properties van component en label gesynchroniseerd.
     * 
     * @param component De component.
     * @param label Het label.
     */
    public final static void synchronizeEnabling( JComponent component, JLabel label )
    {
        // This is the same three-step growth of the client property as in the array overload.
        Object cp = component.getClientProperty( CP_LABEL );
        if( cp == null ) {
            component.putClientProperty( CP_LABEL, label );
        } else if( cp instanceof JLabel ) {
            JLabel[] labels = { (JLabel)cp, label };
            component.putClientProperty( CP_LABEL, labels );
        } else {
            JLabel[] labels = (JLabel[])cp;
            JLabel[] newLabels = new JLabel[labels.length + 1];
            System.arraycopy( labels, 0, newLabels, 0, labels.length );
            newLabels[labels.length] = label;
            component.putClientProperty( CP_LABEL, newLabels );
        }
        label.setEnabled( component.isEnabled() );
        component.addPropertyChangeListener( enablingListener );
    }

    /**
     * Expandeert de boom tot het opgegeven level.
     * 
     * @param tree De tree die moet opklappen.
     * @param level Level van de boom te expanden.
     */
    public final static void expandToLevel( JTree tree, int level )
    {
        // Pre-decrement: level 1 expands nothing, and level 3 runs two passes. Each pass expands
        // the rows visible at its start. Because it walks from the bottom up, rows inserted by an
        // expansion do not shift the rows still to be done.
        while( --level > 0 ) {
            for( int i = tree.getRowCount() - 1; i >= 0; i-- ) {
                tree.expandRow( i );
            }
        }
    }

    /**
     * Expand the tree up the first nodes with only one child. This nodes are only an organizer
     * class.
     * 
     * @param tree the tree to configure
     */
    public static void expandTrivialNodes( JTree tree )
    {
        TreeModel model = tree.getModel();

        // The cast requires a model built from DefaultMutableTreeNode. A root of any other
        // TreeNode type throws a ClassCastException.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
        if( root != null ) {
            for( int i = 0; i < root.getChildCount(); i++ ) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode)root.getChildAt( i );
                TreePath path = new TreePath( new Object[] { root, child } );
                // Each top-level child is expanded down through its chain of single children. A
                // child with zero or several children is expanded only itself.
                tree.expandPath( lastSingleChildPath( path, child ) );
            }
        }
    }

    /*
     * follows single children downwards and returns the path to the first node that does not have
     * exactly one child.
     */
    private static TreePath lastSingleChildPath( TreePath path, DefaultMutableTreeNode node )
    {
        // This stops at a leaf, which has zero children, or at a branching node. A path that is
        // one long single-child chain goes all the way down to its leaf.
        while( node.getChildCount() == 1 ) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt( 0 );
            path = path.pathByAddingChild( child );
            node = child;
        }
        return path;
    }

    /**
     * Hiermee wordt een tree volledig opengeklapt.
     * 
     * @param tree De tree die moet opklappen.
     */
    public final static void expandAll( JTree tree )
    {
        // getRowCount is read on every loop pass. Rows revealed by an expansion are visited too,
        // so every node ends up expanded.
        for( int i = 0; i < tree.getRowCount(); i++ ) {
            tree.expandRow( i );
        }
    }

    /**
     * Deze methode haalt een frame op uit een component.
     * 
     * @param comp Component waaruit Frame gehaald moet worden.
     * @return Frame, waar component instaat, eventueel via een dialog.
     */
    public final static Frame getFrame( Component comp )
    {
        // A Frame argument is returned as is, before any search for an ancestor.
        if( comp instanceof Frame ) {
            return (Frame)comp;
        }
        // Walks up through owned dialogs until it reaches a Frame. It returns null for a window
        // with no owner, for a plain Window, or for a component that is not shown in any window.
        for( ;; ) {
            Window window = SwingUtilities.getWindowAncestor( comp );
            if( window instanceof Dialog ) {
                Dialog dialog = (Dialog)window;
                Window owner = dialog.getOwner();
                if( owner instanceof Frame ) {
                    return (Frame)owner;
                }
                // This guards against a dialog whose owner is the component itself, which would
                // otherwise loop forever.
                if( owner == null || owner == comp ) {
                    return null;
                }
                comp = owner;
            } else if( window instanceof Frame ) {
                return (Frame)window;
            } else {
                return null;
            }
        }
    }

    /**
     * Geeft informatie over de momenteel geselecteerde nodes in de opgegeven TreeView.
     * 
     * @param tree TreeView waarvan de informatie opgevraagd moet worden.
     * @return Hulpstructuur voor het bijhouden van de selectie.
     */
    public final static Object getTreeSelectionState( JTree tree )
    {
        // Paths are stored as the toString values of their nodes, not as the nodes. The state then
        // still matches after the model has been rebuilt with new node objects, as long as the
        // labels stay the same.
        TreePath[] selected = tree.getSelectionPaths();
        if( selected == null || selected.length == 0 ) {
            return null;
        }
        Vector<Object[]> v = new Vector<Object[]>();
        for( int i = 0; i < selected.length; i++ ) {
            TreePath path = selected[i];
            Object[] pathArray = path.getPath();
            for( int j = 0; j < pathArray.length; j++ ) {
                // This overwrites the array from getPath. The code relies on each getPath call
                // returning a new array.
                pathArray[j] = String.valueOf( pathArray[j] );
            }
            v.add( pathArray );
        }
        return v;
    }

    /**
     * Selecteert de nodes ingeschreven in de hulpstructuur.
     * 
     * @param tree Tree waarin de nodes geselecteerd moeten worden.
     * @param state De hulpstructuur.
     */
    public final static void setTreeSelectionState( JTree tree, Object state )
    {
        // The cast requires a DefaultTreeSelectionModel. Any other selection model throws a
        // ClassCastException.
        DefaultTreeSelectionModel dtsm = (DefaultTreeSelectionModel)tree.getSelectionModel();
        if( state != null && state instanceof Vector ) {
            Vector<?> v = (Vector<?>)state;
            ArrayList<TreePath> list = new ArrayList<TreePath>();
            for( int i = 0; i < v.size(); i++ ) {
                Object[] path = (Object[])v.get( i );
                TreePath treePath = findTreePath( tree, path );
                if( treePath != null ) {
                    list.add( treePath );
                }
            }
            TreePath[] treePaths = list.toArray( new TreePath[list.size()] );
            // The paths are added to the current selection rather than replacing it. Paths that
            // can no longer be found are skipped without notice.
            dtsm.addSelectionPaths( treePaths );
        }
    }

    private final static TreePath findTreePath( JTree tree, Object[] path )
    {
        TreeNode root = (TreeNode)tree.getModel().getRoot();
        TreePath treePath = new TreePath( root );
        // Index 0 holds the root's name. It is not compared, so the current root is accepted
        // whatever it is called.
        for( int i = 1; i < path.length; i++ ) {
            root = getChild( root, (String)path[i] );
            if( root == null ) {
                return null;
            }
            treePath = treePath.pathByAddingChild( root );
        }
        return treePath;
    }

    /**
     * Hiermee wordt een kind in een node gezocht, door de String-waarde van elk kind met equals
     * te vergelijken.
     * 
     * @param parent Node waarin het kind gezocht moet worden.
     * @param childName name of the child.
     * @return node of null.
     */
    public final static TreeNode getChild( TreeNode parent, String childName )
    {
        for( int i = 0; i < parent.getChildCount(); i++ ) {
            TreeNode child = parent.getChildAt( i );
            // The first child with a matching toString wins. When siblings have the same label,
            // the state always resolves to the first of them.
            if( childName.equals( String.valueOf( child ) ) ) {
                return child;
            }
        }
        return null;
    }

    /**
     * Geeft informatie over de momenteel actieve nodes in de opgegeven TreeView en welke selected
     * zijn.
     * 
     * @param tree TreeView waarvan de informatie opgevraagd moet worden.
     * @return Hulpstructuur voor het bijhouden van de open nodes.
     */
    public final static Object getTreeState( JTree tree )
    {
        Vector<Object> v = new Vector<Object>();
        // Element 0 is always the selection state, which may be null. The elements after it are
        // the paths of the expanded rows.
        v.add( getTreeSelectionState( tree ) );
        for( int i = 0; i < tree.getRowCount(); i++ ) {
            if( tree.isExpanded( i ) ) {
                TreePath treePath = tree.getPathForRow( i );
                Object[] path = treePath.getPath();
                for( int j = 0; j < path.length; j++ ) {
                    path[j] = String.valueOf( path[j] );
                }
                v.add( path );
            }
        }
        return v;
    }

    /**
     * Hiermee worden de nodes in een tree open gedaan volgens de hulpstructuur, zowel expanded als
     * selected.
     * 
     * @param tree De tree die overeen moet komen met de hulpstructuur.
     * @param state De hulpstructuur.
     */
    public final static void setTreeState( JTree tree, Object state )
    {
        // The state must be a Vector from getTreeState. Calling remove(0) changes it, so the same
        // state object cannot be applied a second time.
        Vector<?> v = (Vector<?>)state;
        if( v.size() > 0 ) {
            Object selection = v.remove( 0 );
            for( int i = 0; i < v.size(); i++ ) {
                Object[] path = (Object[])v.get( i );
                TreeNode root = (TreeNode)tree.getModel().getRoot();
                TreePath treePath = new TreePath( root );
                for( int j = 1; j < path.length; j++ ) {
                    root = getChild( root, (String)path[j] );
                    if( root == null ) {
                        // When a node is missing, expansion stops at its deepest ancestor that
                        // still matches, and the rest of that path is skipped.
                        break;
                    }
                    treePath = treePath.pathByAddingChild( root );
                    if( !tree.isExpanded( treePath ) ) {
                        tree.expandPath( treePath );
                    }
                }
            }
            // The selection is restored after the expansion, so the selected paths run through
            // nodes that are already expanded.
            setTreeSelectionState( tree, selection );
        }
    }

    /**
     * Hiermee wordt door een berekening de ruimte opgezocht die nodig is om een string op te
     * vangen.
     * 
     * @param font Font waarin gemeten moet worden.
     * @param length Grootte van string waarvan de ruimte op te vangen bepaald moet worden.
     * @return Dimensie van maximale string.
     */
    public final static Dimension getStringDimensions( Font font, int length )
    {
        char[] ch = new char[length];
        // Filled with 'W', the widest Latin letter in most fonts, so the result is an upper bound
        // for any text of this length.
        Arrays.fill( ch, 'W' );
        return getStringDimensions( font, new String( ch ) );
    }

    /**
     * Hiermee wordt door een berekening de ruimte opgezocht die nodig is om een string op te
     * vangen.
     * 
     * @param font Font waarin gemeten moet worden.
     * @param charSequence String waarvan de ruimte op te vangen bepaald moet worden.
     * @return Dimensie van string.
     */
    public final static Dimension getStringDimensions( Font font, String charSequence )
    {
        Rectangle2D rect = font.getStringBounds( charSequence, fontRenderContext );
        // The cast truncates the fractional bounds, so the result can be up to one pixel smaller
        // than the true width and height.
        return new Dimension( (int)rect.getWidth(), (int)rect.getHeight() );
    }

    /**
     * Kijkt of de Point op 1 pixel afstand van een lijn ligt.
     * 
     * @param point Point te testen punt.
     * @param point1 Point 1 van lijn.
     * @param point2 Point 2 van lijn.
     * @return true als deze op of nabij de lijn ligt, anders false.
     */
    public final static boolean isPointOnLine( Point point, Point point1, Point point2 )
    {
        return isPointOnLine( point, point1, point2, 1 );
    }

    /**
     * Kijkt of de Point op een afwijkbare afstand van een lijn ligt.
     * 
     * @param point Point te testen punt.
     * @param point1 Point 1 van lijn.
     * @param point2 Point 2 van lijn.
     * @param d Afwijking tegenover lijn.
     * @return true als deze op of nabij de lijn ligt, anders false.
     */
    public final static boolean isPointOnLine( Point point, Point point1, Point point2, int d )
    {
        return isPointOnLine( point.x, point.y, point1.x, point1.y, point2.x, point2.y, d );
    }

    /**
     * Kijkt of de Point op 1 pixel afstand van een lijn ligt.
     * 
     * @param x Point te testen punt.
     * @param y Point te testen punt.
     * @param x1 Point 1 van lijn.
     * @param y1 Point 1 van lijn.
     * @param x2 Point 2 van lijn.
     * @param y2 Point 2 van lijn.
     * @return true als deze op of nabij de lijn ligt, anders false.
     */
    public final static boolean isPointOnLine( int x, int y, int x1, int y1, int x2, int y2 )
    {
        return isPointOnLine( x, y, x1, y1, x2, y2, 1 );
    }

    /**
     * Kijkt of de Point op een afwijkbare afstand van een lijn ligt.
     * 
     * @param x Point te testen punt.
     * @param y Point te testen punt.
     * @param x1 Point 1 van lijn.
     * @param y1 Point 1 van lijn.
     * @param x2 Point 2 van lijn.
     * @param y2 Point 2 van lijn.
     * @param d Maximaal aantal pixels verwijderd.
     * @return true als deze op of nabij de lijn ligt, anders false.
     */
    public final static boolean isPointOnLine( int x, int y, int x1, int y1, int x2, int y2, int d )
    {
        int minx = Math.min( x1, x2 ) - d;
        int maxx = Math.max( x1, x2 ) + d;
        int miny = Math.min( y1, y2 ) - d;
        int maxy = Math.max( y1, y2 ) + d;
        // A quick reject with the line's bounding box widened by d. This also limits the test to
        // the segment rather than the whole infinite line.
        if( x < minx || y < miny || x > maxx || y > maxy ) {
            return false;
        }

        // Bereken uitwijkhoek
        double dx = x2 - x1;
        double dy = y2 - y1;

        // normaliseer
        final double sqrt = Math.sqrt( dx * dx + dy * dy );
        dx /= sqrt;
        dy /= sqrt;
        double px = x1;
        double py = y1;

        // compensate for point line position
        px -= x;
        py -= y;
        // Projects the offset vector onto the line direction. By Pythagoras, the perpendicular
        // distance is sqrt(|p|^2 - dot^2). For example, the line (0,0)-(10,0) and the point (5,3)
        // give p=(-5,-3) and dot=-5, so sqrt(34-25)=3.
        final double dot = px * dx + py * dy;
        // Rounding can push the radicand slightly below zero when the point is on the line. That
        // gives NaN and returns false.
        final double sqrt2 = Math.sqrt( px * px + py * py - dot * dot );

        // The tolerance is at least 1 pixel, even for d=0 or a negative d.
        return sqrt2 <= Math.max( 1, d );
    }

    /**
     * Test of een punt op of dichtbij een {@code GeneralPath} ligt.
     * 
     * @param x X-coordinaat.
     * @param y Y-coordinaat.
     * @param path de path.
     * @param tolerance Maximale afstand tot lijnstuks path.
     * @return {@code true} als dicht bij. Anders {@code false}.
     */
    public final static boolean isPointOnPath( final int x, final int y, GeneralPath path,
            final int tolerance )
    {
        final int d = tolerance;
        PathIterator iterator = path.getPathIterator( identityTransform );
        double[] coords = new double[6];
        double[] lastCoords = new double[6];
        if( iterator.isDone() ) {
            return false;
        }
        // Each pair of consecutive segment end points forms one line. Only the first two
        // coordinates of a segment are read, so curves are treated as straight lines to their
        // first control point, and a SEG_CLOSE segment reuses the last point.
        iterator.currentSegment( coords );
        while( !iterator.isDone() ) {
            iterator.currentSegment( lastCoords );
            if( isPointOnLine( x, y, (int)coords[0], (int)coords[1], (int)lastCoords[0],
                    (int)lastCoords[1], d ) ) {
                return true;
            }
            iterator.next();
            System.arraycopy( lastCoords, 0, coords, 0, lastCoords.length );
        }
        return false;
    }

    /**
     * Test of een punt op of dichtbij een {@code GeneralPath} ligt.
     * 
     * @param x X-coordinaat.
     * @param y Y-coordinaat.
     * @param path de path.
     * @return {@code true} als dicht bij. Anders {@code false}.
     */
    public final static boolean isPointOnPath( final int x, final int y, GeneralPath path )
    {
        return isPointOnPath( x, y, path, 1 );
    }

    /**
     * Test of een punt op of dichtbij een sequentiële set punten ligt.
     * <P>
     * Dit is eigenlijk hetzelfde als in een general path kijken.
     * 
     * @param x X-coordinaat.
     * @param y Y-coordinaat.
     * @param xpoints de x coordinaten van een geheel.
     * @param ypoints de y coordinaten van een geheel.
     * @return index van pad {@code [index,index+1]} waarin aangeklikt, {@code -1} anders.
     */
    public final static int isPointOnPath( final int x, final int y, int[] xpoints, int[] ypoints )
    {
        return isPointOnPath( x, y, xpoints, ypoints, 1 );
    }

    /**
     * Test of een punt op of dichtbij een sequentiële set punten ligt.
     * <P>
     * Dit is eigenlijk hetzelfde als in een general path kijken.
     * 
     * @param x X-coordinaat.
     * @param y Y-coordinaat.
     * @param xpoints de x coordinaten van een geheel.
     * @param ypoints de y coordinaten van een geheel.
     * @param d Afweek d in pixel.
     * @return index van pad {@code [index,index+1]} waarin aangeklikt, {@code -1} anders.
     */
    public final static int isPointOnPath( final int x, final int y, int[] xpoints, int[] ypoints,
            final int d )
    {
        // The xpoints and ypoints arrays must be at least the same length. Fewer than two points
        // give -1.
        for( int i = 1; i < xpoints.length; i++ ) {
            if( isPointOnLine( x, y, xpoints[i - 1], ypoints[i - 1], xpoints[i], ypoints[i], d ) ) {
                return i - 1;
            }
        }
        return -1;
    }

    /**
     * Creates a TitledBorder with an empty border inside.
     * 
     * @param title the title of the TitledBorder
     * @return the created Border
     */
    public static final Border createTitledBorder( String title )
    {
        return BorderFactory.createCompoundBorder( BorderFactory.createTitledBorder( title ),
                BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
    }

    /**
     * Style the spilt pane border and divider style. Set the resize weight of the left side to
     * small value that only the right side gets bigger.
     * 
     * @param sp the split pane to style
     */
    public static void styleSplipPane( JSplitPane sp )
    {
        sp.setOneTouchExpandable( false );
        sp.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        sp.setDividerSize( 10 );
        // Gives 5% of any extra space to the left side and 95% to the right side.
        sp.setResizeWeight( 0.05 );
        SplitPaneUI ui = sp.getUI();
        if( ui instanceof BasicSplitPaneUI ) {
            ((BasicSplitPaneUI)ui).getDivider().setBorder( null );
        }
    }

}
