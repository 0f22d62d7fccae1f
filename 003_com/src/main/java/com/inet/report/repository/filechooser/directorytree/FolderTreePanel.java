/*
 * Shows the repository folders in a JTree and keeps the tree selection and the chooser's current
 * folder in step in both directions. Selecting a node passes through updateSelectedFolder to
 * chooser.setCurrentFolder. When the chooser reports a folder change, onFolderChanged selects the
 * matching node, which findNode locates. In interactive mode the panel also listens to the chooser
 * and adds a navigation toolbar and a right-click popup with new, rename, refresh and delete
 * folder actions. In the other mode only the connector is kept and chooser is null, so the tree
 * serves just for picking a folder read with getSelectedFolder. onFolderAction reloads the changed
 * parent and can mark a new folder red; lastHighlightedNode records that node so the mark can be
 * repainted away later.
 */
package com.inet.report.repository.filechooser.directorytree;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.davclient.WebDavConnector;
import com.inet.report.repository.filechooser.FileChooserContext;
import com.inet.report.repository.filechooser.FolderListener;
import com.inet.report.repository.filechooser.ResourceListener;
import com.inet.report.repository.filechooser.SelectionListener;
import com.inet.report.repository.filechooser.actions.DeleteFolderAction;
import com.inet.report.repository.filechooser.actions.NewFolderAction;
import com.inet.report.repository.filechooser.actions.RefreshFolderAction;
import com.inet.report.repository.filechooser.actions.RenameFolderAction;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.repository.filechooser.search.SearchFolder;
import com.inet.report.repository.filechooser.toolbar.NavigationToolBar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * <code>FolderTreePanel</code> organizes a tree for navigating between folders.
 */
public class FolderTreePanel extends JPanel implements ResourceListener, SelectionListener, FolderListener {

    private static final long serialVersionUID = 8130470065447903517L;

    /**
     * Allows only a single selection, set in buildUi.
     */
    private JTree tree;

    private DefaultTreeModel treeModel;

    /**
     * Null in non-interactive mode; every use outside the interactive-only paths checks for null
     * first.
     */
    private FileChooserContext chooser;

    private FolderCellRenderer cellRenderer;

    /**
     * The node last drawn with the highlight, repainted through nodeChanged whenever the highlight
     * is cleared.
     */
    private FolderNode lastHighlightedNode;

    private NewFolderAction newFolderAction;

    private RenameFolderAction renameFolderAction;

    private RefreshFolderAction refreshAction;

    private JMenuItem popupTitleItem;

    private DeleteFolderAction deleteAction;

    private JPopupMenu popupMenu;

    /**
     * Set only in non-interactive mode, where buildUi takes the root folder from it.
     */
    private WebDavConnector connector;

    private final boolean interactive;

    /**
     * Constructor
     * 
     * @param chooser the file chooser dialog
     * @param interactive if true then the panel has a toolbar and a popup menu and listens to the chooser,
     *            otherwise it is only a folder selection tree
     */
    public FolderTreePanel( FileChooserContext chooser, boolean interactive ) {
        this.chooser = chooser;
        this.interactive = interactive;

        // Only an interactive panel listens to the chooser's folder, selection and resource
        // events.
        if( interactive && chooser != null ) {
            chooser.addFolderListener( this );
            chooser.addSelectionListener( this );
            chooser.addResourceListener( this );
        }
        // Non-interactive mode needs a non-null chooser: the connector is read from it once, and
        // then the reference is dropped.
        if( !interactive ) {
            this.connector = chooser.getConnector();
            this.chooser = null;
        }
        // The view is given this panel as its folder tree only while a chooser is kept.
        if( ( this.chooser != null ) && ( this.chooser.getView() != null ) ) {
            this.chooser.getView().setFolderTree( this );
        }
        // buildUi sets the first selection before any listener exists and pushes it to the chooser
        // itself, so this order does not fire the selection listener.
        buildUi( interactive );
        registerListeners();
    }

