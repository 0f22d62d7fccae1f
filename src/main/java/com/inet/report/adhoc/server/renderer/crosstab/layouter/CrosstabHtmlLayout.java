package com.inet.report.adhoc.server.renderer.crosstab.layouter;

import com.inet.report.layout.FontContext;
import com.inet.lib.util.StringFunctions;
import com.inet.report.ReportException;
import com.inet.report.adhoc.server.renderer.crosstab.CrossTabSummaryOptions;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.StyledLayout;
import com.inet.shared.utils.MemoryStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Layouter that writes out the HTML code for a Crosstab that is placed inside a Group.
 */
public class CrosstabHtmlLayout implements StyledLayout
{

    /**
     * Receives all generated HTML; its bytes are read once at the end of the document.
     */
    private final MemoryStream buffer = new MemoryStream();

    /**
     * False until the first line-break chunk of the current cell, so a cell never starts with a
     * leading break.
     */
    private boolean firstChunkDone = false;

    /**
     * Text chunks are only written while a table is open; after the cell limit is hit this stays
     * false and further text is dropped.
     */
    private boolean tableOpen = false;

    /**
     * Grid column index of the "Grand Total" column.
     */
    private int sumColumn = -1;

    /**
     * Grid row index of the "Grand Total" row.
     */
    private int sumRow = -1;

    /**
     * Number of row headers (columns of the grid that only serve as headers).
     */
    private int rowHeaderCount;

    /**
     * Number of column headers (rows of the grid that only serve as headers).
     */
    private int colHeaderCount;

    /**
     * The summary options which define how the total row(s) is shown.
     */
    private CrossTabSummaryOptions rowOptions;

    /**
     * The summary options which define how the total column is shown.
     */
    private CrossTabSummaryOptions colOptions;

    /**
     * The alignment of the keys for the data field area (in summary row/column).
     */
    private int[] dataFieldAlign;

    /**
     * The alignment of the keys for the row/column area (under the names).
     */
    private int headerAlign;

    /**
     * A shared counter to prevent the crosstab to generate too much HTML.
     */
    private AtomicInteger cellCounter;

    /**
     * Flag: Set to true while drawing a HTML &lt;th&gt; cell instead of a &lt;td&gt; cell. This is used by the span
     * calculation methods.
     */
    private boolean isHeaderCell;

    /**
     * Current row which is drawn.
     */
    private int rowIndex = -1;

    private int columnCount;

    private int rowCount;
    
    /**
     * Row span of the left-edge header of the grand-total block, used by isSumCell to mark every
     * row of that block as a sum row.
     */
    private int sumSpan = 1;
    
    /**
     * The corner cell's spans mark where the data area starts: columns at or after
     * firstCellColSpan and rows at or after firstCellRowSpan hold data.
     */
    private int firstCellColSpan = 1;

    private int firstCellRowSpan = 1;

    /**
     * Set for every cell except the corner cell and cleared once any chunk is written, so an empty
     * cell still gets a break and keeps its height.
     */
    private boolean needsBreak;

    /**
     * Too large crosstabs can slow down writing the HTML to death, so we introduce a limit for the number of
     * cells to draw. When the limit is reached, the HTML table is just ended, even if there are more cells.
     */
    private boolean limitReached;

    /**
     * Current heading depth, capped at 6 because HTML only has h1 to h6.
     */
    private int groupLevel = 0;

    @Nonnull byte[] getHtmlBytes()
    {
        return buffer.toByteArray();
    }

    @Override
    public void startBand( int index, int[] heights ) throws ReportException
    {
        // do nothing
    }

    @Override
    public void startContainer( int x, int y, int width, int height, int backgroundColor,
            boolean underlayFollow ) throws ReportException
    {
        // do nothing
    }

    @Override
    public void endContainer() throws ReportException
    {
        // do nothing
    }

    @Override
    public void endBand() throws ReportException
    {
        // do nothing
    }

    @Override
    public void startSubreport( int left, int top, int width, int height, Adornment nul, String anchorName )
                    throws ReportException
    {
        // do nothing
    }

    @Override
    public void endSubreport() throws ReportException
    {
        // do nothing
    }

