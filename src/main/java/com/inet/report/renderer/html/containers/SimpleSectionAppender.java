/*
 * Writes sections straight into one stream as HTML div blocks and tracks the bottom of the last
 * section written. startAppendSection first fills a vertical gap of more than 15 with an empty
 * section. It then either hands an underlaid section to a new UnderlyingSectionAppender installed
 * on the current column container, or opens the section through SectionHtml. endAppendSection
 * closes the section with a clearing div and never asks for a replacement appender.
 */
package com.inet.report.renderer.html.containers;

import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.html.HtmlStyledLayout;
import com.inet.report.renderer.html.tree.GroupPart;
import com.inet.report.util.MemoryStream;

/**
 * Appender for a simple (non-layout based) section
 * 
 * 
 */
public class SimpleSectionAppender implements SectionAppender {
    /**
     * The value -1, passed in the section shift position for filler sections and underlaid
     * sections.
     */
    private static final int TRANSPARENT_COLOR = -1;

    private final HtmlStyledLayout layout;

    /**
     * Bottom of the last section written; a following section that starts more than 15 below it
     * gets a filler first.
     */
    private int prevSectionBottomPos;

    private final MemoryStream mainStream;

    SimpleSectionAppender( HtmlStyledLayout layout, int prevSectionBottomPos, MemoryStream mainStream ) {
        this.layout = layout;
        this.mainStream = mainStream;
        this.prevSectionBottomPos = prevSectionBottomPos;
    }

    public void startAppendSection( int x, int y, int width, int height, int sectionShiftY, boolean underlayed ) {
        HtmlDocumentWriter.trace( "simpleSectionappender", "startAppendSection" );
        // Elements the layout writes from here on go to this appender's stream.
        layout.setElementStream( mainStream );
        // For example, a previous bottom of 100 and y of 130 leave a gap of 30, so a 30-high
        // filler starting at 100 is written and closed; a gap of 15 or less is left as it is.
        if( y - prevSectionBottomPos > 15 ) {
            // fill the gap to the previous section with an empty section
            startAppendSection( x, prevSectionBottomPos, width, y - prevSectionBottomPos, TRANSPARENT_COLOR, false );
            endAppendSection();
            prevSectionBottomPos = y;
        }

        if( underlayed ) {
            HtmlStyledLayout.SectionHtml currentSectionHtml =
                new HtmlStyledLayout.SectionHtml( x, y, width, height, TRANSPARENT_COLOR, null,
                                                  mainStream, layout.isLayoutNotEmpty() );
            UnderlyingSectionAppender appender =
                new UnderlyingSectionAppender( currentSectionHtml, layout, prevSectionBottomPos, true, mainStream,
                                               new MemoryStream(), true );
            // The new appender replaces this one on the report's column container and writes the
            // section itself, so this appender's bottom is not advanced.
            layout.getCurrentReportContainer().getColumnContainer().setAppender( appender );
            appender.startAppendSection( x, y, width, height, sectionShiftY, underlayed );
        } else {
            //Repeating group headers after page break
            if( layout.isWritingeGroupMarksAfterPageBreakAllowed() ) {
                layout.writeDelayedGroupHeaders( mainStream, false );
            }
            HtmlStyledLayout.SectionHtml currentSectionHtml =
                new HtmlStyledLayout.SectionHtml( x, y, width, height, sectionShiftY, null, mainStream,
                                                  layout.isLayoutNotEmpty() );
            // Only a single column container gets the section's x as the offset; inside other
            // containers the offset stays 0.
            int xOff = 0;
            ColumnContainerHtml container = layout.getCurrentReportContainer().getColumnContainer();
            if( container instanceof SingleColumnContainerHtml ) {
                xOff = x;
            }
            currentSectionHtml.start( layout, xOff );

            prevSectionBottomPos = y + height;

            layout.setLayoutNotEmpty( true );
            // The pending section shift is reset to 0 once it has been used for this section.
            layout.getCurrentReportContainer().setSectionShiftY( 0 );
        }
    }

    public int getPrevSectionBottomPos() {
        return prevSectionBottomPos;
    }

    public boolean endAppendSection() {
        // Writes a clearing div and a closing div tag; returning false tells the container to keep
        // this appender for the next section.
        mainStream.writeASCII( "<div class=\"clear\"></div>" );
        HtmlDocumentWriter.makeNewLine( mainStream );
        mainStream.writeASCII( "</div>" );
        HtmlDocumentWriter.makeNewLine( mainStream );
        return false;
    }

    public SectionAppender createCopy() {
        // The copy starts at the same bottom but writes into a new, empty stream.
        return new SimpleSectionAppender( layout, prevSectionBottomPos, new MemoryStream() );
    }

    public void closeUnderlayedRegion() {
        // there is no underlayed section
    }

    public void startAddSubreport( int x, int y, int width, int height, Adornment overrideAdornment,
                                   String reportName, HtmlStyledLayout.ReportContainerHtml container ) {
        layout.startReport( x, y, width, height, overrideAdornment, mainStream, reportName );
    }

    public int getMaxY() {
        return getPrevSectionBottomPos();
    }

    public SectionAppender getNextSectionAppender( int x, int y, int width, int height, int sectionShiftY,
                                                   boolean underlayed, int columnIncrement, int prevSectionBottomPos ) {
        // An underlaid section switches to a new UnderlyingSectionAppender on the same stream;
        // otherwise this appender is reused, and columnIncrement is ignored.
        if( underlayed ) {
            HtmlStyledLayout.SectionHtml currentSectionHtml =
                new HtmlStyledLayout.SectionHtml( x, y, width, height, TRANSPARENT_COLOR, null, mainStream, false );
            return new UnderlyingSectionAppender( currentSectionHtml, layout, prevSectionBottomPos, true, mainStream,
                                                  new MemoryStream(), true );
        } else {
            return this;
        }
    }

    public void endGroup( GroupPart group ) {
        // Pending group headers are flushed before the group's closing div tag.
        layout.writeDelayedGroupHeaders( mainStream, false );

        mainStream.writeASCII( "</div>" );
    }

    @Override
    public void finishSubreport() {
        mainStream.writeASCII( "</div></div>\n" );
    }
}
