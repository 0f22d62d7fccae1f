package com.inet.report.config.gui.swing;

import java.awt.Dimension;

import javax.swing.JLabel;

/**
 * A hint label that is only visible while it is disabled.
 */
public class PlusFeatureHintLabel extends JLabel {

    /**
     * If {@link #setEnabled(boolean)} is called, the hint will be invisible when
     * the component is enabled, we only want a visible hint when the component
     * is disabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // The state is inverted: setEnabled(false) shows the label enabled, setEnabled(true) hides
        // it, and isEnabled() returns the opposite of the last argument.
        super.setEnabled(!enabled);
        super.setVisible(!enabled);
    }

    /**
     * If this component is visible, its preferred height is fixed to 50.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension min = super.getPreferredSize();
        if (super.isVisible()) {
            min.height = 50;
        }
        return min;
    }

}
