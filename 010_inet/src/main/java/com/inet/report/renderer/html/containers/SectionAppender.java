package com.inet.report.renderer.html.containers;

import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.html.CssStyleWriter;
import com.inet.report.renderer.html.tree.TreeSection;

/**
 * Interface for classes that append sections to a layout
 */
public interface SectionAppender
{

    /**
     * Append additional cases of content
     *
     * @param x
     * @param y
     * @param width
     * @param height
     * @param clusterHeight
     * @param nested
     */
    public void appendSection( int x, int y, int width, int height, int clusterHeight, boolean nested );

    /**
     * Closes this section. If the appender should be closed call this method at end.
     *
     * @return true, if appender should be closed
     */
    public boolean closeSection();

    /**
     * Creates a sub section for a new case of content
     *
     * @return the sub section
     */
    public SectionAppender createSub();

    /**
     * Flush out all content
     */
    public void flush();

    /**
     * Write a text that belongs to a markedContent
     * 
     * @param x
     * @param y
     * @param dx
     * @param dy
     * @param style
     * @param content
     * @param pageContainer
     */
    public void writeText( int x, int y, int dx, int dy, DocStyle style, String content,
            CssStyleWriter.PageContainer pageContainer );

    /**
     * The current ending position of this appender
     *
     * @return the Y position
     */
    public int getEndY();

    /**
     * Begins a new section
     *
     * @param x
     *            the new x position
     * @param y
     *            the new y position
     * @param width
     *            the new width
     * @param height
     *            the new height
     * @param clusterHeight
     *            the clusterHeight
     * @param nested
     * @param columnIndex
     *            the columnIndex
     * @param newAlignedY
     * @return
     */
    public SectionAppender beginSection( int x, int y, int width, int height, int clusterHeight, boolean nested,
            int columnIndex, int newAlignedY );

    /**
     * Closes the context with the corresponding starting context
     *
     * @param section
     */
    void closeNode( TreeSection section );

    /**
     * Closes this section
     */
    void closeWrapper();

}