    private void registerListeners() {
        tree.addTreeSelectionListener( new TreeSelectionListener() {

            public void valueChanged( TreeSelectionEvent e ) {
                TreePath path = tree.getSelectionPath();
                // In a search view, the resource list is refreshed before the current folder is
                // changed.
                if( chooser != null && ( chooser.getCurrentFolder() instanceof SearchFolder ) ) {
                    chooser.fireResourceListRefresh();
                }

                // do not highlight selection anymore
                cellRenderer.setHighlightedFolder( null );
                if( lastHighlightedNode != null ) {
                    treeModel.nodeChanged( lastHighlightedNode );
                }

                // Clears the new-folder highlight again and makes the selected node's folder
                // current.
                updateSelectedFolder( path );

            }
        } );

        if( interactive ) {
            tree.addMouseListener( new MouseAdapter() {

                @Override
                public void mousePressed( MouseEvent e ) {
                    Point p = e.getPoint();
                    // A right click first selects the node under the pointer; a click on empty
                    // space keeps the old selection.
                    if( e.getButton() == MouseEvent.BUTTON3 ) {
                        TreePath path = tree.getPathForLocation( p.x, p.y );
                        if( path != null ) {
                            tree.setSelectionPath( path );
                        }
                    }
                    // Swing reports the popup trigger on press on some platforms and on release on
                    // others, so both handlers check it. The action states are refreshed just
                    // before the menu shows.
                    if( e.isPopupTrigger() ) {
                        updateActionStates();
                        popupMenu.show( e.getComponent(), p.x, p.y );
                    }
                }

                @Override
                public void mouseReleased( MouseEvent e ) {
                    Point p = e.getPoint();
                    if( e.isPopupTrigger() ) {
                        updateActionStates();
                        popupMenu.show( e.getComponent(), p.x, p.y );
                    }
                }
            } );
        }
    }

    private void updateSelectedFolder( TreePath path ) {
        // do not highlight selection anymore
        cellRenderer.setHighlightedFolder( null );
        if( lastHighlightedNode != null ) {
            treeModel.nodeChanged( lastHighlightedNode );
        }

        // A cleared selection, or a selected node that is not a FolderNode such as the "no
        // repository" placeholder, sets the current folder to null.
        if( path == null ) {
            if( chooser != null ) {
                chooser.setCurrentFolder( (DavFolder)null );
            }
            return;
        }

        // set selected folder as current
        Object lastPathComponent = path.getLastPathComponent();
        if( lastPathComponent instanceof FolderNode ) {
            FolderNode node = (FolderNode)lastPathComponent;
            final DavFolder folder = node.getFolder();
            if( chooser != null ) {
                chooser.setCurrentFolder( folder );
            }
            return;
        }
        if( chooser != null ) {
            chooser.setCurrentFolder( (DavFolder)null );
        }
    }

    @Override
    public void onFolderChanged( final DavFolder folder ) {
        // do not highlight selection anymore
        cellRenderer.setHighlightedFolder( null );
        if( lastHighlightedNode != null ) {
            treeModel.nodeChanged( lastHighlightedNode );
        }

        // Compares object identity. When the selected node already holds this folder object,
        // nothing is reselected. Otherwise the matching node is selected, which runs the selection
        // listener; a folder not found in the tree leaves the selection unchanged.
        if( getSelectedFolder() != folder ) {
            FolderNode toSelect = findNode( (DefaultMutableTreeNode)tree.getModel().getRoot(), folder );
            if( toSelect != null ) {
                tree.setSelectionPath( new TreePath( toSelect.getPath() ) );
            }
        }
    }

    @Override
    public void onResourcesSelected( DavResource... resource ) {
        // nothing to do here
    }

    /**
     * Reloads the node of the given folder and clears the selection if the selected folder no longer exists in the
     * tree.
     * 
     * @param folder the folder to reload
     */
    public void refreshFolder( final DavFolder folder ) {
        // The selection is captured before the reload. If the previously selected folder cannot be
        // found afterwards, the selection is cleared, and the listener then sets the current
        // folder to null. A folder with no node in the tree changes nothing.
        TreePath path = tree.getSelectionModel().getSelectionPath();
        FolderNode node = findNode( (DefaultMutableTreeNode)tree.getModel().getRoot(), folder );
        if( node != null ) {
            node.refresh( (DefaultTreeModel)tree.getModel(), tree );
            tree.validate();

            FolderNode nodeToSelect = null;
            if( path != null ) {
                Object object = path.getLastPathComponent();
                if( object instanceof FolderNode ) {
                    FolderNode oldNode = (FolderNode)object;
                    nodeToSelect = findNode( (DefaultMutableTreeNode)tree.getModel().getRoot(), oldNode.getFolder() );
                }
            }
            if( nodeToSelect == null ) {
                tree.getSelectionModel().clearSelection();
            }
        }
    }

