/*
 * Shows the repository's folders as a single-selection JTree whose root is the connector's root
 * folder, and keeps it in step with a FileChooser. In editable mode the panel registers itself
 * with the chooser and adds a toolbar and a right-click popup of folder actions. Each tree
 * selection is then written to the chooser's current folder, and chooser events flow back through
 * selectFolder, refreshFolder and onFolderChanged. In read-only mode only the connector is kept
 * and the chooser reference is dropped, so the guarded chooser calls below are skipped. The
 * renderer's highlighted folder and lastRefreshedNode are shared state that each selection or
 * folder change resets and repaints.
 */
package com.inet.report.repository.filechooser.directorytree;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.davclient.WebDavConnector;
import com.inet.report.repository.filechooser.FileChooser;
import com.inet.report.repository.filechooser.FileChooserListener;
import com.inet.report.repository.filechooser.FolderListener;
import com.inet.report.repository.filechooser.SelectionListener;
import com.inet.report.repository.filechooser.actions.DeleteFolderAction;
import com.inet.report.repository.filechooser.actions.NewFolderAction;
import com.inet.report.repository.filechooser.actions.RefreshAction;
import com.inet.report.repository.filechooser.actions.RenameFolderAction;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.repository.filechooser.search.SearchLocation;
import com.inet.report.repository.filechooser.toolbar.ChooserToolBar;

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
 * This panel will show a directory tree.
 */
public class DirectoryTreePanel extends JPanel implements FileChooserListener, SelectionListener, FolderListener {

    private JTree tree;

    private DefaultTreeModel treeModel;

    private FileChooser fileChooser;

    private FolderTreeCellRenderer cellRenderer;

    /**
     * Node last drawn highlighted, kept so it can be repainted when the highlight is cleared,
     * since the renderer only changes a node's colour when that node is redrawn.
     */
    private FolderTreeNode lastRefreshedNode;

    private NewFolderAction newFolderAction;
    private RenameFolderAction renameFolderAction;
    private RefreshAction refreshAction;
    private JPopupMenu popup;
    private JMenuItem popupTitleItem;
    private DeleteFolderAction deleteFolderAction;
    /**
     * Used only in read-only mode, where it replaces the chooser as the source of the root folder.
     */
    private WebDavConnector connector;

    /**
     * Decides whether the mouse listener, toolbar and popup exist; updateMenuState does nothing
     * when false.
     */
    private final boolean editable;

    /**
     * creates a visual component for a tree view
     * 
     * @param fileChooser
     * 
     */
    public DirectoryTreePanel(FileChooser fileChooser, boolean isEditable) {
        this.fileChooser = fileChooser;
        editable = isEditable;
        // Only an editable panel with a chooser subscribes to the chooser's events.
        if (isEditable && fileChooser != null) {
            fileChooser.addFolderEventListener(this);
            fileChooser.addFolderListener(this);
            fileChooser.addResourceListener(this);
        }
        if (!isEditable) {
            connector = fileChooser.getConnector();
            // From here the field is null in read-only mode, which turns off every chooser update
            // guarded by a null check, including writing the tree selection back.
            this.fileChooser = null;
        }
        // Lets the chooser's handler reach this panel; skipped in read-only mode because the field
        // was cleared just above.
        if (this.fileChooser != null && this.fileChooser.getChooserHandler() != null) {
            fileChooser.getChooserHandler().setDirectoryTree(this);
        }
        // Components are built before listeners are added, so the initial selection made in
        // createComponents does not fire the selection listener; createComponents calls
        // updateSelection itself for that reason.
        createComponents(isEditable);
        registerListeners();
    }

