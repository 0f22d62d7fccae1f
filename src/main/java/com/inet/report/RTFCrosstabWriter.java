package com.inet.report;

import com.inet.report.renderer.BorderPropertiesUtils;
import com.inet.report.renderer.GeneralPropertiesUtils;
import com.inet.report.renderer.base.PictureState;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.controller.CrosstabWriter;
import com.inet.report.renderer.rtf.crosstab.CTRow;
import com.inet.report.renderer.rtf.crosstab.CellList;
import com.inet.report.renderer.rtf.crosstab.MasterCell;
import com.inet.report.util.MemoryStream;

import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Insets;

/**
 * This class writes crosstab data (empty cells and definition cells) to RTF files.
 */
public class RTFCrosstabWriter implements CrosstabWriter
{
    /**
     * Debug flag.
     */
    public static final boolean DEBUG = true;

    /**
     * RTF-tag to define the indentation, where the line begins for a paragraph (left side within cell).
     */
    static final byte[] CT_LIN = BaseUtils.getBytes( "\\lin" );

    /**
     * RTF-tag to define the indentation, where the line ends for a paragraph (right side within cell).
     */
    static final byte[] CT_RIN = BaseUtils.getBytes( "\\rin" );

    /**
     * Marks a color that is not defined.
     */
    static final int COLOR_NOT_DEFINED = -1;

    /**
     * The RTF code for a cell within a table.
     */
    private final static byte[] CT_INTABLE = BaseUtils.getBytes( "\\intbl" );
    /**
     * The RTF code for indicating the cell.
     */
    private final static byte[] CT_CELL = BaseUtils.getBytes( "\\cell" );
    /**
     * RTF tag for \pard. This restores some paragraph-properties like indentation, spacing, ...
     */
    private final static byte[] SLPARD = BaseUtils.getBytes( "\\pard" );

    /**
     * Defines the space between cells. To make some cells look like directly connected, set the gap to 0.
     */
    private static final int CELL_GAP = 0;

    /**
     * X-value of the table.
     */
    private int tableX;
    /**
     * Y-value of the table.
     */
    private int tableY;
    /**
     * Array which contains row-heights.
     */
    private int[] rowHeights;
    /**
     * Content of the hyperlink in the Crosstab.
     */
    private String url;

    /**
     * ToolTip-Text for the Crosstab.
     */
    private String tollTip;
    /**
     * Stream to store row-definitions.
     */
    private MemoryStream rowStream;
    /**
     * Stream to store cell-definitions.
     */
    private MemoryStream cellDefStream = new MemoryStream();
    /**
     * Stream to store cell-contents.
     */
    private MemoryStream cellStream = new MemoryStream();
    /**
     * Index of the current row.
     */
    private int rowIndex;
    /**
     * The RendererRTF instance which uses this CrosstabWriter.
     */
    private final RendererRTF renderer;

    /**
     * Keeps the connected cells. These are cells, which are in more than one row.
     */
    private CellList connectedCellList;

    /**
     * The row wrapper which writes the row descriptions.
     */
    private CTRow ctRow;

    /**
     * Contains the right positions of all columns.
     */
    private int[] rightColumnPositions;

    /**
     * The saved text decoration, restored at the end of the table.
     */
    private TextDecorationParams textDecorationParams = new TextDecorationParams();

    /**
     * Creates a new crosstab writer.
     *
     * @param renderer a RendererRTF instance.
     */
    RTFCrosstabWriter( RendererRTF renderer )
    {
        this.renderer = renderer;
        connectedCellList = new CellList( this );
    }

