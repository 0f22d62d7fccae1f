package com.inet.report.renderer.html;

import com.inet.report.renderer.doc.CellFormat;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.shared.utils.MemoryStream;

import java.awt.Insets;

import javax.annotation.Nonnull;

/**
 * Writes the HTML for a table and the text boxes of its cells.
 */
public class TableWriter
{

    @Nonnull
    private MemoryStream stream;

    @Nonnull
    private CssStyleWriter styles;

    private int[] columns;

    private int[] rows;

    @Nonnull
    private int[] columnWidths;

    @Nonnull
    private int[] rowHeights;

    private int rowIndex = -1;

    private String pendingLink;

    private String linkTarget;

    private boolean cellDivOpen;

    private boolean cellClipOpen;

    /**
     * Creates the TableWriter and writes the HTML up until the colgroup.
     * 
     * @param styles The CssStyleWriter
     * @param stream The MemoryStream to contain the table HTML
     * @param columnWidths the column widths, in twips
     * @param rowHeights the row heights, in twips
     * @param style The DocStyle
     * @param fixedColumns if the table width is set to the sum of the column widths
     * @param linkTargetToUse the link target string
     * @param title the title for the table
     * @param leftMargin the left margin of the table, in twips
     */
    public TableWriter( @Nonnull CssStyleWriter styles, @Nonnull MemoryStream stream, @Nonnull int[] columnWidths, @Nonnull int[] rowHeights,
                        DocStyle style, boolean fixedColumns, String linkTargetToUse, String title, int leftMargin )
    {
        // The stream is shared with the caller, so everything written here is appended to what it
        // already holds.
        this.styles = styles;
        this.stream = stream;
        linkTarget = linkTargetToUse;
        // Sum of the column widths in pixels, used only when fixedColumns asks for an explicit
        // table width.
        int width = 0;
        // With null widths the colgroup is skipped and cell widths stay 0, but isLastColumn and
        // rotated cells still index this array.
        if( columnWidths != null )
        {
            this.columnWidths = new int[columnWidths.length];
            for( int i = 0; i < columnWidths.length; i++ )
            {
                // Each column is rounded on its own, so the total can differ from rounding the
                // summed twips: three columns of 22 twips give 1+1+1 = 3 px, while 66 twips give 4
                // px.
                this.columnWidths[i] = UnitConversion.twipsToPixels( columnWidths[i] );
                width += this.columnWidths[i];
            }
        }
        if( rowHeights != null )
        {
            this.rowHeights = new int[rowHeights.length];
            for( int i = 0; i < rowHeights.length; i++ )
            {
                //round to nearest
                this.rowHeights[i] = UnitConversion.twipsToPixels( rowHeights[i] );
            }
        }
        // The whole table is wrapped in one link; endTable closes it with a literal </a> while
        // linkTarget is still set.
        if( linkTargetToUse != null )
        {
            styles.startLink( linkTargetToUse, this.stream );
        }

        this.stream.writeASCII( "<table cellspacing=\"0\" cellpadding=\"0\"" );
        // A margin of 0 writes no style attribute at all.
        if( leftMargin != 0 )
        {
            // table margin is set inline and not defined by a class
            this.stream.writeASCII( " style=\"margin-left:" );
            int marginPix = UnitConversion.twipsToPixels( leftMargin );
            stream.writeIntAsString( marginPix );
            stream.writeASCII( "px;\"" );
        }
        if( title != null )
        {
            this.stream.writeASCII( " title=\"" );
            this.stream.writeUTF8( title );
            this.stream.write( '\"' );
        }
        // With a left margin as well, a second style attribute is written on the same tag.
        if( fixedColumns )
        {
            // the table width is the sum of the column widths
            this.stream.writeASCII( " style=\"" );
            HtmlStyleWriter.writeIntProperty( "width", width, true, this.stream, false );
            this.stream.writeASCII( "\"" );
        }
        if( style != null )
        {
            // The class name is written as it is returned, without escaping.
            String className = styles.getClassName( style );
            this.stream.writeASCII( " class=\"" + className + "\"" );
        }
        this.stream.writeASCII( ">" );

        if( this.columnWidths != null )
        {
            // write colgroup elements, if widths were provided
            this.stream.writeASCII( "<colgroup>" );
            for( int i = 0; i < this.columnWidths.length; i++ )
            {
                this.stream.writeASCII( "<col width=\"" );
                this.stream.writeIntAsString( this.columnWidths[i] );
                // Column widths are written with a px unit, matching the pixel conversion above.
                this.stream.write( UnitConversion.pxBytes );
                this.stream.write( '\"' );
                this.stream.write( '/' );
                this.stream.write( '>' );
                this.stream.write( '\n' );
            }
            this.stream.writeASCII( "</colgroup>" );
        }
    }