    @Override
    public void startGroup( int level, String label, String url ) throws ReportException
    {
        if( limitReached )
        {
            return;
        }
        // The counter is shared across crosstabs and decremented per cell; once it is negative no
        // more groups or tables are started.
        if( cellCounter.get() < 0 )
        {
            // the cell limit is reached, stop writing
            limitReached = true;
            tableOpen = false;
        }
        else
        {
            // For example, level 9 gives an h6 heading, and the table later gets the classes
            // ingroup-1 to ingroup-6.
            groupLevel = Math.min( level, 6 );
            buffer.writeASCII( "<div>" );
            String labelEsc = StringFunctions.encodeHTML( label );
            buffer.writeASCII( "<h" + groupLevel + " class='adhocthemed stickyheader'>" );
            buffer.writeUTF8( labelEsc );
            buffer.writeASCII( "</h" + groupLevel + ">" );
        }
    }

    @Override
    public void endGroup()
    {
        // Only closes a div while a level is open, so extra endGroup calls never write unbalanced
        // closing tags.
        if( groupLevel > 0 )
        {
            groupLevel--;
            buffer.writeASCII( "</div>" );
        }
    }

    @Override
    public void repeatGroupHeaders()
    {
        // do nothing
    }

    @Override
    public void startTextBox( int left, int top, int width, int height, boolean canGrow, Adornment adornment,
            int verAlign, int rotation, String url, String tooltip, boolean isRichHtml )
                    throws ReportException
    {
        // do nothing
    }

    @Override
    public void drawChunk( Chunk chunk, int left, int top, int align ) throws ReportException
    {
        if( !tableOpen )
        {
            return;
        }
        switch( chunk.getChunkType() )
        {
            case 1: // text
                String text = StringFunctions.encodeHTML( ((TextChunk)chunk).getText() );
                buffer.writeUTF8( text );
                needsBreak = false;
                break;
            case 2: // line break
                // The first break in a cell is swallowed and every later one becomes a br tag.
                if( firstChunkDone )
                {
                    buffer.writeASCII( "<br>" );
                } else
                {
                    firstChunkDone = true;
                }
                needsBreak = false;
                break;
        }
    }

    @Override
    public void endTextBox() throws ReportException
    {
        // do nothing
    }

    @Override
    public void drawBox( int x, int y, int width, int height, Adornment adornment,
            String url, String tooltip, boolean mso ) throws ReportException
    {
        // do nothing
    }

    @Override
    public void drawLine( int x, int y, int dx, int dy, Adornment adornment ) throws ReportException
    {
        // do nothing
    }

    @Override
    public void startSignature( int left, int top, int width, int height, Adornment nul, CertificateInfo info )
                    throws ReportException
    {
        // do nothing
    }

    @Override
    public void endSignature() throws ReportException
    {
        // do nothing
    }

    @Override
    public void drawFormField( int left, int top, int width, int height, Adornment adornment, int type, String[] values,
            FontContext fc, String formName ) throws ReportException
    {
        // do nothing
    }

    @Override
    public void drawSorting( int left, int top, int width, int height, Adornment adornment, String url,
            String tooltip, boolean down, boolean alphaNumeric ) throws ReportException
    {
        // do nothing
    }

    @Override
    public byte[] drawImage( Image nul, byte[] imageData, String imageKey, Rectangle borderRect, Rectangle imageRect,
            Adornment adornment, String url, String tooltip, String altText ) throws ReportException
    {
        // do nothing
        return null;
    }

    @Override
    public void startMulticolumnRegion( int[] columnPositions, boolean isAcrossThenDown )
    {
        // do nothing
    }

    @Override
    public void endMulticolumnRegion()
    {
        // do nothing
    }

    @Override
    public Graphics2D createGraphics( int left, int top, int width, int height, Adornment nul, String url,
            String tooltip ) throws ReportException
    {
        // do nothing
        return null;
    }

    @Override
    public void removeGraphics( Graphics2D gfx, Exception e )
    {
        // do nothing
    }

    @Override
    public void startTable( int x, int y, int[] colWidths, int[] rowHeights, Adornment adornment, String url,
            String tooltip ) throws ReportException
    {
        if( limitReached )
        {
            return;
        }
        if( cellCounter.get() < 0 )
        {
            // the cell limit is reached, stop writing
            limitReached = true;
            tableOpen = false;
        }
        else
        {
            columnCount = colWidths.length;
            rowCount = rowHeights.length;
            String tableClass = "adhocthemed crosstab";
            // Adds one class per enclosing group level, e.g. level 2 yields "ingroup-1 ingroup-2".
            for( int i = 1; i <= 6; i++ )
            {
                if( groupLevel >= i )
                {
                    tableClass += " ingroup-" + i;
                }
            }
            buffer.writeASCII( "<table class='" );
            buffer.writeASCII( tableClass );
            buffer.writeASCII( "'>" );
            tableOpen = true;
            // Resets to -1 so the next startRow opens thead or tbody.
            rowIndex = -1;
        }
    }

