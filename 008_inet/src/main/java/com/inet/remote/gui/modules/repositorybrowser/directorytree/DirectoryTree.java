/*
 * Shows the folder hierarchy of the active repository as an Echo2 tree and keeps it in step with a
 * shared RepositoryModel in both directions. The constructor registers this pane as folder,
 * selection and list listener on the model, then builds the tree with a lazily loading
 * DirectoryTreeNode root and selects that root. A user's selection goes through the tree selection
 * listener into updateSelection, which pushes the chosen folder into the model. Model events come
 * back through onFolderSelected, onFolderChanged and onFolderUpdated, which locate the matching
 * node with findNode and then change the selection, reload children or highlight a node. The cell
 * renderer's highlighted folder and lastNode are shared state, and most handlers clear the
 * highlight and repaint lastNode before doing anything else.
 */
package com.inet.remote.gui.modules.repositorybrowser.directorytree;

import com.inet.remote.gui.modules.repositorybrowser.FileListListener;
import com.inet.remote.gui.modules.repositorybrowser.FolderListener;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.remote.gui.modules.repositorybrowser.SelectionListener;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchRepository;
import com.inet.remote.gui.modules.repositorybrowser.toolbar.DirectoryToolbar;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.style.ApplicationStyleSheet;
import com.inet.report.repository.CcRepositoryRegistry;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.RepositoryItem;

import echopointng.Tree;
import echopointng.tree.DefaultMutableTreeNode;
import echopointng.tree.DefaultTreeIcons;
import echopointng.tree.DefaultTreeModel;
import echopointng.tree.TreeNode;
import echopointng.tree.TreePath;
import echopointng.tree.TreeSelectionEvent;
import echopointng.tree.TreeSelectionListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.SplitPane;

/**
 * Display directory structure of repository.
 */
public class DirectoryTree extends ContentPane implements FolderListener, SelectionListener, FileListListener {

    /**
     * Default {@link Tree} icons with a different leaf icon. It is using the folder icon for leafs, so the tree looks
     * solid connected.
     */
    private static class DirectoryTreeIcons extends DefaultTreeIcons {

      @Override
      public ImageReference getIcon( String image )
      {
        if( "leaf".equals( image ) )
        {
          return super.getIcon( "folder" );
        }
        return super.getIcon( image );
      }
    }

    private Tree tree;

    /**
     * Model wrapping the root node; handlers send nodeChanged notifications through it so the tree
     * redraws only the affected rows.
     */
    private DefaultTreeModel treeModel;

    /**
     * May be null; the constructor, the selection handlers and onFolderUpdated check it before
     * use.
     */
    private final RepositoryModel browser;

    private final MessageBundle localizer;

    /**
     * Renderer shared with the tree; its stored folder decides which row is drawn in red, so it is
     * reset to null before selection changes.
     */
    private DirectoryTreeCellRenderer cellRenderer;

    /**
     * Node last highlighted by onFolderUpdated, kept so later handlers can repaint it after the
     * highlight is cleared.
     */
    private DirectoryTreeNode lastNode;

    /**
     * @param browser
     * @param showToolbar
     * @param localizer
     */
    public DirectoryTree( RepositoryModel browser, boolean showToolbar, MessageBundle localizer )
    {
        this.browser = browser;
        this.localizer = localizer;
        if( browser != null )
        {
            browser.addFolderListener( this );
            browser.addSelectionListener( this );
            browser.addListListener( this );
        }
        // buildTree must run before initSelectionListener because the listener is attached to the
        // tree that buildTree creates. The root selection made inside buildTree therefore fires no
        // listener and is pushed to the model by a direct updateSelection call.
        buildTree( showToolbar );
        initSelectionListener();
    }

