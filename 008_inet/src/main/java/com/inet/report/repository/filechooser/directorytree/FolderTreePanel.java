/*
 * Shows the repository's folder hierarchy in a single-selection JTree, optionally with a
 * navigation toolbar and a right-click menu of folder actions. With showActions set, the panel
 * listens to its ChooserState: every tree selection becomes the owner's current folder, and owner
 * events refresh, select or mark nodes. Without it the owner is dropped after its connector is
 * taken, so the tree only browses and callers read getSelectedFolder. The model's root is a
 * DirectoryNode for the connector's root folder, or a plain text node when there is none. A folder
 * can be marked red through the renderer, and lastMarkedNode records which node must be repainted
 * when that mark changes.
 */
package com.inet.report.repository.filechooser.directorytree;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.davclient.WebDavConnector;
import com.inet.report.repository.filechooser.FileSelectionListener;
import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.FolderListener;
import com.inet.report.repository.filechooser.TagListener;
import com.inet.report.repository.filechooser.actions.DeleteFolderAction;
import com.inet.report.repository.filechooser.actions.NewFolderAction;
import com.inet.report.repository.filechooser.actions.RefreshAction;
import com.inet.report.repository.filechooser.actions.RenameAction;
import com.inet.report.repository.filechooser.i18n.Messages;
import com.inet.report.repository.filechooser.search.SearchFolder;
import com.inet.report.repository.filechooser.toolbar.NavigationToolBar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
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
 * The panel contains a repository Tree and a toolbar for navigation over directories.
 *
 */
public class FolderTreePanel extends JPanel implements FolderListener,FileSelectionListener,TagListener{
    private JTree tree;
    private DefaultTreeModel treeModel;
    //the chooser state this panel works with
    private ChooserState owner;
    //the renderer for nodes
    private FolderCellRenderer renderer;
    //the node currently marked by the renderer, it has to be
    //refreshed also when the mark is removed or moved to another node
    private DirectoryNode lastMarkedNode;

    private NewFolderAction newDirAction;
    private RenameAction renameAction;
    private RefreshAction refreshAction;
    private JPopupMenu contextMenu;
    private JMenuItem menuTitle;
    private DeleteFolderAction deleteAction;
    
    /**
     * Only set when actions are hidden; it supplies the root folder after owner has been cleared.
     */
    private WebDavConnector davConnector;
    
    private final boolean showActions;
    
    public FolderTreePanel(ChooserState owner, boolean showActions) {
        this.owner=owner;
        this.showActions=showActions;
        // Listeners are only registered in the full mode; without actions the panel reports
        // nothing to the owner.
        if(this.showActions && owner!=null){
            owner.addFolderSelectionListener(this);
            owner.addFolderListener(this);
            owner.addTagListener(this);
        }
        // Without actions the owner must not be null, since its connector is read before the
        // reference is cleared.
        if(!showActions){
            davConnector=owner.getConnector();
            this.owner=null;
        }
        if((this.owner!=null)&&(this.owner.getHistory()!=null)){
            this.owner.getHistory().addListener(this);
        }
        // initComponents runs before addListeners, so the initial selection made there reaches no
        // selection listener and is pushed to the owner by hand.
        initComponents(showActions);
        addListeners();
    }
    
