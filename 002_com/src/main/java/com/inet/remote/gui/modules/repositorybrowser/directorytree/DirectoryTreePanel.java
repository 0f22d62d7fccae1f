package com.inet.remote.gui.modules.repositorybrowser.directorytree;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.FolderListener;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserModule;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.ResourceChangeListener;
import com.inet.remote.gui.modules.repositorybrowser.ResourceListListener;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchResultFolder;
import com.inet.remote.gui.modules.repositorybrowser.toolbar.FolderToolbar;
import com.inet.remote.gui.style.XmlStyleSheet;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;

import echopointng.Tree;
import echopointng.tree.DefaultMutableTreeNode;
import echopointng.tree.DefaultTreeIcons;
import echopointng.tree.DefaultTreeModel;
import echopointng.tree.TreeNode;
import echopointng.tree.TreePath;
import echopointng.tree.TreeSelectionEvent;
import echopointng.tree.TreeSelectionListener;

import java.util.ArrayList;
import java.util.List;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.SplitPane;

/**
 * The tree panel of the repository folders with the optional
 * FolderToolbar.
 */
public class DirectoryTreePanel extends ContentPane implements FolderListener, ResourceListListener, ResourceChangeListener {

    private Tree tree;
    private DefaultTreeModel treeModel;
    private RepositoryBrowserState browser;
    private MessageBundle messages;
    private FolderTreeCellRenderer cellRenderer;
    /**
     * Node currently drawn in red, kept so that its red can be removed with nodeChanged when the
     * highlight moves.
     */
    private FolderTreeNode highlightedNode;

    /**
     * Construct a new DirectoryTreePanel.
     * 
     * @param browser the {@link RepositoryBrowserState}
     * @param addToolbar if true, a {@link FolderToolbar} is added to the top of
     *            this panel
     * @param messages the current instance of the {@link MessageBundle}
     */
    public DirectoryTreePanel( RepositoryBrowserState browser, boolean addToolbar, MessageBundle messages ) {
        // A null browser is allowed. The tree then works on its own and selections are not
        // forwarded.
        super();

        this.browser = browser;
        this.messages = messages;

        if( browser != null ) {
            browser.addFolderListener( this );
            browser.addChangeListener( this );
            browser.addListListener( this );
        }

        // buildLayout must run first because it creates the tree that registerListeners attaches
        // to.
        buildLayout( addToolbar );
        registerListeners();
    }

    /**
     * Registers the selection listener of the tree.
     */
    private void registerListeners() {
        // we want to get informed whenever a folder in the tree is clicked
        tree.addTreeSelectionListener( new TreeSelectionListener() {
            @Override
            public void valueChanged( TreeSelectionEvent e ) {
                TreePath newSelection = tree.getSelectionPath();

                if( browser != null && browser.getFolder() instanceof SearchResultFolder ) {
                    browser.refreshListeners();
                }

                // A user selection drops any red highlight. The old node is repainted after the
                // renderer has forgotten it.
                cellRenderer.setSelectedElement( null );
                if( highlightedNode != null ) {
                    treeModel.nodeChanged( highlightedNode );
                }
                applySelection( newSelection );

                if( newSelection != null ) {
                    // Scrolls the pane so the selected row is at the top, because scrollIntoView
                    // is off. For example, row 4 with a row height of 20 gives 80 pixels.
                    int row = tree.getRowForPath( newSelection );
                    int pos = row * tree.getRowHeight();
                    setVerticalScroll( new Extent( pos, 1 ) );
                }
            }
        } );
    }

