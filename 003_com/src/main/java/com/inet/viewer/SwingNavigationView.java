package com.inet.viewer;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * A tabbed pane which holds the navigation tabs, such as the group tree.
 *
 * 
 */
public class SwingNavigationView extends JTabbedPane implements NavigationView {

	private NavigationTab groupTab;

	private final SwingReportView reportView;

	private RenderData renderData;

	private boolean rebuilding;

	SwingNavigationView(SwingReportView reportView) {
		// The view starts hidden with no minimum size; setVisible switches the report view's split
		// mode once tabs are shown.
		super(javax.swing.SwingConstants.TOP, JTabbedPane.WRAP_TAB_LAYOUT);
		this.reportView = reportView;
		super.setMinimumSize(new Dimension(0, 0));
		super.setVisible(false);
	}

	/**
	 * Recreates the group tree tab and initializes all navigation tabs.
	 *
	 * @param renderData
	 *            The renderData for this navigation view
	 */
	void init(final RenderData renderData) {
		this.renderData = renderData;
		// Tab changes run on the event dispatch thread; renderData is stored first so the queued
		// task always uses the latest value.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				int groupTreeIndex = getNavigationTabIndex(GroupView.TAB_GROUP_TREE);
				// Remember the old selected tab
				int selectedTab = getSelectedIndex();
				// With no tab selected, index 0 is used as the initial choice.
				if (selectedTab == -1) {
					// Make sure that if no tab was selected initially we would
					// select the first one
					selectedTab = 0;
				}
				Dimension preferredSize = null;
				// An existing group tree tab is replaced at the same index; rebuilding prevents
				// its removal from hiding the whole view when it was the only tab. Its current
				// size is passed on so the new tree keeps the layout.
				if (groupTreeIndex != -1) {
					preferredSize = getSize();
					rebuilding = true;
					removeNavigationTab(groupTreeIndex);
				} else {
					groupTreeIndex = 0;
					selectedTab++;
				}
				groupTab = new SwingGroupView(SwingNavigationView.this,
						preferredSize, reportView.isDrilldownEnabled());
				insertNavigationTab(GroupView.TAB_GROUP_TREE,
						groupTab, groupTreeIndex);
				rebuilding = false;
				// Every tab is initialized, not only the new group tree, so all tabs share the
				// current renderData.
				for (int i = 0; i < getNavigationTabsCount(); i++) {
					getNavigationTab(i).init(SwingNavigationView.this.renderData);
				}
				// Clamps the selection to the last tab, e.g. a saved index 0 raised to 1 with a
				// single tab becomes 0.
				if (selectedTab >= getTabCount()) {
					selectedTab = getTabCount() - 1;
				}
				setSelectedIndex(selectedTab);
			}
		});
	}

	/**
	 * Reloads all navigation tabs of the view.
	 *
	 */
	@Override
	public void reload() {
		for (int i = 0; i < getNavigationTabsCount(); i++) {
			getNavigationTab(i).reload();
		}
	}

	/**
	 * Shows the given throwable.
	 *
	 * @param t
	 *            The throwable.
	 */
	@Override
	public void showError(Throwable t) {
		reportView.showError(t);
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
	 * Adds a new tab in this navigation component
	 *
	 * @param name
	 *            the name of the tab (ideally unique, for finding the tab)
	 * @param tab
	 *            NavigationTab to be added
	 */
	@Override
	public void addNavigationTab(
			final String name,
			final NavigationTab tab) {
		insertNavigationTab(name, tab, getNavigationTabsCount());
		reportView.updateDividerLocation();
	}

	/**
	 * Allows to insert a navigation component at a certain tab location
	 *
	 * @param name
	 *            the name of the tab (ideally unique, for finding the tab)
	 * @param tab
	 *            NavigationTab to be added
	 * @param position
	 *            location where to add the navigation tab
	 */
	private void insertNavigationTab(
			final String name, final NavigationTab tab, int position) {
		((Component) tab).setName(name);
		super.insertTab(name, null, (Component) tab, null, position);
	}

	/**
	 * Returns the tab at the given index
	 *
	 * @param index
	 *            index of the Tab
	 * @return NavigationTab
	 */
	@Override
	public NavigationTab getNavigationTab(int index) {
		return (NavigationTab) super.getComponentAt(index);
	}

	/**
	 * Removes the tab at index i from the navigation view. Hides the view when
	 * the last tab is removed, unless the group tree is being rebuilt.
	 *
	 * @param i
	 *            the tab to remove
	 */
	@Override
	public void removeNavigationTab(final int i) {
		super.removeTabAt(i);
		// A view emptied outside a rebuild is hidden.
		if (getTabCount() == 0 && isVisible() && !rebuilding) {
			setVisible(false);
		}
	}

	/**
	 * Returns the number of tabs in this navigation component.
	 *
	 * @return The number of tabs.
	 */
	@Override
	public int getNavigationTabsCount() {
		return super.getTabCount();
	}

	/**
	 * Returns whether the view is visible.
	 *
	 * @return The visibility of the view
	 */
	@Override
	public boolean isVisible() {
		return super.isVisible();
	}

	/**
	 * Changes the view's visibility.
	 *
	 * @param isVisible
	 *            The view's visibility
	 */
	@Override
	public void setVisible(final boolean isVisible) {
		// The split mode of the report view is switched only on an actual change of visibility.
		if (isVisible != isVisible()) {
			reportView.setNavigationSplitMode(isVisible);
		}
		super.setVisible(isVisible);
	}

	/**
	 * Selects the given group if available.
	 *
	 * @param group
	 *            the group to select in the viewer
	 */
	void selectGroup(
			final ReportGroup group) {
		if (reportView.getPageView() != null) {
			reportView.getPageView().showGroup(group);
		}
	}

	@Override
	public Component getComponent() {
		return this;
	}

	/**
	 * Gets the index of the existing navigation tab or -1 if the navigation tab
	 * is not found.
	 *
	 * @param tabName
	 *            The tab name.
	 * @return The index of the existing navigation tab.
	 */
	@Override
	public int getNavigationTabIndex(String tabName) {
		int tabCount = getNavigationTabsCount();
		for (int i = 0; i < tabCount; i++) {
			NavigationTab navigationTab = getNavigationTab(i);
			// Tabs are found by their component name, which insertNavigationTab sets to the tab
			// name; the first match wins if names repeat.
			if (navigationTab.getName() != null
					&& navigationTab.getName().equals(tabName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void showNavigationTab(int tabIndex) {
		setSelectedIndex(tabIndex);
	}

	/**
	 * Gets the reportView
	 *
	 * @return the reportView
	 */
	SwingReportView getReportView() {
		return reportView;
	}

}
