/*
 * Shows the registered locations as a Swing tree: one row per location that has root folders, the
 * root folders beneath it, and an empty separator row between locations. Child nodes load lazily
 * through per-root loaders from the LoaderRegistry. The tree and the shared SelectionModel stay in
 * sync in both directions. A tree selection change waits on a 250 ms timer and then calls
 * updateSelectionState, which publishes the row with this panel as owner. Events from the model
 * come back through onSelectionChanged, onFilesSelected and onLocationSelected, which turn an
 * element into a stack with buildPath, walk the tree with findNode and reselect the node via
 * restoreSelection. loadRoots must be called after construction to fill the tree and subscribe to
 * selection events; stopLoading and cleanUp release the loaders.
 */
package com.inet.report.filechooser.directorytree;

import com.inet.guilib.AsyncCallback;
import com.inet.guilib.LockPane;
import com.inet.report.filechooser.actions.ChooserActions;
import com.inet.report.filechooser.context.FileContextMenu;
import com.inet.report.filechooser.model.FileElement;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.model.local.LocalFolder;
import com.inet.report.filechooser.model.local.LocalLocation;
import com.inet.report.filechooser.search.SearchFolder;
import com.inet.report.filechooser.search.SearchListener;
import com.inet.report.filechooser.search.SearchManager;
import com.inet.report.filechooser.selection.SelectionEvent;
import com.inet.report.filechooser.selection.SelectionListener;
import com.inet.report.filechooser.selection.SelectionModel;
import com.inet.report.filechooser.structure.FileStructure;
import com.inet.report.filechooser.structure.StructureListener;
import com.inet.report.filechooser.transferable.FileClipboardPaste;
import com.inet.report.filechooser.transferable.FileDropTargetListener;
import com.inet.report.filechooser.transferable.FileTransferable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Panel showing the folder tree of the registered locations along with its model and event handling.
 */
public class DirectoryTree2 extends JPanel implements SearchListener, SelectionListener, StructureListener, DragGestureListener {

    /**
     * Its root is an invisible unlabeled node set by rebuildTree, so locations, separators and
     * folders are the only rows shown.
     */
    JTree tree; // Folder tree
    DefaultTreeModel treeModel; // tree model
    /**
     * Draws separator nodes as empty rows; setSelectedFolder names the folder to highlight for a
     * search result, and null clears it.
     */
    private FileTreeCellRenderer cellRenderer;
    /**
     * rebuildTree and stopLoading iterate this set, so locations appear in the tree in the set's
     * ordering.
     */
    private final TreeSet<ILocation> locations; // Registered locations
    /**
     * The tree writes to this model (updateSelectionState, onSearchClosed) and, once loadRoots has
     * finished, also listens to it.
     */
    final SelectionModel selectionManager; // Controler to select folders and files 
    /**
     * acquireLoader(null) serves location and non-folder nodes; acquireLoader(root folder) serves
     * folder nodes below that root.
     */
    LoaderRegistry nodeLoaders; // Tree node loaders 
    /**
     * The folder node last highlighted for a search result; it is repainted with nodeChanged
     * whenever the highlight is cleared, so its old highlight disappears.
     */
    private FolderTreeNode highlightedNode;
    private final ChooserActions actionManager; // Actions like copy and paste 
    private final FileStructure structureModel; // Controler to edit structure
    /**
     * Handed to the FileDropTargetListener installed on the tree in buildUi.
     */
    private final FileClipboardPaste dropContext;
    /**
     * Called with notifySearchClosed when the selection moves away from a search folder, which in
     * turn calls this panel's onSearchClosed.
     */
    final SearchManager searchManager;

    /**
     * Debounce timer for tree selection changes; a new one-shot timer replaces it on each change,
     * so only the last change within 250 ms loads nodes and publishes the selection.
     */
    Timer timer;

    /**
     * Registers with the structure and search models and builds the components, but leaves the
     * tree empty and does not listen to selection events until loadRoots runs.
     */
    public DirectoryTree2( TreeSet<ILocation> locs, SelectionModel scontroler, FileStructure structureModel, ChooserActions chooserActions,
            FileClipboardPaste transferableForDrop, SearchManager searchManager )
    {
        this.locations = locs;
        this.selectionManager = scontroler;
        this.structureModel = structureModel;
        this.actionManager = chooserActions;
        this.dropContext = transferableForDrop;
        this.searchManager = searchManager;
        structureModel.addListener( this );
        searchManager.addListener( this );
        // buildUi creates tree, treeModel, nodeLoaders and cellRenderer, which every other method
        // of this class uses.
        buildUi();
    }