    private void initSelectionListener()
    {
        tree.addTreeSelectionListener( new TreeSelectionListener()
        {
            @Override
            public void valueChanged( TreeSelectionEvent e )
            {
                TreePath selectionPath = tree.getSelectionPath();
                // When the model currently shows a search result rather than a folder, a refresh
                // is fired before the new folder is applied.
                if( browser != null && browser.getCurrentFolder() instanceof SearchRepository )
                {
                    browser.fireRefresh();
                }
                // Clearing the renderer's folder and repainting lastNode removes the red marking
                // left by onFolderUpdated.
                cellRenderer.setRepository( null );
                if( lastNode != null )
                {
                    treeModel.nodeChanged( lastNode );
                }
                updateSelection( selectionPath );
                if( selectionPath != null )
                {
                    // Scrolls the pane so the selected row sits at the top: y equals row index
                    // times row height, so row 7 with 20-pixel rows scrolls to 140 px. Automatic
                    // scroll-into-view is switched off in buildTree, so this scrolling is done
                    // here instead.
                    int row = tree.getRowForPath( selectionPath );
                    int rowWidth = tree.getRowHeight();
                    int yPos = row * rowWidth;
                    setVerticalScroll( new Extent( yPos, Extent.PX ) );
                }
            }
        } );
    }

    /**
     * Turns a tree path into the model's current folder. A DirectoryTreeNode at the end of the
     * path sets its folder. A null path, or any other node type such as the placeholder root, sets
     * null.
     */
    private void updateSelection( TreePath treePath )
    {
        cellRenderer.setRepository( null );
        if( lastNode != null )
        {
            treeModel.nodeChanged( lastNode );
        }
        if( treePath == null )
        {
            if( browser != null )
            {
                browser.setCurrentFolder( null );
            }
            return;
        }
        Object lastPathComponent = treePath.getLastPathComponent();
        if( lastPathComponent instanceof DirectoryTreeNode )
        {
            DirectoryTreeNode renderer = (DirectoryTreeNode)lastPathComponent;
            if( browser != null )
            {
                browser.setCurrentFolder( renderer.getRepository() );
            }
        }
        else
        {
            if( browser != null )
            {
                browser.setCurrentFolder( null );
            }
        }
    }

    @Override
    public void onFolderSelected( RepositoryFolder folder )
    {
        cellRenderer.setRepository( null );
        if( lastNode != null )
        {
            treeModel.nodeChanged( lastNode );
        }
        // Compared by reference, so a folder already selected here is not searched for and
        // selected again. An equal but distinct folder object still triggers the search.
        if( getSelectedRepository() != folder )
        {
            DirectoryTreeNode node = findNode( (DefaultMutableTreeNode)tree.getModel().getRoot(), folder );
            if( node != null )
            {
                // Selecting the node fires the tree selection listener, which pushes the folder
                // back to the model through updateSelection.
                tree.setSelectionPath( new TreePath( node.getPath() ) );
            }
        }
    }

    @Override
    public void onResourceSelected( RepositoryItem resource )
    {
    }

    @Override
    public void onFolderChanged( RepositoryFolder changedFolder )
    {
        // The selection is captured before the reload because refresh can remove the selected
        // node.
        TreePath treePath = tree.getSelectionModel().getSelectionPath();
        DirectoryTreeNode node = findNode( (DefaultMutableTreeNode)tree.getModel().getRoot(), changedFolder );
        if( node != null )
        {
            // refresh climbs to the nearest hidden ancestor or to the top DirectoryTreeNode and
            // reloads from there, reporting inserts and removals to the model.
            node.refresh( (DefaultTreeModel)tree.getModel(), tree );
            tree.validate();
            DirectoryTreeNode selectedRenderer = null;
            if( treePath != null )
            {
                Object lastPathComponent = treePath.getLastPathComponent();
                if( lastPathComponent instanceof DirectoryTreeNode )
                {
                    DirectoryTreeNode selected = (DirectoryTreeNode)lastPathComponent;
                    selectedRenderer = findNode( (DefaultMutableTreeNode)tree.getModel().getRoot(),
                                                 selected.getRepository() );
                }
            }
            // When the previously selected folder no longer has a node after the reload, the
            // selection is cleared.
            if( selectedRenderer == null )
            {
                tree.getSelectionModel().clearSelection();
            }
        }
    }

