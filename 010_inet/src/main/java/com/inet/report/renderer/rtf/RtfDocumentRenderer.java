package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TabElement;
import com.inet.report.renderer.doc.CellFormat;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.doc.EditableSink;
import com.inet.report.renderer.doc.TableSink;
import com.inet.shared.utils.MemoryStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Writes the document body of the RTF export: text elements, tab stops, lists, images and tables.
 */
class RtfDocumentRenderer extends RtfBaseWriter implements EditableSink, TableSink
{

    private RtfWriteContext renderContext;

    private RtfTextWriter textWriter;

    private RtfImageWriter imageWriter;

    private RtfBorderWriter backgroundWriter;

    /**
     * True until the first paragraph ends. If that paragraph used no tab stops, finishElement
     * keeps the streams the constructor made.
     */
    private boolean firstFlush;

    private MemoryStream tabStream; // the stream that receives the tab stop definitions

    private MemoryStream bodyStream; // the main output stream

    private MemoryStream savedStream; // the list definition stream taken at the start of a list

    /**
     * tabPositions and tabFlags grow together. Each new position gets one \tx definition in the
     * tab stream and one \tab in the body stream.
     */
    private ArrayList<Integer> tabPositions; // the positions allocated by <tx> in the current
                                             // outputstream

    private ArrayList<Boolean> tabFlags; // true after every tab written to the outputstream

    private int tabStop; // the current tab offset

    private int[] cellBounds = new int[4]; // parameter to image writer

    private int[] imageBounds = new int[4]; // parameter to image writer

    /**
     * Set when a list begins at level 9. The next list end only clears it. Until then, text is
     * written without list formatting and bullets write nothing.
     */
    private boolean tooDeep; // doc exceeds max list level

    // list writer state
    private boolean inTable;

    private int layoutCounter; // last used list index

    private boolean pendingStart; // next printable element in list => write <pard>

    private boolean inParagraph; // text comes from inside a paragraph group

    private boolean needsClose; // the paragraph group still has to be closed

    private RtfBulletFormat frameLayout; // bullet format for current level

    /**
     * Sum of tab widths since the last bullet or list chunk. It is added to tabStop to place the
     * next bullet.
     */
    private int pendingWidth; // width of tab elements before current

    private int indentWidth; // width of current bullet element

    // table writer components
    private boolean inTableRegion; // true during cell calls

    private int tableX, tableY; // absolute coordinates of document table

    private int cellX, cellY; // coord of current cell contents

    private RtfSectionWriter tableWriter; // delegate for table cells

    private int[] columnWidths; // width of current columns

    private int[] rowHeights; // height of current rows

    /**
     * Create a new instance, prepare streams.
     * 
     * @param context
     *            the RtfRenderContext
     */
    public RtfDocumentRenderer( RtfWriteContext context )
    {
        renderContext = context;
        textWriter = new RtfTextWriter( renderContext );
        imageWriter = new RtfImageWriter( renderContext );
        backgroundWriter = new RtfBorderWriter( renderContext );
        // The tab stream is registered before the body stream. This lets \tx definitions still be
        // added while body text of the same paragraph is already written.
        tabStream = new MemoryStream();
        context.addObject( 0, tabStream );
        bodyStream = new MemoryStream();
        context.addObject( 0, bodyStream );
        tabPositions = new ArrayList<Integer>();
        tabFlags = new ArrayList<Boolean>();
        textWriter.setOutput( tabStream );
        imageWriter.setOutput( bodyStream );
        firstFlush = true;
    }