    /**
     * Builds the tree only while the model has no root, so calling it again keeps the existing
     * nodes and only reapplies the current selection.
     */
    public void loadRoots()
    {
        LockPane.call( this, new AsyncCallback<Object, Integer>()
        {
            @Override
            public Object call() throws Exception
            {
                if( treeModel.getRoot() == null )
                {
                    rebuildTree();
                }
                return null;
            }

            @Override
            public void onSuccess( Object result )
            {
                // restoreSelection is requested before this panel subscribes to the selection
                // model, so model events are received only after the initial selection has been
                // queued.
                restoreSelection();
                selectionManager.addListener( DirectoryTree2.this );
                super.onSuccess( result );
            }

        } );
    }

    /**
     * Detaches from selection events, then for each local location interrupts a still-running
     * name-and-icon loader thread and clears it; other location types are left as they are.
     */
    public void stopLoading()
    {
        selectionManager.removeListener( this );
        for( ILocation loc : locations )
        {
            if( loc instanceof LocalLocation )
            {
                LocalLocation local = (LocalLocation)loc;
                NameAndIconLoaderThread namenicon = local.getNameAndIconLoader();
                if( namenicon != null && namenicon.isAlive() )
                {
                    namenicon.interrupt();
                }
                // Passing null leaves the location without a loader; it is cleared even when the
                // thread was already finished.
                local.setAndStartNameAndIconLoader( null );
            }
        }
    }

    /**
     * Stops the node loaders only; stopLoading is separate and handles selection listening and the
     * name-and-icon threads.
     */
    public void cleanUp()
    {
        nodeLoaders.stop();
    }

    /**
     * Replaces the model root with a fresh node and fires nodeStructureChanged before adding
     * children. For locations A with two roots, B with none and C with one, the root's children
     * become [A, separator, C]: A at position 0, the separator at 1, C at 2.
     */
    public void rebuildTree()
    {
        final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        treeModel.setRoot( root );
        treeModel.nodeStructureChanged( root );

        int position = 0;
        for( final ILocation loc : locations )
        {
            // Cleared before getRoots, so each rebuild reads the roots anew.
            loc.clearCache();
            final List<IFolder> roots = loc.getRoots();
            // A location without roots gets neither a node nor a separator and does not advance
            // position, so no separator is left dangling.
            if( roots == null || roots.size() == 0 )
            {
                continue;
            }

            // A separator is a DefaultMutableTreeNode without a user object; the renderer, the key
            // handler and findNode all recognise it by that null user object.
            if( position > 0 )
            {
                root.add( new DefaultMutableTreeNode() );
                // nodesWereInserted expects the child index, so position must always equal the
                // index at which add appended the node.
                treeModel.nodesWereInserted( root, new int[]{ position } );
                position++;
            }

            final LocationTreeNode locNode = new LocationTreeNode( loc, tree );
            root.add( locNode );
            treeModel.nodesWereInserted( root, new int[]{ position } );

            int rootPos = 0;
            for( final IFolder rootFolder : roots )
            {
                final FolderTreeNode rootNode = new FolderTreeNode( rootFolder );
                // Each root folder starts in state 0; a local root folder of type 5 is then moved
                // on to state 5.
                rootFolder.setState( 0 );

                if( rootFolder instanceof LocalFolder )
                {
                    LocalFolder folder = (LocalFolder)rootFolder;
                    if( folder.getType() == 5 )
                    {
                        if( folder.getState() == 0 )
                        {
                            folder.setState( 5 );
                        }
                    }
                }
                locNode.add( rootNode );
                treeModel.nodesWereInserted( locNode, new int[]{ rootPos } );
                rootPos++;
            }

            // The location node's children are requested from the null-keyed loader after its root
            // folder nodes have been added.
            nodeLoaders.acquireLoader( null ).loadChildren( locNode, null );

            // Expansion is posted to the event queue, so it runs after rebuildTree has returned
            // and after events already waiting there.
            SwingUtilities.invokeLater( new Runnable()
            {
                @Override
                public void run()
                {
                    // expand the location node so that its roots are visible
                    tree.expandPath( new TreePath( locNode.getPath() ) );
                }
            } );
            position++;
        }
    }

