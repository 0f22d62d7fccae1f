/*
 * Describes a prompt by its text and the Swing panel that shows it.
 */
package com.inet.viewer;

import javax.swing.JPanel;

interface PromptView {
    
    public String getPromptText();

    public JPanel getPromptPanel();
}