    /**
     * Method renderElement.
     * 
     * @param element LayoutElement
     * @param y int
     */
    @Override
    public void renderElement( LayoutElement element, int y ) throws ReportException
    {

        // Handled types are 1 text, 3 bullet, 4 list begin/end and 5 tab. Any other type is
        // ignored.
        switch( element.getElementType() )
        {
            case 1: // text chunk
                // Inside a table cell, text goes to the section writer's border stream at the cell
                // content origin, not to the body stream.
                if( inTableRegion && tableWriter != null )
                {
                    RtfTextWriter.writeIndent( tableWriter.getBorderStream(), y, false );
                    textWriter.writeElementAt( element, cellX, cellY, 0, null, tableWriter.getBorderStream() );
                    return;
                }
                // The first text after a bullet opens a brace group with the list paragraph
                // properties. The indent is the bullet position plus the bullet width, e.g. 720 +
                // 360 = 1080. needsClose makes finishElement close this group.
                if( pendingStart && !tooDeep )
                {
                    bodyStream.write( '{' );
                    int bulletPos = frameLayout.getBulletPosition( getCurrentIndex() );
                    frameLayout.writeParagraphProperties( bulletPos + indentWidth, getCurrentIndex(), bodyStream );
                    pendingStart = false;
                    inParagraph = true;
                    needsClose = true;
                }
                else if( inParagraph && inTable )
                {
                }
                textWriter.writeElement( element, bodyStream );
                break;
            case 4: // starts or ends a list level
                final ListChunk chunk = (ListChunk)element;
                pendingWidth = 0;
                indentWidth = 0;
                // Tab stops collected so far do not apply to a list, so they are discarded. A
                // trailing \tab written for them is also cut: the check matches "tab", and the
                // four bytes removed are the \tab control word.
                if( tabStream != null )
                {
                    tabStream.reset();
                    if( bodyStream.toString().endsWith( "tab" ) )
                    {
                        bodyStream.setLength( bodyStream.size() - 4 );
                    }
                }
                if( chunk.isBeginning() )
                {
                    // At most nine levels are nested. A begin at level 9 only sets tooDeep and the
                    // matching end only clears it, so the level count stays balanced.
                    if( getCurrentIndex() == 9 )
                    {
                        // ignore too many levels
                        tooDeep = true;
                        return;
                    }
                    // With no format open, the level counter is reset, so a new outermost list
                    // starts at level 1.
                    if( frameLayout == null )
                    {
                        setCurrentIndex( 0 );
                    }
                    inTable = true;
                    setCurrentIndex( getCurrentIndex() + 1 );
                    // Each outermost list gets its own bullet format number from layoutCounter. A
                    // format still held is written out before it is replaced.
                    if( getCurrentIndex() == 1 )
                    {
                        // write/use a new set of <list> <override> data
                        savedStream = getBuffer().getDefinitionStream();
                        if( frameLayout != null )
                        {
                            frameLayout.writeListDefinition( savedStream );
                            frameLayout.writeListOverride( getBuffer().getOverrideStream() );
                        }
                        frameLayout = getBuffer().createBulletFormat( ++layoutCounter, 0, renderContext.getFontLayout() );
                    }
                    frameLayout.setLevelType( chunk.getType(), getCurrentIndex() );
                }
                else
                {
                    if( tooDeep )
                    {
                        tooDeep = false;
                        return;
                    }
                    setCurrentIndex( getCurrentIndex() - 1 );
                    // Leaving the outermost level writes the format's override and definition,
                    // then releases it. A later list gets a new format.
                    if( getCurrentIndex() == 0 )
                    {
                        frameLayout.writeListOverride( getBuffer().getOverrideStream() );
                        frameLayout.writeListDefinition( getBuffer().getDefinitionStream() );
                        frameLayout.setOverrideFlag( true );
                        frameLayout = null;
                        inTable = false;
                    }
                    // Closes the last list item's paragraph with \par and a group brace.
                    if( inParagraph )
                    {
                        bodyStream.write( RtfTextWriter.PAR_TAG );
                        bodyStream.write( '}' );
                        bodyStream.write( '\n' );
                        inParagraph = false;
                    }
                }
                // After a begin or an end, the next list paragraph waits for a new bullet.
                pendingWidth = 0;
                indentWidth = 0;
                pendingStart = false;
                inParagraph = false;
                break;
            case 3: // bullet
                final BulletChunk bullet = (BulletChunk)element;
                indentWidth = bullet.getWidth();
                // Bullets outside a list, or past the nesting limit, only set the width. The
                // bullet position is the current offset plus preceding tab widths, e.g. tabStop
                // 360 plus two tabs of 180 gives 720.
                if( getCurrentIndex() > 0 && !tooDeep )
                {
                    pendingStart = true;
                    inParagraph = false;
                    frameLayout.setBulletPosition( tabStop + pendingWidth, getCurrentIndex() );
                    bodyStream.write( '\n' );
                    frameLayout.writeListText( bullet, getCurrentIndex(), bodyStream );
                    pendingWidth = 0;
                }
                break;
            case 5: // tab
                // Accumulates until a bullet or list chunk resets it.
                pendingWidth += ( (TabElement)element ).getWidth(); // not reset by chunk
                break;
        }
    }

