package com.inet.report.repository;

import javax.swing.event.ChangeEvent;

/**
 * general implementation of events to represent a change happend in a folder.
 */
public class FolderChangeEvent extends ChangeEvent {

    /** stores the index for adding/removing. */
    private int index = 0;

    /**
     * Constructs a new <code>ChangeEvent</code> object.
     * 
     * @param source the folder where the events occurs
     * @param i the index for adding/removing
     */
    public FolderChangeEvent( RepositoryFolder source, int i ) {
        super( source );
        // Both the index and the source are fixed at construction.
        index = i;
    }

    /**
     * get the folder of this event
     */
    @Override
    public RepositoryFolder getSource() {
        // The cast is safe because the constructor only takes a RepositoryFolder.
        return (RepositoryFolder)super.getSource();
    }

    /**
     * The index from adding/removing.
     * 
     * @return folder index
     */
    public int getIndex() {
        return index;
    }
}
