package com.inet.textui;

/**
 * An installer panel that can also be shown by the text UI.
 */
public interface InetIzPanel {

    /**
     * Returns the components of this panel for the text UI.
     * @return the group or null if the panel has nothing to show
     */
    public Group getTextUiGroup();
}
