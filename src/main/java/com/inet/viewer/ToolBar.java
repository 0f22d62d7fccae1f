package com.inet.viewer;

import java.awt.Component;

/**
 * The tool bar of a report viewer; its buttons are addressed by id.
 */
public interface ToolBar extends ViewerComponent, ReportViewChangeListener {

    /**
     * @return the component of the tool bar
     */
    Component getComponent();

    /**
     * Shows or hides the button(s) with the given id.
     *
     * @param buttonId the id of the button
     * @param visible true to show the button
     */
    void setButtonsVisible( int buttonId, boolean visible );

    /**
     * @param buttonId the id of the button
     * @return whether the button(s) with the given id are visible
     */
    boolean isButtonsVisible( int buttonId );

    /**
     * @param visible whether the tool bar is visible
     */
    void setVisible( boolean visible );
}
