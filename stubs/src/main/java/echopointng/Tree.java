// Stand-in for the EchoPointNG library class echopointng.Tree, which no served artifact offers. It
// holds only the members the web GUI calls. It draws the visible nodes of its model as rows of
// Echo2 buttons in a column, so it renders through Echo2's own column and button peers.
package echopointng;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Set;

import echopointng.tree.DefaultTreeCellRenderer;
import echopointng.tree.DefaultTreeIcons;
import echopointng.tree.DefaultTreeModel;
import echopointng.tree.DefaultTreeSelectionModel;
import echopointng.tree.TreeCellRenderer;
import echopointng.tree.TreeModel;
import echopointng.tree.TreeModelEvent;
import echopointng.tree.TreeModelListener;
import echopointng.tree.TreeNode;
import echopointng.tree.TreePath;
import echopointng.tree.TreeSelectionEvent;
import echopointng.tree.TreeSelectionListener;
import echopointng.tree.TreeSelectionModel;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * A tree of nodes that can be expanded, collapsed and selected. Each visible node is a row: an
 * expand handle and a button with the text and icon the cell renderer gives.
 */
public class Tree extends ContainerEx {

    private static final long serialVersionUID = 1L;

    /** Indent of one level in pixels. */
    private static final int INDENT = 16;

    /** Height of a row in pixels. */
    private static final int ROW_HEIGHT = 20;

    private TreeModel model;

    private TreeSelectionModel selectionModel;

    private TreeCellRenderer cellRenderer = new DefaultTreeCellRenderer();

    private DefaultTreeIcons treeIcons = new DefaultTreeIcons();

    private boolean rootVisible = true;

    private boolean showsRootHandles;

    private boolean linesDrawn;

    private boolean scrollIntoViewUsed = true;

    private boolean partialUpdateSupport;

    private final Set<TreePath> expandedPaths = new HashSet<>();

    private boolean dirty = true;

    private final TreeModelListener modelListener = new TreeModelListener() {

        private static final long serialVersionUID = 1L;

        @Override
        public void treeNodesChanged( TreeModelEvent e ) {
            invalidate();
        }

        @Override
        public void treeNodesInserted( TreeModelEvent e ) {
            invalidate();
        }

        @Override
        public void treeNodesRemoved( TreeModelEvent e ) {
            removeDescendantSelection( e );
            invalidate();
        }

        @Override
        public void treeStructureChanged( TreeModelEvent e ) {
            invalidate();
        }
    };

    private final TreeSelectionListener selectionListener = new TreeSelectionListener() {

        @Override
        public void valueChanged( TreeSelectionEvent e ) {
            invalidate();
            fireValueChanged( e );
        }
    };

    /**
     * A tree with an empty model.
     */
    public Tree() {
        this( (TreeModel)null );
    }

    /**
     * A tree of a model whose root is the node.
     * @param root the root node
     */
    public Tree( TreeNode root ) {
        this( new DefaultTreeModel( root ) );
    }

    /**
     * @param model the model of the tree
     */
    public Tree( TreeModel model ) {
        setSelectionModel( new DefaultTreeSelectionModel() );
        setModel( model );
    }

    /**
     * @return the model of the tree
     */
    public TreeModel getModel() {
        return model;
    }

    /**
     * Sets the model; expansion and selection are cleared, the root is expanded.
     * @param newModel the new model
     */
    public void setModel( TreeModel newModel ) {
        if( model != null ) {
            model.removeTreeModelListener( modelListener );
        }
        model = newModel;
        expandedPaths.clear();
        if( model != null ) {
            model.addTreeModelListener( modelListener );
            if( model.getRoot() != null ) {
                expandedPaths.add( new TreePath( model.getRoot() ) );
            }
        }
        if( selectionModel != null ) {
            selectionModel.clearSelection();
        }
        invalidate();
    }

    /**
     * @return the selection model
     */
    public TreeSelectionModel getSelectionModel() {
        return selectionModel;
    }

    /**
     * @param newModel the new selection model
     */
    public void setSelectionModel( TreeSelectionModel newModel ) {
        if( selectionModel != null ) {
            selectionModel.removeTreeSelectionListener( selectionListener );
        }
        selectionModel = newModel == null ? new DefaultTreeSelectionModel() : newModel;
        selectionModel.addTreeSelectionListener( selectionListener );
        invalidate();
    }

