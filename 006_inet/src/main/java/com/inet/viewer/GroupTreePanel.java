package com.inet.viewer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import com.inet.viewer.archive.ArchiveRenderData;
import com.inet.viewer.i18n.MessageBundle;

/**
 * This panel represents the TOC data as a JTree object.
 */
public class GroupTreePanel extends JPanel implements NavigationKeys, TreeSelectionListener {
    /**
     * Reference to the data object
     */
    private RenderData reportData;

    /**
     * The top level view object. This is needed for update callbacks and the drilldown functionality
     */
    private final SwingNavigationView navigationView;

    /**
     * The tree control
     */
    private JTree tree;

    /**
     * The load controller for this panel.
     */
    private GroupTreeLoader treeController;

    /**
     * Resize the panel to the given size at its next show
     */
    private Dimension pendingSize;

    /**
     * The selected navigation node of the tree.
     */
    private NavigationEvent selectedNode = null;

    /**
     * Set to <code>true</code> if the next selection should be ignore. Selection is ignored when the selection is
     * changed programmatically. This will generate additional ValueChanged events of the tree, but there is no benefit
     * of them and the code get messy if these are not ignored.
     */
    private boolean ignoreSelection = false;

    /**
     * The selected row of the tree
     */
    private int selectedRow = -1;

    /**
     * Whether drilldown is allowed
     */
    private boolean drillDownEnabled;


    /**
     * The ImageIcon for the root node.
     */
    public final static ImageIcon rootIcon = ViewerUtils.getImageIcon("rootnode.gif");

    /**
     * The ImageIcon for the drilldown operation.
     */
    public final static ImageIcon magnifierIcon = ViewerUtils.getImageIcon("groupnode_magnifier.gif");

    /**
     * The ImageIcon for expanded group nodes.
     */
    public final static ImageIcon expandedGroupIcon = ViewerUtils.getImageIcon("groupnodeexp.gif");

    /**
     * The ImageIcon for ordinary group nodes.
     */
    public final static ImageIcon groupIcon = ViewerUtils.getImageIcon("groupnode.gif");


    /**
     * Create a new group tree panel object.
     *
     * @param navigationView the top level view
     * @param pendingSize    the final size of the panel; pass null for the default size calculation
     * @param allowDrillDown if true drilldown is allowed
     */
    GroupTreePanel(SwingNavigationView navigationView, Dimension pendingSize, boolean allowDrillDown) {
        // A one-row grid lets the single scroll pane fill the whole panel.
        super(new GridLayout(1, 0));
        this.navigationView = navigationView;
        this.pendingSize = pendingSize;
        this.drillDownEnabled = allowDrillDown;
    }

    @Override
    public void init(final RenderData newData) {
        this.reportData = newData;
        // handle group tree loading
        treeController = new GroupTreeLoader(navigationView.getReportView(), this);
        treeController.startLoading(false);
    }

