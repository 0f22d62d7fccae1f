package com.inet.report.renderer.html.containers;

import com.inet.report.renderer.html.CssStyleWriter;
import com.inet.report.renderer.html.TableWriter;
import com.inet.shared.utils.MemoryStream;

/**
 * A set of columns that belong to one multi column definition
 */
public class ColumnSet
{
    /**
     * Never assigned in this class, so finish passes whatever this field holds to the TableWriter.
     */
    private CssStyleWriter htmlRenderer;

    private ColumnSet next;

    private MemoryStream buffer;

    private RowSectionAppender parent;

    private boolean finished;

    private int[] columnWidths;

    private SingleColumnContainer[] columns;

    private int height;

    private int startX;

    /**
     * API
     *
     * @param parent
     * @param columns
     * @param columnWidths
     * @param startX
     * @param height
     */
    public ColumnSet( RowSectionAppender parent, SingleColumnContainer[] columns, int[] columnWidths, int startX,
            int height )
    {
        this.buffer = new MemoryStream();
        this.parent = parent;
        this.columns = columns;
        this.columnWidths = columnWidths;
        this.startX = startX;
        this.height = height;
    }

    /**
     * Return the cotnainer with the given index
     * 
     * @param i
     * @return the container
     */
    public SingleColumnContainer getColumn( int i )
    {
        return columns[i];
    }

    /**
     * The next ColumnSet
     * 
     * @return the set
     */
    public ColumnSet getNext()
    {
        return next;
    }

    /**
     * Sets the next ColumnSet
     * 
     * @param next
     */
    public void setNext( ColumnSet next )
    {
        this.next = next;
    }

    /**
     * Flush the container and write all content into the buffer
     */
    public void finish()
    {
        // The flag makes finish run once: a repeated call neither rebuilds the table nor appends
        // the buffer to the parent a second time.
        if( !finished )
        {
            finished = true;
            // All columns are laid out as cells of a single table row, using columnWidths and
            // starting at startX.
            TableWriter tableWriter = new TableWriter( htmlRenderer, buffer, columnWidths, new int[] { 0 }, null, false,
                    null, null, startX );
            tableWriter.startRow();
            for( int i = 0; i < columns.length; i++ )
            {
                if( columns[i] != null )
                {
                    // Write the column content to the table
                    columns[i].flush();
                    tableWriter.writeContent( columns[i].getStream() );
                }
            }
            tableWriter.endRow();
            tableWriter.endTable();
            // Without a parent the table stays in the buffer. MultiColumnContainer.finish then
            // copies it to its own stream through writeContent.
            if( parent != null )
            {
                parent.appendStream( buffer );
                parent.flush();
            }
            // Determine the maximum end position of all columns
            for( int i = 0; i < columns.length; i++ )
            {
                // Height only grows here. It ends as the larger of its initial value and the
                // lowest column end.
                int endY = columns[i].getEndY();
                if( endY > height )
                {
                    height = endY;
                }
            }
        }
    }

    /**
     * Returns the height
     *
     * @return the height
     */
    int getHeight()
    {
        return height;
    }

    /**
     * Writes this here buffer to a new target
     *
     * @param outStream the new stream
     */
    void writeContent( MemoryStream outStream )
    {
        this.buffer.writeTo( outStream );
    }

    /**
     * Returns the parent
     *
     * @return the parent
     */
    RowSectionAppender getParent()
    {
        return parent;
    }

    /**
     * Lets beginSection raise the height to a column's end before a following set is chained on.
     */
    public void setHeight( int height )
    {
        this.height = height;
    }
}
