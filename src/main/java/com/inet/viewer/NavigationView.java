package com.inet.viewer;

import java.awt.Component;

/**
 * The navigation view of a report view: holds the navigation tabs, e.g. group tree and search.
 */
public interface NavigationView extends ViewerComponent {

    /**
     * Loads all tabs again.
     */
    void reload();

    /**
     * Shows an error in the navigation view.
     *
     * @param t the error
     */
    void showError( Throwable t );

    /**
     * @return the report data that the tabs show
     */
    RenderData getReportData();

    /**
     * Adds a navigation tab at the end.
     *
     * @param label the name and title of the tab
     * @param tab the tab
     */
    void addNavigationTab( String label, NavigationTab tab );

    /**
     * @param i index of the tab
     * @return the tab with the given index
     */
    NavigationTab getNavigationTab( int i );

    /**
     * Removes the tab with the given index.
     *
     * @param index index of the tab
     */
    void removeNavigationTab( int index );

    /**
     * @return the count of tabs
     */
    int getNavigationTabsCount();

    /**
     * @return whether the navigation view is visible
     */
    boolean isVisible();

    /**
     * @param visible whether the navigation view is visible
     */
    void setVisible( boolean visible );

    /**
     * @return the component of this view
     */
    Component getComponent();

    /**
     * @param tabName the name of a tab
     * @return the index of the tab with this name, -1 if there is none
     */
    int getNavigationTabIndex( String tabName );

    /**
     * Selects the tab with the given index.
     *
     * @param tabIndex index of the tab
     */
    void showNavigationTab( int tabIndex );
}
