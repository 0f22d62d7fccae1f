/*
 * Default layout container: a single vertical flow of blocks written into one stream through a
 * current SectionAppender. addBlock creates the first appender on demand: a RowSectionAppender for
 * nested blocks and a SimpleSectionAppender otherwise. After that, it lets the current appender
 * pick its successor through beginSection. yPos tracks the bottom of the last block and seeds new
 * appenders; MultiColumnContainer also sets it directly and reads each column's stream and end
 * position.
 */
package com.inet.report.renderer.html.containers;

import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.html.CssStyleWriter;
import com.inet.report.renderer.html.CssStyleWriter.SectionElement;
import com.inet.report.renderer.html.TableWriter;
import com.inet.report.renderer.html.tree.TreeSection;
import com.inet.shared.utils.MemoryStream;

public class SingleColumnContainer implements Container2
{

    private final MemoryStream stream;

    private SectionAppender currentAppender;

    private final CssStyleWriter htmlRenderer;

    /**
     * Bottom of the last added block, the start position handed to new appenders.
     */
    private int yPos;

    /**
     * Reported as max height: the top of the last block if it was nested, otherwise its bottom.
     */
    private int lastBlockY;

    /**
     * Creates a container
     *
     * @param htmlRenderer
     *            the html renderer
     * @param yPos
     *            the start y position
     * @param stream
     *            the stream where content is written to
     */
    public SingleColumnContainer( CssStyleWriter htmlRenderer, int yPos, MemoryStream stream )
    {
        this.stream = stream;
        this.htmlRenderer = htmlRenderer;
        this.yPos = yPos;
    }

    /**
     * @see Container2#addBlock
     */
    @Override
    public void addBlock( int x, int y, int width, int height, int clusterHeight, boolean nested )
    {
        if( currentAppender == null )
        {
            if( nested )
            {
                SectionElement container = new SectionElement( x, y, width, height, -1, null, stream, false );
                currentAppender = new RowSectionAppender( container, htmlRenderer, yPos, true, stream,
                        new MemoryStream(), true );
            }
            else
            {
                currentAppender = new SimpleSectionAppender( htmlRenderer, yPos, stream );
            }
        }
        else
        {
            // Passes column index 0 because this is one column; ColumnContainer overrides addBlock
            // to pass its own index.
            currentAppender = currentAppender.beginSection( x, y, width, height, clusterHeight, nested, 0, yPos );
        }
        // The appender returned by beginSection receives the block, so any switch happens before
        // output for it.
        currentAppender.appendSection( x, y, width, height, clusterHeight, nested );

        yPos = y + height;
        // A block at y 200 with height 30 sets yPos to 230; lastBlockY becomes 200 if nested, else
        // 230.
        lastBlockY = nested ? y : yPos;
    }

    /**
     * Closes a section. This is a hint to force closing and create a new section on next demand. Closing means
     * appending a standard div for html. Other methods must be overwritten.
     */
    public void endSection()
    {
        // Clears the appender only when closeSection asks for it, so the next block then starts a
        // fresh appender from yPos.
        if( getOrCreateAppender().closeSection() )
        {
            this.currentAppender = null;
        }
    }

    public MemoryStream getStream()
    {
        return stream;
    }

    @Override
    public void setAppender( SectionAppender sectionAppender )
    {
        this.currentAppender = sectionAppender;
    }

    SectionAppender getOrCreateAppender()
    {
        if( currentAppender == null )
        {
            // A lazily created simple appender starts at the current yPos and writes to this
            // container's stream.
            currentAppender = new SimpleSectionAppender( htmlRenderer, yPos, stream );
        }
        return currentAppender;
    }

    @Override
    public void flush()
    {
        if( currentAppender != null )
        {
            currentAppender.flush();
        }
    }

    public void writeText( int x, int y, int dx, int dy, DocStyle style, String content,
            CssStyleWriter.PageContainer pageContainer )
    {
        // Precondition: an appender must already be set, by addBlock or setAppender.
        currentAppender.writeText( x, y, dx, dy, style, content, pageContainer );
    }

    @Override
    public void finish()
    {

    }

    public int getEndY()
    {
        // Returns 0 when no appender exists yet, otherwise the appender's end position.
        return currentAppender == null ? 0 : currentAppender.getEndY();
    }

    @Override
    public void closeNode( TreeSection section )
    {
        currentAppender.closeNode( section );
    }

    int getYPos()
    {
        return yPos;
    }

    void setYPos( int newPos )
    {
        this.yPos = newPos;
    }

    @Override
    public int getMaxHeight()
    {
        return lastBlockY;
    }

    public void closeWrapper()
    {
        getOrCreateAppender().closeWrapper();
    }

    /**
     * Writes a table to the output
     *
     * @param x
     * @param y
     * @param widthArray
     * @param heightArray
     * @param docStyle
     * @param cssClass
     * @param label
     */
    public void writeTable( int x, int y, int[] widthArray, int[] heightArray, DocStyle docStyle, String cssClass,
            String label )
    {
        // Pending content is written to this stream before the table, keeping output in order.
        htmlRenderer.flushPendingContent( getStream() );
        htmlRenderer.writeTable( x, y, widthArray, heightArray, docStyle, cssClass, label );
    }

    public void appendContent( TableWriter tableWriter )
    {
        htmlRenderer.flushPendingContent( stream );
        // Copies the table's stream into this one, then the renderer closes a div.
        tableWriter.getStream().writeTo( stream );
        htmlRenderer.endDiv();
    }

    @Override
    public SingleColumnContainer getCurrentColumn()
    {
        return this;
    }
}
