package com.inet.report.configuration.renderer;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Implementations of this interface are responsible for rendering and editing the value of single property. The renderer provides a
 * JComponent, which is added to a container in the level of a category. Additional to this component, the renderer can also provide
 * JLabels.
 */
public interface PropertyRenderer
{

    /**
     * Gets the JComponent, which is used by the category to display the property.
     *
     * @return The editor for the property.
     */
    JComponent getComponent();

    /**
     * Gets the JLabels to be used in conjunction with the component for this property.
     *
     * @return The labels to display for the property.
     */
    List<JLabel> getLabels();

    /**
     * Notifies the renderer, that the value of the property has changed.
     */
    void refreshValue();
}