    /**
     * Pushes the tree selection to the browser. No selection, or a non-folder node such as the
     * placeholder root, sets the browser folder to null.
     */
    private void applySelection( TreePath newSelection ) {
        cellRenderer.setSelectedElement( null );
        if( highlightedNode != null ) {
            treeModel.nodeChanged( highlightedNode );
        }

        if( newSelection == null ) {
            if( browser != null ) {
                browser.setFolder( (CCFolder)null );
            }
            return;
        }

        Object node = newSelection.getLastPathComponent();
        if( node instanceof FolderTreeNode ) {
            FolderTreeNode selectedNode = (FolderTreeNode)node;
            if( browser != null ) {
                browser.setFolder( selectedNode.getFolder() );
            }
        } else {
            if( browser != null ) {
                browser.setFolder( (CCFolder)null );
            }
        }
    }

    /**
     * Keeps the tree in step when the browser's folder is changed elsewhere. If the folder has no
     * node, the selection stays as it is.
     */
    @Override
    public void onFolderSet( CCFolder folder ) {
        cellRenderer.setSelectedElement( null );
        if( highlightedNode != null ) {
            treeModel.nodeChanged( highlightedNode );
        }

        CCFolder selection = getSelectedFolder();
        // This is a reference comparison. Setting the path fires the selection listener, which
        // hands the folder back to the browser.
        if( selection != folder ) {
            FolderTreeNode node = findNodeForFolder( (DefaultMutableTreeNode)tree.getModel().getRoot(), folder );
            if( node != null ) {
                tree.setSelectionPath( new TreePath( node.getPath() ) );
            }
        }
    }

    @Override
    public void onResourceSet( CCResource resource ) {
        // not interesting for this class
    }

    /**
     * Reloads the children of the given folder's node from the repository. The previous selection
     * is then looked up again by folder; if it was not a folder node, or its folder no longer has
     * a node, the selection is cleared.
     */
    @Override
    public void onFolderSelected( CCFolder selectedFolder ) {
        TreePath selectionPath = tree.getSelectionModel().getSelectionPath();
        FolderTreeNode node = findNodeForFolder( (DefaultMutableTreeNode)tree.getModel().getRoot(), selectedFolder );
        if( node != null ) {
            node.refreshChildren( (DefaultTreeModel)tree.getModel(), tree );
            tree.validate();
            FolderTreeNode selectedNode = null;
            if( selectionPath != null ) {
                Object lastComponent = selectionPath.getLastPathComponent();
                if( lastComponent instanceof FolderTreeNode ) {
                    selectedNode = (FolderTreeNode)lastComponent;
                    selectedNode = findNodeForFolder( (DefaultMutableTreeNode)tree.getModel().getRoot(),
                                                      selectedNode.getFolder() );
                }
            }
            if( selectedNode == null ) {
                tree.getSelectionModel().clearSelection();
            }
        }
    }

    /**
     * A null folder means the element is only highlighted: its ancestors are expanded and it is
     * drawn red without being selected. An element that is not a folder just clears the highlight.
     */
    @Override
    public void onFolderUpdated( CCFolder folder, Object element ) {
        // first refresh the selected Folder node
        onFolderSelected( folder );
        // then get the node for the provided element as well
        if( element instanceof CCFolder ) {
            CCFolder selectedFolder = (CCFolder)element;
            FolderTreeNode node = findNodeForFolder( (DefaultMutableTreeNode)treeModel.getRoot(), selectedFolder );
            if( node != null ) {
                if( folder != null ) {
                    // select the Folder in the directory tree
                    tree.setSelectionPath( new TreePath( node.getPath() ) );
                } else {
                    // get all parent nodes
                    TreeNode[] parents = node.getPath();
                    // The path is built one level at a time so every ancestor gets expanded. For
                    // root, a, b this expands [root], [root,a], then [root,a,b].
                    TreePath parentPath = null;
                    if( parents != null ) {
                        for( int i = 0; i < parents.length; i++ ) {
                            if( parentPath == null ) {
                                parentPath = new TreePath( parents[i] );
                            } else {
                                parentPath = new TreePath( parentPath, parents[i] );
                            }
                            tree.expandPath( parentPath );
                        }
                    }
                    // The renderer must know the new element before both nodes are repainted, or
                    // the old node keeps its red.
                    cellRenderer.setSelectedElement( selectedFolder );
                    if( highlightedNode != null ) {
                        treeModel.nodeChanged( highlightedNode );
                    }
                    treeModel.nodeChanged( node );
                    highlightedNode = node;
                }
            }
        } else {
            if( cellRenderer != null ) {
                cellRenderer.setSelectedElement( null );
            }
            if( highlightedNode != null ) {
                treeModel.nodeChanged( highlightedNode );
            }
        }
    }

