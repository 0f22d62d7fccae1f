/*
 * Shows every location and its root folders in a single-selection JTree and keeps that tree in
 * step with a shared FileSelection. The constructor registers with the structure navigator and the
 * search model and builds the Swing tree, but nothing is loaded until startLoading runs loadRoots
 * through AsyncUiUtils and then restores the current selection; only after that does the panel
 * listen to the selection, and stopLoading removes that listener. Tree selection changes reach
 * TreeSelectionHandler, which after a delay calls syncSelection to fire folder or location events
 * into the selection. Incoming selection and structure events are mapped back to nodes with
 * buildPathStack and findNode, which can load folders and block while walking down. Folder
 * children are loaded through LoaderManager, which hands out a loader per folder root.
 */
package com.inet.report.filechooser.directorytree;

import com.inet.guilib.AsyncCallback;
import com.inet.report.filechooser.actions.ActionRegistry;
import com.inet.report.filechooser.context.FileContextMenu;
import com.inet.report.filechooser.model.FileEntry;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.model.local.LocalFolder;
import com.inet.report.filechooser.model.local.LocalLocation;
import com.inet.report.filechooser.model.webdav.WebDavRootFolder;
import com.inet.report.filechooser.search.SearchFolder;
import com.inet.report.filechooser.search.SearchListener2;
import com.inet.report.filechooser.search.SearchModel;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.filechooser.selection.SelectionChangeEvent;
import com.inet.report.filechooser.selection.SelectionListener;
import com.inet.report.filechooser.structure.FileStructureNavigator;
import com.inet.report.filechooser.structure.StructureListener;
import com.inet.report.filechooser.transferable.FileDropHandler;
import com.inet.report.filechooser.transferable.FileTransferContext;
import com.inet.report.filechooser.transferable.FileTransferable;
import com.inet.report.filechooser.utils.AsyncUiUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Stack;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A file tree to select a {@see IFolder} via {@see IFile}s.
 */
public class DirectoryTreePanel extends JPanel implements SearchListener2, SelectionListener, StructureListener, DragGestureListener {

    /**
     * The Swing tree; its invisible root holds one LocationNode per location that has roots, with
     * blank nodes between them whose user object is null.
     */
    JTree tree;

    /**
     * Model behind the tree; its root stays null until loadRoots runs, and startLoading uses that
     * null to decide whether roots still need loading.
     */
    DefaultTreeModel treeModel;

    /**
     * Renderer that draws separator nodes as empty labels and marks the folder given to
     * setSelectedFolder; syncSelection and onSelectionChanged reset that mark to null.
     */
    private FolderTreeCellRenderer cellRenderer;

    /**
     * Locations shown in the tree, visited in the TreeSet's order by loadRoots and stopLoading.
     */
    private final TreeSet<ILocation> locations;

    /**
     * Shared selection; the panel fires into it and, after startLoading, listens to it, ignoring
     * events whose source is the panel itself.
     */
    final FileSelection selection;

    /**
     * Hands out child loaders: a folder node uses the loader for its folder's root, while location
     * and other nodes use the one returned for null.
     */
    LoaderManager loader;

    /**
     * Node last marked from a search result; whenever the renderer mark is reset this node is
     * repainted so the old mark disappears.
     */
    private FolderNode selectedNode;

    private final ActionRegistry actions;

    private final FileStructureNavigator structure;

    private final FileTransferContext transfer;

    /**
     * Search model; TreeSelectionHandler clears an active search through it.
     */
    final SearchModel search;

    /**
     * One-shot delay timer written by TreeSelectionHandler and replaced on every tree selection
     * change.
     */
    Timer timer;