    @Override
    public void startRow() throws ReportException
    {
        if( limitReached )
        {
            return;
        }
        // The table is closed before limitReached is set, because endTable writes nothing once the
        // flag is true.
        if( cellCounter.get() < 0 )
        {
            // the cell limit is reached, close the table and stop writing
            endTable();
            limitReached = true;
            tableOpen = false;
        }
        else
        {
            if( rowIndex == -1 )
            {
                // Whether the first row is a header row decides between thead and tbody; endRow
                // closes thead at the first non-header row.
                if( isHeaderRow( 0 ) )
                {
                    buffer.writeASCII( "<thead class='stickyheader'><tr class='first-child'>" );
                }
                else
                {
                    buffer.writeASCII( "<tbody><tr>" );
                }
            }
            else
            {
                buffer.writeASCII( "<tr>" );
            }
            rowIndex++;
        }
    }

    private boolean isHeaderRow( int row )
    {
        // Without column headers, row 0 still counts as a header row while row totals are shown,
        // since it then holds the total labels.
        return row < colHeaderCount || row == 0 && colHeaderCount == 0 && !rowOptions.getSuppressTotal();
    }

    private boolean isHeaderColumn( int col )
    {
        return col < rowHeaderCount || col == 0 && rowHeaderCount == 0 && !colOptions.getSuppressTotal();
    }

    @Override
    public void startCell( int column, int row, int colSpan, int rowSpan, CellAdornment nul, Adornment paddingAdornment,
            Insets padding, int rotation, int glyphOrientation, String url, String tooltip )
                    throws ReportException
    {
        if( limitReached )
        {
            return;
        }
        // Counts down even past zero; the negative value is only checked when the next row, table
        // or group starts, so the current row is finished.
        cellCounter.decrementAndGet();
        // Must run before the class is chosen, because for the corner cell it sets sumRow,
        // sumColumn and sumSpan used by isSumCell.
        updateSpans( column, row, colSpan, rowSpan );
        if( column == 0 && row == 0 )
        {
            firstCellColSpan = colSpan;
            firstCellRowSpan = rowSpan;
            needsBreak = false;
        }
        else
        {
            needsBreak = true;
        }
        // isSumCell reads this field, so it has to be set first.
        isHeaderCell = isHeaderColumn( column ) || isHeaderRow( row );
        buffer.writeASCII( isHeaderCell ? "<th" : "<td" );
        if( colSpan > 1 )
        {
            buffer.writeASCII( " colspan=\"" );
            buffer.writeIntAsString( colSpan );
            buffer.write( '\"' );
        }
        if( rowSpan > 1 )
        {
            buffer.writeASCII( " rowspan=\"" );
            buffer.writeIntAsString( rowSpan );
            buffer.write( '\"' );
        }
        if( column == 0 )
        {
            if( row == 0 )
            {
                buffer.writeASCII( " class='first-child stickyheader crosstab00'" );
            }
            else
            {
                buffer.writeASCII( " class='first-child stickyheader'" );
            }
        }
        else if( isSumCell( column, row ) )
        {
            buffer.writeASCII( " class='sum'" );
        }
        if( firstCellColSpan <= column && firstCellRowSpan <= row )
        {
            // data area
            boolean isNumber = dataFieldAlign[ (row - firstCellRowSpan) % dataFieldAlign.length ] == 3;
            if( isNumber )
            {
                buffer.writeASCII( " style='text-align:right'" );
            }
        }
        else if( firstCellRowSpan > row && firstCellColSpan <= column )
        {
            // A header cell that does not reach down to the data area sits under a crosstab name.
            if( firstCellRowSpan != row + rowSpan )
            {
                // label under a crosstab-name must be centered. This is easier than that measuring all of them.
                buffer.writeASCII( " style='text-align:center'" );
            }
            else
            {
                switch( headerAlign )
                {
                    case 2: // center
                        buffer.writeASCII( " style='text-align:center'" );
                        break;
                    case 3: // right
                        buffer.writeASCII( " style='text-align:right'" );
                        break;
                    default:
                        break;
                }
            }
        }
        buffer.write( '>' );
        firstChunkDone = false;
    }

