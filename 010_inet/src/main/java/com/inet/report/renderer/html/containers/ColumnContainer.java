/*
 * Column cell of a multi-column layout that routes each block through its appender's beginSection
 * with its own column index. The appender can then move the block into the matching column of a
 * following ColumnSet.
 */
package com.inet.report.renderer.html.containers;

import com.inet.report.renderer.html.CssStyleWriter;
import com.inet.shared.utils.MemoryStream;

public class ColumnContainer extends SingleColumnContainer
{
    private int columnIndex;

    public ColumnContainer( CssStyleWriter htmlRenderer, int yPos, MemoryStream stream, int columnIndex )
    {
        super( htmlRenderer, yPos, stream );
        this.columnIndex = columnIndex;
    }

    @Override
    public void addBlock( int x, int y, int width, int height, int clusterHeight, boolean nested )
    {
        SectionAppender currentAppender = getOrCreateAppender();
        if( currentAppender == null )
        {
            // no appender available
            super.addBlock( x, y, width, height, clusterHeight, nested );
        }
        else
        {
            // The appender returned here replaces the current one before appendSection, so the
            // block and later ones go where it chose.
            SectionAppender appender = currentAppender.beginSection( x, y, width, height, clusterHeight, nested,
                    columnIndex, getYPos() );
            setAppender( appender );
            appender.appendSection( x, y, width, height, clusterHeight, nested );
        }
    }

}