    /**
     * Initializes this panel by adding necessary elements.
     */
    private void buildUi()
    {
        setLayout( new BorderLayout() );

        tree = new JTree()
        {
            // Returns the node's text as the tooltip only when its row is partly outside the
            // visible area, e.g. a long folder name in a narrow scroll pane; otherwise the default
            // tooltip is used.
            @Override
            public String getToolTipText( MouseEvent evt )
            {
                TreePath curPath = getPathForLocation( evt.getX(), evt.getY() );
                Rectangle bounds = getPathBounds( curPath );
                if( bounds != null )
                {
                    Rectangle vis = getVisibleRect();
                    if( !vis.contains( bounds ) )
                    {
                        return curPath.getLastPathComponent().toString();
                    }
                }
                return super.getToolTipText( evt );
            }

            // Places the tooltip at the top-left corner of the row, so the full text lies over the
            // clipped label; no text means no tooltip.
            @Override
            public Point getToolTipLocation( MouseEvent event )
            {
                String tip = getToolTipText( event );
                if( tip == null )
                {
                    return null;
                }
                TreePath path = getPathForLocation( event.getX(), event.getY() );
                Rectangle bounds = getPathBounds( path );
                return bounds.getLocation();
            }
        };
        tree.setName( "ufc_directorytree" );
        tree.setBorder( new EmptyBorder( new Insets( 5, 5, 5, 5 ) ) );

        // Single selection: updateSelectionState, getSelectedFolder and dragGestureRecognized all
        // read only getSelectionPath.
        tree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
        // With the root hidden and no root handles, locations show as top-level rows;
        // treeWillCollapse also vetoes collapsing them.
        tree.setRootVisible( false );
        tree.setShowsRootHandles( false );

        // Registration makes Swing ask the overridden getToolTipText for tooltips on this tree.
        ToolTipManager.sharedInstance().registerComponent( tree );

        JPanel treePanel = new JPanel( new BorderLayout() );
        treePanel.setBorder( new EmptyBorder( 5, 0, 0, 0 ) );

        JScrollPane treeScroller = new JScrollPane( tree );
        treeScroller.setPreferredSize( new Dimension( 200, 300 ) );
        treePanel.add( treeScroller, BorderLayout.CENTER );
        add( treePanel, BorderLayout.CENTER );

        // tree model
        treeModel = new DefaultTreeModel( null );
        tree.setModel( treeModel );
        // Created after the model is set, with the tree it loads nodes into.
        nodeLoaders = new LoaderRegistry( tree );

        // tree cell renderer
        cellRenderer = new FileTreeCellRenderer()
        {
            private JLabel emptyLabel = new JLabel();

            // Rows whose node has no user object are drawn as an empty label with zero width and
            // 16 pixels height, forming a gap between locations; all other rows go through
            // FileTreeCellRenderer.
            @Override
            public Component getTreeCellRendererComponent( JTree jtree, Object node, boolean selected, boolean expanded, boolean leaf,
                    int row, boolean hasFocus )
            {
                if( node instanceof DefaultMutableTreeNode && ( (DefaultMutableTreeNode)node ).getUserObject() == null )
                {
                    // it is a separator node without user object
                    emptyLabel.setPreferredSize( new Dimension( 0, 16 ) );
                    return emptyLabel;
                }
                return super.getTreeCellRendererComponent( jtree, node, selected, expanded, leaf, row, hasFocus );
            }
        };

        tree.addKeyListener( new KeyAdapter()
        {
            @Override
            public void keyReleased( KeyEvent ke )
            {
                //  When dummy tree nodes are selected using Key Up or Down, they are simply skipped to next node                                               
                boolean up = ke.getKeyCode() == KeyEvent.VK_UP;
                boolean down = ke.getKeyCode() == KeyEvent.VK_DOWN;

                if( !up && !down )
                {
                    return;
                }

                // The key is handled on release, when the selection has already moved; if the new
                // row is a separator, the selection moves one more row the same way, e.g. pressing
                // down from the last folder of one location skips the separator and lands on the
                // next location.
                int[] selectedRows = tree.getSelectionRows();
                if( selectedRows != null && selectedRows.length > 0 )
                {
                    int selectedRow = selectedRows[0];
                    TreePath treePath = tree.getUI().getPathForRow( tree, selectedRow );
                    if( treePath != null && ( (TreePath)treePath ).getLastPathComponent() instanceof DefaultMutableTreeNode )
                    {
                        DefaultMutableTreeNode selectedNode = ( (DefaultMutableTreeNode)( (TreePath)treePath ).getLastPathComponent() );
                        if( selectedNode.getUserObject() == null )
                        {
                            tree.setSelectionRow( ( up ? selectedRow - 1 : selectedRow + 1 ) );
                        }
                    }
                }
            }
        } );

        tree.setCellRenderer( cellRenderer );

        this.setOpaque( false );

        // Each expansion starts a FolderRefreshCallback for the expanding node through LockPane;
        // expansion is never vetoed.
        tree.addTreeWillExpandListener( new TreeWillExpandListener()
        {
            @Override
            public void treeWillExpand( final TreeExpansionEvent tee ) throws ExpandVetoException
            {
                final Object node = tee.getPath().getLastPathComponent();
                // Here this is the will-expand listener, not the panel.
                FolderRefreshCallback callback = new FolderRefreshCallback( this, node );
                LockPane.call( tree, callback );
            }

            @Override
            public void treeWillCollapse( TreeExpansionEvent tee ) throws ExpandVetoException
            {
                // Location rows can't be collapsed, so their root folders stay visible once
                // rebuildTree has expanded them.
                Object comp = tee.getPath().getLastPathComponent();
                if( comp instanceof LocationTreeNode )
                {
                    throw new ExpandVetoException( tee );
                }

                if( comp instanceof DefaultMutableTreeNode )
                {
                    // stop loading the children of the collapsing node
                    final DefaultMutableTreeNode parent = (DefaultMutableTreeNode)comp;
                    // Cancels the pending load of every child of the collapsing node, from the
                    // last index down to the first; the loader is chosen by the parent: its
                    // folder's root for a folder node, the null-keyed loader otherwise.
                    for( int idx = parent.getChildCount(); idx > 0; idx-- )
                    {
                        if( parent instanceof FolderTreeNode )
                        {
                            FolderTreeNode fn = (FolderTreeNode)parent;
                            nodeLoaders.acquireLoader( fn.getFolder().getRoot() ).cancel( parent.getChildAt( idx - 1 ) );
                        }
                        else
                        {
                            nodeLoaders.acquireLoader( null ).cancel( parent.getChildAt( idx - 1 ) );
                        }
                    }
                }
            }
        } );

        // Each change stops a running timer and starts a fresh one-shot 250 ms timer, so stepping
        // quickly through rows loads and publishes only the row finally reached.
        tree.getSelectionModel().addTreeSelectionListener( new TreeSelectionListener()
        {
            @Override
            public void valueChanged( TreeSelectionEvent tse )
            {
                // Read when the selection changes, before updateSelectionState publishes the new
                // row, so this is the previously selected folder; if it was a search folder the
                // search is closed when the timer fires.
                final IFolder folder = selectionManager.getFolder();
                if( timer != null && timer.isRunning() )
                {
                    timer.stop();
                }

                timer = new javax.swing.Timer( 250, new ActionListener()
                {
                    @Override
                    public void actionPerformed( ActionEvent evt )
                    {
                        if( folder instanceof SearchFolder )
                        {
                            searchManager.notifySearchClosed();
                        }
                        TreePath tpath = tree.getSelectionPath();
                        if( tpath != null )
                        {
                            Object lastComp = tpath.getLastPathComponent();
                            if( lastComp instanceof DefaultMutableTreeNode )
                            {
                                DefaultMutableTreeNode node = (DefaultMutableTreeNode)lastComp;
                                // Only leaves get a load request; a folder node with a null folder
                                // or a folder in state 3 is skipped, and a non-folder leaf uses
                                // the null-keyed loader.
                                if( node.isLeaf() )
                                {
                                    if( node instanceof FolderTreeNode )
                                    {
                                        FolderTreeNode ft = (FolderTreeNode)node;
                                        IFolder fl = ft.getFolder();
                                        if( fl != null && fl.getState() != 3 )
                                        {
                                            nodeLoaders.acquireLoader( fl.getRoot() ).load( node, null );
                                        }
                                    }
                                    else
                                    {
                                        nodeLoaders.acquireLoader( null ).load( node, null );
                                    }
                                }
                            }
                        }
                        // Runs after the load requests, also when nothing is selected, in which
                        // case it only clears the highlight.
                        updateSelectionState();
                    }
                } );
                timer.setRepeats( false );
                timer.start();
            }
        } );

        // Swing's own drag support is off; a DragSource gesture recognizer calls
        // dragGestureRecognized instead, offering copy only.
        tree.setDragEnabled( false );
        DragSource ds = new DragSource();
        ds.createDefaultDragGestureRecognizer( tree, DnDConstants.ACTION_COPY, this );
        // Drops onto the tree are accepted as copy and handled by a FileDropTargetListener sharing
        // the selection and structure models.
        tree.setDropTarget( new DropTarget( tree, DnDConstants.ACTION_COPY, new FileDropTargetListener( selectionManager, structureModel,
                dropContext ) ) );

        // actions like cut, copy, paste etc. 
        actionManager.bindCopyPaste( tree, false );
        actionManager.bindFolderActions( tree );

        // Register context menu, e.g. right click context menu 
        final FileContextMenu contextMenu = new FileContextMenu( actionManager, selectionManager, false );
        tree.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mousePressed( MouseEvent me )
            {
                Point p = me.getPoint();
                // A right-button press first selects and scrolls to the row under the pointer, so
                // the context menu acts on that row; the selection then flows through the
                // debounced listener.
                if( me.getButton() == MouseEvent.BUTTON3 )
                {
                    TreePath tpath = tree.getPathForLocation( p.x, p.y );
                    if( tpath != null )
                    {
                        tree.scrollPathToVisible( tpath );
                        tree.setSelectionPath( tpath );
                    }
                }
                // The popup trigger is checked on both press and release because platforms differ
                // in which of the two events is the trigger.
                if( me.isPopupTrigger() )
                {
                    contextMenu.show( me.getComponent(), p.x, p.y );
                }
            }

            @Override
            public void mouseReleased( MouseEvent me )
            {
                Point p = me.getPoint();
                if( me.isPopupTrigger() )
                {
                    contextMenu.show( me.getComponent(), p.x, p.y );
                }
            }
        } );
    }

    /**
     * Uses the selected row, not the gesture point: only a folder node starts a drag, with a
     * transferable holding that single folder and this panel; location and separator rows can't be
     * dragged.
     */
    @Override
    public void dragGestureRecognized( DragGestureEvent dge )
    {
        TreePath tpath = tree.getSelectionPath();
        if( tpath != null )
        {
            Object comp = tpath.getLastPathComponent();
            if( comp instanceof FolderTreeNode )
            {
                FolderTreeNode node = (FolderTreeNode)comp;
                IFolder folder = node.getFolder();
                dge.startDrag( null, new FileTransferable( new IFolder[]{ folder }, this ) );
            }
        }
    }

    /**
     * Clears the search highlight, then publishes the selected row with this panel as owner, so
     * onSelectionChanged ignores the echo. A folder row selects its folder, a location row its
     * location, and a separator row selects a null location; with no selection nothing is
     * published.
     */
    final void updateSelectionState()
    {
        cellRenderer.setSelectedFolder( null );
        if( highlightedNode != null )
        {
            treeModel.nodeChanged( highlightedNode );
        }
        TreePath tpath = tree.getSelectionPath();
        if( tpath != null )
        {
            Object comp = tpath.getLastPathComponent();
            ILocation location = null;
            IFolder folder = null;
            if( comp instanceof LocationTreeNode )
            {
                location = ( (LocationTreeNode)comp ).getLocation();
            }
            else if( comp instanceof FolderTreeNode )
            {
                folder = ( (FolderTreeNode)comp ).getFolder();
                location = folder.getLocation();
            }

            if( folder != null )
            {
                selectionManager.selectFolder( this, folder );
            }
            else
            {
                selectionManager.selectLocation( this, location );
            }
        }
    }

    /**
     * Null when nothing is selected or the selected row is a location or separator.
     */
    public IFolder getSelectedFolder()
    {
        TreePath tpath = tree.getSelectionPath();
        if( tpath != null )
        {
            Object comp = tpath.getLastPathComponent();
            if( comp instanceof FolderTreeNode )
            {
                return ( (FolderTreeNode)comp ).getFolder();
            }
        }
        return null;
    }

    /**
     * Walks down the tree along the elements of the stack and loads the folder nodes on the way.
     */
    private DefaultMutableTreeNode findNode( final DefaultMutableTreeNode parent, Stack<FileElement> stack )
    {
        // An empty stack or a null parent ends the search with null.
        if( stack == null || stack.isEmpty() )
        {
            return null;
        }

        if( parent == null )
        {
            return null;
        }

        // The stack is consumed while descending, so every search needs a fresh stack from
        // buildPath; elements are compared to each child's user object with equals, so separators
        // never match.
        final FileElement elem = stack.pop();

        for( int idx = 0; idx < parent.getChildCount(); idx++ )
        {
            TreeNode t = parent.getChildAt( idx );
            if( !( t instanceof DefaultMutableTreeNode ) )
            {
                continue;
            }
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)t;

            Object o = node.getUserObject();
            if( elem.equals( o ) )
            {
                // Non-folder nodes and folders in state 3 are descended into at once; any other
                // folder node is loaded first so its children exist for the next level.
                if( !( node instanceof FolderTreeNode ) || ( (FolderTreeNode)node ).getFolder().getState() == 3 )
                {
                    if( stack.isEmpty() )
                    {
                        return node;
                    }
                    return findNode( node, stack );
                }
                // The one-element array lets the anonymous callback set a flag this method reads;
                // parent serves as the monitor for both the wait and the notify.
                final boolean[] refreshed = new boolean[1];
                nodeLoaders.acquireLoader( ( (FolderTreeNode)node ).getFolder().getRoot() ).load( node, new DirectoryTree()
                {
                    @Override
                    public void onRefresh()
                    {
                        synchronized( parent )
                        {
                            refreshed[0] = true;
                            parent.notify();
                        }
                    }
                } );
                // Waits only if more path elements remain, for at most 5000 ms; the flag covers a
                // refresh that arrives before the wait starts. After a timeout the search goes on
                // with whatever children exist by then.
                if( !stack.isEmpty() )
                {
                    synchronized( parent )
                    {
                        try
                        {
                            if( !refreshed[0] )
                            {
                                parent.wait( 1000 * 5 );
                            }
                        }
                        catch( InterruptedException e )
                        {
                            e.printStackTrace();
                        }
                    }
                }
                if( stack.isEmpty() )
                {
                    return node;
                }
                return findNode( node, stack );
            }
        }
        return null;
    }

    /**
     * Search results leave the tree unchanged.
     */
    @Override
    public void onSearchResults( List<IFile> result )
    {
    }

    /**
     * Republishes the folder selected in the tree with this panel as owner; when a location,
     * separator or nothing is selected, null is published as the folder.
     */
    @Override
    public void onSearchClosed()
    {
        selectionManager.selectFolder( this, getSelectedFolder() ); // Restore selection
    }

    /**
     * Always clears the highlight first. A null event clears the tree selection, and events owned
     * by this panel are ignored. Type 2 events matter only while a search folder is selected;
     * every other type restores the tree selection from the model.
     */
    @Override
    public void onSelectionChanged( final SelectionEvent event )
    {
        cellRenderer.setSelectedFolder( null );
        if( highlightedNode != null )
        {
            treeModel.nodeChanged( highlightedNode );
        }
        if( event == null )
        {
            tree.clearSelection();
            return;
        }
        if( equals( event.getOwner() ) )
        {
            return; // Selection originated from this tree         
        }
        if( event.getType() == 2 )
        {
            if( selectionManager.getFolder() instanceof SearchFolder )
            {
                // Find folder in which selected files reside. 
                IFile[] files = event.getFiles();
                if( files != null && files.length > 0 )
                {
                    // Only the first file decides which folder is highlighted.
                    final IFolder targetFolder = files[0].getParent();
                    cellRenderer.setSelectedFolder( targetFolder );
                    if( highlightedNode != null )
                    {
                        treeModel.nodeChanged( highlightedNode );
                    }
                    LockPane.call( this, new AsyncCallback<FolderTreeNode, Integer>()
                    {
                        @Override
                        public FolderTreeNode call() throws Exception
                        {
                            // Finding the node may load folders along the path; getFolders then
                            // loads the target's subfolders so its child nodes can show.
                            DefaultMutableTreeNode root = (DefaultMutableTreeNode)treeModel.getRoot();
                            DefaultMutableTreeNode node = findNode( root, buildPath( targetFolder ) );
                            // Load sub folders as well so that child nodes appear in tree
                            targetFolder.getFolders();
                            return ( node instanceof FolderTreeNode ) ? (FolderTreeNode)node : null;
                        }

                        @Override
                        public void onSuccess( FolderTreeNode fNode )
                        {
                            // The node of targetFolder's parent is located, and that parent node's
                            // own parent path is expanded so the parent row is visible before
                            // scrolling to the target.
                            if( fNode != null )
                            {
                                // Expand and update the node of the parent of targetFolder
                                IFolder tFolder = targetFolder.getParent();
                                if( tFolder != null )
                                {
                                    DefaultMutableTreeNode root = (DefaultMutableTreeNode)treeModel.getRoot();
                                    DefaultMutableTreeNode node = findNode( root, buildPath( tFolder ) );
                                    if( node instanceof FolderTreeNode )
                                    {
                                        if( node.getParent() instanceof DefaultMutableTreeNode )
                                        {
                                            tree.expandPath( new TreePath( ( (DefaultMutableTreeNode)node.getParent() ).getPath() ) );
                                        }
                                        treeModel.nodeChanged( node );
                                    }
                                }
                                tree.scrollPathToVisible( new TreePath( fNode.getPath() ) ); // Scroll to node
                                treeModel.nodeChanged( fNode ); // Update tree
                                // Remembered so the next selection change repaints it without the
                                // highlight.
                                highlightedNode = fNode;
                            }
                        }

                        @Override
                        public void onFailure( Throwable t )
                        {
                            t.printStackTrace();
                            super.onFailure( t );
                        }

                        public int getMinimumTime()
                        {
                            return 200;
                        }

                    } );
                }
            }
            return;
        }
        restoreSelection();
    }

    /**
     * Depth-first: caches of all descendant folder nodes are cleared before the node's own folder;
     * only FolderTreeNode children are descended into and a null folder is skipped.
     */
    private void clearFolderCaches( final FolderTreeNode node )
    {
        for( int i = 0; i < node.getChildCount(); i++ )
        {
            Object o = node.getChildAt( i );
            if( o instanceof FolderTreeNode )
            {
                clearFolderCaches( (FolderTreeNode)o );
            }
        }
        final IFolder f = node.getFolder();
        if( f != null )
        {
            // forget cached information
            f.clearCache();
        }
    }

    /**
     * Reacts only to plain folder selections: selections with files or of a search folder are
     * ignored. call clears the caches of the folder's subtree and reloads its subfolders;
     * onSuccess reloads its node and restores the selection once loading reports onRefresh. A
     * local folder of type 5 skips the cache clearing, the reload and the node load.
     */
    @Override
    public void onFilesSelected( final Object owner, final IFolder folder, final IFile... files )
    {
        if( files != null && files.length > 0 )
        {
            return;
        }
        if( folder instanceof SearchFolder )
        {
            return;
        }

        LockPane.call( this, new AsyncCallback<Object, Integer>()
        {
            @Override
            public Object call() throws Exception
            {
                // When the folder has no folder node in the tree, no caches are cleared but
                // getFolders still runs.
                DefaultMutableTreeNode node = findNode( (DefaultMutableTreeNode)treeModel.getRoot(), buildPath( folder ) );
                if( node instanceof FolderTreeNode )
                {
                    FolderTreeNode n = (FolderTreeNode)node;
                    IFolder f = n.getFolder();
                    if(f instanceof LocalFolder && ((LocalFolder)f).getType() == 5) {
                        return null;
                    }
                    // forget cached information and refresh folder
                    clearFolderCaches( n );
                }
                folder.getFolders();
                return null;
            }

            @Override
            public void onSuccess( Object result )
            {
                // Update folder node in tree
                final DefaultMutableTreeNode node = findNode( (DefaultMutableTreeNode)treeModel.getRoot(), buildPath( folder ) );
                if( node instanceof FolderTreeNode )
                {
                    FolderTreeNode fn = (FolderTreeNode)node;
                    IFolder f = fn.getFolder();
                    if(f instanceof LocalFolder && ((LocalFolder)f).getType() == 5) {
                        return;
                    }
                    nodeLoaders.acquireLoader( ( (FolderTreeNode)node ).getFolder().getRoot() ).load( node, new DirectoryTree()
                    {
                        @Override
                        public void onRefresh()
                        {
                            // tries again to select the currently selected folder. This time all of the children
                            // were loaded and so it can be found and selected. 
                            restoreSelection();
                        }
                    } );
                }
            }

            @Override
            public void onFailure( Throwable t )
            {
                t.printStackTrace();
                super.onFailure( t );
            }

            public int getMinimumTime()
            {
                return 200;
            }

        } );
    }

    /**
     * call does no work; onSuccess finds the location node and reloads it with the null-keyed
     * loader, restoring the selection on refresh. The owner is not checked, so this also runs for
     * selections this panel published.
     */
    @Override
    public void onLocationSelected( final Object owner, final ILocation location )
    {
        LockPane.call( this, new AsyncCallback<Object, Integer>()
        {
            @Override
            public Object call() throws Exception
            {
                return null;
            }

            @Override
            public void onSuccess( Object result )
            {
                // Update location node in tree
                DefaultMutableTreeNode node = findNode( (DefaultMutableTreeNode)treeModel.getRoot(), buildPath( location ) );
                // Any other node, including none found, is left unchanged.
                if( node instanceof LocationTreeNode )
                {
                    nodeLoaders.acquireLoader( null ).load( node, new DirectoryTree()
                    {
                        @Override
                        public void onRefresh()
                        {
                            restoreSelection();
                        }
                    } );
                }
            }

            @Override
            public void onFailure( Throwable t )
            {
                t.printStackTrace();
                super.onFailure( t );
            }

            public int getMinimumTime()
            {
                return 200;
            }

        } );
    }

    /**
     * Builds the path from the location down to the given element; the location is on top of the stack.
     */
    private Stack<FileElement> buildPath( FileElement elem )
    {
        final Stack<FileElement> stack = new Stack<FileElement>();

        // An empty stack makes findNode return null.
        if( elem == null )
        {
            return stack;
        }

        ILocation l = null;
        IFolder f = null;

        // For folder b inside folder a at the top of location L, the loop pushes b, then a, then
        // L, so L is popped first and matched among the root's children, then a under the location
        // node, then b.
        if( elem instanceof IFolder )
        {
            f = (IFolder)elem;
            l = f.getLocation();
        }
        else if( elem instanceof ILocation )
        {
            l = (ILocation)elem;
        }

        // Climbs until getParent returns null, so the last folder pushed is a top-level folder of
        // the location.
        while( f != null )
        {
            stack.add( f );
            f = f.getParent();
        }
        stack.add( l );

        return stack;
    }

    /**
     * Looks up the model's folder first and falls back to its location. On success it expands the
     * node's parent, scrolls to the node and selects it; that selection fires the tree listener,
     * which after 250 ms publishes it again with this panel as owner.
     */
    final void restoreSelection()
    {
        LockPane.call( this, new AsyncCallback<DefaultMutableTreeNode, Integer>()
        {
            @Override
            public DefaultMutableTreeNode call() throws Exception
            {
                ILocation loc = selectionManager.getLocation();
                IFolder folder = selectionManager.getFolder();

                // A folder whose path can't be found falls through to the location lookup.
                if( folder != null )
                {
                    Stack<FileElement> stack = buildPath( folder );
                    DefaultMutableTreeNode node = findNode( (DefaultMutableTreeNode)treeModel.getRoot(), stack );

                    if( node != null )
                    {
                        return node; // return first found folder
                    }
                }

                if( loc != null )
                {
                    Stack<FileElement> stack = buildPath( loc );
                    DefaultMutableTreeNode node = findNode( (DefaultMutableTreeNode)treeModel.getRoot(), stack );
                    if( node != null )
                    {
                        return node; // return found location
                    }
                }

                return null;
            }

            @Override
            public void onSuccess( DefaultMutableTreeNode node )
            {
                // Expanding the parent first makes the node's row exist before it is scrolled to
                // and selected.
                if( node != null )
                {
                    TreePath tp = new TreePath( node.getPath() );
                    if( node.getParent() instanceof DefaultMutableTreeNode )
                    {
                        tree.expandPath( new TreePath( ( (DefaultMutableTreeNode)node.getParent() ).getPath() ) );
                    }
                    tree.scrollPathToVisible( tp );
                    tree.setSelectionPath( tp );
                }
                else if( selectionManager.getFolder() == null )
                {
                    // Cleared only when the model has no folder; if a folder is set but wasn't
                    // found, the current tree selection is kept.
                    tree.clearSelection();
                }
            }
        } );
    }

}