    private void addListeners() {
        tree.addTreeSelectionListener(new TreeSelectionListener(){
            public void valueChanged(TreeSelectionEvent e) {
                TreePath pathTmp = tree.getSelectionPath();
                // When the owner's current folder is a SearchFolder, notifyClose is called on the
                // owner before the new selection is applied.
                if (owner!=null && owner.getCurrentFolder() instanceof SearchFolder){
                    owner.notifyClose();
                }
                renderer.setMarkedFolder(null);
                if(lastMarkedNode!=null){
                    treeModel.nodeChanged(lastMarkedNode);
                }
                updateSelection(pathTmp);
            }
        });
        if(showActions){
            tree.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    Point point = e.getPoint();
                    // A right-click first selects the row under the pointer, so the menu's actions
                    // apply to that folder.
                    if (e.getButton() == MouseEvent.BUTTON3) {
                        TreePath selectedPath = tree.getPathForLocation(point.x, point.y);
                        if (selectedPath != null) {
                            tree.setSelectionPath(selectedPath);
                        }
                    }
                    // The popup trigger is checked on both press and release because platforms
                    // report it on different events; action states are refreshed from the current
                    // folder before the menu shows.
                    if (e.isPopupTrigger()) {
                        updateActionStates();
                        contextMenu.show(e.getComponent(), point.x, point.y);
                    }
                }
                @Override
                public void mouseReleased(MouseEvent e) {
                    Point point = e.getPoint();
                    if (e.isPopupTrigger()) {
                        updateActionStates();
                        contextMenu.show(e.getComponent(), point.x, point.y);
                    }
                }

            });
        }
    }
    
    /**
     * Clears any red mark, then sets the owner's current folder to the path's folder, or to null
     * when nothing is selected or the last node is the placeholder root.
     */
    private void updateSelection(TreePath path) {
        renderer.setMarkedFolder(null);
        if (lastMarkedNode != null) {
            treeModel.nodeChanged(lastMarkedNode);
        }
        if (path == null) {
            if (owner != null) {
                owner.setCurrentFolder((DavFolder) null);
            }
            return;
        }
        Object node = path.getLastPathComponent();
        if (node instanceof DirectoryNode) {
            DirectoryNode dirNode = (DirectoryNode) node;
            if (owner != null) {
                owner.setCurrentFolder(dirNode.getFolder());
            }
            return;
        }
        if (owner != null) {
            owner.setCurrentFolder((DavFolder) null);
        }
    }

    /**
     * Clears the mark and, unless the folder is already selected, selects its node; the selection
     * listener then reports it to the owner.
     */
    public void folderChanged(DavFolder folder) {
        renderer.setMarkedFolder(null);
        if(lastMarkedNode!=null){
            treeModel.nodeChanged(lastMarkedNode);
        }
        // select folder only if it is no the selected folder
        if (getSelectedFolder() != folder) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getModel().getRoot();
            DirectoryNode dirNode = findNode(node, folder);
            if(dirNode!=null){
                tree.setSelectionPath(new TreePath(dirNode.getPath()));
            }
        }
    }

    public void onResourcesChanged(DavResource... newResources) {
    }

    /**
     * Re-syncs the opened folder's node with model events, then clears the selection if the
     * previously selected folder no longer has a node; a folder without a node changes nothing.
     */
    public void folderOpened(DavFolder folder) {
        TreePath old=tree.getSelectionModel().getSelectionPath();
        Object node=old!=null ? old.getLastPathComponent() : null;
        DirectoryNode dirNode=(node instanceof DirectoryNode) ? (DirectoryNode)node : null;
        DefaultMutableTreeNode newNode=findNode((DefaultMutableTreeNode)tree.getModel().getRoot(), folder);
        if(newNode!=null){
            DirectoryNode dirNewNode=(DirectoryNode)newNode;
            dirNewNode.refresh((DefaultTreeModel)tree.getModel(),tree);
            tree.validate();
            if(dirNode!=null){
                // The refresh may have removed the old node, so its folder is searched again from
                // the root.
                dirNode=findNode((DefaultMutableTreeNode)tree.getModel().getRoot(), dirNode.getFolder());
            }
            if(dirNode==null){
                tree.getSelectionModel().clearSelection();
            }
        }
    }

    /**
     * Refreshes the folder's node first, then handles the payload: with a folder the payload's
     * node is selected, with a null folder it is revealed and marked red without changing the
     * selection, and any other payload only clears the mark.
     */
    public void folderAction(DavFolder folder, Object payload) {
        folderOpened(folder);
        if(payload instanceof DavFolder){
            DavFolder pFolder=(DavFolder)payload;
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) treeModel.getRoot();
            DirectoryNode dirNode = findNode(node, pFolder);
            if(dirNode!=null){
                if(folder!=null){
                    tree.setSelectionPath(new TreePath(dirNode.getPath()));
                }else{
                    TreeNode[] nodes=dirNode.getPath();
                    if(nodes!=null){
                        TreePath treePath=null;
                        // Expands each prefix of the root-to-node path in turn, from the root
                        // down, so the marked node becomes visible.
                        for (int i = 0; i < nodes.length; i++) {
                            TreeNode treeNode = nodes[i];
                            if(treePath==null){
                                treePath=new TreePath(treeNode);
                            }else{
                                treePath=treePath.pathByAddingChild(treeNode);
                            }
                            tree.expandPath(treePath);
                        }
                    }
                    // The previously marked node is repainted to drop its red text, then the new
                    // one to show it.
                    renderer.setMarkedFolder(pFolder);
                    if(lastMarkedNode!=null){
                        treeModel.nodeChanged(lastMarkedNode);
                    }
                    treeModel.nodeChanged(dirNode);
                    lastMarkedNode=dirNode;
                }
            }
        }else{
            renderer.setMarkedFolder(null);
            if(lastMarkedNode!=null){
                treeModel.nodeChanged(lastMarkedNode);
            }
        }
    }

    /**
     * Searches depth-first in pre-order for the node whose folder equals the given one, returning
     * null for a null folder or no match. isLeaf and getChildCount on a DirectoryNode load its
     * subfolders on first use, so the search loads every folder it walks through until it finds a
     * match.
     */
    private DirectoryNode findNode(DefaultMutableTreeNode node, DavFolder folder){
        if(folder==null){
            return null;
        }
        if(node instanceof DirectoryNode){
            DirectoryNode dirNode=(DirectoryNode)node;
            if(folder.equals(dirNode.getFolder())){
                return dirNode;
            }
        }
        if(!(node.isLeaf())){
        DirectoryNode ret=null;
            for (int i = 0; i < node.getChildCount(); i++) {
                TreeNode chNd=node.getChildAt(i);
                if(chNd instanceof DefaultMutableTreeNode){
                    ret=findNode((DefaultMutableTreeNode)chNd, folder);
                    if(ret!=null){
                        return ret;
                    }
                }
            }
        }
        return null;
    }

    private void initComponents(boolean showActions) {
        setLayout(new BorderLayout());
        tree = new JTree();
        tree.setBorder(new EmptyBorder(5, 5, 5, 5));
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        if(showActions){
            add(new NavigationToolBar(owner), BorderLayout.NORTH);
        }
        JPanel panTree=new JPanel(new BorderLayout());
        panTree.setBorder(new EmptyBorder(5,0,0,0));
        JScrollPane scrollPane = new JScrollPane(tree);
        scrollPane.setPreferredSize(new Dimension(150, 300));
        panTree.add(scrollPane, BorderLayout.CENTER);
        add(panTree, BorderLayout.CENTER);

        // The root comes from the connector's root folder in browse-only mode and from the owner
        // connector's root folder otherwise; a placeholder text node stands in when there is
        // neither an owner nor a connector, or no root folder.
        DefaultMutableTreeNode root=null;
        if(owner==null && davConnector==null){
            root = new DefaultMutableTreeNode("no repository");
        }else if(owner==null && davConnector!=null){
            DavFolder folder=davConnector.getRootFolder();
            if (folder == null) {
                root = new DefaultMutableTreeNode("no repository");
            }else{
                root = new DirectoryNode(folder);
            }
        }else{
            DavFolder folder=owner.getConnector().getRootFolder();
            if (folder == null) {
                root = new DefaultMutableTreeNode("no repository");
            }else{
                root = new DirectoryNode(folder);
            }
        }
        treeModel = new DefaultTreeModel(root);
        tree.setModel(treeModel);
        renderer=new FolderCellRenderer();
        tree.setCellRenderer(renderer);
        
        if(showActions){
            contextMenu = new JPopupMenu();
            // A disabled first item serves as the menu title; updateActionStates fills it with the
            // current folder's name.
            menuTitle = new JMenuItem("");
            menuTitle.setEnabled(false);
            contextMenu.add(menuTitle);
            contextMenu.add(new JSeparator());
            newDirAction = new NewFolderAction((owner));
            newDirAction.putValue(Action.NAME, Messages.getText("new.dir.dialog.head"));
            contextMenu.add(newDirAction);
            renameAction = new RenameAction((owner));
            renameAction.putValue(Action.NAME, Messages.getText("rename.dir.dialog.head"));
            contextMenu.add(renameAction);
            
            refreshAction=new RefreshAction((owner));
            refreshAction.putValue(Action.NAME, Messages.getText("refresh.dir.tooltip"));
            contextMenu.add(refreshAction);
            deleteAction=new DeleteFolderAction(owner);
            deleteAction.putValue(Action.NAME,Messages.getText("delete.dir.dialog.head"));
            contextMenu.add(deleteAction);
        }
        root=(DefaultMutableTreeNode)treeModel.getRoot();
        
        // The initial selection is the owner's current folder when its node can be found,
        // otherwise the root; findNode may load folders on the way.
        if(owner!=null&&owner.getCurrentFolder()!=null){
            DefaultMutableTreeNode tmpNode = findNode(root, owner.getCurrentFolder());
            if(tmpNode!=null){
                root=tmpNode;
            }
        }
        
        TreePath path = new TreePath(root.getPath());
        tree.getSelectionModel().setSelectionPath(path);
        // Called directly because the selection listener is only added later, in addListeners.
        updateSelection(path);
    }
    
    public DavFolder getSelectedFolder() {
        TreePath path = tree.getSelectionPath();
        if (path != null) {
            Object node = path.getLastPathComponent();
            if (node instanceof DirectoryNode) {
                return ((DirectoryNode) node).getFolder();
            }
        }
        return null; //no node or node is no DirectoryNode
    }
    
    /**
     * Expands every DirectoryNode at the given depth or above, with the root at 0; for example,
     * level 1 expands the root and each of its subfolders, so folders two levels below the root
     * become visible.
     */
    public void expandToLevel(int level){
        List list=collectNodesUpTo((DefaultMutableTreeNode)treeModel.getRoot(), level);
        for (Iterator it = list.iterator(); it.hasNext();) {
            DirectoryNode tmpNode = (DirectoryNode) it.next();
            tree.expandPath(new TreePath(tmpNode.getPath()));
        }
    }
    
    /**
     * Collects DirectoryNodes in pre-order down to the given depth without descending below it or
     * into leaves. The isLeaf check is only reached for nodes above that depth, so only those have
     * their subfolders loaded here.
     */
    private List collectNodesUpTo(DefaultMutableTreeNode node, int level){
        List ret=new ArrayList();
        if(node instanceof DirectoryNode){
            DirectoryNode dirNode = (DirectoryNode)node;
            if(dirNode.getLevel()<=level){
                ret.add(dirNode);
            }
        }
        if(node.getLevel()>=level || node.isLeaf()){
            return ret;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            Object chNd = node.getChildAt(i);
            if(chNd instanceof DefaultMutableTreeNode){
                ret.addAll(collectNodesUpTo((DefaultMutableTreeNode)chNd, level));
            }
        }
        return ret;
    }

    public void tagsChanged(List tags) {
    }

    /**
     * Writes the tree's selection back to the owner as its current folder, or null when nothing is
     * selected.
     */
    public void onClose() {
        owner.setCurrentFolder(getSelectedFolder());
    }
    
    /**
     * Enables each context-menu action from the owner's current folder, which the selection
     * listener keeps in step with the tree. New folder needs an existing writable folder, rename
     * and delete also refuse the root folder, and refresh needs only a folder; all of them require
     * the panel to be enabled.
     */
    private void updateActionStates(){
        if(showActions){
            DavFolder currentFolder=owner.getCurrentFolder();
            menuTitle.setText((currentFolder!=null) ? currentFolder.getName() : "");
            newDirAction.setEnabled(this.isEnabled() && currentFolder!=null && currentFolder.exists() && currentFolder.isWritable());
            renameAction.setEnabled(this.isEnabled() && currentFolder!=null && currentFolder.exists() && !currentFolder.equals(currentFolder.getRoot()) && currentFolder.isWritable());
            refreshAction.setEnabled(this.isEnabled() && currentFolder!=null);
            deleteAction.setEnabled(this.isEnabled() && currentFolder!=null && currentFolder.exists() && !currentFolder.equals(currentFolder.getRoot()) && currentFolder.isWritable()); 
        }
    }
}