    /**
     * Gets the stream
     * 
     * @return {@link MemoryStream}
     */
    @Nonnull
    public MemoryStream getStream()
    {
        return stream;
    }

    /**
     * Start a table row.
     */
    public void startRow()
    {
        stream.writeASCII( "<tr style=\"height:" );
        // Each call moves to the next row, so calls must match rowHeights in count and order; one
        // call too many throws ArrayIndexOutOfBoundsException.
        stream.writeIntAsString( rowHeights[++rowIndex] );
        stream.write( UnitConversion.pxBytes );
        stream.writeASCII( "\">" );
    }

    /**
     * Write the start of a cell and of its text box, based on the cellFormat and the docStyle.
     */
    void writeCell( int x, int y, int spanX, int spanY, CellFormat cellFormat, DocStyle style, Insets padding, int rotateDegree,
                    int w, String url, String linkTarget )
    {
        stream.writeASCII( "<td" );
        int heightPx = 0;
        int widthPx = 0;
        // Spanned rows and columns are added up in pixels and then turned back to twips, so the
        // text box fits the rounded grid.
        for( int i = 0; i < spanY; i++ )
        {
            heightPx += rowHeights[y + i];
        }
        if( columnWidths != null )
        {
            for( int i = 0; i < spanX; i++ )
            {
                widthPx += columnWidths[x + i];
            }
        }

        // 15 twips per pixel, for example 20 px gives 300 twips.
        int height = heightPx * 15; // convert from pixel to twips
        int width = widthPx * 15;

        if( cellFormat != null )
        {
            boolean border = false;
            // right and bottom hold line styles, while left, ri, top and bo hold widths; the
            // CellFormat constructor below takes the four styles first and then the four widths.
            int right = cellFormat.getRightLineStyle();
            int bottom = cellFormat.getBottomLineStyle();
            int left = cellFormat.getLeftLineWidth();
            int ri = cellFormat.getRightLineWidth();
            int top = cellFormat.getTopLineWidth();
            int bo = cellFormat.getBottomLineWidth();

            // always snap to pixel grid, when a line is drawn on the left or top border
            if( cellFormat.getLeftLineStyle() != 0 )
            {
                left = UnitConversion.snapToPixelGrid( left );
                border = true;
            }
            if( cellFormat.getTopLineStyle() != 0 )
            {
                top = UnitConversion.snapToPixelGrid( top );
                border = true;
            }

            // snap to pixel grid, if a line is drawn on last row, else disable it
            if( bottom != 0 )
            {
                // A bottom line is kept only on the last row of the table, so adjacent cells don't
                // both draw the shared edge.
                if( !isLastRow( y, spanY ) )
                {
                    bottom = 0;
                    border = true;
                }
                else
                {
                    bo = UnitConversion.snapToPixelGrid( bo );
                    border = true;
                }
            }

            // snap to pixel grid, if a line is drawn on last column, else disable it
            if( right != 0 )
            {
                // A right line is kept only on the last column, for the same reason as the bottom
                // line.
                if( !isLastColumn( x, spanX ) )
                {
                    right = 0;
                    border = true;
                }
                else
                {
                    ri = UnitConversion.snapToPixelGrid( ri );
                    border = true;
                }
            }
            // border is set whenever any line style is non-zero, so a new CellFormat is built even
            // when nothing changed.
            if( border )
            {
                // create a new CellFormat with the right border styles
                cellFormat = new CellFormat( cellFormat.getTopLineStyle(), cellFormat.getLeftLineStyle(), bottom, right, top, left, bo, ri,
                                             cellFormat.getTopLineColor(), cellFormat.getLeftLineColor(), cellFormat.getBottomLineColor(),
                                             cellFormat.getRightLineColor(), cellFormat.getBackColor() );
            }
            // The class name comes from the adjusted format, so cells with the same visible
            // borders share one class.
            String className = styles.getCellClassName( cellFormat );
            stream.writeASCII( " class=\"" + className + "\"" );
        }
        if( spanX > 1 )
        {
            stream.writeASCII( " colspan=\"" );
            stream.writeIntAsString( spanX );
            stream.write( '\"' );
        }
        if( spanY > 1 )
        {
            stream.writeASCII( " rowspan=\"" );
            stream.writeIntAsString( spanY );
            stream.write( '\"' );
        }
        stream.write( '>' );

        // Null padding counts as 0 on all sides.
        int left = padding != null ? padding.left : 0;
        int top = padding != null ? padding.top : 0;
        int bottom = padding != null ? padding.bottom : 0;
        int right = padding != null ? padding.right : 0;

        if( padding != null )
        {
            // snap the paddings to the pixel grid
            left = UnitConversion.snapToPixelGrid( left );
            top = UnitConversion.snapToPixelGrid( top );
            bottom = UnitConversion.snapToPixelGrid( bottom );
            right = UnitConversion.snapToPixelGrid( right );
        }

        // Top and left borders move the text box origin back by their scaled width; bottom and
        // right borders only shrink its size.
        int borderTopDynHeightEffect = 0;
        int borderLeftDynWidthEffect = 0;
        if( cellFormat != null )
        {
            borderTopDynHeightEffect = scaleByBorder( cellFormat.getTopLineStyle(), cellFormat.getTopLineWidth() );
            borderLeftDynWidthEffect = scaleByBorder( cellFormat.getLeftLineStyle(), cellFormat.getLeftLineWidth() );
        }

        int textBoxHeight = height - top - bottom;
        int textBoxWidth = width - left - right;
        int x1 = left - borderLeftDynWidthEffect;
        // The bottom padding is subtracted from the height only.
        int y1 = top - borderTopDynHeightEffect;
        if( cellFormat != null )
        {
            // subtract the borders of the last column and the last row
            if( isLastColumn( x, spanX ) )
            {
                textBoxWidth -= scaleByBorder( cellFormat.getRightLineStyle(), cellFormat.getRightLineWidth() );
            }
            if( isLastRow( y, spanY ) )
            {
                textBoxHeight -= scaleByBorder( cellFormat.getBottomLineStyle(), cellFormat.getBottomLineWidth() );
            }
        }
        // Clamping keeps a large padding or border from giving a negative box size.
        if( textBoxWidth < 0 )
        {
            textBoxWidth = 0;
        }
        if( textBoxHeight < 0 )
        {
            textBoxHeight = 0;
        }

        // For 90 and 270 degrees the box is turned around its centre, so the origin is shifted to
        // keep it inside the cell. Example: a width of 600 and a height of 300 move y1 down by
        // 150.
        if( rotateDegree == 90 || rotateDegree == 270 )
        {
            // rotated content: shift it by half the difference between width and height
            y1 += (textBoxWidth - textBoxHeight) / 2;
            if( textBoxHeight > textBoxWidth )
            {
                // cell is higher than wide, limit the width to the column
                int cellWidth = columnWidths[x];
                if( cellFormat != null )
                {
                    cellWidth -= scaleByBorder( cellFormat.getLeftLineStyle(), cellFormat.getLeftLineWidth() );
                }

                stream.writeASCII( "<div style=\"width:" );
                stream.writeIntAsString( (cellWidth) );
                stream.writeASCII( "px;" );
                stream.writeASCII( "\">" ); // end of style and div tag
                // The flag makes endCell close this div after the text box.
                cellDivOpen = true;
            }
            else if( textBoxHeight < textBoxWidth )
            {
                // cell is wider than high, we need to clip the text
                styles.startClipBox( x1, 0, textBoxWidth, textBoxHeight, false, null, 0, 4, null, null, false );
                cellClipOpen = true;
                y1 = 0;
                x1 = 0;
            }
        }
        styles.startTextBox( x1, y1, textBoxWidth, textBoxHeight, style, rotateDegree, w, url, linkTarget );
    }