    /**
     * 
     * @param locations the {@link TreeSet} of {@link ILocation}s.
     * @param selection the object to edit the current selection.
     * @param structure the {@link FileStructureNavigator}.
     * @param actions {@link ActionRegistry} with global actions.
     * @param transfer the copy/cut file list.
     * @param search the search model.
     */
    public DirectoryTreePanel( final TreeSet<ILocation> locations, final FileSelection selection, FileStructureNavigator structure,
                               ActionRegistry actions, FileTransferContext transfer, SearchModel search ) {
        this.locations = locations;
        this.selection = selection;
        this.structure = structure;
        this.actions = actions;
        this.transfer = transfer;
        this.search = search;
        structure.addListener( this );
        search.addListener( this );

        buildUi();
    }

    /**
     * Must be called to set up and start loading of this control.
     */
    public void startLoading() {
        // invoke the loading of the data from the model in a thread
        AsyncUiUtils.executeWithLockPane( this, new AsyncCallback<Object, Integer>() {

            @Override
            public Object call() throws Exception {
                // A non-null root means the roots were already built, so a later startLoading only
                // restores the selection.
                if( treeModel.getRoot() == null ) {
                    loadRoots();
                }
                return null;
            }

            @Override
            public void onSuccess( Object result ) {
                reselectCurrent();
                // register as selection listener after the selection was restored
                selection.addListener( DirectoryTreePanel.this );
                super.onSuccess( result );
            }
        } );
    }

    /**
     * Must be called to release resources of this control.
     */
    public void stopLoading() {
        selection.removeListener( this );
        // Only local locations carry a name-and-icon loader thread; a live one is interrupted, and
        // the loader is then set to null.
        for( ILocation l : locations ) {
            if( l instanceof LocalLocation ) {
                LocalLocation ll = (LocalLocation)l;
                NameLoaderThread nalt = ll.getNameAndIconLoader();
                if( nalt != null && nalt.isAlive() ) {
                    nalt.interrupt();
                }
                ll.setAndStartNameAndIconLoader( null );
            }
        }
    }

    /**
     * Stops the background loader.
     */
    public void cleanUp() {
        // Unlike stopLoading, this stops the LoaderManager itself.
        loader.stop();
    }

    /**
     * Rebuilds the root nodes of all locations in the tree model.
     */
    public void loadRoots() {
        // A fresh root replaces the whole model, so previously loaded folder nodes and their
        // expansion state are dropped.
        final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        treeModel.setRoot( root );
        treeModel.nodeStructureChanged( root );
        // c is the index of the next child under the invisible root and counts separators as well
        // as location nodes.
        int c = 0;
        for( ILocation l : locations ) {
            // Each location's cache is cleared before its roots are read.
            l.clearCache();
            List<IFolder> roots = l.getRoots();
            if( roots != null && roots.size() != 0 ) {
                // A blank separator goes before every location with roots except the first; with
                // two such locations the root gets [A, blank, B]: A at index 0, then c becomes 1,
                // the blank is inserted at 1, B at 2, and c ends at 3. Locations with null or
                // empty roots add nothing and leave c unchanged.
                if( c > 0 ) {
                    DefaultMutableTreeNode empty = new DefaultMutableTreeNode();
                    root.add( empty );
                    treeModel.nodesWereInserted( root, new int[] { c++ } );
                }
                final LocationNode location = new LocationNode( l, tree );
                root.add( location );
                treeModel.nodesWereInserted( root, new int[] { c } );
                int d = 0;
                for( IFolder r : roots ) {
                    FolderNode fn = new FolderNode( r );
                    // Each root is set to state 0 before the checks below, which move LocalFolder
                    // roots of type 5 and all WebDavRootFolder roots to state 5.
                    r.setState( 0 );
                    // mark these roots as not loaded yet
                    if( r instanceof LocalFolder && ( (LocalFolder)r ).getType() == 5
                            && r.getState() == 0 ) {
                        r.setState( 5 );
                    }
                    if( r instanceof WebDavRootFolder && r.getState() == 0 ) {
                        r.setState( 5 );
                    }
                    location.add( fn );
                    // d is the index inside the location node and follows the order of getRoots.
                    treeModel.nodesWereInserted( location, new int[] { d++ } );
                }
                // The location's own children are refreshed with the loader returned for null.
                loader.getLoader( null ).refreshChildren( location, null );
                // Expansion is queued on the event thread because loadRoots can run off it, as it
                // does from startLoading.
                SwingUtilities.invokeLater( new Runnable() {

                    @Override
                    public void run() {
                        tree.expandPath( new TreePath( location.getPath() ) );
                    }
                } );
                c++;
            }
        }
    }