    /**
     * Invoked at the start of a crosstab.
     *
     * @param x the upper left X-position of the outer border of the table.
     * @param y the upper left Y-position of the outer border of the table.
     * @param columnWidths the with of all columns.
     * @param rowHeights the height of all rows.
     * @param adornment describes how to draw the borders and backgrounds.
     * @param url the hyperlink or null.
     * @param tollTip the tooltip text.
     */
    public void writeStartTable( int x, int y, int[] columnWidths, int[] rowHeights, Adornment adornment, String url, String tollTip )
    {
        //We need the absolute x/y values
        tableX = x + renderer.getXOffset() + renderer.renderer_x + renderer.getSubX();
        // Absolute table position: the element's x/y plus the renderer's page offset, current
        // render origin and sub-offset. CTRow positions every row from these values, so they must
        // be fixed before the first writeStartRow.
        tableY = y + renderer.getYOffset() + renderer.renderer_y + renderer.getSubY();
        this.rowHeights = rowHeights;
        this.url = url;
        this.tollTip = tollTip;

        this.rowStream = new MemoryStream();
        this.rowStream.write( '{' );
        ctRow = new CTRow( this.rowStream );

        //determine the positions of RIGHT borders
        //and now: fill the "right" border-positions of a column
        this.rightColumnPositions = new int[columnWidths.length];
        // Cumulative right edges of the columns. For example, widths {100, 200, 50} give {100,
        // 300, 350}. The entry for the last column in a span is that span's right boundary.
        int currentRight = 0;
        for( int i = 0; i < columnWidths.length; i++ )
        {
            //right border position. So add the current column width
            currentRight += columnWidths[i];
            this.rightColumnPositions[i] = currentRight;
        }

        //save the current text decoration
        renderer.saveTextDecoration( this.textDecorationParams );
    }

    /**
     * Invoked at the end of a crosstab.
     */
    public void writeEndTable()
    {
        // The closing brace balances the '{' written in writeStartTable. It must come before the
        // stream is handed to the renderer, which then owns it.
        this.rowStream.write( '}' );
        this.renderer.addObject( 0, this.rowStream );

        //reset table-fields
        this.rowIndex = 0;
        // Clears table state so the next crosstab starts at row 0 with no pending connected cells.
        // rowStream is null until writeStartTable runs again, so row calls in between would fail.
        this.connectedCellList.clear();
        this.rowStream = null;

        //reset the saved font properties. This is necessary for other text elements than within the table.
        this.renderer.restoreTextDecoration( this.textDecorationParams );
    }

    /**
     * Invoked at the start of each row.
     */
    public void writeStartRow()
    {
        // rowIndex indexes rowHeights, so there must be at least as many heights as rows. Only
        // writeEndRow advances the index, so start/end row calls must alternate strictly.
        ctRow.start( rowIndex, tableX, tableY, CELL_GAP, rowHeights[rowIndex] );
    }

    /**
     * Invoked at the end of each row.
     */
    public void writeEndRow()
    {
        //write all connected cells which end in this (next) row
        connectedCellList.writeConnectedCellsUntil( rowIndex + 1, 0 );

        // All cell definitions of a row go out before any cell content, because RTF lists a row's
        // cell definitions ahead of its cell texts. Swapping these two writes would break the
        // table.
        this.cellDefStream.writeTo( this.rowStream );
        this.cellStream.writeTo( this.rowStream );
        ctRow.closeRowDescription();

        //reset row-fields
        this.cellDefStream.reset();
        // Both row buffers are emptied so the next row starts with no leftover definitions or
        // contents.
        this.cellStream.reset();
        this.rowIndex++;
    }