    /**
     * Complete writing the contents of a cell.
     */
    void endCell()
    {
        // Nested boxes close in reverse order: the text box first, then the optional div or clip
        // box, and the cell last.
        styles.endBox(); // close the text box of the cell
        // pendingLink is only set to null here, so this branch only runs if something else assigns
        // it.
        if( pendingLink != null )
        {
            pendingLink = null;
            styles.endLink( stream );
        }
        if( cellDivOpen )
        {
            cellDivOpen = false;
            stream.writeASCII( "</div>" );
        }
        if( cellClipOpen )
        {
            cellClipOpen = false;
            styles.endBox();
        }
        stream.writeASCII( "</td>" );
    }

    /**
     * End a table row.
     */
    public void endRow()
    {
        stream.writeASCII( "</tr>" );
        HtmlDocumentWriter.newLine( stream );
    }

    /**
     * Finish writing this table.
     */
    public void endTable()
    {
        stream.writeASCII( "</table>" );
        // This matches the link opened by startLink in the constructor.
        if( linkTarget != null )
        {
            stream.writeASCII( "</a>" );
            linkTarget = null;
        }
        HtmlDocumentWriter.newLine( stream );
    }

    /**
     * check if this row coordinate point to the last row within the table.
     */
    private boolean isLastRow( int y, int spanY )
    {
        // True only when the span ends exactly on the last row.
        return y + spanY == rowHeights.length;
    }