    /**
     * @return the first selected path or null
     */
    public TreePath getSelectionPath() {
        return selectionModel.getSelectionPath();
    }

    /**
     * @return the selected paths or null
     */
    public TreePath[] getSelectionPaths() {
        return selectionModel.getSelectionPaths();
    }

    /**
     * Selects the path and expands its parents.
     * @param path the path to select
     */
    public void setSelectionPath( TreePath path ) {
        if( path != null && path.getParentPath() != null ) {
            expandPath( path.getParentPath() );
        }
        selectionModel.setSelectionPath( path );
    }

    /**
     * @return the number of selected paths
     */
    public int getSelectionCount() {
        return selectionModel.getSelectionCount();
    }

    /**
     * @return true if nothing is selected
     */
    public boolean isSelectionEmpty() {
        return selectionModel.isSelectionEmpty();
    }

    /**
     * @return the renderer of the nodes
     */
    public TreeCellRenderer getCellRenderer() {
        return cellRenderer;
    }

    /**
     * @param renderer the renderer of the nodes
     */
    public void setCellRenderer( TreeCellRenderer renderer ) {
        cellRenderer = renderer == null ? new DefaultTreeCellRenderer() : renderer;
        invalidate();
    }

    /**
     * @return the icons of the tree
     */
    public DefaultTreeIcons getTreeIcons() {
        return treeIcons;
    }

    /**
     * @param icons the icons of the tree
     */
    public void setTreeIcons( DefaultTreeIcons icons ) {
        treeIcons = icons;
        invalidate();
    }

    /**
     * @return true if the root node is shown
     */
    public boolean isRootVisible() {
        return rootVisible;
    }

    /**
     * @param visible true if the root node is shown; else its children are the top rows
     */
    public void setRootVisible( boolean visible ) {
        rootVisible = visible;
        invalidate();
    }

    /**
     * @return true if the top rows have expand handles even when the root is hidden
     */
    public boolean getShowsRootHandles() {
        return showsRootHandles;
    }

    /**
     * @param shows true if the top rows have expand handles even when the root is hidden
     */
    public void setShowsRootHandles( boolean shows ) {
        showsRootHandles = shows;
        invalidate();
    }

    /**
     * @return true if lines connect the nodes
     */
    public boolean isLinesDrawn() {
        return linesDrawn;
    }

    /**
     * @param drawn true if lines connect the nodes; the rows are then indented with a guide
     */
    public void setLinesDrawn( boolean drawn ) {
        linesDrawn = drawn;
        invalidate();
    }

    /**
     * @return true if the client scrolls a selected node into view
     */
    public boolean isScrollIntoViewUsed() {
        return scrollIntoViewUsed;
    }

    /**
     * @param used true if the client scrolls a selected node into view
     */
    public void setScrollIntoViewUsed( boolean used ) {
        scrollIntoViewUsed = used;
    }

    /**
     * @return true if only changed rows are sent to the client
     */
    public boolean isPartialUpdateSupport() {
        return partialUpdateSupport;
    }

    /**
     * @param support true if only changed rows are sent to the client; the rows are Echo2
     *            components, so Echo2 sends only the changed ones in any case
     */
    public void setPartialUpdateSupport( boolean support ) {
        partialUpdateSupport = support;
    }

    /**
     * Expands the node at the path and all its parents.
     * @param path the path to expand
     */
    public void expandPath( TreePath path ) {
        for( TreePath p = path; p != null; p = p.getParentPath() ) {
            expandedPaths.add( p );
        }
        invalidate();
    }

    /**
     * Expands the node of a shown row.
     * @param row the row
     */
    public void expandRow( int row ) {
        TreePath path = getPathForRow( row );
        if( path != null ) {
            expandPath( path );
        }
    }

    /**
     * @param path the path to collapse
     */
    public void collapsePath( TreePath path ) {
        if( path != null && expandedPaths.remove( path ) ) {
            invalidate();
        }
    }

    /**
     * @param path a path
     * @return true if the node at the path is expanded
     */
    public boolean isExpanded( TreePath path ) {
        return path != null && expandedPaths.contains( path );
    }

    /**
     * Expands all nodes down to the level; the root is level 0.
     * @param level the deepest level to expand
     */
    public void expandToLevel( int level ) {
        if( model != null && model.getRoot() != null ) {
            expandToLevel( new TreePath( model.getRoot() ), 0, level );
            invalidate();
        }
    }