    /**
     * Invoked for each cell.
     *
     * @param e the element attributes for the cell.
     * @param columnIndex the index of the column in which the cell is written.
     * @param rowIndex the index of the row in which the cell is written.
     * @param columnSpan the number of columns merged to the cell.
     * @param rowSpan the number of rows merged to the cell.
     * @param adornment describes how to draw the borders and backgrounds.
     * @param contentNeededSize the needed size for the content.
     */
    public void writeCell( Element e, int columnIndex, int rowIndex, int columnSpan, int rowSpan, CellAdornment adornment,
                           Insets contentNeededSize ) throws ReportException
    {
        // Index of the last column covered by this cell, used to look up the cell's right edge.
        int columnModulIndex;
        int[] rightColumnPositions = this.rightColumnPositions;

        //write all connected cells which end in this row
        connectedCellList.writeConnectedCellsUntil( rowIndex, columnIndex );

        //calculate the e text rotation.
        int textRotation = TextPropertiesUtils.evalTextRotation( (TextProperties)e );

        //calculate the most critical cell right value
        columnModulIndex = columnIndex + columnSpan - 1;
        //take the right position of the column which is the last in the column span
        int rightValue = rightColumnPositions[columnModulIndex];
        //the last column in the span is also the last column in the right column stack.
        // => subtract the width of the right-border-line to get the most critical right position.
        if( (columnIndex + columnSpan) == rightColumnPositions.length && adornment.getRightStyle() != 0 )
        {
            //column span reaches to the outer right border of the Crosstab
            rightValue -= adornment.getRightLineWidth();
        }

        // Example with right edges {100, 300, 350}: columnIndex 1 and columnSpan 2 give index 2
        // and rightValue 350. Because that span reaches the outer edge, a right border of width 20
        // and a non-zero style reduce it to 330.
        MasterCell newMasterCell = new MasterCell( rowIndex, columnIndex, columnSpan, rowSpan, rightValue, adornment );

        //check if the new Mastercell has to be a connected cell
        if( CELL_GAP == 0 && rowSpan > 1 )
        {
            // Only cells spanning more than one row are remembered. Their placeholder cells are
            // written in later rows by writeConnectedCellsUntil. With CELL_GAP fixed at 0, this
            // test depends only on rowSpan.
            connectedCellList.appendConnectedCells( newMasterCell );
        }

        //write the mastercell
        newMasterCell.writeCellDefinition( this.cellDefStream, renderer, textRotation );

        // \pard resets paragraph properties left over from the previous cell before this cell's
        // formatting is written.
        this.cellStream.write( SLPARD );
        this.cellStream.write( CT_INTABLE );

        //write content plus borders
        switch( e.getType() )
        {
            case 35: // text
                //---------------------------Text element content-----------------------------------
                Text text = (Text)e;
                writeElementAdornment( cellStream, text, contentNeededSize.left, contentNeededSize.right );

                //search for an url on the element.
                url = GeneralPropertiesUtils.evalHyperlinkURL( e );
                // An empty URL counts as no link, so no field is opened and none has to be closed
                // at the end.
                boolean hasURL = (url != null && url.length() != 0);
                if( hasURL )
                {
                    RendererRTF.setLink( cellStream, url );
                }

                // now write content
                int parCount = text.getParagraphCount();
                for( int iPar = 0; iPar < parCount; iPar++ )
                {
                    Paragraph p = text.getParagraph( iPar );
                    int align = p.align;
                    RendererRTF.writePar( cellStream, align, iPar > 0 );

                    int indent = p.getFirstLineIndent();
                    if( indent != 0 )
                    {
                        cellStream.writeASCII( "\\fi" );
                        cellStream.writeIntAsString( indent );
                    }

                    //alter the spacing if needed.
                    int lineSpacingAbsolute = p.getLineSpacingAbsolute();
                    double lineSpacingRelative;
                    // Integer.MIN_VALUE marks that no absolute line spacing is set. In that case
                    // the relative factor applies instead.
                    if( lineSpacingAbsolute == Integer.MIN_VALUE )
                    {
                        //relative
                        lineSpacingRelative = p.getLineSpacingRelative();
                    }
                    else
                    {
                        //absolute
                        renderer.writeAbsLineSpacing( cellStream, lineSpacingAbsolute, false, 1d );
                        lineSpacingRelative = 1;
                    }

                    //write each paragraph part
                    int lastPartIndex = p.getPartCount();
                    for( int partIndex = 0; partIndex < lastPartIndex; partIndex++ )
                    {
                        AbstractFontElement part = (AbstractFontElement)p.getPart( partIndex );
                        if( part.text != null && part.text.length() != 0 )
                        {
                            if( partIndex == 0 )
                            {
                                //needs we to resize the line-height of the paragraph first?
                                if( lineSpacingAbsolute == Integer.MIN_VALUE && lineSpacingRelative != 1d )
                                {
                                    //relative line spacing.
                                    FontMetrics fm = part.getFontMetricsTwips( renderer );
                                    // Example with ascent 200, descent 50, leading 0 and factor
                                    // 0.5: maxHeight = 125 and the value written below is 200 -
                                    // 125 = 75. With factor 1.5, maxHeight = 375, the difference
                                    // is negative and \sb is not written.
                                    int dir = fm.getAscent(); // do not include descent nor external leading, as RTF algorithm for line spacing does not do this either
                                    int maxHeight = (int)((dir + fm.getDescent() + fm.getLeading()) * lineSpacingRelative);
                                    //calculate the resizing of the first part first (font is best indicator) -> can be font resize!
                                    renderer.writeAbsLineSpacing( cellStream, maxHeight, false, 1d );

                                    //paragraph begin in this row? then calculate a value to move the text up wrt the font space in order to keep the font centered
                                    if( iPar == 0 )
                                    {
                                        // Only the first paragraph gets this space-before
                                        // adjustment, and only when it is positive.
                                        int deltaSbefore = dir - maxHeight; // in this weird specification, negative spacebefore lets the text go upwards
                                        if( deltaSbefore > 0 ) // if positive, we have to eliminate spacebefore
                                        {
                                            cellStream.writeASCII( "\\sb" );
                                            cellStream.writeIntAsString( deltaSbefore );
                                        }
                                    }
                                }
                                // After the first part, spacing is reset so later parts of the
                                // paragraph do not write it again. If the first part has no text,
                                // this block is skipped and the paragraph gets no relative
                                // spacing.
                                lineSpacingAbsolute = Integer.MIN_VALUE;
                                lineSpacingRelative = 1d;
                            }

                            //write the paragraph format + text
                            renderer.writeTextElementResult( cellStream, part, hasURL );
                        }
                    }
                }

                if( hasURL )
                {
                    // Closes the hyperlink field opened by setLink. It must pair with that call
                    // for every cell that has a URL.
                    cellStream.write( RendererRTF.FLDENDBRACETS );
                }
                break;
            case 36: // field
                FieldElement field = (FieldElement)e;
                String formatedField;
                Object value = null;
                try
                {
                    //write the content
                    value = renderer.getDataProvider().getFieldValueByField( false, field.getField() );
                    //evaluate the e manual format formula in case it makes it a string
                    value = PropertiesUtils.evalObjectPropertyWithNullPossible( field.getManualFormatFormula(), value,
                                                                                field.getField() );

                    // A String coming out of the manual format formula is used verbatim and is not
                    // formatted again.
                    if( value instanceof String )
                    {
                        //already formatted
                        formatedField = (String)value;
                    }
                    else
                    {
                        //not formatted yet. Do it here.
                        formatedField = field.formatElement( renderer, value );
                    }

                    // If formatting yields null, the element's own text is shown instead.
                    if( formatedField == null )
                    {
                        //cannot be formatted. Display original.
                        formatedField = field.text;
                    }
                }
                catch( Throwable th )
                {
                    // Any failure while reading or formatting the value leaves the text empty. The
                    // cell is still closed below, so the row keeps its cell count.
                    BaseUtils.printStackTrace( th );
                    formatedField = "";
                }

                int left = contentNeededSize.left;
                int right = contentNeededSize.right;

                // Integer.MIN_VALUE is not positive, so no line space is written for field cells.
                writeTextElement( cellStream, (AbstractFontElement)e, formatedField, left, right, Integer.MIN_VALUE, value );
        }

        //<cell/>
        this.cellStream.write( CT_CELL );
        //Line break
        this.cellStream.write( 10 ); //'\n'
    }