    private void updateSpans( int col, int row, int colSpan, int rowSpan )
    {
        // Grand-total positions are computed only once, from the corner cell, whose spans are the
        // header sizes.
        if( col == 0 && row == 0 )
        {
            // find Grand Totals.
            if( !colOptions.getSuppressTotal() )
            {
                if( colOptions.getTotalOnStart() )
                {
                    // Totals at the start follow directly after the header rows, so the first
                    // total row index equals the corner's row span.
                    sumRow = rowSpan;
                }
                else
                {
                    sumRow = rowCount - 1;
                }
            }
            if( !rowOptions.getSuppressTotal() )
            {
                if( rowOptions.getTotalOnStart() )
                {
                    sumColumn = colSpan;
                }
                else
                {
                    sumColumn = columnCount - 1;
                }
            }
        }
        if( col == 0 )
        {
            // Decide to which Group level a Sum belongs.
            // Assumed that all values in a summary row (or column) belong to the same Total.
            // We just collect the span at the top/bottom level and check this span when we reach it.
            // For the left edge, we can forget about the rowspan and rely on our header counter.
            if( colOptions.getTotalOnStart() )
            {
                if( row == sumRow )
                {
                    sumSpan = rowSpan;
                }
            }
            else if( row + rowSpan == rowCount )
            {
                sumSpan = rowSpan;
            }
        }
    }

    private boolean isSumCell( int column, int row )
    {
        // Header cells never get the sum class, even inside a total row or column.
        if( isHeaderCell )
        {
            return false;
        }
        if( sumColumn != -1 && column == sumColumn )
        {
            return true;
        }
        if( sumRow == -1 )
        {
            return false;
        }
        if( colOptions.getTotalOnStart() )
        {
            return row >= sumRow && row < sumRow + sumSpan;
        }
        else
        {
            // For totals at the end sumRow is the last row, e.g. rowCount 10 and sumSpan 2 marks
            // rows 8 and 9.
            return row > sumRow - sumSpan;
        }
    }
    
    @Override
    public void endCell() throws ReportException
    {
        if( limitReached )
        {
            return;
        }
        if( needsBreak )
        {
            buffer.writeASCII( "<br>" );
            needsBreak = false;
        }
        buffer.writeASCII( isHeaderCell ? "</th>" : "</td>" );
    }

    @Override
    public void endRow() throws ReportException
    {
        if( limitReached )
        {
            return;
        }
        buffer.writeASCII( "</tr>" );
        // thead ends after the last header row, so a table whose rows are all headers never writes
        // the tbody opener.
        if( isHeaderRow( rowIndex ) && !isHeaderRow( rowIndex + 1 ) )
        {
            buffer.writeASCII( "</thead><tbody>" );
        }
    }

    @Override
    public void endTable() throws ReportException
    {
        if( limitReached )
        {
            return;
        }
        buffer.writeASCII( "</tbody></table>" );
        tableOpen = false;
    }

    /**
     * Set user properties
     * 
     * @param props Properties
     */
    void setUserProperties( @Nullable final Properties props )
    {
        if( props != null )
        {
            // Values must have exactly these types or the casts fail; a missing header count keeps
            // its old value, while a missing option or counter becomes null and fails later on
            // use.
            Integer rowHeaderValue = (Integer)props.get( "rowHeaderCount" );
            if( rowHeaderValue != null )
            {
                rowHeaderCount = rowHeaderValue.intValue();
            }
            Integer colHeaderValue = (Integer)props.get( "colHeaderCount" );
            if( colHeaderValue != null )
            {
                colHeaderCount = colHeaderValue.intValue();
            }
            rowOptions = (CrossTabSummaryOptions)props.get( "rowOptions" );
            colOptions = (CrossTabSummaryOptions)props.get( "colOptions" );
            dataFieldAlign = (int[])props.get( "dataFieldAlign" );
            Integer headerAlignValue = (Integer)props.get( "headerAlign" );
            if( headerAlignValue != null )
            {
                headerAlign = headerAlignValue.intValue();
            }
            cellCounter = (AtomicInteger)props.get( "cellCounter" );
        }
    }
}
