package com.inet.viewer;

import java.beans.PropertyChangeListener;

/**
 * The page area of a report view as the viewer's actions and tool bar control it: they listen to its changes of the
 * current page, the page count, the zoom and the loading status.
 */
interface ReportController {

    /**
     * Adds a listener for the changes of the current page, the page count, the view mode, the zoom and the loading
     * status.
     * @param listener the listener
     */
    void addPropertyChangeListener( PropertyChangeListener listener );

    /**
     * Removes a listener added with {@link #addPropertyChangeListener(PropertyChangeListener)}.
     * @param listener the listener
     */
    void removePropertyChangeListener( PropertyChangeListener listener );

    /**
     * Shows or hides the progress of the report view, as the viewer's collapse action toggles it for all views.
     * @param collapsed true to show the progress bar of the status bar
     */
    void setCollapsed( boolean collapsed );
}
