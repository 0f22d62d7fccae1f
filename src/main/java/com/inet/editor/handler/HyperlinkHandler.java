package com.inet.editor.handler;

import javax.swing.event.HyperlinkEvent;

/**
 * Handles the clicks on links and the mouse moving over them in the editor, e.g. to open the link in the application
 * instead of a browser.
 */
public interface HyperlinkHandler {

    /**
     * A link was clicked.
     * @param event the event
     * @return true if handled; the default behaviour is skipped then
     */
    boolean processActivated( HyperlinkEvent event );

    /**
     * The mouse entered a link.
     * @param event the event
     * @return true if handled; the default behaviour is skipped then
     */
    boolean processEntered( HyperlinkEvent event );

    /**
     * The mouse left a link.
     * @param event the event
     * @return true if handled; the default behaviour is skipped then
     */
    boolean processExited( HyperlinkEvent event );
}