    @Override
    public void reload() {
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.viewer.NavigationKeys#showNodes(com.inet.viewer.NavigationEvent[], boolean)
     */
    @Override
    public void showNodes(final NavigationEvent[] nodes, final boolean clear) {
        // Swing components must be touched on the event dispatch thread, so the tree is rebuilt
        // there whichever thread delivers the nodes.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // Without clear the earlier scroll pane stays, and the new one is added as another
                // column of the one-row grid.
                if (clear) {
                    removeAll();
                }

                DefaultMutableTreeNode root = new DefaultMutableTreeNode();
                buildTree(root, nodes);
                tree = createTree(root);
                tree.setRootVisible(false);
                tree.setShowsRootHandles(true);
                // Any key press first restores the remembered selection, or row 0 while none is
                // remembered (-1), so keyboard navigation starts from a selected row.
                tree.addKeyListener(new KeyAdapter() {

                    /*
                     * (non-Javadoc)
                     *
                     * @see java.awt.event.KeyAdapter#keyPressed(java.awt.event.KeyEvent)
                     */
                    @Override
                    public void keyPressed(KeyEvent e) {
                        if (selectedRow < 0) {
                            tree.setSelectionRow(0);
                        } else {
                            tree.setSelectionRow(selectedRow);
                        }
                    }
                });
                tree.setOpaque(true);
                tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
                ToolTipManager.sharedInstance().registerComponent(tree);
                // valueChanged casts the tree's cell renderer to PropertyChangeListener, so the
                // patched renderer must implement that interface.
                TreeCellRenderer cellRenderer = (TreeCellRenderer)new ComponentUiPatcher(getClass().getClassLoader())
                    .patch(new com.inet.viewer.customui.ColoredTreeCellRenderer(), tree.getCellRenderer());
                tree.setCellRenderer(cellRenderer);
                // Needs the tree field assigned above, since the listeners are attached to it.
                setupListeners();

                JScrollPane scrollPane = new JScrollPane(tree);
                add(scrollPane);
                // The new tree has no selection yet, so the view's selected node is cleared to
                // match.
                notifySelection(null);
                invalidate();
                // The size passed to the constructor is applied once, at the first show. Later
                // rebuilds let the report view size the navigation.
                if (pendingSize != null) {
                    setPreferredSize(pendingSize);
                    setSize(pendingSize);
                    pendingSize = null;
                } else {
                    navigationView.getReportView().resizeNavigation();
                }
                navigationView.repaint();
            }

        });
    }

    protected JTree createTree(DefaultMutableTreeNode root) {
        return new JTree(root);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.viewer.NavigationKeys#showError(java.lang.Throwable)
     */
    @Override
    public void showError(Throwable th) {
        navigationView.showError(th);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.viewer.NavigationKeys#getReportData()
     */
    @Override
    public RenderData getReportData() {
        return reportData;
    }

    /**
     * Forwards the selected node to the navigation view.
     *
     * @param node node that should be forwarded or null if no node is selected
     */
    void notifySelection(NavigationEvent node) {
        navigationView.setSelectedNode(node);
    }

    /**
     * Drills down into the current selected navigation node.
     *
     * @param node the node to drill down into
     */
    void drillDown(NavigationEvent node) {
        // Nodes with a null or empty id are ignored, as is any call while the report view has no
        // viewer.
        if (navigationView.getReportView().getReportViewer() != null && node.id() != null && !node.id().isEmpty()) {
            navigationView.getReportView().getDrillDownController().drillDown(node, reportData);
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // private code
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * This method creates a JTree structure for the given node array.
     *
     * @param root The root TreeNode.
     * @param tree The navigation nodes
     */
    private void buildTree(DefaultMutableTreeNode root, NavigationEvent[] tree) {
        // Null or empty input leaves the root without title or children.
        if (tree == null || tree.length == 0) {
            return;
        }

        // The array is a flattened depth-first list: element 0 is the root, and getType of each
        // element is its depth. Example with types 0,1,2,2,1: the first 1 goes under the root,
        // both 2s go under it, and the last 1 climbs back to the root.
        DefaultMutableTreeNode actualNode = root;

        root.setUserObject(tree[0].getTitle());

        int actualLevel = tree[0].getType();

        for (int i = 1; i < tree.length; ++i) {
            NavigationEvent ne = tree[i];

            // Each node may be at most one level deeper than the one before it and never below
            // level 1. Any other order discards the whole tree.
            if (ne.getType() > actualLevel + 1 || ne.getType() < 1) {
                showError(new ViewerException(MessageBundle.getMsg("grouptree.wrong_node_order")));
                root.removeAllChildren();
                return;
            }

            DefaultMutableTreeNode node = new DefaultMutableTreeNode(ne);

            // A node at the same or a shallower level climbs one parent per level of difference,
            // then one more to reach the parent for its own level.
            if (ne.getType() <= actualLevel) {
                while (ne.getType() < actualLevel) {
                    actualNode = (DefaultMutableTreeNode)actualNode.getParent();
                    --actualLevel;
                }
                actualNode = (DefaultMutableTreeNode)actualNode.getParent();
            }

            // Climbing passes the root when a node is not deeper than the root, e.g. root and
            // first child both at level 1. Here the nodes added so far are kept.
            if (actualNode == null) {
                showError(new ViewerException(MessageBundle.getMsg("grouptree.parent_not_found")));
                return;
            }

            actualNode.add(node);
            // The new node becomes the attachment point for the next element.
            actualLevel = ne.getType();
            actualNode = node;
        }
    }

    /**
     * Sets mouse and menu listeners.
     */
    private void setupListeners() {
        // The mouse listener carries the popup, double-click drill-down and click-outside
        // deselection, so none of these exist when drill-down is disabled.
        if (drillDownEnabled) {
            final JPopupMenu popupMenu = new JPopupMenu();
            JMenuItem drillDown = new JMenuItem(MessageBundle.getMsg("grouptree.drilldown"));
            drillDown.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    drillDown(selectedNode);
                }
            });
            popupMenu.add(drillDown);
            TreePopupListener popupListener = new TreePopupListener(popupMenu);
            tree.addMouseListener(popupListener);
        }

        tree.addTreeSelectionListener(this);
    }


    /*
     * (non-Javadoc)
     *
     * @see javax.swing.event.TreeSelectionListener#valueChanged(javax.swing.event.TreeSelectionEvent)
     */
    @Override
    public void valueChanged(TreeSelectionEvent e) {
        // Set while mouseClicked clears the selection programmatically, so that clearing produces
        // no notification.
        if (ignoreSelection) {
            return;
        }
        DefaultMutableTreeNode selNode = (DefaultMutableTreeNode)e.getPath().getLastPathComponent();
        if (selNode.getUserObject() instanceof NavigationEvent) {
            // The deferred notification below reads this field when it runs, so a newer selection
            // made before then is the one that gets sent.
            selectedNode = (NavigationEvent)selNode.getUserObject();
            // notify later on the event thread
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    notifySelection(selectedNode);
                }
            });
            selectedRow = tree.getRowForPath(e.getPath());
        } else {
            // Only the root carries a String user object, the title set by buildTree. selectedNode
            // keeps its previous value here.
            if (selNode.getUserObject() instanceof String) {
                // send empty event if user object is a String
                notifySelection(NavigationEvent.EMPTY);
                selectedRow = -1;
            } else {
                // A node without a user object clears both the view's selection and the tree's.
                notifySelection(null);
                tree.setSelectionPath(null);
                selectedNode = null;
            }
        }

        // The renderer learns the selected row through an "index" property event. The old value is
        // always 0, and the new one is -1 after the root was selected.
        PropertyChangeListener pcl = (PropertyChangeListener)tree.getCellRenderer();
        pcl.propertyChange(new PropertyChangeEvent(tree, "index", new Integer(0), new Integer(
            selectedRow)));
        tree.invalidate();
        tree.repaint();
    }

    /**
     * A mouse adapter that adds a context menu to the tree.
     */
    class TreePopupListener extends MouseAdapter {
        /**
         * The popup menu to show if the context menu was selected over the tree
         */
        JPopupMenu popupMenu;

        /**
         * Store the popup menu
         *
         * @param popupMenu The popup menu to show if the context menu was selected over the tree
         */
        TreePopupListener(JPopupMenu popupMenu) {
            this.popupMenu = popupMenu;
        }


        @Override
        public void mouseClicked(MouseEvent me) {
            if (me.getButton() == MouseEvent.BUTTON1) {
                TreePath treePath = tree.getPathForLocation(me.getX(), me.getY());
                if (treePath != null) {
                    // Selecting an already selected path fires no selection event, so the
                    // selection is first cleared with notifications suppressed. A second click on
                    // the same node then still reaches valueChanged.
                    ignoreSelection = true;
                    tree.setSelectionPath(null);
                    ignoreSelection = false;
                    tree.setSelectionPath(treePath);
                    // this is only a save catch - the ID is checked in drillDown again
                    if (me.getClickCount() == 2) {
                        DefaultMutableTreeNode actualNode = (DefaultMutableTreeNode)treePath.getLastPathComponent();
                        if (actualNode.getUserObject() instanceof NavigationEvent) {
                            selectedNode = (NavigationEvent)actualNode.getUserObject();
                            // Double-click drill-down is skipped for archive data.
                            if (!(reportData instanceof ArchiveRenderData) && drillDownEnabled) {
                                drillDown(selectedNode);
                            }
                        }
                    }
                } else {
                    // A click beside every node clears the selection silently and then sends one
                    // explicit null notification.
                    ignoreSelection = true;
                    tree.setSelectionPath(null);
                    ignoreSelection = false;
                    selectedNode = null;
                    notifySelection(null);
                    repaint();
                }
            }
            super.mouseClicked(me);
        }

        @Override
        public void mouseReleased(MouseEvent me) {
            TreePath treePath = tree.getPathForLocation(me.getX(), me.getY());
            if (treePath != null) {
                DefaultMutableTreeNode actualNode = (DefaultMutableTreeNode)treePath.getLastPathComponent();
                if (actualNode.getUserObject() instanceof NavigationEvent) {
                    selectedNode = (NavigationEvent)actualNode.getUserObject();
                    // Level 3 nodes react to the release of any mouse button and never show the
                    // popup.
                    if (selectedNode.getLevel() == 3) {
                        // change to page
                        if (!(reportData instanceof ArchiveRenderData) || !drillDownEnabled) {
                            drillDown(selectedNode);
                        }
                    } else if (me.getButton() == MouseEvent.BUTTON3 && !(reportData instanceof ArchiveRenderData)
                        && selectedNode.id() != null && !selectedNode.id().isEmpty()) {
                        popupMenu.show(me.getComponent(), me.getX(), me.getY());
                    }
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.inet.viewer.NavigationKeys#getComponent()
     */
    @Override
    public Component getComponent() {
        return this;
    }
}
