package com.inet.viewer;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Tabbed navigation panel. Starts hidden, and hides itself again when its last tab is removed,
 * unless a tab is being swapped.
 */
public class SwingNavigationView extends JTabbedPane implements NavigationView {

    private final SwingReportView  reportView;
    private boolean           suppressVisibility;
    private RenderData        reportData;
    private NavigationTab     groupTab;

    SwingNavigationView( SwingReportView reportView )
    {
        super( JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT );
        this.reportView = reportView;
        setMinimumSize( new Dimension( 0, 0 ) );
        super.setVisible( false );
    }

    void init( final RenderData reportData )
    {
        this.reportData = reportData;
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                // Rebuilding replaces an existing group tree tab at its old position and keeps its
                // size. Without one, the tree goes first and the previously selected index shifts
                // right by one.
                int groupTabPos = getNavigationTabIndex( GroupView.TAB_GROUP_TREE );
                int selectedIndex = getSelectedIndex();
                if( selectedIndex == -1 )
                    selectedIndex = 0;

                Dimension preferredSize = null;
                if( groupTabPos != -1 )
                {
                    preferredSize = getSize();
                    // The flag stops removeNavigationTab from hiding the panel while the only tab
                    // is briefly removed and reinserted.
                    suppressVisibility = true;
                    removeNavigationTab( groupTabPos );
                }
                else
                {
                    groupTabPos = 0;
                    selectedIndex++;
                }
                groupTab = new SwingGroupView( SwingNavigationView.this, preferredSize, reportView.isDrilldownEnabled() );
                insertNavigationTab( GroupView.TAB_GROUP_TREE, groupTab, groupTabPos );
                suppressVisibility = false;

                // Every tab is initialized, including the new group view, which starts loading its
                // data here.
                for( int i = 0; i < getNavigationTabsCount(); i++ )
                {
                    getNavigationTab( i ).init( SwingNavigationView.this.reportData );
                }
                // Clamps a selected index that was shifted past the end, for example 0 shifted to
                // 1 when the group tab is the only tab.
                if( selectedIndex >= getTabCount() )
                    selectedIndex = getTabCount() - 1;
                setSelectedIndex( selectedIndex );
            }
        } );
    }

    @Override
    public void reload()
    {
        for( int i = 0; i < getNavigationTabsCount(); i++ )
        {
            getNavigationTab( i ).reload();
        }
    }

    public void showError( Throwable t )
    {
        reportView.showError( t );
    }

    /**
     * @return Returns the reportData.
     */
    public RenderData getReportData()
    {
        return reportData;
    }

    /**
     * Adds a navigation tab to the navigation panel.
     *
     * @param label the name and title of the tab
     * @param navView the navigation tab to add
     */
    @Override
    public void addNavigationTab( String label, NavigationTab navView )
    {
        insertNavigationTab( label, navView, getNavigationTabsCount() );
        reportView.updateDividerLocation();
    }

    private void insertNavigationTab( String label, NavigationTab navView, int index )
    {
        ( (Component)navView ).setName( label );
        super.insertTab( label, null, (Component)navView, null, index );
    }

    /**
     * @param i index number of the navigation view tab
     * @return the {@link NavigationTab} with the given index.
     */
    @Override
    public NavigationTab getNavigationTab( int i )
    {
        return (NavigationTab)super.getComponentAt( i );
    }

    /**
     * Removes a navigation tab from the navigation panel.
     *
     * @param index index of the navigation tab to remove
     */
    @Override
    public void removeNavigationTab( int index )
    {
        // remove regardless of panel visible
        super.removeTabAt( index );
        // An empty panel is hidden, unless a tab swap is in progress.
        if( getTabCount() == 0 && isVisible() && !suppressVisibility )
        {
            setVisible( false );
        }
    }

    /**
     * Returns the number of the navigation tabs.
     *
     * @return the number of the navigation tabs.
     */
    @Override
    public int getNavigationTabsCount()
    {
        return super.getTabCount();
    }

    /**
     * Returns whether the {@link NavigationView} is visible.
     */
    @Override
    public boolean isVisible()
    {
        return super.isVisible();
    }

    /**
     * Shows or hides the {@link NavigationView}.
     */
    @Override
    public void setVisible( boolean b )
    {
        // Listeners hear only real changes, and before the state is applied.
        if( b != isVisible() )
            reportView.setNavigationVisible( b );
        super.setVisible( b );
    }

    void notifyGroupSelected( ElementInfo group )
    {
        if( reportView.getReportPanel() != null )
        {
            reportView.getReportPanel().groupSelected( group );
        }
    }

    @Override
    public Component getComponent()
    {
        return this;
    }

    /**
     * Return the index of a tab with the given name.
     *
     * @param tabName Name of the tab.
     * @return Tab index, -1 if tab with this name doesn't exist.
     */
    @Override
    public int getNavigationTabIndex( String tabName )
    {
        int tabCount = getNavigationTabsCount();
        for( int i = 0; i < tabCount; i++ )
        {
            NavigationTab tab = getNavigationTab( i );
            if( ( tab.getName() != null ) && ( tab.getName().equals( tabName ) ) )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows the specified navigation tab.
     */
    @Override
    public void showNavigationTab( int tabIndex )
    {
        setSelectedIndex( tabIndex );
    }

    SwingReportView getReportView()
    {
        return reportView;
    }
}