    @Override
    public void onFolderAction( final DavFolder oldParent, Object newParent ) {
        // reload the old parent folder
        refreshFolder( oldParent );
        // If the new parent is a folder shown in the tree, it is selected when oldParent is
        // non-null. With a null oldParent it is instead expanded and marked red without being
        // selected. Any other newParent clears the mark.
        if( newParent instanceof DavFolder ) {
            DavFolder folder = (DavFolder)newParent;

            FolderNode node = findNode( (DefaultMutableTreeNode)treeModel.getRoot(), folder );
            if( node != null ) {

                if( oldParent != null ) {
                    tree.setSelectionPath( new TreePath( node.getPath() ) );
                } else {
                    TreeNode[] p = node.getPath();
                    if( p != null ) {
                        TreePath path = null;
                        // Expands each prefix of the node's path in turn; for root, a, b it
                        // expands [root], then [root, a], then [root, a, b].
                        for( int i = 0; i < p.length; i++ ) {
                            if( path == null ) {
                                path = new TreePath( p[i] );
                            } else {
                                path = path.pathByAddingChild( p[i] );
                            }
                            tree.expandPath( path );
                        }
                    }
                    // marked as new folder
                    cellRenderer.setHighlightedFolder( folder );
                    if( lastHighlightedNode != null ) {
                        treeModel.nodeChanged( lastHighlightedNode );
                    }
                    treeModel.nodeChanged( node );
                    lastHighlightedNode = node;
                }
            }
        } else {
            // do not mark the new folder anymore
            cellRenderer.setHighlightedFolder( null );
            if( lastHighlightedNode != null ) {
                treeModel.nodeChanged( lastHighlightedNode );
            }
        }
    }

    /**
     * Depth-first search in pre-order that returns the first node whose folder equals the given
     * one. Only children currently in the model are searched, and a null folder finds nothing.
     */
    private FolderNode findNode( DefaultMutableTreeNode parentNode, DavFolder folder ) {
        if( folder == null ) {
            return null;
        }
        if( parentNode instanceof FolderNode ) {
            FolderNode node = (FolderNode)parentNode;

            if( folder.equals( node.getFolder() ) ) {
                return node;
            }
        }
        if( !parentNode.isLeaf() ) {
            for( int i = 0; i < parentNode.getChildCount(); i++ ) {
                Object object = parentNode.getChildAt( i );
                if( object instanceof DefaultMutableTreeNode ) {
                    FolderNode node2 = findNode( (DefaultMutableTreeNode)object, folder );
                    if( node2 != null ) {
                        return node2;
                    }
                }
            }
        }
        return null;
    }

    private void buildUi( boolean interactive ) {
        setLayout( new BorderLayout() );

        tree = new JTree();
        tree.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
        tree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );

        if( interactive ) {
            add( new NavigationToolBar( chooser ), BorderLayout.NORTH );
        }

        JPanel treePanel = new JPanel( new BorderLayout() );
        treePanel.setBorder( new EmptyBorder( 5, 0, 0, 0 ) );
        JScrollPane scroller = new JScrollPane( tree );
        scroller.setPreferredSize( new Dimension( 150, 300 ) );
        treePanel.add( scroller, BorderLayout.CENTER );
        add( treePanel, BorderLayout.CENTER );

        DefaultMutableTreeNode rootNode = null;
        // Root choice: with neither a chooser nor a connector, a placeholder string node is used.
        // A non-interactive panel uses the connector's root and an interactive one the chooser's
        // connector root. A null root also gives the placeholder.
        if( chooser == null && connector == null ) {
            rootNode = new DefaultMutableTreeNode( "no repository" );
        } else if( chooser == null && connector != null ) {
            DavFolder root = connector.getRootFolder();
            if( root != null ) {
                rootNode = new FolderNode( root );
            } else {
                rootNode = new DefaultMutableTreeNode( "no repository" );
            }
        } else {
            DavFolder root = chooser.getConnector().getRootFolder();
            if( root != null ) {
                rootNode = new FolderNode( root );
            } else {
                rootNode = new DefaultMutableTreeNode( "no repository" );
            }
        }
        treeModel = new DefaultTreeModel( rootNode );
        tree.setModel( treeModel );

        cellRenderer = new FolderCellRenderer();
        tree.setCellRenderer( cellRenderer );

        if( interactive ) {
            // configure popup menu
            popupMenu = new JPopupMenu();

            // This disabled item serves as a title; updateActionStates fills in the current
            // folder's name.
            popupTitleItem = new JMenuItem( "" );
            popupTitleItem.setEnabled( false );
            popupMenu.add( popupTitleItem );
            popupMenu.add( new JSeparator() );

            newFolderAction = new NewFolderAction( chooser );
            // Each action gets an explicit NAME, which the popup menu uses as the item text.
            newFolderAction.putValue( Action.NAME, Msg.getMsg( "new.dir.dialog.head" ) );
            popupMenu.add( newFolderAction );

            renameFolderAction = new RenameFolderAction( chooser );
            renameFolderAction.putValue( Action.NAME, Msg.getMsg( "rename.dir.dialog.head" ) );
            popupMenu.add( renameFolderAction );

            refreshAction = new RefreshFolderAction( chooser );
            refreshAction.putValue( Action.NAME, Msg.getMsg( "refresh.dir.tooltip" ) );
            popupMenu.add( refreshAction );

            deleteAction = new DeleteFolderAction( chooser );
            deleteAction.putValue( Action.NAME, Msg.getMsg( "delete.dir.dialog.head" ) );
            popupMenu.add( deleteAction );
        }