    private void buildUi() {
        setLayout( new BorderLayout() );

        // Tree whose tooltip shows a row's text only while that row is partly outside the visible
        // area.
        tree = new JTree() {
            @Override
            public String getToolTipText( MouseEvent e ) {
                TreePath path = getPathForLocation( e.getX(), e.getY() );
                Rectangle rect = getPathBounds( path );
                // getPathBounds returns null for a null path, so hovering over empty space falls
                // back to the default tooltip.
                if( rect != null && !getVisibleRect().contains( rect ) ) {
                    return path.getLastPathComponent().toString();
                }
                return super.getToolTipText( e );
            }

            @Override
            public Point getToolTipLocation( final MouseEvent pMouseEvent ) {
                // Placing the tooltip at the row's own bounds lays the full text over the clipped
                // row; returning null lets Swing pick the position.
                if( getToolTipText( pMouseEvent ) == null ) {
                    return null;
                }
                TreePath path = getPathForLocation( pMouseEvent.getX(), pMouseEvent.getY() );
                Rectangle bounds = getPathBounds( path );
                return bounds.getLocation();
            }
        };

        tree.setName( "ufc_directorytree" );
        tree.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
        tree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
        // With the root hidden and no root handles, the location nodes form the top rows.
        tree.setRootVisible( false );
        tree.setShowsRootHandles( false );
        // JTree shows tooltips only after registration with ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent( tree );

        JPanel treePanel = new JPanel( new BorderLayout() );
        treePanel.setBorder( new EmptyBorder( 5, 0, 0, 0 ) );
        JScrollPane desktopScrollPane = new JScrollPane( tree );
        desktopScrollPane.setPreferredSize( new Dimension( 200, 300 ) );
        treePanel.add( desktopScrollPane, BorderLayout.CENTER );
        add( treePanel, BorderLayout.CENTER );

        // init tree model
        treeModel = new DefaultTreeModel( null );
        tree.setModel( treeModel );

        // control that manages the async loading of the nodes
        loader = new LoaderManager( tree );
        // set up the tree renderer
        cellRenderer = new FolderTreeCellRenderer() {

            // One label is reused for every separator row.
            private JLabel label = new JLabel();

            /**
             * Overwritten to hide empty nodes.
             */
            @Override
            public Component getTreeCellRendererComponent( JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                                           boolean hasFocus ) {

                // A node with a null user object is a separator created by loadRoots; it renders
                // as a zero-width label 16 pixels high, leaving a gap row.
                if( value instanceof DefaultMutableTreeNode && ( (DefaultMutableTreeNode)value ).getUserObject() == null ) {
                    // return an empty label
                    label.setPreferredSize( new Dimension( 0, 16 ) );
                    return label;
                }

                return super.getTreeCellRendererComponent( tree, value, selected, expanded, leaf, row, hasFocus );
            }
        };

        // skip blank rows
        tree.addKeyListener( new KeyAdapter() {

            @Override
            public void keyReleased( KeyEvent e ) {
                // Runs on key release, after the tree's own arrow handling has already moved the
                // selection, so the newly selected row is checked.
                boolean up = e.getKeyCode() == KeyEvent.VK_UP;
                boolean down = e.getKeyCode() == KeyEvent.VK_DOWN;
                if( up || down ) {
                    int[] index = tree.getSelectionRows();
                    if( index != null && index.length > 0 ) {
                        int i = index[0];
                        TreePath path = tree.getUI().getPathForRow( tree, i );
                        if( path != null && path.getLastPathComponent() instanceof DefaultMutableTreeNode
                                && ( (DefaultMutableTreeNode)path.getLastPathComponent() ).getUserObject() == null ) {

                            // Moves one more row in the same direction, e.g. moving down onto
                            // separator row 1 selects row 2.
                            tree.setSelectionRow( up ? i - 1 : i + 1 );
                        }
                    }
                }

            }
        } );
        tree.setCellRenderer( cellRenderer );
        setOpaque( false );

        // load the children when a node is expanded
        tree.addTreeWillExpandListener( new TreeNodeLoadContext( this ) );
        // listen to tree selection
        tree.getSelectionModel().addTreeSelectionListener( new TreeSelectionHandler( this ) );

        // add drag and drop support
        tree.setDragEnabled( false );
        // Drag gestures come to dragGestureRecognized with copy as the only action, while Swing's
        // built-in drag is switched off.
        new DragSource().createDefaultDragGestureRecognizer( tree, DnDConstants.ACTION_COPY, this );
        // Drops onto the tree go to a FileDropHandler sharing this panel's selection, structure
        // and transfer objects.
        tree.setDropTarget( new DropTarget( tree, DnDConstants.ACTION_COPY, new FileDropHandler( selection, structure, transfer ) ) );

        actions.bindCopyPaste( tree, false );
        actions.bindFolderKeys( tree );

        final FileContextMenu contextMenu = new FileContextMenu( actions, selection, false );
        tree.addMouseListener( new MouseAdapter() {

            @Override
            public void mousePressed( MouseEvent e ) {
                Point panePoint = e.getPoint();
                // A right-button press first selects the row under the pointer, so the context
                // menu acts on that row.
                if( e.getButton() == MouseEvent.BUTTON3 ) {
                    TreePath path = tree.getPathForLocation( panePoint.x, panePoint.y );
                    if( path != null ) {
                        tree.scrollPathToVisible( path );
                        tree.setSelectionPath( path );
                    }
                }
                // The popup trigger is checked on both press and release because platforms differ
                // in which event carries it.
                if( e.isPopupTrigger() ) {
                    contextMenu.show( e.getComponent(), panePoint.x, panePoint.y );
                }
            }

            @Override
            public void mouseReleased( MouseEvent e ) {
                Point panePoint = e.getPoint();
                if( e.isPopupTrigger() ) {
                    contextMenu.show( e.getComponent(), panePoint.x, panePoint.y );
                }
            }
        } );
    }

