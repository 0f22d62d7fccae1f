/*
 * Tabbed navigation panel shown beside a report view; it holds navigation tabs and forwards
 * reload, error and scroll requests to its owning view. Call init once render data exists: it runs
 * later on the Swing event thread, rebuilds the group tree tab at its old position (or inserts it
 * first) and passes the data to every tab. Visibility changes are reported to the owning view so
 * it can rebuild its layout, and removingTab keeps the panel from hiding while the group tree tab
 * is swapped.
 */
package com.inet.viewer;

import com.inet.annotations.PublicApi;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Implementation of {@link com.inet.viewer.NavigationView} based on {@link javax.swing.JTabbedPane}.
 */
@PublicApi
public class SwingNavigationView extends JTabbedPane implements NavigationView {

    private final SwingReportView reportView;
    private RenderData reportData;

    /**
     * Set only while init replaces the group tree tab, so removing what may be the last tab does
     * not hide the panel before the new one is inserted.
     */
    private boolean removingTab;

    private NavigationTab groupTreeTab;

    /**
     * This constructor is not part of the API.
     *
     * @param parent SwingReportView
     */
    SwingNavigationView(SwingReportView parent) {
        super(JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT);
        this.reportView = parent;
        setMinimumSize(new Dimension(0, 0));
        // Uses super directly so the owning view is not told about this initial hidden state.
        super.setVisible(false);
    }

    void init(final RenderData data) {
        this.reportData = data;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                int navPos = getNavigationTabIndex(GroupTreeView.TITLE);
                // remember selected tab
                int selectedIndex = getSelectedIndex();
                if (selectedIndex == -1) {
                    selectedIndex = 0;
                }
                // remove navigation if needed
                Dimension panelSize = null;
                if (navPos != -1) {
                    // Passed to the new group tree panel's constructor; stays null when no group
                    // tree tab existed before.
                    panelSize = getSize();

                    removingTab = true;
                    removeNavigationTab(navPos);
                } else {
                    navPos = 0;
                    // The new tab goes in at index 0, so the remembered selection moves up one: 1
                    // becomes 2, and no selection (-1, then 0) becomes 1.
                    selectedIndex++;
                }
                groupTreeTab = new GroupTreePanel(SwingNavigationView.this, panelSize, reportView.isDrilldownEnabled());
                insertNavigationTab(GroupTreeView.TITLE, groupTreeTab, navPos);
                removingTab = false;

                // initialize tabs
                for (int i = 0; i < getNavigationTabsCount(); i++) {
                    // Every tab, the new group tree tab included, gets the same render data.
                    getNavigationTab(i).init(reportData);
                }
                // keep the selected index within the tab count
                if (selectedIndex >= getTabCount()) {
                    // Example: with only the group tree tab present, a remembered index of 1 is
                    // clamped to 0.
                    selectedIndex = getTabCount() - 1;
                }
                // set new selected tab
                setSelectedIndex(selectedIndex);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reload() {
        for (int i = 0; i < getNavigationTabsCount(); i++) {
            getNavigationTab(i).reload();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showError(Throwable t) {
        reportView.showError(t);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RenderData getReportData() {
        return reportData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addNavigationTab(String name, NavigationTab tab) {
        // Appends after the existing tabs, then asks the owning view to widen the divider for the
        // tab's preferred width.
        insertNavigationTab(name, tab, getNavigationTabsCount());
        reportView.updateDividerLocation();
    }

    private void insertNavigationTab(String name, NavigationTab tab, int pos) {
        // Tabs must be Components or this cast throws; the name set here is what
        // getNavigationTabIndex matches against.
        Component comp = (Component)tab;
        comp.setName(name);
        super.insertTab(name, null, comp, null, pos);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NavigationTab getNavigationTab(int index) {
        return (NavigationTab)super.getComponentAt(index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeNavigationTab(int tabIndex) {
        super.removeTabAt(tabIndex);

        // there are no other tabs, hide navigation
        if (getTabCount() == 0 && isVisible() && !removingTab) {
            setVisible(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNavigationTabsCount() {
        return super.getTabCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isVisible() {
        return super.isVisible();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setVisible(boolean aFlag) {
        // The owning view rebuilds its layout only on a real change, not on every repeated call.
        if (aFlag != isVisible()) {
            reportView.setNavigationVisible(aFlag);
        }
        super.setVisible(aFlag);
    }

    /**
     * Scroll to a GroupTree node.
     *
     * @param node to scroll to
     */
    void scrollToTarget(GroupTreeNode node) {

        // Does nothing while the owning view has no fetch task.
        if (reportView.getReportFetchTask() != null) {
            reportView.getReportFetchTask().scrollToTarget(node);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getComponent() {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNavigationTabIndex(String navTabName) {
        int count = getNavigationTabsCount();
        for (int i = 0; i < count; i++) {
            NavigationTab tab = getNavigationTab(i);
            // Tabs without a name never match; the first matching index is returned, otherwise -1.
            if (tab.getName() != null && tab.getName().equals(navTabName)) {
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
        this.setSelectedIndex(tabIndex);
    }

    /**
     * Gets the SwingReportView this navigation View belongs to.
     *
     * @return The Viewer
     */
    SwingReportView getReportView() {
        return reportView;
    }

}
