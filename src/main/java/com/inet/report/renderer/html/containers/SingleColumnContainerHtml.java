/*
 * Writes the sections of a single column into one stream by delegating each section to a
 * SectionAppender. For the first section, startSection creates a SimpleSectionAppender or an
 * UnderlyingSectionAppender; after that it lets the current appender pick its successor. It then
 * records the section bottom and the top for the next section. endSection drops the appender when
 * it asks to be replaced, and subreports, group ends and tables are routed through the same
 * appender and stream.
 */
package com.inet.report.renderer.html.containers;

import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.html.HtmlStyledLayout;
import com.inet.report.renderer.html.HtmlTable;
import com.inet.report.renderer.html.tree.GroupPart;
import com.inet.report.util.MemoryStream;

/**
 * 
 * Container writing html for a single column layout
 * 
 *
 */
public class SingleColumnContainerHtml implements ColumnContainerHtml, ElementContainerHtml {

    private final MemoryStream stream;

    /**
     * Appender for the current section; it is null before the first section and after an appender
     * asks to be replaced.
     */
    private SectionAppender currectAppender;

    private final HtmlStyledLayout layout;

    /**
     * Bottom of the last started section, handed to new appenders so they can fill gaps.
     */
    private int prevSectionBottomPos;

    /**
     * Returned by getNextStartPos: the top of the last underlaid section, or the bottom of the
     * last plain one.
     */
    private int nextSectionTopPosition;

    public SingleColumnContainerHtml( HtmlStyledLayout layout, int prevSectionBottomPos, MemoryStream stream ) {
        this.stream = stream;
        this.layout = layout;
        this.prevSectionBottomPos = prevSectionBottomPos;
    }

    @Override
    public void startSection( int x, int y, int width, int height, int sectionShiftY, boolean underlaying ) {

        // Without an appender, the kind of appender is chosen from the underlay flag; later
        // sections let the current appender choose, with a column increment of 0.
        if( currectAppender == null ) {
            if( underlaying ) {
                HtmlStyledLayout.SectionHtml currentSectionHtml =
                    new HtmlStyledLayout.SectionHtml( x, y, width, height, -1, null, stream, false );
                currectAppender =
                    new UnderlyingSectionAppender( currentSectionHtml, layout, prevSectionBottomPos, true, stream,
                                                   new MemoryStream(), true );
            } else {
                currectAppender = new SimpleSectionAppender( layout, prevSectionBottomPos, stream );
            }
        } else {
            currectAppender =
                currectAppender.getNextSectionAppender( x, y, width, height, sectionShiftY, underlaying, 0,
                                                        prevSectionBottomPos );
        }
        currectAppender.startAppendSection( x, y, width, height, sectionShiftY, underlaying );
        prevSectionBottomPos = y + height;
        // An underlaid section lets the next one start at its own top; for example, y 100 with
        // height 50 gives 100, while a plain section gives 150.
        if( underlaying ) {
            nextSectionTopPosition = y;
        } else {
            nextSectionTopPosition = prevSectionBottomPos;
        }
    }

    public void endSection() {
        // getAppender creates a simple appender if none is set, so endSection also works before
        // any startSection.
        boolean needNewAppender = getAppender().endAppendSection();
        if( needNewAppender ) {
            currectAppender = null;
        }
    }

    public MemoryStream getStream() {
        return stream;
    }

    @Override
    public void setAppender( SectionAppender appender ) {
        currectAppender = appender;
    }

    SectionAppender getAppender() {
        // Lazily creates a simple appender at the current bottom, so this never returns null.
        if( currectAppender == null ) {
            currectAppender = new SimpleSectionAppender( layout, prevSectionBottomPos, stream );
        }
        return currectAppender;
    }

    public void closeUnderlayedRegion() {
        if( currectAppender != null ) {
            currectAppender.closeUnderlayedRegion();
        }
    }

    @Override
    public void addSubreport( int x, int y, int width, int height, Adornment overlappedAdornment, String reportName,
                              HtmlStyledLayout.ReportContainerHtml reportContainer ) {
        // Needs an appender already set by a started section or by setAppender, because the field
        // is used directly instead of through getAppender.
        currectAppender.startAddSubreport( x, y, width, height, overlappedAdornment, reportName, reportContainer );
    }

    @Override
    public void finish() {
        //nothing to do
    }

    public int getMaxY() {
        // Returns 0 until an appender exists; after that, the appender's own maximum.
        if( currectAppender == null ) {
            return 0;
        }
        return currectAppender.getMaxY();
    }

    @Override
    public void endGroup( GroupPart group ) {
        currectAppender.endGroup( group );
    }

    int getPrevSectionBottomPosition() {
        return prevSectionBottomPos;
    }

    void setPrevSectionBottomPosition( int endSectionPosition ) {
        prevSectionBottomPos = endSectionPosition;
    }

    public int getNextStartPos() {
        return nextSectionTopPosition;
    }

    @Override
    public void finishSubreport() {
        getAppender().finishSubreport();
    }

    @Override
    public void startTable( int x, int y, int[] columnWidths, int[] rowHeights, Adornment adornment, String reportName,
                            String reportCSSclass ) {
        // Table elements are written to this column's stream before the table is opened.
        layout.setElementStream( getStream() );
        layout.writeStartTable( x, y, columnWidths, rowHeights, adornment, reportName, reportCSSclass );

    }

    @Override
    public void endTable( HtmlTable table ) {
        // The finished table's stream is appended to this column's stream, and then the layout
        // closes the table container.
        layout.setElementStream( stream );
        MemoryStream tblStream = table.getTableStream();
        tblStream.writeTo( stream );

        layout.closeTableConrainer();
    }

    @Override
    public SingleColumnContainerHtml getCurrentSingleColumnContainer() {
        return this;
    }

}
