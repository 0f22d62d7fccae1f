package com.inet.report.renderer.html.containers;

import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.html.CssStyleWriter;
import com.inet.report.renderer.html.CssStyleWriter.PageContainer;
import com.inet.report.renderer.html.CssStyleWriter.SectionElement;
import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.html.tree.TreeSection;
import com.inet.shared.utils.MemoryStream;

/**
 * a simple Appender that has no relation to anything else
 */
public class SimpleSectionAppender implements SectionAppender
{

    private final MemoryStream stream;
    private final CssStyleWriter htmlRenderer;
    /**
     * End of the last written section. A following block is placed relative to this position.
     */
    private int yPos;

    /**
     * API
     * 
     * @param htmlRenderer the target renderer
     * @param yPos the start position of that section
     * @param stream the stream that contains any produced output
     */
    SimpleSectionAppender( CssStyleWriter htmlRenderer, int yPos, MemoryStream stream )
    {
        this.htmlRenderer = htmlRenderer;
        this.stream = stream;
        this.yPos = yPos;
    }

    @Override
    public void appendSection( int x, int y, int width, int height, int clusterHeight, boolean nested )
    {

        HtmlDocumentWriter.trace( "simpleSectionappender", "startAppendSection" );
        //writes any outstanding grouped content
        htmlRenderer.flushPendingContent( stream );
        // A gap of more than 15 above the block is filled with a virtual section of the gap's
        // height, so vertical spacing is kept. For example, yPos 100 and y 130 give a 30-high
        // filler at 100. The inner call has no gap, so the recursion stops there.
        if( y - yPos > 15 )
        {
            //create a virtual section
            appendSection( x, yPos, width, y - yPos, -1, false );
            closeSection();
            //increase the dY Position
            yPos = y;
        }
        if( nested )
        {
            //create a virtual nested container
            SectionElement container = new SectionElement( x, y, width, height, -1, null, stream,
                    htmlRenderer.isSuppressOutput() );
            RowSectionAppender nestedAppender = new RowSectionAppender( container, htmlRenderer, yPos, true, stream,
                    new MemoryStream(), true );

            // The nested appender replaces the current one on the layout, so the blocks that
            // follow go into the nested section.
            htmlRenderer.getCurrentContainer().getLayout().setAppender( nestedAppender );

            nestedAppender.appendSection( x, y, width, height, clusterHeight, nested );
        }
        else
        {
            //Create a new div element for grouping
            if( htmlRenderer.getCurrentContainer().getParent() == null && htmlRenderer.isGroupsEnabled() )
            {
                //Layouts are not aligned to Y in x direction, so write all
                //lines directly
                htmlRenderer.closeGroup( stream, false );
            }

            SectionElement def = new SectionElement( x, y, width, height, clusterHeight, null, stream,
                    htmlRenderer.isSuppressOutput() );
            int offsetX = 0;
            // Only a single column layout uses x as the horizontal offset. Other layouts open the
            // section at 0.
            if( this.htmlRenderer.getCurrentContainer().getLayout() instanceof SingleColumnContainer )
            {
                offsetX = x;
            }
            def.writeOpening( htmlRenderer, offsetX );
            // The next gap check starts from the bottom of this block.
            yPos = y + height;
            //now fix output
            htmlRenderer.setSuppressOutput( true );
            //this will prohibit later on any group output
            //since the div has already been written
            htmlRenderer.getCurrentContainer().setSectionShiftY( 0 );
        }
    }

    /**
     * Returns the current Y - position
     *
     * @return the Y position
     */
    public int getYPos()
    {
        return yPos;
    }

    @Override
    public boolean closeSection()
    {
        //close the container
        stream.writeASCII( "<div class=\"clear\"></div>" );
        HtmlDocumentWriter.writeNewline( stream );
        stream.writeASCII( "</div>" );
        HtmlDocumentWriter.writeNewline( stream );
        // Always false, so endSection keeps this appender in place.
        return false;
    }

    @Override
    public SectionAppender createSub()
    {
        // A sub-appender starts at the current position and writes to the same stream.
        return new SimpleSectionAppender( htmlRenderer, yPos, stream );
    }

    @Override
    public void flush()
    {
        // nothing to flush here
    }

    @Override
    public void writeText( int x, int y, int width, int height, DocStyle style, String text,
            PageContainer pageContainer )
    {
        htmlRenderer.writeText( x, y, width, height, style, stream, text );
    }

    @Override
    public int getEndY()
    {
        return getYPos();
    }

    @Override
    public SectionAppender beginSection( int x, int y, int width, int height, int clusterHeight, boolean nested,
            int columnIndex, int newAlignedY )
    {
        if( nested )
        {
            SectionElement container = new SectionElement( x, y, width, height, -1, null, stream, false );
            // A nested block opens a wrapped row section on the same stream. Any other block
            // continues in this appender.
            return new RowSectionAppender( container, htmlRenderer, newAlignedY, true, stream, new MemoryStream(),
                    true );
        }
        return this;
    }

    @Override
    public void closeNode( TreeSection section )
    {
        // write the group div
        htmlRenderer.closeGroup( stream, false );
        stream.writeASCII( "</div>" );
    }

    @Override
    public void closeWrapper()
    {
        // Closes two levels of div at once.
        stream.writeASCII( "</div></div>\n" );
    }

}
