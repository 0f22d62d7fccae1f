package com.inet.report.renderer.doc.controller;

import com.inet.report.renderer.base.Checkpoint;

import java.util.List;

/**
 * This class builds a implementation for storing the state of a task list.
 */
final class ListCheckpoint extends Checkpoint
{
    int length;

    StartSection band;

    private int       mark;

    /**
     * Determine the list position for rollback.
     *
     * @param tasks processed tasks
     *
     */
    public void setMark( List<DocumentKindProvider> tasks )
    {
        // Index of the last task now present; -1 for an empty list.
        mark = tasks.size() - 1;
    }

    /**
     * Remove all entries added after the mark.
     *
     * @param tasks processed tasks
     *
     */
    public void rollback( List<DocumentKindProvider> tasks )
    {
        // Removes from the end down to mark+1, e.g. mark 4 and size 8 remove 7, 6 and 5.
        for( int i = tasks.size() - 1; i > mark; i-- )
        {
            tasks.remove( i );
        }
    }
}
