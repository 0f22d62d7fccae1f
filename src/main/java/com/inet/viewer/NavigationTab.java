package com.inet.viewer;

import java.awt.Component;

/**
 * A tab of the navigation view of a report view, e.g. the group tree or the search results.
 */
public interface NavigationTab extends ViewerComponent {

    /**
     * Initializes this tab with the report data of its report view.
     *
     * @param data the report data
     */
    void init( RenderData data );

    /**
     * Loads the content of this tab again, e.g. after the report was refreshed.
     */
    void reload();

    /**
     * @return the component that shows this tab
     */
    Component getComponent();

    /**
     * @return the name of this tab, by which the navigation view finds it, e.g. {@link SearchView#TAB_SEARCH}
     */
    String getName();
}