    /**
     * check if this column coordinate point to the last column within the table.
     */
    private boolean isLastColumn( int x, int spanX )
    {
        // Throws NullPointerException if the table was built without column widths.
        return x + spanX == columnWidths.length;
    }

    /*
     * Returns the effect of a border on the size of the content: nothing for border style 0, three times the value for
     * border style 2, else the value itself.
     */
    private int scaleByBorder( int borderStyle, int value )
    {
        switch( borderStyle )
        {
            case 0:
            {
                value = 0;
                break;
            }
            case 2:
            {
                value = value * 3;
                break;
            }
            case 1:
            {
                break;
            }
        }
        return value;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append( "Columns: " );
        // columns and rows are never assigned in this class, so this loop throws
        // NullPointerException unless they are set.
        for( int i = 0; i < columns.length; i++ )
        {
            if( i != 0 )
            {
                builder.append( ',' );
            }
            builder.append( columns[i] );
        }
        builder.append( "\n" );
        builder.append( "Rows: " );
        for( int i = 0; i < rows.length; i++ )
        {
            if( i != 0 )
            {
                builder.append( ',' );
            }
            builder.append( rows[i] );
        }
        builder.append( "\n" );
        return builder.toString();
    }

    /**
     * Stores content into another cell of the table. The content stream need to be in the HTML format.
     */
    public void writeContent( MemoryStream stream )
    {
        this.stream.writeASCII( "<td style=\"vertical-align:top\">" );
        stream.writeTo( this.stream );
        this.stream.writeASCII( "</td>" );
    }
}