    @Override
    public void onFolderUpdated( RepositoryFolder sourceFolder, Object targetFolder )
    {
        onFolderChanged( sourceFolder );
        // A RepositoryFolder target is selected when there is a source folder. With no source, all
        // of its ancestors are expanded and it is highlighted in red without changing the
        // selection. Any other target only clears the highlight.
        if( targetFolder instanceof RepositoryFolder )
        {
            RepositoryFolder newFolder = (RepositoryFolder)targetFolder;
            DirectoryTreeNode targetNode = findNode( (DefaultMutableTreeNode)treeModel.getRoot(), newFolder );
            if( targetNode != null )
            {
                if( sourceFolder != null )
                {
                    tree.setSelectionPath( new TreePath( targetNode.getPath() ) );
                }
                else
                {
                    TreeNode[] nodePath = targetNode.getPath();
                    if( nodePath != null )
                    {
                        TreePath path = null;
                        // Builds the path one node at a time from the root and expands each
                        // prefix, so every ancestor is opened. For root, A, B the paths [root],
                        // [root, A] and [root, A, B] are expanded in turn.
                        for( int i = 0; i < nodePath.length; i++ )
                        {
                            if( path == null )
                            {
                                path = new TreePath( nodePath[i] );
                            }
                            else
                            {
                                path = new TreePath( path, nodePath[i] );
                            }
                            tree.expandPath( path );
                        }
                    }
                    // The old lastNode is repainted first to drop its red marking. Then the target
                    // is repainted with the new highlight and remembered.
                    cellRenderer.setRepository( newFolder );
                    if( lastNode != null )
                    {
                        treeModel.nodeChanged( lastNode );
                    }
                    treeModel.nodeChanged( targetNode );
                    lastNode = targetNode;
                }
            }
        }
        else
        {
            cellRenderer.setRepository( null );
            if( lastNode != null )
            {
                treeModel.nodeChanged( lastNode );
            }
        }
    }

