package com.inet.textui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * A group of labelled Swing components that the text UI shows together, one after the other, like one panel of the
 * graphical installer.
 */
public abstract class Group {

    /** the entries in the order they are asked */
    private final List<Entry> entries = new ArrayList<Entry>();

    /** index of the entry that getNextComponent returns next */
    private int next;

    /**
     * One component of a group with the label text shown in front of it.
     */
    public static class Entry {

        private final String label;

        private final JComponent component;

        /**
         * Creates an entry.
         * @param label the label text, can be null
         * @param component the component to show and edit
         */
        public Entry( String label, JComponent component ) {
            this.label = label;
            this.component = component;
        }

        /**
         * Returns the component of this entry.
         * @return the component
         */
        public JComponent getComponent() {
            return component;
        }

        /**
         * Returns the label text in front of the component.
         * @return the label or null
         */
        public String getLabel() {
            return label;
        }
    }

    /**
     * Adds an entry at the end of this group.
     * @param label the label text, can be null
     * @param component the component
     */
    protected void add( String label, JComponent component ) {
        entries.add( new Entry( label, component ) );
    }

    /**
     * Returns the title that is printed above the group.
     * @return the title, never null
     */
    public String getTitle() {
        return "";
    }

    /**
     * Returns the next entry of this group.
     * @return the next entry or null if all entries are returned
     */
    public Entry getNextComponent() {
        if( next >= entries.size() ) {
            return null;
        }
        return entries.get( next++ );
    }

    /**
     * Checks the values after the last entry was edited.
     * @return an error text or null if the values are valid
     */
    public String isValid() {
        return null;
    }

    /**
     * Starts the group again at its first entry.
     */
    public void reset() {
        next = 0;
    }
}
