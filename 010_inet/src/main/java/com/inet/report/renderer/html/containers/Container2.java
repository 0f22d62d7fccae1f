package com.inet.report.renderer.html.containers;

import com.inet.report.renderer.html.tree.TreeSection;

/**
 * A layout container that receives blocks of content.
 */
public interface Container2
{

    /**
     * Adds a block including content to this container.
     *
     * @param x
     * @param y
     * @param width
     * @param height
     * @param clusterHeight
     * @param nested
     */
    void addBlock( int x, int y, int width, int height, int clusterHeight, boolean nested );

    /**
     * Set the appender when flattening trees
     *
     * @param sectionAppender
     */
    void setAppender( SectionAppender sectionAppender );

    /**
     * Flushes the container content.
     */
    void flush();

    /**
     * Finish the container
     */
    void finish();

    /**
     * Closes the context with the corresponding starting context
     *
     * @param section
     */
    void closeNode( TreeSection section );

    /**
     * The height consumed by this layout
     */
    int getMaxHeight();

    /**
     * Returns the current column if the Container is a ColumnLayout
     *
     * @return
     */
    SingleColumnContainer getCurrentColumn();

}