    /**
     * Method setOffset.
     * 
     * @param x int
     * @param alignment int
     */
    @Override
    public void setOffset( int x, int alignment )
    {
        // Offsets are kept at 1 or more, so a zero or negative offset becomes position 1.
        if( x <= 0 )
        {
            x = 1;
        }
        tabStop = x;
        // Inside a list only the offset is kept, for bullet placement. No tab definitions or \tab
        // are written.
        if( inTable )
        {
            return; // no tab stops inside lists
        }
        Integer offset = new Integer( x );
        // Each distinct position is defined once per paragraph. Alignment 2 adds \tqc, 3 adds
        // \tqr, and any other value gives a plain \tx.
        if( !tabPositions.contains( offset ) )
        { // writes \tx entries to the tabstream
            tabPositions.add( offset );
            switch( alignment )
            {
                case 2:
                    tabStream.write( BaseUtils.getBytes( "\\tqc" ) );
                    break;
                case 3:
                    tabStream.write( BaseUtils.getBytes( "\\tqr" ) );
                    break;
            }
            tabStream.write( BaseUtils.getBytes( "\\tx" ) );
            tabStream.writeIntAsString( x );
        }
        // A \tab is written only when a new position was just added. Offsets 100, 200, 100 give
        // two definitions and two tabs.
        if( tabFlags.size() < tabPositions.size() )
        { // check if line contains a tab
            bodyStream.write( BaseUtils.getBytes( "\\tab" ) );
            tabFlags.add( Boolean.TRUE );
        }
    }

    /**
     * Method finishElement. Writes the end of the paragraph to the output stream. Inside a list the
     * first line indent is written; otherwise new streams are started and the tab stops are reset.
     */
    @Override
    public void finishElement()
    {
        // Every element ends with \par, including those in table cells and lists.
        bodyStream.write( RtfTextWriter.PAR_TAG );
        if( inTableRegion )
        {
        }
        else
        {
            if( inTable )
            {
                // Closes the group opened by the first text after a bullet. Then \fi gives
                // following lines the same indent as the list paragraph.
                if( inParagraph )
                {
                    if( needsClose )
                    {
                        bodyStream.write( '}' );
                        needsClose = false;
                    }
                    bodyStream.write( '\n' );
                    bodyStream.write( BaseUtils.getBytes( "\\fi" ) );
                    int bulletPos = frameLayout.getBulletPosition( getCurrentIndex() );
                    bodyStream.writeIntAsString( bulletPos + indentWidth );
                    inParagraph = false;
                }
                if( !tabPositions.isEmpty() )
                {
                    tabPositions.clear();
                    tabFlags.clear();
                }
            }
            else
            {
                if( needsClose && !inTable )
                {
                    needsClose = false;
                }
                // The first paragraph without tab stops reuses the constructor's streams. Every
                // other paragraph end registers a new tab/body stream pair, keeping the next
                // paragraph's \tx definitions apart from this one's.
                if( firstFlush && tabPositions.isEmpty() )
                { // don't create new streams
                    firstFlush = false;
                }
                else
                {
                    firstFlush = false;
                    tabStream = new MemoryStream();
                    renderContext.addObject( 0, tabStream );
                    textWriter.setOutput( tabStream );
                    bodyStream = new MemoryStream();
                    renderContext.addObject( 0, bodyStream );
                }
                tabPositions.clear();
                tabFlags.clear();
            }
        }
    }

    /**
     * Method renderImage.
     * 
     * @param image Image
     * @param data byte[]
     * @param imageName String
     * @param cellRect Rectangle
     * @param imageRect Rectangle
     * @param backcolor DocStyle
     * @param shapePath String
     * @param hyperlink String
     * @param bookmark String
     * @return byte[]
     */
    @Override
    public byte[] renderImage( Image image, byte[] data, String imageName, Rectangle cellRect, Rectangle imageRect,
                            DocStyle backcolor, String shapePath, String hyperlink, String bookmark ) throws ReportException
    {
        if( inTableRegion )
        {
            // Images in table regions are not written. This method always returns null.
            return null; // don't write images in cells/tables as frames!
        }
        // transfer the given rect arrays to the components
        cellBounds[0] = cellRect.x;
        cellBounds[1] = cellRect.y;
        cellBounds[2] = cellRect.width;
        // A zero height is passed as 1, for cell and image alike. Other values, negative ones
        // included, pass unchanged.
        cellBounds[3] = cellRect.height != 0 ? cellRect.height : 1;
        imageBounds[0] = imageRect.x;
        imageBounds[1] = imageRect.y;
        imageBounds[2] = imageRect.width;
        imageBounds[3] = imageRect.height != 0 ? imageRect.height : 1;
        imageWriter.writeFrame( image, data, cellBounds, imageBounds, backcolor, bodyStream );
        return null;
    }