    @Override
    public void dragGestureRecognized( DragGestureEvent event ) {
        // selection of the current select folder
        TreePath path = tree.getSelectionPath();
        // Only the selected row can be dragged, and only when it is a FolderNode.
        if( path != null ) {
            Object lastPathComponent = path.getLastPathComponent();
            if( lastPathComponent instanceof FolderNode ) {
                InputEvent triggerEvent = event.getTriggerEvent();
                if( triggerEvent instanceof MouseEvent ) {
                    MouseEvent mouseEvent = (MouseEvent)triggerEvent;
                    Rectangle rect = tree.getUI().getPathBounds( tree, path );
                    // For a mouse gesture the press point must lie inside the selected row; with
                    // null bounds or a press on another row no drag starts.
                    if( rect == null ) {
                        return;
                    }
                    if( !rect.contains( mouseEvent.getPoint() ) ) {
                        // do not drag the folder node in case the drag was started on a node outside of this node
                        return;
                    }
                }

                IFolder folder = ( (FolderNode)lastPathComponent ).getFolder();
                // Folders without a parent are never dragged, and a folder is dragged only while
                // it equals the selection's folder.
                if( folder.getParent() != null && folder.equals( selection.getFolder() ) ) {
                    event.startDrag( null, new FileTransferable( new IFolder[] { folder }, this ) );
                }
            }
        }
    }

