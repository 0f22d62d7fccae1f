/*
 * Appends blocks that fall inside one section element, placing each as a nested container offset
 * from the section's x and y, and tracks the lowest covered y in maxY. A block starting at or
 * below maxY leaves the section. appendSection then hands over to a SimpleSectionAppender, while
 * beginSection flushes and returns a nested or simple successor, moving into the next ColumnSet of
 * a multi column layout when needed. Content is buffered in contentStream; flush moves it to
 * outStream and closes the section element only when wrapOutput is set.
 */
package com.inet.report.renderer.html.containers;

import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.html.CssStyleWriter;
import com.inet.report.renderer.html.CssStyleWriter.PageContainer;
import com.inet.report.renderer.html.CssStyleWriter.SectionElement;
import com.inet.report.renderer.html.tree.TreeSection;
import com.inet.shared.utils.MemoryStream;

/**
 * Provides several section handling
 *
 */
public class RowSectionAppender implements SectionAppender
{

    /**
     * Layout current at construction; appendSection installs the successor appender on it.
     */
    private Container2 parentContainer;

    private MemoryStream contentStream;

    private MemoryStream outStream;

    private CssStyleWriter.SectionElement sectionDef;

    /**
     * Bottom of the area covered so far, starting at section y plus height and growing as blocks
     * reach further down.
     */
    private int maxY;

    private int yPos;

    private CssStyleWriter htmlRenderer;

    /**
     * Section origin; block positions are written relative to it.
     */
    private final int y;

    private final int x;

    /**
     * When true, flush moves buffered content into outStream and writes the section's closing tag
     * once.
     */
    private boolean wrapOutput;

    /**
     *
     * Creates a new RowSectionAppender
     *
     * @param sectionDef
     *            the initial section
     * @param htmlRenderer
     *            the html renderer
     * @param yPos
     *            the current yPos
     * @param initialize
     * @param outStream
     * @param contentStream
     * @param wrapOutput
     */
    public RowSectionAppender( SectionElement sectionDef, CssStyleWriter htmlRenderer, int yPos, boolean initialize,
            MemoryStream outStream, MemoryStream contentStream, boolean wrapOutput )
    {
        this.sectionDef = sectionDef;
        this.x = sectionDef.getX();
        this.y = sectionDef.getY();
        this.yPos = yPos;
        this.htmlRenderer = htmlRenderer;
        this.parentContainer = htmlRenderer.getCurrentContainer().getLayout();
        // Only new sections write their opening tag; createSub passes false to share an already
        // opened section.
        if( initialize )
        {
            sectionDef.writeOpening( htmlRenderer, 0 );
        }
        this.maxY = y + sectionDef.getHeight();
        this.outStream = outStream;
        this.contentStream = contentStream;
        this.wrapOutput = wrapOutput;
    }

    @Override
    public void appendSection( int xNew, int yNew, int widthNew, int heightNew, int clusterHeightNew, boolean nested )
    {
        //calculate movement of new bounds compared to base section
        if( yNew < maxY )
        {
            // A block starting above maxY belongs to this section. For example, section y 100 with
            // height 50 gives maxY 150. A block at y 120 with height 40 raises maxY to 160 and is
            // placed at group y 20.
            htmlRenderer.flushPendingContent( outStream );
            if( yNew + heightNew > maxY )
            {
                maxY = yNew + heightNew;
            }
            int groupY = yNew - y;
            //add a new container that fits in the parent's bounds
            htmlRenderer.startContainer( xNew - x, groupY, widthNew, heightNew, clusterHeightNew );
            //write out any Content
            htmlRenderer.flushPendingContent( contentStream );
            // With groups enabled, the open group is closed and the group y recomputed, so the
            // shift set below is the adjusted value.
            if( htmlRenderer.isGroupsEnabled() )
            {
                //Close the open div, start a new one since we are in a new section
                htmlRenderer.closeGroup( contentStream, true );
                htmlRenderer.updateGroupY( groupY, widthNew, groupY + heightNew );
                groupY = htmlRenderer.adjustForGroupY( groupY );
            }
            htmlRenderer.getCurrentContainer().setSectionShiftY( groupY );
        }
        else
        {
            //layouts lead to alignX change, so flush ous the
            //list elements
            if( htmlRenderer.getCurrentContainer().getLayout() instanceof SingleColumnContainer )
            {
                // Pending list content is flushed only while the renderer's layout is a single
                // column layout.
                this.flush();
            }
            htmlRenderer.getCurrentContainer().setSectionShiftY( 0 );
            SectionAppender nextSection = new SimpleSectionAppender( htmlRenderer, yPos, outStream );
            // The successor replaces this appender in the parent layout before it gets the block,
            // so later blocks go to it.
            parentContainer.setAppender( nextSection );
            nextSection.appendSection( xNew, yNew, widthNew, heightNew, clusterHeightNew, nested );
        }
    }

