package com.inet.report.renderer.html.containers;

import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.html.HtmlStyledLayout;
import com.inet.report.renderer.html.tree.GroupPart;

/**
 * 
 * Interface for writting the group and section content
 * 
 */
public interface SectionAppender {

    /**
     * Writes the opening of a section; underlayed requests a region that later sections overlay.
     */
    void startAppendSection( int x, int y, int width, int height, int sectionShiftY, boolean underlayed );

    /**
     * Method is called after a section is finished.
     * 
     * @return true, if current appender should be closed and a new one should be created
     */
    boolean endAppendSection();

    /**
     * Creates an appender of the same kind with a fresh stream, used to give each column its own.
     */
    SectionAppender createCopy();

    /**
     * Called before a region's output is copied so open underlay markup is completed.
     */
    void closeUnderlayedRegion();

    void startAddSubreport( int x, int y, int width, int height, Adornment overrideAdornment, String reportName,
                            HtmlStyledLayout.ReportContainerHtml container );

    int getMaxY();

    /**
     * New appender for column layout, different positions can be obtained for some appenders which are aware of columns
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     * @param sectionShiftY
     * @param underlayed
     * @param columnIncrement
     * @param prevSectionBottomPos
     * @return a new appender
     */
    SectionAppender getNextSectionAppender( int x, int y, int width, int height, int sectionShiftY, boolean underlayed,
                                            int columnIncrement, int prevSectionBottomPos );

    void endGroup( GroupPart group );

    void finishSubreport();
}
