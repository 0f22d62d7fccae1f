package com.inet.report.configuration.renderer;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Defines a renderer for a config property
 */
public interface Renderer {

    /**
     * Check the condition from the property is true
     *
     * @return true if the Renderer can be shown, false if not
     */
    public boolean checkCondition();

    /**
     * gets the DescriptionElement from the Renderer for later usage in the descriptionPanel
     * @return the Element which attaches to the description
     */
    public List<JLabel> getLabelElements();

    /**
     * Render the Component which is filled with data from the property
     *
     * @return Object The rendered Component
     */
    public JComponent renderComponent();

    /**
     * Checks if the property should be visibile
     */
    public boolean isPropertyVisible();
}