    /**
     * Expands the path and its descendants down to the level.
     * @param path the path
     * @param depth the level of the path
     * @param level the deepest level to expand
     */
    private void expandToLevel( TreePath path, int depth, int level ) {
        if( depth > level ) {
            return;
        }
        Object node = path.getLastPathComponent();
        if( model.isLeaf( node ) ) {
            return;
        }
        expandedPaths.add( path );
        for( int i = 0; i < model.getChildCount( node ); i++ ) {
            expandToLevel( path.pathByAddingChild( model.getChild( node, i ) ), depth + 1, level );
        }
    }

    /**
     * @return the height of a row in pixels
     */
    public int getRowHeight() {
        return ROW_HEIGHT;
    }

    /**
     * @param row a shown row
     * @return true if the node of the row is expanded
     */
    public boolean isExpanded( int row ) {
        return isExpanded( getPathForRow( row ) );
    }

    /**
     * @return the number of shown rows
     */
    public int getRowCount() {
        return visiblePaths().size();
    }

    /**
     * @param path a path
     * @return the row of the path or -1 if it is not shown
     */
    public int getRowForPath( TreePath path ) {
        return visiblePaths().indexOf( path );
    }

    /**
     * @param row a row
     * @return the path of the row or null
     */
    public TreePath getPathForRow( int row ) {
        ArrayList<TreePath> paths = visiblePaths();
        return row < 0 || row >= paths.size() ? null : paths.get( row );
    }

    /**
     * @param listener listener told of changes of the selection; the tree is the source
     */
    public void addTreeSelectionListener( TreeSelectionListener listener ) {
        getEventListenerList().addListener( TreeSelectionListener.class, listener );
    }

    /**
     * @param listener a listener added before
     */
    public void removeTreeSelectionListener( TreeSelectionListener listener ) {
        getEventListenerList().removeListener( TreeSelectionListener.class, listener );
    }

    /**
     * @param listener listener told when a node is clicked
     */
    public void addActionListener( ActionListener listener ) {
        getEventListenerList().addListener( ActionListener.class, listener );
    }

    /**
     * @param listener a listener added before
     */
    public void removeActionListener( ActionListener listener ) {
        getEventListenerList().removeListener( ActionListener.class, listener );
    }

    /**
     * Passes a change of the selection model on to the listeners of the tree.
     * @param e the event of the selection model
     */
    protected void fireValueChanged( TreeSelectionEvent e ) {
        if( !hasEventListenerList() ) {
            return;
        }
        EventListener[] listeners = getEventListenerList().getListeners( TreeSelectionListener.class );
        if( listeners.length == 0 ) {
            return;
        }
        TreeSelectionEvent event = new TreeSelectionEvent( this, e.getPaths(), areNew( e ), e.getOldLeadSelectionPath(),
                                                           e.getNewLeadSelectionPath() );
        for( EventListener listener : listeners ) {
            ((TreeSelectionListener)listener).valueChanged( event );
        }
    }

    /**
     * @param e an event
     * @return for each path of the event true if it was added
     */
    private static boolean[] areNew( TreeSelectionEvent e ) {
        TreePath[] paths = e.getPaths();
        boolean[] areNew = new boolean[paths.length];
        for( int i = 0; i < paths.length; i++ ) {
            areNew[i] = e.isAddedPath( paths[i] );
        }
        return areNew;
    }

    /**
     * Drops selected paths below removed nodes.
     * @param e the event of the removal
     */
    private void removeDescendantSelection( TreeModelEvent e ) {
        TreePath[] selected = selectionModel.getSelectionPaths();
        Object[] children = e.getChildren();
        if( selected == null || children == null || e.getTreePath() == null ) {
            return;
        }
        for( Object child : children ) {
            TreePath removed = e.getTreePath().pathByAddingChild( child );
            for( TreePath path : selected ) {
                if( removed.isDescendant( path ) ) {
                    selectionModel.removeSelectionPath( path );
                }
            }
        }
    }

    /**
     * Marks the rows for rebuilding before the next rendering.
     */
    protected void invalidate() {
        dirty = true;
    }