    /**
     * Writes a text element into the specified outstream.
     *
     * @param out the MemoryStream where to write the data.
     * @param e the element that contains all the text attributes.
     * @param text the text to write.
     * @param leftIndent the indentation of the line on the left side.
     * @param rightIndent the indentation of the line on the right side.
     * @param lineSpace the line spacing for a single paragraph.
     * @param oValue the object value
     */
    private void writeTextElement( MemoryStream out, AbstractFontElement e, String text, int leftIndent, int rightIndent,
                                   int lineSpace, Object oValue )
    {
        // For null or empty text nothing is written, not even indentation. The cell then holds
        // only \pard\intbl before \cell.
        if( text == null )
        { // return if null
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "text=null" );
            }
            return;
        }
        if( text.length() == 0 )
        { // return if content is empty
            return;
        }

        // Only positive values write a line space. Zero and Integer.MIN_VALUE write none.
        if( lineSpace > 0 )
        { // write line space before paragraph?
            out.write( RendererRTF.LINE_SPACE );
            out.writeIntAsString( lineSpace );
        }

        //<lin>
        //set indentation of line-start.
        out.write( CT_LIN );
        out.writeIntAsString( leftIndent );

        //<rin>
        //set indentation of line-end.
        out.write( CT_RIN );
        out.writeIntAsString( rightIndent );

        //<cbpat2316>
        //write the background color
        int backColor = BorderPropertiesUtils.evalBackColor( (BorderProperties)e );
        int rgbBackColor = renderer.getRGBColor( backColor );
        //\cbpat2316   - Define what color is behind the text
        //2316         - Color-ID
        out.write( RendererRTF.CBPAT );
        // A background color of COLOR_NOT_DEFINED is looked up through the two-argument getColorID
        // with false; any other color uses the one-argument form.
        if( rgbBackColor != COLOR_NOT_DEFINED )
        {
            out.writeIntAsString( renderer.getColorID( rgbBackColor ) );
        }
        else
        {
            out.writeIntAsString( renderer.getColorID( rgbBackColor, false ) );
        }
        //</cbpat2316>

        //write the borders of the field
        renderer.writeTextBorders( (BorderProperties)e, out, false );

        //alignment
        int align = GeneralPropertiesUtils.evalHorAlign( e );
        //numbers default to right align if nothing else is set
        if( align == 0 && oValue instanceof Number )
        {
            // Horizontal alignment 0 combined with a numeric value becomes 3, so unaligned numbers
            // are right-aligned.
            align = 3;
        }

        //write the wanted alignment
        switch( align )
        {
            case 2: // center
                out.write( RendererRTF.QC );
                break;
            case 3: // right
                out.write( RendererRTF.QR );
                break;
            case 4: // justify
                out.write( RendererRTF.QJ );
                break;
            default:
                out.write( RendererRTF.QL );
                break;
        }

        String url = GeneralPropertiesUtils.evalHyperlinkURL( e );
        // Unlike text cells, a non-null empty URL still opens and closes a link field here.
        if( url != null )
        {
            RendererRTF.setLink( out, url );
        }

        // finally write it to the stream
        renderer.addText( out, e, text, url != null );

        if( url != null )
        {
            out.write( RendererRTF.FLDENDBRACETS );
        }
    }

    /**
     * Invoked for each description cell.
     *
     * @param descriptionSection the section which contains the description elements.
     * @param columnIndex3 the index of the column in which the cell is written.
     * @param rowIndex3 the index of the row in which the cell is written.
     * @param columnSpan the number of columns merged to the cell.
     * @param rowSpan the number of rows merged to the cell.
     * @param descRectWidth The available width for descriptions in the outer most column stack (this is necessary,
     * because the rest of the columns in the stack span vertically, whereas the descriptions cannot extend the descRectWidth).
     * @param adornment the adornment of the description cell.
     */
    public void writeDescriptionCell( CrossTabDescriptionSection descriptionSection, int columnIndex3, int rowIndex3,
                                      int columnSpan, int rowSpan, int descRectWidth, CellAdornment adornment )
        throws ReportException
    {
        //create a MasterCell for the description
        MasterCell newMasterCell = new MasterCell( rowIndex3, columnIndex3, columnSpan, rowSpan,
                                                   this.rightColumnPositions[columnIndex3 + columnSpan - 1], adornment );

        //Check if the new Mastercell is a connected cell
        if( CELL_GAP == 0 && rowSpan > 1 )
        {
            connectedCellList.appendConnectedCells( newMasterCell );
        }

        //write the cell to the Stream, no rotation for description cells
        newMasterCell.writeCellDefinition( this.cellDefStream, renderer, 0 );

        if( descriptionSection != null )
        {
            //write all elements in that cell
            Element[] styles = descriptionSection.getElements();
            boolean contentWritten = false;

            // The loop stops at the first element that sets contentWritten. Lines never set it, so
            // several lines can be drawn before a text, field, box or picture ends the loop.
            for( int i = 0; i < styles.length && !contentWritten; i++ )
            {
                Element element = styles[i];

                //check for suppress
                if( PropertiesUtils.evalBooleanProperty( element.getSuppressFormula(), element.isSuppress(),
                                                         element.getField() ) )
                {
                    // Suppressed elements are skipped and do not end the loop.
                    continue;
                }

                //write the element content
                boolean hasURL = false;
                switch( element.type )
                {
                    case 35: // text
                    case 36: // field
                        renderer.writeFieldOrText( element, this.cellStream, descRectWidth, hasURL );
                        contentWritten = true;
                        break;

                    case 37: // line
                        //---------------------------LINE-------------------------------------------
                        Line line = (Line)element;
                        int x1 = line.x;
                        int y1 = line.y;
                        int x2 = line.getX2();
                        int y2 = line.getY2();
                        int lineForeColor = BorderPropertiesUtils.evalForeColor( line );
                        lineForeColor = renderer.getRGBColor( lineForeColor );
                        int lineStyle = line.getLineStyle();
                        int lineWidth = line.getLineWidth();

                        // Lines go through the renderer's own drawing call with the element
                        // coordinates, not into the cell stream.
                        renderer.drawLineEx( 1, x1, y1, x2, y2, lineForeColor, lineStyle,
                                             lineWidth );
                        break;

                    case 38: // box
                        //---------------------------BOX-------------------------------------------
                        Box box = (Box)element;
                        int lineStyle2 = BorderPropertiesUtils.evalBdrStyleLeft( box );

                        int x3 = box.x;
                        int y3 = box.y;
                        int x4 = box.getX2();
                        int y4 = box.getY2();
                        int foreColor = BorderPropertiesUtils.evalForeColor( box );
                        int backColor = BorderPropertiesUtils.evalBackColor( box );
                        foreColor = renderer.getRGBColor( foreColor );
                        backColor = renderer.getRGBColor( backColor );

                        renderer.drawBoxEX( x3, y3, x4, y4, foreColor, backColor, lineStyle2, box.getLineWidth(),
                                            BorderPropertiesUtils.evalDropShadow( box ), this.cellStream, false );
                        contentWritten = true;
                        break;

                    case 46: // picture
                        //------------------------PICTURE---------------------------------------------
                        Picture picture = (Picture)element;
                        try
                        {
                            Image image = PicturePropertiesUtils.getImage( picture );
                            if( image != null )
                            {
                                // A picture counts as written even when getImage returns null.
                                // Only an exception lets the loop try the next element.
                                PictureState ps = new PictureState( null, picture );
                                this.renderer.writePictureAsMetafileExt( image, ps, true, true, this.cellStream );
                            }
                            contentWritten = true;
                        }
                        catch( Throwable th )
                        {
                            // A picture failure is reported to the engine but does not stop the
                            // cell from being written.
                            this.renderer.getEngine().setErrorMsg( th.getMessage() );
                        }
                }
            }
            //<cell/>
            //create a Cellstream. This has to contain content of the cell
            this.cellStream.write( CT_INTABLE );
            this.cellStream.write( CT_CELL );
        }
        else
        {
            // Without a description section, a cell with no background color writes \cbpat with
            // COLOR_NOT_DEFINED, so the renderer's last background color does not carry into this
            // cell.
            if( adornment.getBackColor() == COLOR_NOT_DEFINED && renderer.getLastColorId() != COLOR_NOT_DEFINED )
            {
                cellStream.write( RendererRTF.SLPARD );
                cellStream.write( RendererRTF.CBPAT );
                cellStream.writeIntAsString( COLOR_NOT_DEFINED );
                cellStream.write( CT_INTABLE );
                cellStream.write( CT_CELL );
            }
            else
            {
                // write an empty cell
                writeEmptyCell( cellStream );
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    public int getBottomBorderHeight( CrossTab ctElement )
    {
        return BorderPropertiesUtils.evalBottomBorderHeight( ctElement );
    }


    /**
     * Returns the stream which stores the cell definitions.
     *
     * @return the cell definition stream.
     */
    public MemoryStream getSellDefinitionStream()
    {
        return cellDefStream;
    }

    /**
     * Returns the stream which stores the cell contents.
     *
     * @return the cell content stream.
     */
    public MemoryStream getCellContentStream()
    {
        return cellStream;
    }

    /**
     * Returns the renderer which uses this writer.
     *
     * @return the renderer.
     */
    public RendererRTF getRenderer()
    {
        return renderer;
    }

    /**
     * Writes an empty cell with default values.
     *
     * @param stream the stream to write to.
     *            With default-values =&gt; no specific adornment
     */
    public static void writeEmptyCell( MemoryStream stream )
    {
        // \pard comes first so the empty cell does not inherit paragraph formatting from the
        // previous cell.
        stream.write( RendererRTF.SLPARD );
        stream.write( CT_INTABLE );
        stream.write( CT_CELL );
    }

    /**
     * Writes the border and background color of a paragraph into the specified outstream.
     *
     * @param outStream the MemoryStream where to write the data.
     * @param p a BorderProperties object.
     * @param left the cell's left indentation.
     * @param right the cell's right indentation.
     */
    private void writeElementAdornment( MemoryStream outStream, BorderProperties p, int left, int right )
    {
        //<lin>
        //set indentation of line-start.
        outStream.write( CT_LIN );
        // Indentations are in the same units as the insets passed to writeCell, typically the
        // space needed by the cell's borders.
        outStream.writeIntAsString( left );

        //<rin>
        //set indentation of line-end.
        outStream.write( CT_RIN );
        outStream.writeIntAsString( right );

        //<cbpat2316>
        //write the background color
        int backColor = BorderPropertiesUtils.evalBackColor( p );
        int rgbBackColor = renderer.getRGBColor( backColor );
        //\cbpat2316   - Define what color is behind the text
        //2316         - Color-ID
        outStream.write( RendererRTF.CBPAT );
        // Same color handling as in writeTextElement: an undefined background uses getColorID with
        // false.
        if( rgbBackColor != COLOR_NOT_DEFINED )
        {
            outStream.writeIntAsString( renderer.getColorID( rgbBackColor ) );
        }
        else
        {
            outStream.writeIntAsString( renderer.getColorID( rgbBackColor, false ) );
        }
        //</cbpat2316>

        //write the borders of the field
        renderer.writeTextBorders( p, outStream, false );
    }


    /**
     * This structure is needed to save the current font-presentation an to restore it, if needed.
     * Font-presentation constellation means which parameter is set to on (e.g. isBold) or off (e.g. isItalic)
     */
    static class TextDecorationParams
    {
        /**
         * Filled by the renderer in writeStartTable and handed back in writeEndTable, so text
         * written after the table gets the decoration that was active before it.
         */
        private boolean isBold;
        private boolean isItalic;
        private boolean isSStrikethrough;
        private boolean isUnderlined;

        /**
         * Sets the values which needed to save the font-presentation.
         * Font-presentation means which value is on and which one is off.
         *
         * @param isBold defines the font-weight.
         * @param isItalic defines if italic.
         * @param isSStrikethrough defines if strikethrough.
         * @param isUnderlined defines if underlined.
         */
        void setValues( boolean isBold, boolean isItalic, boolean isSStrikethrough, boolean isUnderlined )
        {
            this.isBold = isBold;
            this.isItalic = isItalic;
            this.isSStrikethrough = isSStrikethrough;
            this.isUnderlined = isUnderlined;
        }

        /**
         * Returns the font-weight parameter.
         *
         * @return boolean font-weight parameter.
         */
        boolean getIsBold()
        {
            return isBold;
        }

        /**
         * Returns the italic font-parameter.
         *
         * @return boolean true if italic.
         */
        boolean getIsItalic()
        {
            return isItalic;
        }

        /**
         * Returns the strikethrough font-parameter.
         *
         * @return boolean true if strikethrough.
         */
        boolean getIsStrikethrough()
        {
            return isSStrikethrough;
        }

        /**
         * Returns the underlined font-parameter.
         *
         * @return boolean true if underlined.
         */
        boolean getIsUnderlined()
        {
            return isUnderlined;
        }
    } //class TextDecorationParams
}
