package com.inet.viewer;

import java.awt.Component;

/**
 * An editor that the prompt dialog shows instead of its own input for a prompt with a given name and type.
 */
public interface CustomPromptEditor {

    /**
     * @return the component to show in the prompt dialog
     */
    Component getComponent();

    /**
     * @return the value entered in the editor
     */
    Object getValue();
}