    /**
     * Rebuilds the rows if the tree changed since the last rendering.
     */
    @Override
    public void validate() {
        super.validate();
        if( dirty ) {
            dirty = false;
            buildRows();
        }
    }

    /**
     * @return the paths of all shown rows, top down
     */
    private ArrayList<TreePath> visiblePaths() {
        ArrayList<TreePath> paths = new ArrayList<>();
        if( model != null && model.getRoot() != null ) {
            TreePath rootPath = new TreePath( model.getRoot() );
            if( rootVisible ) {
                addVisible( paths, rootPath );
            } else {
                addVisibleChildren( paths, rootPath );
            }
        }
        return paths;
    }

    private void addVisible( ArrayList<TreePath> paths, TreePath path ) {
        paths.add( path );
        if( isExpanded( path ) ) {
            addVisibleChildren( paths, path );
        }
    }

    private void addVisibleChildren( ArrayList<TreePath> paths, TreePath path ) {
        Object node = path.getLastPathComponent();
        for( int i = 0; i < model.getChildCount( node ); i++ ) {
            addVisible( paths, path.pathByAddingChild( model.getChild( node, i ) ) );
        }
    }

    /**
     * Replaces the rows of the column by the rows of the shown nodes.
     */
    private void buildRows() {
        removeAll();
        int topLevel = rootVisible ? 1 : 2;
        for( TreePath path : visiblePaths() ) {
            Object node = path.getLastPathComponent();
            boolean leaf = model.isLeaf( node );
            boolean expanded = isExpanded( path );
            boolean selected = selectionModel.isPathSelected( path );
            int level = path.getPathCount() - topLevel;
            boolean handle = !leaf && ( level > 0 || rootVisible || showsRootHandles );

            Row row = new Row();
            row.setInsets( new Insets( new Extent( level * INDENT + ( handle ? 0 : INDENT ) ), new Extent( 0 ), new Extent( 0 ), new Extent( 0 ) ) );
            if( handle ) {
                row.add( createHandle( path, expanded ) );
            }
            row.add( createNodeButton( path, node, selected, expanded, leaf ) );
            add( row );
        }
    }

    /**
     * @param path the path of the node
     * @param expanded true if the node is expanded
     * @return the button that expands or collapses the node
     */
    private Button createHandle( final TreePath path, final boolean expanded ) {
        ImageReference icon = treeIcons == null ? null : treeIcons.getIcon( expanded ? DefaultTreeIcons.ICON_MINUS : DefaultTreeIcons.ICON_PLUS );
        Button button = icon != null ? new Button( icon ) : new Button( expanded ? "\u2212" : "+" );
        button.setWidth( new Extent( INDENT ) );
        button.setEnabled( isEnabled() );
        button.addActionListener( new ActionListener() {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e ) {
                if( expanded ) {
                    collapsePath( path );
                } else {
                    expandPath( path );
                }
            }
        } );
        return button;
    }

    /**
     * @param path the path of the node
     * @param node the node
     * @param selected true if the node is selected
     * @param expanded true if the node is expanded
     * @param leaf true if the node is a leaf
     * @return the button that shows and selects the node
     */
    private Button createNodeButton( final TreePath path, Object node, boolean selected, boolean expanded, boolean leaf ) {
        Label label = cellRenderer.getTreeCellRendererText( this, node, selected, expanded, leaf );
        Button button = new Button();
        if( label != null ) {
            button.setText( label.getText() );
            button.setIcon( label.getIcon() );
            button.setFont( label.getFont() );
            button.setForeground( label.getForeground() );
            button.setBackground( label.getBackground() );
        }
        button.setLineWrap( false );
        button.setEnabled( isEnabled() );
        button.addActionListener( new ActionListener() {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e ) {
                selectionModel.setSelectionPath( path );
                fireAction();
            }
        } );
        return button;
    }

    /**
     * Tells the action listeners that a node was clicked.
     */
    private void fireAction() {
        if( !hasEventListenerList() ) {
            return;
        }
        ActionEvent event = new ActionEvent( this, null );
        for( EventListener listener : getEventListenerList().getListeners( ActionListener.class ) ) {
            ((ActionListener)listener).actionPerformed( event );
        }
    }

    /**
     * Draws the rows anew with the new state.
     */
    @Override
    public void setEnabled( boolean enabled ) {
        super.setEnabled( enabled );
        invalidate();
    }
}