        // The first selection is the node of the chooser's current folder when one is found,
        // otherwise the root.
        DefaultMutableTreeNode nodeToSelect = (DefaultMutableTreeNode)treeModel.getRoot();
        if( chooser != null && chooser.getCurrentFolder() != null ) {
            DefaultMutableTreeNode n = findNode( nodeToSelect, chooser.getCurrentFolder() );
            if( n != null ) {
                nodeToSelect = n;
            }
        }
        TreePath path = new TreePath( nodeToSelect.getPath() );
        tree.getSelectionModel().setSelectionPath( path );
        updateSelectedFolder( path );
    }

    /**
     * Returns the selected {@link DavFolder}
     * 
     * @return the selected {@link DavFolder}
     */
    public DavFolder getSelectedFolder() {
        // Returns null when nothing is selected or when the selected node is the placeholder.
        TreePath selectionPath = tree.getSelectionPath();
        if( selectionPath != null ) {
            Object lastPathComponent = selectionPath.getLastPathComponent();
            if( lastPathComponent instanceof FolderNode ) {
                return ( (FolderNode)lastPathComponent ).getFolder();
            }
        }

        return null;
    }

    /**
     * Expands the tree up to the given level
     * 
     * @param level the max level to show
     */
    public void expandToLevel( int level ) {
        // For level 1, the root (level 0) and its children (level 1) are expanded, so
        // grandchildren become visible. A negative level expands nothing.
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)treeModel.getRoot();
        List<FolderNode> nodes = collectNodes( rootNode, level );
        for( FolderNode folderNode : nodes ) {
            tree.expandPath( new TreePath( folderNode.getPath() ) );
        }
    }

    /**
     * Creates a list of nodes up to a certain level in the tree
     * 
     * @param node the current node to analyze
     * @param level the max level to collect
     * @return the list with all nodes up to level
     */
    private List<FolderNode> collectNodes( DefaultMutableTreeNode node, int level ) {
        List<FolderNode> nodes = new ArrayList<>();

        if( node instanceof FolderNode ) {
            FolderNode folderNode = (FolderNode)node;
            // The root has level 0; a FolderNode is collected only if its level does not exceed
            // the limit.
            if( folderNode.getLevel() <= level ) {
                nodes.add( folderNode );
            }
        }
        // The recursion descends only from nodes above the limit, so nodes at the limit are
        // collected but their children are not visited.
        if( ( node.getLevel() < level ) && !node.isLeaf() ) {
            for( int i = 0; i < node.getChildCount(); i++ ) {
                Object object = node.getChildAt( i );
                if( object instanceof DefaultMutableTreeNode ) {
                    nodes.addAll( collectNodes( (DefaultMutableTreeNode)object, level ) );
                }
            }

        }
        return nodes;

    }

    @Override
    public void onResourcesChanged( List<DavResource> list ) {
        // nothing to do
    }

    @Override
    public void onRefresh() {
        // Makes the selected folder current again; this listener is registered only when a chooser
        // exists.
        chooser.setCurrentFolder( getSelectedFolder() );
    }

    private void updateActionStates() {
        // The states follow the chooser's current folder, which a right click has already moved to
        // the clicked node. Every action needs this panel enabled and a non-null folder. New
        // folder also needs the folder to exist and be writable. Rename and delete also exclude
        // the root folder.
        if( interactive ) {
            DavFolder folder = chooser.getCurrentFolder();
            popupTitleItem.setText( folder != null ? folder.getName() : "" );
            newFolderAction.setEnabled( isEnabled() && folder != null && folder.exists() && folder.isWritable() );
            renameFolderAction.setEnabled( isEnabled() && folder != null && folder.exists()
                    && !folder.equals( folder.getRoot() ) && folder.isWritable() );
            refreshAction.setEnabled( isEnabled() && folder != null );
            deleteAction.setEnabled( isEnabled() && folder != null && folder.exists()
                    && !folder.equals( folder.getRoot() ) && folder.isWritable() );
        }
    }
}
