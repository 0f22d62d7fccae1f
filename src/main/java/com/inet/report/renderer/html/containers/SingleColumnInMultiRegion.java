/*
 * Column container inside a multi column region that keeps its column index. It passes that index
 * to the current appender's getNextSectionAppender, so column-aware appenders can choose per
 * column. The returned appender replaces the current one and writes the section.
 */
package com.inet.report.renderer.html.containers;

import com.inet.report.renderer.html.HtmlStyledLayout;
import com.inet.report.util.MemoryStream;

public class SingleColumnInMultiRegion extends SingleColumnContainerHtml {

    private int columnIndex;

    public SingleColumnInMultiRegion( HtmlStyledLayout layout, int prevSectionBottomPos, MemoryStream stream,
                                      int columnIndex ) {
        super( layout, prevSectionBottomPos, stream );
        this.columnIndex = columnIndex;
    }

    public void startSection( int x, int y, int width, int height, int sectionShiftY, boolean underlaying ) {
        SectionAppender currentApender = getAppender();
        if( currentApender == null ) {
            super.startSection( x, y, width, height, sectionShiftY, underlaying );
        } else {
            // Unlike the superclass path, this path does not update the stored bottom or the next
            // start position; MultiColumnContainerHtml sets the bottom after the call.
            SectionAppender appender =
                currentApender.getNextSectionAppender( x, y, width, height, sectionShiftY, underlaying, columnIndex,
                                                       getPrevSectionBottomPosition() );
            setAppender( appender );
            appender.startAppendSection( x, y, width, height, sectionShiftY, underlaying );
        }
    }
}
