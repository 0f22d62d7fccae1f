package com.inet.viewer;

import java.awt.Component;

/**
 * A part of the viewer that can be shown as a component
 */
public interface ViewerComponent
{
    /**
     * return the viewer as a (swing) component
     * @return a component
     */
    public Component getComponent();
}
