package com.inet.textui;

import javax.swing.JComponent;

/**
 * A group whose components are added one by one.
 */
public class ListGroup extends Group {

    /**
     * Adds a component without a label.
     * @param component the component
     */
    public void addEntry( JComponent component ) {
        add( null, component );
    }

    /**
     * Adds a component with the label text in front of it.
     * @param label the label text
     * @param component the component
     */
    public void addEntry( String label, JComponent component ) {
        add( label, component );
    }
}
