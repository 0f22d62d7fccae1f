package com.inet.remote.gui.echo2;

import nextapp.echo2.app.SplitPane;

/**
 * SplitPane that prevents the selection of content of splitpane gutter.
 *
 */
public class PreventSelectionSplitPane extends SplitPane {

}