    /**
     * Get the {@link FolderTreeNode} for the given {@link CCFolder} in the
     * provided {@link DefaultMutableTreeNode} recursively.
     * 
     * @param root the root node to search
     * @param selectedFolder the {@link CCFolder} to find
     * @return the {@link FolderTreeNode} or null, if not found
     */
    private FolderTreeNode findNodeForFolder( DefaultMutableTreeNode root, CCFolder selectedFolder ) {
        // null object gets no results
        if( selectedFolder == null ) {
            return null;
        }

        // check if root matches our folder
        if( root instanceof FolderTreeNode ) {
            FolderTreeNode node = (FolderTreeNode)root;

            if( selectedFolder.equals( node.getFolder() ) ) {
                return node;
            }
        }

        // if this is a leaf, we found nothing
        if( !root.isLeaf() ) {

            // loop over the children and call this method recursively
            for( int i = 0; i < root.getChildCount(); i++ ) {
                TreeNode child = root.getChildAt( i );
                if( child instanceof DefaultMutableTreeNode ) {
                    FolderTreeNode result = findNodeForFolder( (DefaultMutableTreeNode)child, selectedFolder );
                    if( result != null ) {
                        return result;
                    }
                }
            }
        }

        // if we found nothing, return null
        return null;
    }

    /**
     * When addToolbar is false the tree is not added to this pane; callers reach it through
     * getTree.
     */
    private void buildLayout( boolean addToolbar ) {
        tree = new Tree();
        tree.setTreeIcons( new RepositoryTreeIcons() );
        tree.setPartialUpdateSupport( true );
        // The selection listener does its own scrolling.
        tree.setScrollIntoViewUsed( false );
        // only allow selection of single elements
        tree.getSelectionModel().setSelectionMode( 1 );

        // if we want a toolbar for the folder tree
        if( addToolbar ) {
            SplitPane sp = new SplitPane( 5, new Extent( 34, 1 ) );
            add( sp );

            // add the toolbar
            sp.add( new FolderToolbar( browser, messages ) );

            // add a content pane in the remaining space
            ContentPane treecontent = new ContentPane();
            treecontent.setStyleName( "template.spacing" );
            sp.add( treecontent );

            // in this pane add another split pane for the header and the tree
            SplitPane sp2 = new SplitPane( 5, new Extent( 30, 1 ) );

            // add a title which looks like a button
            Button treeheader = new Button( messages.getMsg( "gui.label.directories" ) );
            treeheader.setAlignment( Alignment.ALIGN_CENTER );
            sp2.add( treeheader );

            // add the new split pane
            treecontent.add( sp2 );

            // add a new content pane in the remaining space
            ContentPane treecontentcontent = new ContentPane();
            sp2.add( treecontentcontent );

            // add the actual tree component
            treecontentcontent.add( tree );
        }

        // get the tree model
        RepositoryManager rmgr = RepositoryManager.getInstance();
        Repository rep = rmgr.getActiveRepository();

        // set the base folder
        DefaultMutableTreeNode root;
        // With no active repository the root is a plain placeholder node, so every selection gives
        // a null folder.
        if( rep != null ) {
            root = new FolderTreeNode( rep.getRoot() );
        } else {
            root = new DefaultMutableTreeNode( "no repository" );
        }

        treeModel = new DefaultTreeModel( root );
        tree.setModel( treeModel );

        // change the cell renderer to allow icons in addition to background
        // color
        cellRenderer = new FolderTreeCellRenderer( messages );
        // The renderer draws selected labels in white on this background.
        cellRenderer.setSelectedBackground( XmlStyleSheet.SELECTION_BACKGROUND );

        tree.setCellRenderer( cellRenderer );

        // select the root folder initially
        TreePath defaultSelection = new TreePath( ((DefaultMutableTreeNode)treeModel.getRoot()).getPath() );
        // The selection listener is not registered yet, so the initial selection is passed to the
        // browser directly.
        tree.getSelectionModel().setSelectionPath( defaultSelection );
        applySelection( defaultSelection );
    }