    /**
     * Method createGraphics.
     * 
     * @param x int
     * @param y int
     * @param width int
     * @param height int
     * @param backcolor DocStyle
     * @return Graphics2D
     */
    @Override
    public Graphics2D createGraphics( int x, int y, int width, int height, DocStyle backcolor, String shapePath, String hyperlink )
                            throws ReportException
    {
        // Nothing is drawn here. Outside tables only the encoder size is set, and null is returned
        // either way.
        if( inTableRegion )
        {
            return null; // can/must not pre-render in cell contents
        }
        setEncoderSize( width, height );
        return null;
    }

    /**
     * Method reportError.
     * 
     * @param g Graphics2D
     * @param t Exception
     */
    @Override
    public void reportError( Graphics2D g, Exception t )
    {
        resetEncoder();
    }

    /**
     * Method drawCellGrid, called at start of a table region: create and open a
     * new RtfSectionWriter, and switch state
     */
    @Override
    public void drawCellGrid( int startX, int startY, int[] widths, int[] heights, DocStyle borderColor, String shapePath,
                            String hyperlink ) throws ReportException
    {
        // The arrays are kept by reference; drawCellWithBorder sums them to place cells.
        columnWidths = widths;
        rowHeights = heights;
        tableX = startX; // save absolute start coord
        tableY = startY;
        // Ends the current paragraph before the table starts.
        bodyStream.write( RtfTextWriter.PAR_TAG );
        tableWriter = new RtfSectionWriter( tableX, tableY, widths, heights, renderContext, true );
        inTableRegion = true;
    }

    /**
     * Method endTableRow.
     */
    @Override
    public void endTableRow() throws ReportException
    {
        tableWriter.finish();
        tableWriter = null;
        inTableRegion = false;
        // Text after the table goes to a fresh body stream. The tab stream stays as it is.
        bodyStream = new MemoryStream();
        renderContext.addObject( 0, bodyStream );
    }

    /**
     * Method beginTableCell.
     */
    @Override
    public void beginTableCell() throws ReportException
    {
        tableWriter.finishRow();
    }

    /**
     * Method beginTableRow.
     */
    @Override
    public void beginTableRow() throws ReportException
    {
        tableWriter.nextRow();
    }

    /**
     * Method drawCellWithBorder, called at the start of a cell: computes the position of the cell
     * contents, adds the cell to the table writer and writes its background.
     */
    @Override
    public void drawCellWithBorder( int x, int y, int width, int height, CellFormat nativeFormat, DocStyle backcolor,
                            Insets borderWidths, int alignment, int valign, String shapePath, String hyperlink )
                            throws ReportException
    {
        // Cell content origin is the table origin plus the widths or heights of the preceding
        // columns or rows, plus the left or top border. E.g. tableX 100, widths {500, 300}, x 2
        // and left border 20 give 920. x and y must not exceed the array lengths.
        int cellx = tableX;
        for( int n = 0; n < x; n++ )
        {
            cellx += columnWidths[ n ];
        }
        int celly = tableY;
        for( int n = 0; n < y; n++ )
        {
            celly += rowHeights[ n ];
        }
        cellX = cellx + ( borderWidths == null ? 0 : borderWidths.left );
        cellY = celly + ( borderWidths == null ? 0 : borderWidths.top );
        // The alignment argument is not passed on; addCell always gets 0.
        tableWriter.addCell( x, y, width, height, nativeFormat, borderWidths, 0, valign );
        DocStyle fillcolor = null;
        // Only the style's back color is used as fill. A null style gives a null fill.
        if( backcolor != null )
        {
            fillcolor = new DocStyle( backcolor.getBackColor() );
        }
        // draw the background after the padding
        backgroundWriter.writeBorderLines( fillcolor, 0, tableWriter.getBorderStream(), false );
    }

    /**
     * Method endTableCell.
     */
    @Override
    public void endTableCell() throws ReportException
    {
        tableWriter.getBorderStream().write( RtfSectionWriter.cellTag );
        tableWriter.getBorderStream().write( '\n' );
        // Reset so the next cell starts from a fresh origin.
        cellX = 0;
        cellY = 0;
    }
}