    private void registerListeners() {
        this.tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                TreePath path = DirectoryTreePanel.this.tree.getSelectionPath();
                // While the chooser shows a search result, it is told to refresh before the newly
                // selected folder is set.
                if (fileChooser != null && DirectoryTreePanel.this.fileChooser.getCurrentFolder() instanceof SearchLocation) {
                    DirectoryTreePanel.this.fileChooser.notifyRefresh();
                }
                cellRenderer.setHighlightedFolder(null);
                if (lastRefreshedNode != null) {
                    treeModel.nodeChanged(lastRefreshedNode);
                }
                updateSelection(path);
            }
        });

        if (editable) {
	        this.tree.addMouseListener(new MouseAdapter() {
	            public void mousePressed(MouseEvent event) {
	                Point p = event.getPoint();
	                // A right-button press first selects the node under the pointer; through the
	                // selection listener this makes it the chooser's current folder, which
	                // updateMenuState then reads for the popup title and enabled actions. A press
	                // outside any node leaves the selection unchanged.
	                if (event.getButton() == MouseEvent.BUTTON3) {
	                    TreePath path = DirectoryTreePanel.this.tree.getPathForLocation(p.x, p.y);
	                    if (path != null) {
	                        DirectoryTreePanel.this.tree.setSelectionPath(path);
	                    }
	                }
	                // Both press and release are checked because which of them is the popup
	                // trigger depends on the platform.
	                if (event.isPopupTrigger()) {
                        updateMenuState();
	                    popup.show(event.getComponent(), p.x, p.y);
	                }
	            };
	            public void mouseReleased(MouseEvent event) {
	                Point p = event.getPoint();
	                if (event.isPopupTrigger()) {
                        updateMenuState();
	                    popup.show(event.getComponent(), p.x, p.y);
	                }
	            };
	        });
        }
    }

    /**
     * Mirrors a tree path into the chooser: a null path or a node that is not a FolderTreeNode,
     * such as the "no repository" placeholder, sets the current folder to null, while a folder
     * node sets its folder.
     */
    private void updateSelection(TreePath path) {
        cellRenderer.setHighlightedFolder(null);
        if (lastRefreshedNode != null) {
            treeModel.nodeChanged(lastRefreshedNode);
        }
        if (path == null) {
            if (fileChooser != null) {
                fileChooser.setCurrentFolder((DavFolder)null);
            }
            return;
        }
        Object node = path.getLastPathComponent();
        if (node instanceof FolderTreeNode) {
            FolderTreeNode fnode = (FolderTreeNode)node;
            if (fileChooser != null) {
                fileChooser.setCurrentFolder(fnode.getFolder());
            }
        } else {
            if (fileChooser != null) {
                fileChooser.setCurrentFolder((DavFolder)null);
            }
        }
    }
    
    /**
     * Overwritten from {@link SelectionListener#selectFolder(DavFolder)}
     */
    public void selectFolder(DavFolder folder) {
        cellRenderer.setHighlightedFolder(null);
        if (lastRefreshedNode != null) {
            treeModel.nodeChanged(lastRefreshedNode);
        }
        // The check is by identity; an equal but different DavFolder object still goes through the
        // search and reselection below.
        if (getSelectedFolder() == folder) {
            return; // already selected
        }
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)tree.getModel().getRoot();
        FolderTreeNode nodeToSelect = findNode(treeNode, folder);
        // If the folder is not in the tree, the current selection is kept.
        if (nodeToSelect != null) {
            tree.setSelectionPath(new TreePath(nodeToSelect.getPath()));
        }
    }
    
    /**
     * Overwritten from {@link FileChooserListener#onResourcesChanged(DavResource[])}
     */
    public void onResourcesChanged(DavResource... resources) {
        //no  operation
    }

    /**
     * @see FolderListener#refreshFolder(DavFolder)
     */
    public void refreshFolder(DavFolder folder) {
        // The selection is captured before the refresh so it can be restored afterwards.
        TreePath path = this.tree.getSelectionModel().getSelectionPath();
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)tree.getModel().getRoot();
        FolderTreeNode folderNode = findNode(treeNode, folder);
        if (folderNode != null) {
            // Rebuilds the children of the refreshed folder's node; nothing happens when the
            // folder is null or not in the tree.
            folderNode.refreshChildren((DefaultTreeModel)tree.getModel(), tree);
            this.tree.validate();
            
            FolderTreeNode selectedFancyNode = null;
            if (path != null) {
                Object selectedTreeNode = path.getLastPathComponent();
                if (selectedTreeNode instanceof FolderTreeNode) {
                    FolderTreeNode selectedNode = (FolderTreeNode)selectedTreeNode;
                    // The previously selected folder is looked up again from the root by equals
                    // instead of reusing the old path, so the restored selection refers to a node
                    // found in the tree after the refresh.
                    treeNode = (DefaultMutableTreeNode)tree.getModel().getRoot();
                    selectedFancyNode = findNode(treeNode, selectedNode.getFolder());
                }
            }
            if (selectedFancyNode == null) {
                // If the selected folder is no longer found, clearing the selection fires the
                // selection listener, which sets the chooser's current folder to null.
                tree.getSelectionModel().clearSelection();
            } else {
                tree.setSelectionPath(new TreePath(selectedFancyNode.getPath()));
            }
        }
    }

    /**
     * @see FolderListener#onFolderChanged(DavFolder, Object)
     */
    public void onFolderChanged(DavFolder folder, Object event) {
        // Refresh first so the folder to select can be found among the freshly loaded children.
        refreshFolder(folder);
        // A DavFolder event names a folder to show: with a non-null changed folder it is selected,
        // with a null changed folder it is only revealed and highlighted.
        if (event instanceof DavFolder) {
            DavFolder folderToSelect = (DavFolder)event;
            DefaultMutableTreeNode root = (DefaultMutableTreeNode)treeModel.getRoot();
            FolderTreeNode nodeToSelect = findNode(root, folderToSelect);
            if (nodeToSelect != null) {
                if (folder != null) {
                    tree.setSelectionPath(new TreePath(nodeToSelect.getPath()));
                } else {
                    TreeNode[] path = nodeToSelect.getPath();
                    if (path != null) {
                        TreePath treePath = null;
                        // Builds the path one level at a time and expands each prefix; for root,
                        // A, B it expands [root], [root, A] and [root, A, B].
                        for (int i = 0; i < path.length; i++) {
                            if (treePath == null) {
                                treePath = new TreePath(path[i]);
                            } else {
                                treePath = treePath.pathByAddingChild(path[i]);
                            }
                            tree.expandPath(treePath);
                        }
                    }
                    // Highlighting instead of selecting leaves the chooser's current folder
                    // unchanged; the node is repainted so the colour shows, and remembered so the
                    // next reset can repaint it.
                    cellRenderer.setHighlightedFolder(folderToSelect);
                    if (lastRefreshedNode != null) {
                        treeModel.nodeChanged(lastRefreshedNode);
                    }
                    treeModel.nodeChanged(nodeToSelect);
                    lastRefreshedNode = nodeToSelect;
                }
            }
        } else {
            // Any other event only clears the highlight.
            cellRenderer.setHighlightedFolder(null);
            if (lastRefreshedNode != null) {
                treeModel.nodeChanged(lastRefreshedNode);
            }
        }
    }
    
    /**
     * Returns the first node in pre-order whose folder equals davFolder, or null for a null folder
     * or no match; children that are not DefaultMutableTreeNode are skipped.
     */
    private FolderTreeNode findNode(DefaultMutableTreeNode treeNode, DavFolder davFolder) {
        if (davFolder == null) {
            return null;
        }
        if (treeNode instanceof FolderTreeNode) {
            FolderTreeNode folderTreeNode = (FolderTreeNode)treeNode;
            DavFolder currentDavFolder = folderTreeNode.getFolder();
            if (davFolder.equals(currentDavFolder)) {
                return folderTreeNode;
            }
        }
        if (!treeNode.isLeaf()) {
            for (int i = 0; i < treeNode.getChildCount(); i++) {
                TreeNode node = treeNode.getChildAt(i);
                if (node instanceof DefaultMutableTreeNode) {
                    FolderTreeNode foundNode = findNode(((DefaultMutableTreeNode)node), davFolder);
                    if (foundNode != null) {
                        return foundNode;
                    }
                }
            }
        }
        return null;
    }

    /**
     * creates the visual components
     * 
     * @param isEditable
     */
    private void createComponents(boolean isEditable) {
        this.setLayout(new BorderLayout());
        // tree
        this.tree = new JTree();
        this.tree.setBorder(new EmptyBorder(5, 5, 5, 5));
        // Single selection keeps getSelectedFolder and updateSelection working with exactly one
        // path.
        this.tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        // add toolbar
        if (isEditable) {
	        ChooserToolBar toolBar = new ChooserToolBar(this.fileChooser);
            
	        this.add(toolBar, BorderLayout.NORTH); // add the main toolbar
        }
        // add the tree to the panel
        JPanel pnlScroll = new JPanel(new BorderLayout());
        pnlScroll.setBorder(new EmptyBorder(5, 0, 0, 0));
        JScrollPane scrollPane = new JScrollPane(this.tree);
        scrollPane.setPreferredSize(new Dimension(150, 300));
        pnlScroll.add(scrollPane, BorderLayout.CENTER);
        this.add(pnlScroll, BorderLayout.CENTER);

        // model
        DefaultMutableTreeNode root = null;
        // Without chooser and connector, or when the connector has no root folder, the root is a
        // plain "no repository" node that the renderer leaves unstyled and that maps to a null
        // current folder.
        if (this.fileChooser == null && this.connector == null) {
            root = new DefaultMutableTreeNode("no repository"); //$NON-NLS-1$
        } else if (this.fileChooser == null && this.connector != null) {
            DavFolder rootFolder = connector.getRootFolder();
            if (rootFolder == null) {
                root = new DefaultMutableTreeNode("no repository"); //$NON-NLS-1$
            } else {
                root = new FolderTreeNode(rootFolder);
            }
        } else {
            DavFolder rootFolder = this.fileChooser.getConnector().getRootFolder();
            if (rootFolder == null) {
                root = new DefaultMutableTreeNode("no repository"); //$NON-NLS-1$
            } else {
                root = new FolderTreeNode(rootFolder);
            }
        }
        this.treeModel = new DefaultTreeModel(root);
        this.tree.setModel(this.treeModel);

        // cell renderer
        this.cellRenderer = new FolderTreeCellRenderer();
        this.tree.setCellRenderer(this.cellRenderer);
        
        if (isEditable) {
            // actions for popup menu
            popup = new JPopupMenu();
            // The disabled first item acts as a title; updateMenuState fills it with the current
            // folder's name.
            popupTitleItem = new JMenuItem("");
            popupTitleItem.setEnabled(false);
            popup.add(popupTitleItem);
            popup.add(new JSeparator());
            
            this.newFolderAction = new NewFolderAction(this.fileChooser);
            this.newFolderAction.putValue(Action.NAME, Msg.getMsg("new.dir.dialog.head")); //$NON-NLS-1$
            popup.add(this.newFolderAction);
            this.renameFolderAction = new RenameFolderAction(this.fileChooser);
            this.renameFolderAction.putValue(Action.NAME, Msg.getMsg("rename.dir.dialog.head")); //$NON-NLS-1$
            popup.add(this.renameFolderAction);
            this.refreshAction = new RefreshAction(this.fileChooser);
            this.refreshAction.putValue(Action.NAME, Msg.getMsg("refresh.dir.tooltip")); //$NON-NLS-1$
            popup.add(this.refreshAction);
            this.deleteFolderAction = new DeleteFolderAction(this.fileChooser);
            this.deleteFolderAction.putValue(Action.NAME, Msg.getMsg("delete.dir.dialog.head")); //$NON-NLS-1$
            popup.add(this.deleteFolderAction);
        }

        // select the current folder, or the root node if it is not found
        DefaultMutableTreeNode startNode = root;
        // If the chooser's current folder is not in the tree, the root stays the start node.
        if (this.fileChooser != null && this.fileChooser.getCurrentFolder() != null) {
            DefaultMutableTreeNode currentNode = findNode(root, this.fileChooser.getCurrentFolder());
            if (currentNode != null) {
            	startNode = currentNode;
            }
        }
        TreePath startPath = new TreePath(startNode.getPath());
        this.tree.getSelectionModel().setSelectionPath(startPath);
        // Pushes the start selection into the chooser explicitly, since the selection listener is
        // not registered yet.
        updateSelection(startPath);
    }

    /**
     * gets the selected folder or null if no folder is selected
     * 
     * @return selected DavFolder, null if no folder node is selected
     */
    public DavFolder getSelectedFolder() {
        // return null if no selection
        TreePath path = this.tree.getSelectionPath();
        if (path == null) {
            return null;
        }
        Object node = path.getLastPathComponent();
        if (!(node instanceof FolderTreeNode)) { // return null if no folder node is selected
            return null;
        }
        return ((FolderTreeNode) node).getFolder();
    }

    /**
     * Expands each folder node from depth 0 through level, so their children become visible; level
     * 0 expands only the root and a negative level expands nothing.
     */
    public void expandToLevel(int level) {
        List<FolderTreeNode> nodes = collectNodes((DefaultMutableTreeNode)this.treeModel.getRoot(), level);
        for(FolderTreeNode node : nodes) {
            TreePath path = new TreePath(node.getPath());
            this.tree.expandPath(path);
        }
    }
    
    /**
     * Collects FolderTreeNodes no deeper than level, recursing only while the current node is
     * shallower; with level 1 it returns the root and its direct folder children without visiting
     * grandchildren.
     */
    private List<FolderTreeNode> collectNodes(DefaultMutableTreeNode rootnode, int level) {
        List<FolderTreeNode> ret = new ArrayList<FolderTreeNode>();
        if (rootnode instanceof FolderTreeNode) {
            FolderTreeNode fnode = (FolderTreeNode)rootnode;
            if (fnode.getLevel() <= level) {
                ret.add(fnode);
            }
        }
        if (rootnode.getLevel() < level && !rootnode.isLeaf()) {
            for(int i=0;i<rootnode.getChildCount();i++) {
                TreeNode node = rootnode.getChildAt(i);
                if (node instanceof DefaultMutableTreeNode) {
                    ret.addAll( collectNodes((DefaultMutableTreeNode)node, level));
                }
            }
        }
        return ret;
    }

    ///////////
    // ChooserListener methods
    ///////////
    
    /**
     * @see FileChooserListener#resourcesSelected(List)
     */
    public void resourcesSelected(List<DavResource> resouces) {
        // do nothing
    }

    /**
     * @see FileChooserListener#selectionCleared()
     */
    public void selectionCleared() {
        // Re-sends the tree's selected folder, or null, to the chooser as its current folder.
        this.fileChooser.setCurrentFolder(getSelectedFolder());
    }

    
    /**
     * Actions are enabled only when the panel itself is enabled and the chooser has a current
     * folder; creating needs an existing writable folder, renaming and deleting also exclude the
     * root, and refresh needs nothing more.
     */
    private void updateMenuState() {
        if (editable) {
            DavFolder f = this.fileChooser.getCurrentFolder(); 
            popupTitleItem.setText(f != null?f.getName():"");
            this.newFolderAction.setEnabled(isEnabled() && f != null && f.exists() && f.isWritable());
            this.renameFolderAction.setEnabled(isEnabled() && f != null && f.exists() && !f.equals(f.getRoot()) && f.isWritable());
            this.refreshAction.setEnabled(isEnabled() && f != null);
            this.deleteFolderAction.setEnabled(isEnabled() && f != null && f.exists() && !f.equals(f.getRoot()) && f.isWritable());
        }
    }

}
