/*
 * Shows the active repository's folders in an echopointng Tree and keeps that tree and a
 * RepositoryBrowserState controller in step in both directions. When the user selects a node, the
 * selection listener passes the node's Folder to the controller through updateSelection.
 * Controller callbacks find the matching FolderTreeNode with findNode and then select, reload or
 * highlight it. The renderer's highlighted folder and lastSelectedNode are shared state: whenever
 * the highlight changes, the previously highlighted node is reported changed to the model so it
 * repaints. buildView must run before registerListeners, because it creates the tree, model and
 * renderer that the listener uses.
 */
package com.inet.remote.gui.modules.repositorybrowser.directorytree;

import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryChangeListener;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryListListener;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryStateListener;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchResultNode;
import com.inet.remote.gui.modules.repositorybrowser.toolbar.DirectoryToolbar;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.style.ApplicationStyleSheet;
import com.inet.report.repository.Folder;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryEntry;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.Resource2;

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
 * Displays the folders of the active repository as a tree.
 */
public class RepositoryDirectoryPane extends ContentPane
                                     implements RepositoryChangeListener,
                                                RepositoryListListener,
                                                RepositoryStateListener {

    private static final long serialVersionUID = 8130470065447903517L;
    private Tree tree;
    private DefaultTreeModel treeModel;
    private final RepositoryBrowserState controller;
    private final MessageBundle messages;
    /**
     * Shared with the tree; its highlighted folder is cleared on every selection change and set
     * only for action targets shown without a current folder.
     */
    private RepositoryTreeCellRenderer cellRenderer;
    /**
     * Node last highlighted in red; it is assigned only in onRepositoryAction, and every place
     * that clears the highlight reports this node changed so the old red text is redrawn.
     */
    private FolderTreeNode lastSelectedNode;

    /**
     * Create a repository pane.
     *
     * @param controller the repository controller
     * @param detached show detached view
     */
    public RepositoryDirectoryPane( RepositoryBrowserState controller, boolean detached, MessageBundle messages ) {
        this.controller = controller;
        this.messages = messages;
        // A null controller is accepted; the pane then builds the tree without subscribing to
        // browser events.
        if( controller != null ) {
            controller.addChangeListener( this );
            controller.addStateListener( this );
            controller.addListListener( this );
        }
        // buildView creates tree, treeModel and cellRenderer, which registerListeners and all
        // callbacks dereference, so the order of these two calls matters.
        buildView( detached );
        registerListeners();
    }

    private void registerListeners() {
        tree.addTreeSelectionListener( new TreeSelectionListener() {

            @Override
            public void valueChanged( TreeSelectionEvent e ) {
                TreePath selectionPath = tree.getSelectionPath();
                // While the controller's current repository is a SearchResultNode, the list is
                // told to refresh before the new folder is set.
                if( controller != null && controller.getRepository() instanceof SearchResultNode ) {
                    controller.notifyListRefresh();
                }
                cellRenderer.setSelectedItem( null );
                if( lastSelectedNode != null ) {
                    treeModel.nodeChanged( lastSelectedNode );
                }
                updateSelection( selectionPath );
                if( selectionPath != null ) {
                    // Scrolls so the selected row sits at the top, for example row 4 with a row
                    // height of 20 gives a vertical offset of 80 px.
                    int row = tree.getRowForPath( selectionPath );
                    int extent = row * tree.getRowHeight();
                    setVerticalScroll( new Extent( extent, Extent.PX ) );
                }
            }
        } );
    }

    /**
     * Maps a tree selection to the controller's current folder: a null path or a non-folder node,
     * such as the plain root used when no repository is active, sets null, and a FolderTreeNode
     * sets its Folder. The red highlight is cleared first.
     */
    private void updateSelection( TreePath selectionPath ) {
        cellRenderer.setSelectedItem( null );
        if( lastSelectedNode != null ) {
            treeModel.nodeChanged( lastSelectedNode );
        }
        if( selectionPath == null ) {
            if( controller != null ) {
                controller.setRepository( null );
            }
            return;
        }
        Object lastPathComponent = selectionPath.getLastPathComponent();
        if( lastPathComponent instanceof FolderTreeNode ) {
            final FolderTreeNode node = (FolderTreeNode)lastPathComponent;
            if( controller != null ) {
                controller.setRepository( node.getRepository() );
            }
        } else {
            if( controller != null ) {
                controller.setRepository( null );
            }
        }
    }

    @Override
    public void onRepositorySet( Folder repository ) {
        cellRenderer.setSelectedItem( null );
        if( lastSelectedNode != null ) {
            treeModel.nodeChanged( lastSelectedNode );
        }
        if( getSelectedRepository() == repository ) {
            return; // the folder is already selected
        }
        FolderTreeNode node = findNode( (DefaultMutableTreeNode)tree.getModel().getRoot(), repository );
        if( node != null ) {
            tree.setSelectionPath( new TreePath( node.getPath() ) );
        }
    }

    @Override
    public void onHandleSet( Resource2 selectedEntry ) {
        // tree does not handle selected resources so nothing to do here
    }

    @Override
    public void onRepositoryChanged( Folder repository ) {
        // The selection is read before the refresh, because the refresh may remove the selected
        // node from the tree.
        TreePath selectionPath = tree.getSelectionModel().getSelectionPath();
        FolderTreeNode node = findNode( (DefaultMutableTreeNode)tree.getModel().getRoot(), repository );
        if( node != null ) {
            // Passing the model and tree makes the node report each insert and removal to the
            // model while it merges the reloaded subfolders.
            node.refresh( (DefaultTreeModel)tree.getModel(), tree );
            tree.validate();
            FolderTreeNode selected = null;
            if( selectionPath != null ) {
                Object lastPathComponent = selectionPath.getLastPathComponent();
                if( lastPathComponent instanceof FolderTreeNode ) {
                    FolderTreeNode selectedNode = (FolderTreeNode)lastPathComponent;
                    // The previously selected folder is looked up again in the refreshed tree; if
                    // it no longer appears, for example because the change deleted it, the
                    // selection is cleared.
                    selected = findNode( (DefaultMutableTreeNode)tree.getModel().getRoot(), selectedNode.getRepository() );
                }
            }
            if( selected == null ) {
                tree.getSelectionModel().clearSelection();
            }
        }
    }

    @Override
    public void onRepositoryAction( Folder repository, Object actionItem ) {
        // The refresh comes first so that a folder the action just created already has a node for
        // the lookup below.
        onRepositoryChanged( repository );
        if( actionItem instanceof Folder ) {
            Folder actionRepository = (Folder)actionItem;
            final FolderTreeNode node = findNode( (DefaultMutableTreeNode)treeModel.getRoot(), actionRepository );
            if( node != null ) {
                // With a current folder, the action target is simply selected. With none, the
                // target is revealed and highlighted in red without changing the selection.
                if( repository != null ) {
                    tree.setSelectionPath( new TreePath( node.getPath() ) );
                } else {
                    TreeNode[] path = node.getPath();
                    if( path != null ) {
                        TreePath path2 = null;
                        // Builds and expands each prefix of the node's path in turn, for example
                        // root, then root/a, then root/a/b, so that every ancestor is open before
                        // the target.
                        for( int i = 0; i < path.length; i++ ) {
                            if( path2 == null ) {
                                path2 = new TreePath( path[i] );
                            } else {
                                path2 = new TreePath( path2, path[i] );
                            }
                            tree.expandPath( path2 );
                        }
                    }
                    cellRenderer.setSelectedItem( actionRepository );
                    // The old highlighted node is repainted first, then the new one, and only then
                    // is it remembered as lastSelectedNode.
                    if( lastSelectedNode != null ) {
                        treeModel.nodeChanged( lastSelectedNode );
                    }
                    treeModel.nodeChanged( node );
                    lastSelectedNode = node;
                }
            }
        } else {
            // Any action item that is not a Folder clears the red highlight.
            if( cellRenderer != null ) {
                cellRenderer.setSelectedItem( null );
            }
            if( lastSelectedNode != null ) {
                treeModel.nodeChanged( lastSelectedNode );
            }
        }
    }

    @Override
    public void onItemsChanged( List<RepositoryEntry> repositoryEntries ) {
        // tree does not handle list of resources so nothing to do here
    }

    @Override
    public void onRefresh() {
        // Sets the controller's folder again to the current selection, or to null when nothing or
        // the plain root is selected.
        controller.setRepository( getSelectedRepository() );
    }

    /**
     * Depth-first, pre-order search that returns the first FolderTreeNode for which
     * repository.moveTo with that node's folder returns true. A null repository returns null at
     * once. Nodes that are not FolderTreeNodes, such as the placeholder root, are not matched, but
     * their children are still searched.
     */
    private FolderTreeNode findNode( DefaultMutableTreeNode node, Folder repository ) {
        if( repository == null ) {
            return null;
        }
        if( node instanceof FolderTreeNode ) {
            FolderTreeNode folderNode = (FolderTreeNode)node;
            if( repository.moveTo( folderNode.getRepository() ) ) {
                return (FolderTreeNode)node;
            }
        }
        if( !node.isLeaf() ) {
            for( int i = 0; i < node.getChildCount(); i++ ) {
                TreeNode childAt = node.getChildAt( i );
                if( childAt instanceof DefaultMutableTreeNode ) {
                    FolderTreeNode found = findNode( (DefaultMutableTreeNode)childAt, repository );
                    if( found != null ) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    private void buildView( boolean detached ) {
        tree = new Tree();
        tree.setTreeIcons( new FolderTreeIcons() );
        tree.setPartialUpdateSupport( true );
        tree.setScrollIntoViewUsed( false );
        tree.getSelectionModel().setSelectionMode( 1 ); // single selection

        // Only in detached mode is the tree placed in this pane: a 34 px toolbar comes first, then
        // a content area with a 30 px "directories" header button above the tree. Otherwise the
        // tree is created but not added here.
        if( detached ) {
            final SplitPane picker = new SplitPane( 5, new Extent( 34, Extent.PX ) );
            add( picker );
            DirectoryToolbar toolBar = new DirectoryToolbar( controller, messages );
            picker.add( toolBar );

            final ContentPane content = new ContentPane();
            content.setStyleName( "template.spacing" );
            picker.add( content );

            SplitPane directorySplitPane = new SplitPane( 5, new Extent( 30, Extent.PX ) );
            Button button = new Button( messages.getMsg( "gui.label.directories" ) );
            button.setAlignment( Alignment.ALIGN_CENTER );
            directorySplitPane.add( button );
            content.add( directorySplitPane );
            ContentPane contentPaneTree = new ContentPane();
            directorySplitPane.add( contentPaneTree );
            contentPaneTree.add( tree );
        }
        final DefaultMutableTreeNode rootNode;
        final RepositoryManager manager = RepositoryManager.getInstance();
        Repository repository = manager.getActive();
        // Without an active repository the root is a plain node with a text label, so selecting it
        // gives the controller a null folder.
        if( repository != null ) {
            rootNode = new FolderTreeNode( repository.getRootFolder() );

        } else {
            rootNode = new DefaultMutableTreeNode( "no repository" );
        }
        treeModel = new DefaultTreeModel( rootNode );
        tree.setModel( treeModel );
        cellRenderer = new RepositoryTreeCellRenderer();
        cellRenderer.setSelectedBackground( ApplicationStyleSheet.PrimaryColor );
        tree.setCellRenderer( cellRenderer );

        // The root is selected at the start and pushed to the controller explicitly, because the
        // selection listener is only attached after buildView returns.
        TreePath path = new TreePath( ((DefaultMutableTreeNode)treeModel.getRoot()).getPath() );
        tree.getSelectionModel().setSelectionPath( path );
        updateSelection( path );
    }

    /**
     * Returns the selected {@link Folder}.
     *
     * @return Folder
     */
    public Folder getSelectedRepository() {
        // Returns null when nothing is selected or when the selected node does not carry a Folder.
        TreePath selectionPath = tree.getSelectionPath();
        if( selectionPath != null ) {
            Object lastPathComponent = selectionPath.getLastPathComponent();
            if( lastPathComponent instanceof FolderTreeNode ) {
                return ((FolderTreeNode)lastPathComponent).getRepository();
            }
        }
        return null;
    }

    /**
     * Returns the {@link Tree} component.
     *
     * @return {@link Tree}
     */
    public Tree getTree() {
        return tree;
    }

    /**
     * Every node stands for a folder, including empty ones that are tree leaves, so leaves are
     * drawn with the folder icon.
     */
    private static class FolderTreeIcons extends DefaultTreeIcons {

        private static final long serialVersionUID = 1L;

        @Override
        public ImageReference getIcon( String name ) {
            if( "leaf".equals( name ) ) {
                return super.getIcon( "folder" ); // use the folder icon for leaves
            }
            return super.getIcon( name );
        }

    }

    /**
     * @param i the level to expand to
     * @see Tree#expandPath(TreePath)
     */
    public void expandToLevel( int i ) {
        // Expands every folder node from the root (level 0) down to level i, for example i = 1
        // expands the root and its direct children. A negative i collects no nodes and expands
        // nothing.
        List<FolderTreeNode> nodes = findNodesToLevel( (DefaultMutableTreeNode)treeModel.getRoot(), i );
        for( FolderTreeNode folderTreeNode : nodes ) {
            tree.expandPath( new TreePath( folderTreeNode.getPath() ) );
        }
    }

    /**
     * Adds this node when its level is at most the target, and descends only while its level is
     * below the target, so nodes at the target level are added but not searched further. Calling
     * getChildCount on a FolderTreeNode loads its subfolders on first use, so this walk loads
     * folders down to that depth.
     */
    private List<FolderTreeNode> findNodesToLevel( DefaultMutableTreeNode defaultMutableTreeNode, int level ) {
        List<FolderTreeNode> list = new ArrayList<FolderTreeNode>();
        if( defaultMutableTreeNode instanceof FolderTreeNode ) {
            FolderTreeNode n = (FolderTreeNode)defaultMutableTreeNode;
            if( n.getLevel() <= level ) {
                list.add( n );
            }
        }
        if( defaultMutableTreeNode.getLevel() < level && !defaultMutableTreeNode.isLeaf() ) {
            for( int i = 0; i < defaultMutableTreeNode.getChildCount(); i++ ) {
                TreeNode childAt = defaultMutableTreeNode.getChildAt( i );
                if( childAt instanceof DefaultMutableTreeNode ) {
                    list.addAll( findNodesToLevel( (DefaultMutableTreeNode)childAt, level ) );
                }
            }
        }
        return list;
    }
}
