package com.inet.viewer;

import java.beans.PropertyChangeListener;

/**
 * A source of property change events that listeners can register with.
 */
public interface PropertyChangeSource
{
    /**
     * Adds a listener for property changes.
     */
    void addPropertyChangeListener( PropertyChangeListener l );

    /**
     * Removes a listener for property changes.
     */
    void removePropertyChangeListener( PropertyChangeListener l );
}