    /**
     * Depth-first search from parent that returns the first node, in pre-order, for which
     * changedFolder.moveTo of the node's folder is true, or null. A null folder returns null at
     * once. Nodes that are not DirectoryTreeNode, like the placeholder root, are never matched,
     * but their children are still searched. Walking the children calls getChildCount, which loads
     * unloaded DirectoryTreeNode children, so a search can load folders that were never opened.
     */
    private DirectoryTreeNode findNode( DefaultMutableTreeNode parent, RepositoryFolder changedFolder )
    {
        if( changedFolder == null )
        {
            return null;
        }
        if( parent instanceof DirectoryTreeNode )
        {
            DirectoryTreeNode folder = (DirectoryTreeNode)parent;
            if( changedFolder.moveTo( folder.getRepository() ) )
            {
                return folder;
            }
        }
        if( !parent.isLeaf() )
        {
            for( int i = 0; i < parent.getChildCount(); i++ )
            {
                TreeNode childAt = parent.getChildAt( i );
                if( childAt instanceof DefaultMutableTreeNode )
                {
                    DirectoryTreeNode changed = findNode( (DefaultMutableTreeNode)childAt, changedFolder );
                    if( changed != null )
                    {
                        return changed;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Build the tree.
     */
    private void buildTree( boolean showToolbar )
    {
        tree = new Tree();
        tree.setTreeIcons( new DirectoryTreeIcons() );
        tree.setPartialUpdateSupport( true );
        tree.setScrollIntoViewUsed( false );
        // Partial update support lets the single-node notifications sent through treeModel update
        // just those rows. Scroll-into-view is off because the selection listener scrolls the pane
        // itself.
        tree.getSelectionModel().setSelectionMode( 1 );

        // With a toolbar, the tree is placed below the toolbar and a localized directories
        // heading, inside nested split panes. Without one, the tree is not added to this pane, and
        // callers reach it through getTree.
        if( showToolbar )
        {
            SplitPane directoryPanel = new SplitPane( 5, new Extent( 32 ) );
            add( directoryPanel );
            directoryPanel.add( new DirectoryToolbar( browser, localizer ) );

            ContentPane headingPanel = new ContentPane();
            headingPanel.setStyleName( "template.spacing" );
            directoryPanel.add( headingPanel );

            SplitPane labelPairs = new SplitPane( 5, new Extent( 30 ) );

            Button directoryHeading = new Button( localizer.getText( "gui.label.directories" ) );
            directoryHeading.setAlignment( Alignment.ALIGN_CENTER );
            labelPairs.add( directoryHeading );
            headingPanel.add( labelPairs );

            ContentPane treePanel = new ContentPane();
            labelPairs.add( treePanel );

            treePanel.add( tree );
        }

        // The root is the active repository's root folder. When no repository is active, it is a
        // plain text node with no children, and selecting it sets the model's folder to null.
        Repository rep = CcRepositoryRegistry.getInstance().getActiveLocation();
        DefaultMutableTreeNode treeRoot = null;
        if( rep != null )
        {
          treeRoot = new DirectoryTreeNode( rep.getRoot() );
        }
        else
        {
          treeRoot = new DefaultMutableTreeNode( "no repository" );
        }

        treeModel = new DefaultTreeModel( treeRoot );
        tree.setModel( treeModel );

        cellRenderer = new DirectoryTreeCellRenderer();
        cellRenderer.setSelectedBackground( ApplicationStyleSheet.accentColor );
        tree.setCellRenderer( cellRenderer );
        // Selects the root at startup; the listener is not attached yet, so updateSelection is
        // called directly.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)treeModel.getRoot();
        TreePath path = new TreePath( node.getPath() );
        tree.getSelectionModel().setSelectionPath( path );
        updateSelection( path );
    }

    /**
     * get the selected repository
     *
     * @return the selected repository
     */
    public RepositoryFolder getSelectedRepository()
    {
        // Returns null when nothing is selected or when the selected node is not a
        // DirectoryTreeNode.
        TreePath treePath = tree.getSelectionPath();
        if( treePath != null )
        {
            Object lastPathComponent = treePath.getLastPathComponent();
            if( lastPathComponent instanceof DirectoryTreeNode )
            {
                return ( (DirectoryTreeNode)lastPathComponent ).getRepository();
            }
        }
        return null;
    }

    /**
     * Get the tree
     *
     * @return the tree
     */
    public Tree getTree()
    {
        return tree;
    }

    /**
     * Expands the tree to a given level.
     *
     * @param level
     */
    public void expandToLevel( int level )
    {
        // Expands every DirectoryTreeNode whose depth is at most level, with the root at depth 0.
        // Level 1 expands the root and its direct children, and a negative level expands nothing.
        List nodesToLevel = collectNodesToLevel( (DefaultMutableTreeNode)treeModel.getRoot(), level );
        for( Iterator it = nodesToLevel.iterator(); it.hasNext(); )
        {
            DirectoryTreeNode node = (DirectoryTreeNode)it.next();
            tree.expandPath( new TreePath( node.getPath() ) );
        }
    }

    /**
     * Returns a pre-order list of DirectoryTreeNodes down to the given depth. Children are only
     * visited below that depth, so lazy loading stops there.
     */
    private List collectNodesToLevel( DefaultMutableTreeNode startNode, int level )
    {
        List result = new ArrayList();
        if( startNode instanceof DirectoryTreeNode )
        {
            DirectoryTreeNode node = (DirectoryTreeNode)startNode;
            if( node.getLevel() <= level )
            {
                result.add( node );
            }
        }
        if( startNode.getLevel() < level && !startNode.isLeaf() )
        {
            for( int i = 0; i < startNode.getChildCount(); i++ )
            {
                TreeNode childAt = startNode.getChildAt( i );
                if( childAt instanceof DefaultMutableTreeNode )
                {
                    result.addAll( collectNodesToLevel( (DefaultMutableTreeNode)childAt, level ) );
                }
            }
        }
        return result;
    }

    @Override
    public void onListChanged( List newList )
    {
        // not used in this listener
    }

    @Override
    public void onRefresh()
    {
        // Pushes the tree's current selection back into the model, for example after a search
        // result had replaced the folder view.
        browser.setCurrentFolder( getSelectedRepository() );
    }
}