    /**
     * Get the currently selected {@link CCFolder}.
     * 
     * @return the folder, may be null
     */
    public CCFolder getSelectedFolder() {
        TreePath selected = tree.getSelectionPath();
        if( selected != null ) {
            Object o = selected.getLastPathComponent();
            if( o instanceof FolderTreeNode ) {
                FolderTreeNode node = (FolderTreeNode)o;
                return node.getFolder();
            }
        }
        return null;
    }

    /**
     * Get the Tree component.
     * 
     * @return the tree, cannot be null
     */
    public Tree getTree() {
        return tree;
    }

    /**
     * This method expands all folder nodes of the directory tree up to the given level.
     * @param level the maximum level of the nodes to expand, the root node has level 0.
     */
    public void expandToLevel( int level ) {
        // Level 0 expands only the root, and level 1 also expands its direct children; a negative
        // level expands nothing. Only nodes down to that level get their children loaded.
        List<FolderTreeNode> nodes = collectNodesToLevel( (DefaultMutableTreeNode)treeModel.getRoot(), level );
        for( FolderTreeNode node : nodes ) {
            tree.expandPath( new TreePath( node.getPath() ) );
        }
    }
    
    private List<FolderTreeNode> collectNodesToLevel( DefaultMutableTreeNode node, int level ) {
        List<FolderTreeNode> list = new ArrayList<FolderTreeNode>();
        if( node instanceof FolderTreeNode ) {
            FolderTreeNode fNode = (FolderTreeNode)node;
            if( fNode.getLevel()  <= level ) {
                list.add( fNode );
            }
        }
        if(  node.getLevel() <  level && !node.isLeaf()) {
            for( int i = 0; i < node.getChildCount(); i++ ) {
                TreeNode  child = node.getChildAt( i );
                if( child instanceof DefaultMutableTreeNode ) {
                    list.addAll( collectNodesToLevel( (DefaultMutableTreeNode)child, level ) );
                }
            }
        }
        return list;
    }

    @Override
    public void onResourcesChanged( List<CCResource> list ) {
        // do not care yet
    }

    @Override
    public void onRefresh() {
        // Re-sends the current tree selection, or null when none. This assumes a browser was
        // given.
        browser.setFolder( getSelectedFolder() );
    }

    private static class RepositoryTreeIcons extends DefaultTreeIcons {

        private ImageReference repositoryIcon;
        private ImageReference closedFolderIcon;
        private ImageReference openFolderIcon;

        RepositoryTreeIcons() {
            repositoryIcon = RepositoryBrowserModule.getImageReference( "repository_16.gif" );
            closedFolderIcon = RepositoryBrowserModule.getImageReference( "folder_close_16.png" );
            openFolderIcon = RepositoryBrowserModule.getImageReference( "folder_open_16.png" );
        }

        @Override
        public ImageReference getIcon( String key ) {
            // Folders without sub folders still show the closed folder icon instead of a leaf
            // icon.
            if( "leaf".equals( key ) ) {
                return getIcon( "folder" );
            } else if( "root".equals( key ) ) {
                return repositoryIcon;
            } else if( "rootopen".equals( key ) ) {
                return repositoryIcon;
            } else if( "folder".equals( key ) ) {
                return closedFolderIcon;
            } else if( "folderopen".equals( key ) ) {
                return openFolderIcon;
            }
            return super.getIcon( key );
        }
    }
}
