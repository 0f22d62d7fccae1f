/*
 * Shows report groups as a single-selection Swing tree and passes the chosen group to the
 * navigation view, which asks the page view to show it. init stores the render data and hands this
 * view to a GroupTreeLoader that loads in the background. createGroupTree builds the tree on the
 * event thread from a flat array ordered by level. valueChanged and the mouse handler share
 * selectedGroup, selectedRow and selectionSuppressed to keep the selection, the renderer's
 * highlighted row and drill-down in step.
 */
package com.inet.viewer;

import com.inet.viewer.archive.ArchiveRenderData;
import com.inet.viewer.customui.CustomTreeRenderer;
import com.inet.viewer.i18n.Messages;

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

/**
 * Implementation of the {@link GroupView} for a {@link SwingViewer}
 * 
 */
public class SwingGroupView extends JPanel
		implements GroupView, TreeSelectionListener {

	/**
	 * Root node icon.
	 */
	public static final ImageIcon ICON_ROOT = ViewerUtils
			.getImageIcon("rootnode.gif");

	/**
	 * Magnifier icon.
	 */
	public static final ImageIcon ICON_MAGNIFIER = ViewerUtils
			.getImageIcon("groupnode_magnifier.gif");

	/** Expanded group node icon. */
	public static final ImageIcon ICON_GROUP_EXPANDED = ViewerUtils
			.getImageIcon("groupnodeexp.gif");

	/** Retracted group node icon. */
	public static final ImageIcon ICON_GROUP = ViewerUtils
			.getImageIcon("groupnode.gif");

	/**
	 * Replaced by a new JTree on each createGroupTree run, and null until the first run.
	 */
	private JTree tree;

	private RenderData renderData;

	/**
	 * Last group picked by selection or mouse release; the drill-down menu item acts on it, and it
	 * is null after the selection is cleared.
	 */
	private ReportGroup selectedGroup = null;

	private final SwingNavigationView navigationView;

	// Supress the selection listener
	private boolean selectionSuppressed = false;

	private GroupTreeLoader treeBuilder;

	/**
	 * Tree row of the selected group node, or -1 for the root or no selection; key presses restore
	 * it and the renderer receives it as the "index" property.
	 */
	private int selectedRow = -1;

	/**
	 * Applied only on the first tree build and then set to null; when null, the divider location
	 * is updated instead.
	 */
	private Dimension preferredSize;

	private boolean drilldownEnabled;

	SwingGroupView(SwingNavigationView navigationView,
			Dimension preferredSize,
			boolean drilldownEnabled) {
		// One row and any number of columns, so a single scroll pane fills the whole panel.
		super(new GridLayout(1, 0));
		this.navigationView = navigationView;
		this.preferredSize = preferredSize;
		this.drilldownEnabled = drilldownEnabled;
	}

	/**
	 * Initializes the group view and starts loading the group tree.
	 *
	 * @param renderData
	 *            The {@link RenderData}
	 */
	@Override
	public void init(final RenderData renderData) {
		this.renderData = renderData;
		// loadAsync(false) starts loading without blocking the caller.
		treeBuilder = new GroupTreeLoader(navigationView.getReportView(), this);
		treeBuilder.loadAsync(false);
	}

	/**
	 * Reloads the group structure for this group view.
	 *
	 */
	@Override
	public void reload() {
		// not supported now
	}

	/**
	 * Creates the internal java component for the given groups
	 *
	 * @param groups
	 *            The ReportGroups
	 * @param clearFirst
	 *            Whether the existing content is removed first
	 */
	public void createGroupTree(final ReportGroup[] groups,
			final boolean clearFirst) {
		// Swing components must be changed on the event dispatch thread, and the caller may be a
		// loader thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (clearFirst) {
					// Without this, the new scroll pane is added as another column beside the old
					// one.
					removeAll();
				}
				DefaultMutableTreeNode top = new DefaultMutableTreeNode();

				// With null or empty groups the root stays a node with no user object, which
				// valueChanged treats as "no group".
				populateTree(top, groups);

				// Create a tree that allows one selection at a time.
				tree = createTree(top);
				tree.addKeyListener(new KeyAdapter() {
					@Override
					public void keyPressed(KeyEvent e) {
						// Each key press first selects the remembered row, or row 0 (the root)
						// when no group row is remembered.
						if (selectedRow < 0) {
							tree.setSelectionRow(0);
						} else {
							tree.setSelectionRow(selectedRow);
						}
					}
				});
				tree.setOpaque(true);
				tree.getSelectionModel()
						.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
				ToolTipManager.sharedInstance().registerComponent(tree);

				// valueChanged casts the adapted renderer to PropertyChangeListener, so the
				// adapted object must implement it or selection throws ClassCastException.
				UiProxyFactory proxyFactory = new UiProxyFactory(
						getClass().getClassLoader());
				TreeCellRenderer renderer = (TreeCellRenderer) proxyFactory
						.adapt(new CustomTreeRenderer(), tree.getCellRenderer());
				tree.setCellRenderer(renderer);

				JScrollPane treeView = new JScrollPane(tree);

				setupTreeListeners();
				add(treeView);
				// Clears the group shown in the page view, because the rebuilt tree starts with no
				// selection.
				notifyGroupSelected(null);

				invalidate();
				if (preferredSize != null) {
					setPreferredSize(preferredSize);
					setSize(preferredSize);
					preferredSize = null;
				} else {
					navigationView.getReportView().updateDividerLocation();
				}
				navigationView.repaint();
			}

		});
	}

	/**
	 * Overridable factory, so a subclass can supply its own JTree built on the same root.
	 */
	protected JTree createTree(
			DefaultMutableTreeNode top) {
		return new JTree(top);
	}

	/**
	 * Shows the given throwable.
	 *
	 * @param t
	 *            The throwable.
	 */
	@Override
	public void showError(Throwable t) {
		navigationView.showError(t);
	}

	/**
	 * Returns the report data of this component.
	 *
	 * @return the renderData related to the component
	 */
	@Override
	public RenderData getReportData() {
		return renderData;
	}

	/**
	 * Notifies the detail view that the group has been selected.
	 *
	 * @param group
	 *            the group ID that was selected
	 */
	void notifyGroupSelected(ReportGroup group) {
		navigationView.selectGroup(group);
	}

	/**
	 * Does nothing when the report view has no report viewer.
	 */
	void drillDown(final ReportGroup group) {
		if (navigationView.getReportView().getReportViewer() != null) {
			navigationView.getReportView().getSwingViewer()
					.drillDown(group, renderData);
		}
	}

	/**
	 * The first group only labels the root; every later group becomes a child of the last node one
	 * level above it. Example levels 0,1,2,1: the level-1 group goes under the root, the level-2
	 * group goes under it, and the last level-1 group climbs from the level-2 node to the root.
	 */
	private void populateTree(DefaultMutableTreeNode top, ReportGroup[] groups) {
		if (groups == null || groups.length == 0) {
			return;
		}
		DefaultMutableTreeNode parent = top;
		ReportGroup first = groups[0];
		top.setUserObject(first.getDisplayName());
		int currentLevel = first.getLevel();
		for (int i = 1; i < groups.length; i++) {
			ReportGroup group = groups[i];
			// A jump of more than one level deeper, or a level below 1, empties the whole tree.
			if (group.getLevel() > currentLevel + 1 || group.getLevel() < 1) {
				showError(new ViewerException(
						Messages.getMsg(
								"grouptree.wrong_node_order")));
				top.removeAllChildren();
				return;
			}
			DefaultMutableTreeNode child = new DefaultMutableTreeNode(group);
			// For an equal or shallower level, climb up to the node at the new level, then one
			// more step to that node's parent.
			if (group.getLevel() <= currentLevel) {
				while (group.getLevel() < currentLevel) {
					parent = (DefaultMutableTreeNode) parent.getParent();
					currentLevel--;
				}
				parent = (DefaultMutableTreeNode) parent.getParent();
			}
			// Example: first group at level 1, next also at level 1; the climb passes the root and
			// parent is null. break keeps the nodes added so far.
			if (parent == null) {
				showError(new ViewerException(
						Messages.getMsg(
								"grouptree.parent_not_found")));
				break;
			}
			parent.add(child);
			parent = child;
			currentLevel = group.getLevel();
		}
	}

	private void setupTreeListeners() {
		// Mouse handling, including the popup and drill-down on release, is installed only in this
		// case.
		if (drilldownEnabled) {
			JPopupMenu menu = new JPopupMenu();
			JMenuItem item = new JMenuItem(
					Messages.getMsg("grouptree.drilldown"));
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					drillDown(selectedGroup);
				}
			});
			menu.add(item);
			TreeMouseHandler mouseHandler = new TreeMouseHandler(menu);
			tree.addMouseListener(mouseHandler);
		}
		tree.addTreeSelectionListener(this);
	}

	/**
	 * Notifies the view about selection changes in the tree of the view.
	 *
	 * @param tse
	 *            The tree selection event
	 */
	@Override
	public void valueChanged(TreeSelectionEvent tse) {
		// Set while the mouse handler clears the selection, so the clearing event is ignored.
		if (selectionSuppressed) {
			return;
		}
		DefaultMutableTreeNode selectedNode = null;

		selectedNode = (DefaultMutableTreeNode) tse.getPath()
				.getLastPathComponent();
		if (selectedNode.getUserObject() instanceof ReportGroup) {
			selectedGroup = (ReportGroup) selectedNode.getUserObject();
			// Deferred, and it reads the field when it runs, so a later selection made before then
			// wins.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					notifyGroupSelected(selectedGroup);
				}
			});
			selectedRow = tree.getRowForPath(tse.getPath());
		} else if (selectedNode.getUserObject() instanceof String) {
			notifyGroupSelected(ReportGroup.ROOT);
			selectedRow = -1;
		} else {
			notifyGroupSelected(null);
			tree.setSelectionPath(null);
			selectedGroup = null;
		}
		((PropertyChangeListener) tree
				.getCellRenderer()).propertyChange(new PropertyChangeEvent(tree,
				"index", new Integer(0), new Integer(selectedRow)));

		// The renderer has just been sent the selected row as an "index" change (old value 0); now
		// the tree is redrawn with it.
		tree.invalidate();
		tree.repaint();
	}

	@Override
	public Component getComponent() {
		return this;
	}

	/**
	 * Left clicks drive the selection; mouse releases drive drill-down and the popup menu.
	 */
	class TreeMouseHandler extends MouseAdapter {
		JPopupMenu popupMenu;

		TreeMouseHandler(JPopupMenu menu) {
			popupMenu = menu;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON1) {
				TreePath tp = tree.getPathForLocation(e.getX(), e.getY());
				if (tp != null) {
					// Clears with events suppressed, then reselects, so clicking the already
					// selected node still fires valueChanged and notifies again.
					selectionSuppressed = true;
					tree.setSelectionPath(null);
					selectionSuppressed = false;
					tree.setSelectionPath(tp);
				} else {
					// A click outside any node clears the selection and notifies null directly,
					// because the listener is suppressed.
					selectionSuppressed = true;
					tree.setSelectionPath(null);
					selectionSuppressed = false;
					selectedGroup = null;
					notifyGroupSelected(null);
					repaint();
				}
			}
			super.mouseClicked(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			TreePath tp = tree.getPathForLocation(e.getX(), e.getY());
			if (tp != null) {
				DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tp
						.getLastPathComponent();
				if (selectedNode.getUserObject() instanceof ReportGroup) {
					selectedGroup = (ReportGroup) selectedNode.getUserObject();
					// Type 3 groups drill down on release of any button unless the data is
					// archived with drill-down enabled. Other groups show the popup on a
					// right-button release, but not for archived data.
					if (selectedGroup.getType() == 3) {
						if ((!(renderData instanceof ArchiveRenderData))
								|| !drilldownEnabled) {
							drillDown(selectedGroup);
						}
					} else if (e.getButton() == MouseEvent.BUTTON3) {
						if ((!(renderData instanceof ArchiveRenderData))) {
							popupMenu.show(e.getComponent(), e.getX(),
									e.getY());
						}
					}
				}
			}
		}
	}
}