    @Override
    public boolean closeSection()
    {
        //close the transform
        htmlRenderer.flushPendingContent( outStream );
        //close the container
        htmlRenderer.closeContainer();
        htmlRenderer.getCurrentContainer().setSectionShiftY( 0 );
        // Returns false, so SingleColumnContainer.endSection keeps this appender.
        return false;
    }

    @Override
    public SectionAppender createSub()
    {
        // The sub appender shares the section element without reopening it and buffers into its
        // own new streams.
        return new RowSectionAppender( sectionDef, htmlRenderer, yPos, false, new MemoryStream(), new MemoryStream(),
                wrapOutput );
    }

    @Override
    public void flush()
    {
        // Pending content goes into contentStream even when wrapOutput is false, in which case it
        // stays buffered there.
        htmlRenderer.flushContent( contentStream, true, false );
        if( wrapOutput )
        {
            contentStream.writeTo( outStream );
            contentStream.reset();
            if( sectionDef != null )
            {
                sectionDef.writeClosing( outStream );
                // Clearing sectionDef makes a second flush skip the closing tag.
                sectionDef = null;
            }
        }
    }

    @Override
    public void writeText( int x, int y, int width, int height, DocStyle style, String text,
            PageContainer pageContainer )
    {
        htmlRenderer.writeText( x, y, width, height, style, contentStream, text );
    }

    @Override
    public int getEndY()
    {
        return maxY;
    }

    @Override
    public SectionAppender beginSection( int x, int y, int width, int height, int clusterHeight, boolean nested,
            int columnIndex, int newAlignedY )
    {
        if( y < maxY )
        {
            if( y + height > maxY )
            {
                maxY = y + height;
            }
            // The block still overlaps this section, so the same appender continues after
            // extending maxY.
            return this;
        }

        SingleColumnContainer currentSingleColumn = null;
        // Successors start at the end of this section.
        int alignX = maxY;
        Container2 layout = htmlRenderer.getCurrentContainer().getLayout();
        MemoryStream stream = outStream;
        ColumnSet startSet = null;
        if( layout instanceof MultiColumnContainer )
        {
            MultiColumnContainer multi = (MultiColumnContainer)layout;
            ColumnSet colSet = multi.getColumnSet( columnIndex );
            // Only a set with a parent row appender is continued. Its next set is created on first
            // need, with no parent and with start position and height taken from the column's end
            // y.
            if( colSet.getParent() != null )
            {
                //Continue in the next ColumnSet,
                //but only if this set has a parent
                ColumnSet set = colSet.getNext();
                if( set == null )
                {
                    int newHeight = colSet.getHeight();
                    int oldHeight = colSet.getColumn( columnIndex ).getEndY();
                    // The current set's height is raised to the column's end, so the set reports
                    // at least that far.
                    if( oldHeight > newHeight )
                    {
                        colSet.setHeight( oldHeight );
                    }

                    //A new empty ColumnSet, create it now
                    set = multi.createColumnSet( null, oldHeight );
                    colSet.setNext( set );
                }
                currentSingleColumn = set.getColumn( columnIndex );
                startSet = set;
                // Only this column index moves to the new set; other columns keep their current
                // set.
                multi.setColumnSet( startSet, columnIndex );
                multi.setCurrentColumn( currentSingleColumn );
            }
            if( currentSingleColumn != null )
            {
                // The successor writes into the new column's stream instead of outStream.
                stream = currentSingleColumn.getStream();
            }
        }
        if( nested )
        {
            //flush out any list data 
            this.flush();
            //create new RowSectionDef
            SectionElement subSection = new SectionElement( x, y, width, height, -1, null, stream,
                    htmlRenderer.isSuppressOutput() );

            // The nested appender opens the new section element and wraps its own buffered
            // content; it is also installed on the new column when one was chosen.
            RowSectionAppender nestedAppender = new RowSectionAppender( subSection, htmlRenderer, alignX, true, stream,
                    new MemoryStream(), true );
            if( currentSingleColumn != null )
            {
                currentSingleColumn.setAppender( nestedAppender );
            }
            return nestedAppender;
        }
        else
        {
            //create non nested appender for next available Column
            this.flush();
            // A non nested block continues plainly from maxY.
            return new SimpleSectionAppender( htmlRenderer, maxY, stream );
        }
    }

    /**
     * Get The corresponding SectionDef
     *
     * @return the sectionDef
     */
    CssStyleWriter.SectionElement getSectionDef()
    {
        return sectionDef;
    }

    /**
     * Appends some steram to this section
     *
     * @param stream
     *            the stream with data
     */
    void appendStream( MemoryStream stream )
    {
        // Used by ColumnSet.finish to insert the finished column table into this section's
        // buffered content.
        stream.writeTo( contentStream );
    }

    @Override
    public void closeNode( TreeSection section )
    {
        // write the group div
        htmlRenderer.closeGroup( contentStream, false );
        // Closes the open group into contentStream, then writes one closing div.
        contentStream.writeASCII( "</div>" );
    }

    @Override
    public void closeWrapper()
    {
        //close the container and the transform
        contentStream.writeASCII( "</div></div>\n" );
    }

}