    /**
     * Pushes the tree selection into the shared selection; TreeSelectionHandler calls it when its
     * timer fires. The renderer mark from a search result is cleared first and its node repainted.
     */
    final void syncSelection() {
        cellRenderer.setSelectedFolder( null );
        if( selectedNode != null ) {
            treeModel.nodeChanged( selectedNode );
        }
        TreePath selectionPath = tree.getSelectionPath();
        if( selectionPath != null ) {
            Object selectedNode = selectionPath.getLastPathComponent();
            ILocation loc = null;
            IFolder fld = null;
            if( selectedNode instanceof LocationNode ) {
                loc = ( (LocationNode)selectedNode ).getLocation();
            } else if( selectedNode instanceof FolderNode ) {
                fld = ( (FolderNode)selectedNode ).getFolder();
                loc = fld.getLocation();
            }
            // A folder node fires a folder selection and a location node fires a location
            // selection; any other node, such as a separator, leaves both null and fires a
            // location selection with null.
            if( fld != null ) {
                selection.fireFolderSelected( this, fld );
            } else {
                selection.fireLocationSelected( this, loc );
            }
        }
    }

    /**
     * @return The currently selected folder or null.
     */
    public IFolder getSelectedFolder() {
        TreePath selectionPath = tree.getSelectionPath();
        if( selectionPath != null ) {
            Object selectedNode = selectionPath.getLastPathComponent();
            // Location nodes and separators give null.
            if( selectedNode instanceof FolderNode ) {
                return ( (FolderNode)selectedNode ).getFolder();
            }
        }
        return null;
    }

