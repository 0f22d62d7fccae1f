package com.inet.report.repository;

import javax.swing.event.ChangeEvent;

/**
 * general implementation of events to represent a change happend in a repository item.
 */
public class ItemChangeEvent extends ChangeEvent {

    /** stores the index for adding/removing. */
    private int index = 0;

    /**
     * Constructs a new <code>ChangeEvent</code> object.
     * 
     * @param source the item where the events occurs
     * @param i the index for adding/removing
     */
    public ItemChangeEvent( AbstractRepositoryItem source, int i ) {
        super( source );
        // Both the index and the source are fixed at construction.
        this.index = i;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractRepositoryItem getSource() {
        // The cast is safe because the constructor only takes an AbstractRepositoryItem.
        return (AbstractRepositoryItem)super.getSource();
    }

    /**
     * The index from adding/removing.
     * 
     * @return item index
     */
    public int getIndex() {
        return index;
    }

}
