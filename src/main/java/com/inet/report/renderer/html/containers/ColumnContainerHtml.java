package com.inet.report.renderer.html.containers;

import com.inet.report.renderer.html.tree.GroupPart;

/**
 * The container supporting simple and multi column layout
 * 
 *
 */
public interface ColumnContainerHtml {

    /**
     * Starts a section at the given position; in the multi column container x must equal one of
     * the column start positions, otherwise an IllegalArgumentException is thrown.
     */
    void startSection( int x, int y, int width, int height, int sectionShiftY, boolean underlaying );

    void endSection();

    /**
     * Finish the container, should be used for the top level container only
     */
    void finish();

    /**
     * Set the appender.
     * 
     * @param appender appender
     */
    void setAppender( SectionAppender appender );

    void closeUnderlayedRegion();

    /**
     * Returns the vertical position where following content should start.
     */
    int getNextStartPos();

    void endGroup( GroupPart group );

    SingleColumnContainerHtml getCurrentSingleColumnContainer();
}