    /**
     * Walks down one level per stack entry, popping the outermost entry first, and returns the
     * node that matches the last entry, or null; the stack is consumed. For folder C inside B
     * inside root A of location L, buildPathStack gives a stack that pops L, A, B, C, and each is
     * matched among the children of the previous match.
     */
    DefaultMutableTreeNode findNode( DefaultMutableTreeNode parent, Stack<FileEntry> path ) {
        if( path == null || path.isEmpty() || parent == null ) {
            return null;
        }
        final FileEntry partialPath = path.pop();
        for( int i = 0; i < parent.getChildCount(); i++ ) {
            TreeNode child = parent.getChildAt( i );
            if( child instanceof DefaultMutableTreeNode ) {
                final DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)child;
                final Object userObject = treeNode.getUserObject();
                if( partialPath.equals( userObject ) ) {
                    // A matched folder not in state 3 has its children loaded first, because the
                    // next entry can only match once those children exist.
                    if( treeNode instanceof FolderNode && ((FolderNode)treeNode).getFolder().getState() != 3 ) {
                        loader.getLoader( ( (FolderNode)treeNode ).getFolder().getRoot() ).loadChildren( treeNode, new DirectoryTreeView() {

                            @Override
                            public void onRefresh() {
                                synchronized( parent ) {
                                    parent.notify();
                                }
                            }
                        } );
                        // wait for the children before descending further
                        if( !path.isEmpty() ) {
                            // The calling thread blocks for up to 5 seconds until onRefresh
                            // notifies; after a timeout the walk goes on with whatever children
                            // are present. At the last level there is no wait and loading finishes
                            // later.
                            synchronized( parent ) {
                                try {
                                    parent.wait( 5 * 1000 );
                                } catch( InterruptedException e ) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }
                    if( path.isEmpty() ) {
                        return treeNode;
                    }
                    return findNode( treeNode, path );
                }
            }
        }
        // No child matches the popped entry.
        return null;
    }

    @Override
    public void onSearchResults( List<IFile> results ) {
        // this does not require any changes of this listener
    }

    @Override
    public void onSearchCleared() {
        // show the selection of this panel again
        selection.fireFolderSelected( this, getSelectedFolder() );
    }

    @Override
    public void onSelectionChanged( final SelectionChangeEvent event ) {

        // Any mark left from a previous search result is removed before the event is handled.
        cellRenderer.setSelectedFolder( null );
        if( selectedNode != null ) {
            treeModel.nodeChanged( selectedNode );
        }

        // A null event clears the tree selection.
        if( event == null ) {
            tree.clearSelection();
            return;
        }

        // Events fired by this panel are ignored so the tree's own selection does not loop back
        // into it.
        if( equals( event.getSource() ) ) {
            // this is the source of the selection change
            return;
        }
        // Type 2 events are handled only while the current folder is a SearchFolder, and then end
        // here; every other type makes the tree reselect the current folder or location.
        if( event.getType() == 2 ) {
            if( selection.getFolder() instanceof SearchFolder ) {

                final IFile[] f = event.getFiles();
                // select the first
                if( f == null || f.length <= 0 ) {
                    // nothing to do
                    return;
                }
                final IFolder parentFolder = f[0].getParent();
                // Only the renderer marks the parent folder of the first file; the tree selection
                // itself is left alone, so TreeSelectionHandler is not triggered.
                cellRenderer.setSelectedFolder( parentFolder );
                if( selectedNode != null ) {
                    treeModel.nodeChanged( selectedNode );
                }
                // find the parent folder of the selected file and expand select this parent folder
                AsyncUiUtils.executeWithLockPane( this, new AsyncCallback<FolderNode, Integer>() {

                    public FolderNode findParentNode() throws Exception {
                        // Runs in call, where findNode may load folders and wait without holding
                        // up the event thread.
                        DefaultMutableTreeNode parent = findNode( (DefaultMutableTreeNode)treeModel.getRoot(), buildPathStack( parentFolder ) );
                        parentFolder.getFolders();
                        return parent instanceof FolderNode ? (FolderNode)parent : null;
                    }

                    // Runs in onSuccess: the grandparent's parent is expanded so the grandparent
                    // row shows, then scrollPathToVisible opens the rest of the path to the parent
                    // row.
                    public void applyParentSelection( FolderNode parent ) {
                        if( parent != null ) {
                            IFolder grandParent = parentFolder.getParent();
                            if( grandParent != null ) {
                                DefaultMutableTreeNode grandParentNode = findNode( (DefaultMutableTreeNode)treeModel.getRoot(),
                                        buildPathStack( grandParent ) );
                                if( grandParentNode instanceof FolderNode ) {
                                    // the selected node should be visible
                                    if( grandParentNode.getParent() instanceof DefaultMutableTreeNode ) {
                                        tree.expandPath( new TreePath( ( (DefaultMutableTreeNode)grandParentNode.getParent() ).getPath() ) );
                                    }
                                    treeModel.nodeChanged( grandParentNode );
                                }
                            }
                            tree.scrollPathToVisible( new TreePath( parent.getPath() ) );
                            treeModel.nodeChanged( parent );
                            // Remembered so the next reset repaints the node and removes the mark.
                            selectedNode = parent;
                        }
                    }

                    @Override
                    public void onFailure( Throwable t ) {
                        t.printStackTrace();
                        super.onFailure( t );
                    }

                    public int getMinimumTime() {
                        return 200;
                    }

                    @Override
                    public FolderNode call() throws Exception {
                        return findParentNode();
                    }

                    @Override
                    public void onSuccess( FolderNode result ) {
                        applyParentSelection( result );
                    }
                } );
            }
            return;
        }
        reselectCurrent();
    }

    /**
     * Clears the cache of the folder of the given node and of all its descendant folder nodes.
     * @param folderNode the node to start with
     */
    void clearFolderCache( FolderNode folderNode ) {
        // Depth first: every descendant folder node is cleared before the folder of the node
        // itself.
        for( int i = 0; i < folderNode.getChildCount(); i++ ) {
            TreeNode child = folderNode.getChildAt( i );
            if( child instanceof FolderNode ) {
                clearFolderCache( (FolderNode)child );
            }
        }
        IFolder folder = folderNode.getFolder();
        if( folder != null ) {
            folder.clearCache();
        }
    }

    @Override
    public void onFolderChanged( final Object source, final IFolder folder, IFile... files ) {
        if( files != null && files.length > 0 ) {
            // this listener is interested in folder changes only, so skip this call
            return;
        }
        if( folder instanceof SearchFolder ) {
            // skip search folders
            return;
        }
        // The node lookup and reload run in FolderChangedCallback.
        AsyncUiUtils.executeWithLockPane( this, new FolderChangedCallback( this, folder ) );
    }

    @Override
    public void onLocationChanged( Object source, ILocation location ) {
        // Rebuilding for a changed location runs in LocationRootCallback.
        AsyncUiUtils.executeWithLockPane( this, new LocationRootCallback( this, location ) );
    }

    /**
     * Builds the stack findNode consumes: for a folder, the folder first, then each ancestor up to
     * its root, and its location last so it is popped first. For a location the stack holds just
     * that location; for null it is empty, which findNode treats as no match.
     */
    Stack<FileEntry> buildPathStack( FileEntry folder ) {

        final Stack<FileEntry> stack = new Stack<FileEntry>();
        if( folder == null ) {
            return stack;
        }
        ILocation l = null;
        IFolder f = null;
        if( folder instanceof IFolder ) {
            f = (IFolder)folder;
            l = f.getLocation();
        } else if( folder instanceof ILocation ) {
            l = (ILocation)folder;
        }
        while( f != null ) {
            stack.add( f );
            f = f.getParent();
        }
        stack.add( l );
        return stack;
    }

    /**
     * Looks up the node for the selection's folder, falls back to the node of its location, and
     * selects the result in the tree.
     */
    final void reselectCurrent() {
        AsyncUiUtils.executeWithLockPane( this, new AsyncCallback<DefaultMutableTreeNode, Integer>() {
            public DefaultMutableTreeNode findSelectedNode() throws Exception {
                ILocation location = DirectoryTreePanel.this.selection.getLocation();
                {
                    IFolder currentFolder = DirectoryTreePanel.this.selection.getFolder();
                    if( currentFolder != null ) {
                        Stack<FileEntry> s = buildPathStack( currentFolder );
                        DefaultMutableTreeNode findNode = findNode( (DefaultMutableTreeNode)DirectoryTreePanel.this.treeModel.getRoot(), s );
                        if( findNode != null ) {
                            return findNode;
                        }
                    }
                }
                if( location != null ) {
                    Stack<FileEntry> s = buildPathStack( location );
                    DefaultMutableTreeNode findNode = findNode( (DefaultMutableTreeNode)DirectoryTreePanel.this.treeModel.getRoot(), s );
                    if( findNode != null ) {
                        return findNode;
                    }
                }
                return null;
            }

            // The parent is expanded before scrolling and selecting so the row is visible; setting
            // the selection starts TreeSelectionHandler's timer, which later calls syncSelection.
            public void selectNode( DefaultMutableTreeNode node ) {
                if( node != null ) {
                    final TreePath tp = new TreePath( node.getPath() );
                    if( node.getParent() instanceof DefaultMutableTreeNode ) {
                        DirectoryTreePanel.this.tree.expandPath( new TreePath( ( (DefaultMutableTreeNode)node.getParent() ).getPath() ) );
                    }
                    DirectoryTreePanel.this.tree.scrollPathToVisible( tp );
                    DirectoryTreePanel.this.tree.setSelectionPath( tp );
                } else if( DirectoryTreePanel.this.selection.getFolder() == null ) {
                    DirectoryTreePanel.this.tree.clearSelection();
                }
            }

            @Override
            public void onSuccess( DefaultMutableTreeNode node ) {
                selectNode( node );
            }

            @Override
            public DefaultMutableTreeNode call() throws Exception {
                return findSelectedNode();
            }

        } );
    }
}
