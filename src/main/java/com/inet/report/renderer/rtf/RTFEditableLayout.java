/*
 * Turns layout callbacks for editable RTF output into RTF code written to MemoryStream objects
 * registered with the RTFDocumentWriter. Each line gets a tab-stop stream and a content stream:
 * tab() adds tab stop definitions to the first and \tab marks to the second. newline() ends the
 * paragraph and, except for a first line without tab stops, registers a fresh pair. drawChunk
 * tracks list nesting, indent and bullet widths in shared fields to place bullets and captions
 * through an RTFBulletFormat. Between startTable and endTable the isCrossTab flag sends text into
 * the cell stream of an RTFCTWriter and suppresses images and graphics; startCell must come before
 * a cell's text so that cellX and cellY are set.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.IndentChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.EditableLayout;
import com.inet.report.renderer.doc.TableLayout;
import com.inet.report.util.MemoryStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Layout for the editable RTF export. Writes text chunks, lists, tab stops, images and tables into the streams of the
 * RTF document.
 */
public class RTFEditableLayout extends RTFLayout implements EditableLayout, TableLayout {

    private RTFDocumentWriter writer;

    private RTFText textHandler;

    private RTFImage imageHandler;

    private RTFBox boxHandler;

    /**
     * Cleared by the first newline. If that newline finds no tab stops, it keeps the streams created
     * by the constructor instead of starting a new pair.
     */
    private boolean init;

    /**
     * Receives the tab stop definitions of the current line; newline() replaces it, and a list
     * chunk empties it.
     */
    private MemoryStream tabStopMemorystream;

    /**
     * Receives the text, bullet and image code of the current line; newline() and endTable()
     * replace it, and a list chunk may cut a trailing \tab from it.
     */
    private MemoryStream currentMemorystream;

    private MemoryStream listTable;

    /**
     * Tab positions already defined in the current line, so that each \tx definition is written
     * only once per line.
     */
    private ArrayList<Integer> tabStops;

    /**
     * Gets one entry for each \tab written, so a size below that of tabStops means the newest tab
     * stop still needs its \tab mark.
     */
    private ArrayList<Boolean> tabStopSet;

    /**
     * Last tab index passed to tab(), after clamping to at least 1; the next bullet chunk bases
     * its position on it.
     */
    private int currentTabPos;

    /**
     * Reused buffers of x, y, width and height for drawImage, with a zero height replaced by 1.
     */
    private int[] imageFrame = new int[4];

    private int[] imageBounds = new int[4];

    /**
     * Set when a list would open beyond level 9; the next list end tag only clears it instead of
     * lowering the level.
     */
    private boolean ignoreInvalidLevel;

    private boolean isBulletList;

    /**
     * Counts outermost lists; each new one passes the incremented value to createRTFBulletFormat.
     */
    private int numerationCount;

    /**
     * Set by a bullet chunk inside a list so that the next text chunk opens a group and writes the
     * caption position.
     */
    private boolean bulletChunkBefore;

    /**
     * Set once that caption text is written; a following newline or list end tag then closes the
     * item paragraph.
     */
    private boolean textChunkAfterBullet;

    /**
     * Tells newline() that the group opened by the caption text still needs its closing brace.
     */
    private boolean closeBullet;

    private RTFBulletFormat rtfBulletFormat;

    /**
     * Sum of indent chunk widths since the last bullet or list chunk, added to the tab position of
     * the next bullet.
     */
    private int bust;

    /**
     * Width of the last bullet chunk, added to the bullet position to place the caption and the
     * first-line indent.
     */
    private int buwi;

    /**
     * True between startTable and endTable; text then goes into the current cell, newline() writes
     * only its paragraph mark, and images and graphics are skipped.
     */
    private boolean isCrossTab;

    private int tableX;

    private int tableY;

    private int cellX;

    private int cellY;

    /**
     * Set only between startTable and endTable, so the row and cell methods need an open table.
     */
    private RTFCTWriter rtfCTWriter;

    /**
     * Column widths and row heights of the open table, summed in startCell to find a cell's
     * origin.
     */
    private int[] colWidths;

    private int[] rowHeights;

    public RTFEditableLayout( RTFDocumentWriter writer ) {
        this.writer = writer;
        textHandler = new RTFText( writer );
        imageHandler = new RTFImage( writer );
        boxHandler = new RTFBox( writer );

        // The tab-stop stream is registered before the content stream, the same order newline()
        // uses for every new pair.
        tabStopMemorystream = new MemoryStream();
        writer.addObject( 0, tabStopMemorystream );
        currentMemorystream = new MemoryStream();
        writer.addObject( 0, currentMemorystream );

        tabStops = new ArrayList<Integer>();
        tabStopSet = new ArrayList<Boolean>();

        // Writes the tab-stop prefix of the first line; newline() calls createTabStops again for
        // each new tab-stop stream.
        textHandler.createTabStops( tabStopMemorystream );

        // The image handler gets only this first content stream; drawImage passes the current
        // stream explicitly.
        imageHandler.setStream( currentMemorystream );

        // Lets the first newline() reuse these two streams when that line defined no tab stops.
        init = true;
    }

    //--- EditableLayout Methoden ---------------------

    /*
     * @see com.inet.report.renderer.doc.EditableLayout#drawChunk(com.inet.report.layout.Chunk, int)
     */
    @Override
    public void drawChunk( Chunk chunk, int ascent ) throws ReportException {
        // Chunk types: 5 indent, 3 bullet, 4 list begin or end, 1 text; any other type is ignored.
        switch( chunk.getChunkType() ) {
            case 5: // indent
                bust += ( (IndentChunk)chunk ).getWidth();
                break;
            case 3: // bullet
                BulletChunk bChunk = (BulletChunk)chunk;
                buwi = bChunk.getWidth();
                // Bullets are written only inside a list at a supported level; the position is the
                // last tab index plus pending indent, e.g. tab 720 and an indent of 360 put the
                // bullet at 1080.
                if( getCurrentListLevel() > 0 && !ignoreInvalidLevel ) {
                    bulletChunkBefore = true;
                    textChunkAfterBullet = false;
                    rtfBulletFormat.setBulletPosition( currentTabPos + bust, getCurrentListLevel() );
                    currentMemorystream.write( '\n' );
                    rtfBulletFormat.addListText( bChunk, getCurrentListLevel(), currentMemorystream );
                    // The indent is consumed by this bullet and must not shift the next one.
                    bust = 0;
                }
                break;
            case 4: // list
                ListChunk lChunk = (ListChunk)chunk;
                bust = buwi = 0;

                // A list tag discards the tab stops collected for the line and, when the content
                // ends with tab, cuts four bytes, the backslash and the word of a \tab mark.
                if( tabStopMemorystream != null ) {
                    tabStopMemorystream.reset();
                    if( currentMemorystream.toString().endsWith( "tab" ) ) {
                        currentMemorystream.setLength( currentMemorystream.size() - 4 );
                    }
                }

                if( lChunk.isBeginningTag() ) {
                    // ignore lists nested deeper than the supported levels instead of throwing an exception
                    if( getCurrentListLevel() == 9 ) {
                        ignoreInvalidLevel = true;
                        break;
                    }
                    // Without an open format any leftover level is dropped, so the new list starts
                    // at level 1.
                    if( rtfBulletFormat == null ) {
                        // no open list format, start at the first level
                        setCurrentListLevel( 0 );
                    }
                    isBulletList = true;
                    setCurrentListLevel( getCurrentListLevel() + 1 );

                    // A new outermost list gets a fresh list table and bullet format; a format
                    // still held from before is finished into the new table first.
                    if( getCurrentListLevel() == 1 ) {
                        listTable = getBulletHandler().initListTable();
                        if( rtfBulletFormat != null ) {
                            // Create finish-code for previous part, and start a new list entry!
                            rtfBulletFormat.finish( listTable );
                            rtfBulletFormat.updateOverrideTable( getBulletHandler().getListOverrideTable() );
                        }
                        // numerationCount is pre-incremented, so the first list gets 1.
                        rtfBulletFormat = getBulletHandler().createRTFBulletFormat( ++numerationCount, 0,
                                                                                    writer.getFontHandler() );
                    }
                    // Each begin tag, nested or not, adds its list type as a numbering level of
                    // the current format.
                    rtfBulletFormat.addNumerationLevel( lChunk.getListType(), getCurrentListLevel() );
                } else {
                    // Closes a level that was skipped at its begin tag, leaving the level count
                    // unchanged.
                    if( ignoreInvalidLevel ) {
                        ignoreInvalidLevel = false;
                        break;
                    }
                    setCurrentListLevel( getCurrentListLevel() - 1 );
                    // Leaving the outermost level updates the override table, finishes the format
                    // and drops it, so the next list starts afresh.
                    if( getCurrentListLevel() == 0 ) {
                        rtfBulletFormat.updateOverrideTable( getBulletHandler().getListOverrideTable() );
                        rtfBulletFormat.finish( getBulletHandler().initListTable() );
                        rtfBulletFormat.setListFinished( true );
                        rtfBulletFormat = null;
                        isBulletList = false;
                    }
                    // Ends the paragraph of the last item and closes the group opened by its
                    // caption text.
                    if( textChunkAfterBullet ) {
                        currentMemorystream.write( RTFText.SLPAR );
                        currentMemorystream.write( '}' );
                        currentMemorystream.write( '\n' );
                        textChunkAfterBullet = false;
                    }
                }
                // Bullet state is reset after every list tag so indents and widths do not carry
                // across levels.
                bust = buwi = 0;
                bulletChunkBefore = false;
                textChunkAfterBullet = false;
                break;
            case 1: // text
                // Inside a table the text becomes its own paragraph in the cell stream, at the
                // cell origin computed by startCell.
                if( isCrossTab && rtfCTWriter != null ) {
                    RTFText.writePar( rtfCTWriter.getCellContentStream(), ascent, false );
                    textHandler.drawCTCell( chunk, cellX, cellY, 0, null, rtfCTWriter.getCellContentStream() );
                    break;
                } else if( bulletChunkBefore && !ignoreInvalidLevel ) {
                    currentMemorystream.write( '{' );
                    int pos = rtfBulletFormat.getBulletPosition( getCurrentListLevel() );
                    rtfBulletFormat.setCaptionPosition( pos + buwi, getCurrentListLevel(), currentMemorystream );
                    bulletChunkBefore = false;
                    textChunkAfterBullet = true;
                    closeBullet = true;
                } else if( textChunkAfterBullet && isBulletList ) {
                }
                textHandler.drawEditableTextChunk( chunk, currentMemorystream );
                break;
        }
    }

    /**
     * Writes a tab. Outside of lists a tab stop is defined for the position if it does not exist yet in the current
     * line.
     *
     * @see com.inet.report.renderer.doc.EditableLayout#tab(int, int)
     */
    @Override
    public void tab( int tabIndex, int alignment ) {
        // Indexes of zero or below are clamped to 1, so a written \tx value is at least 1.
        if( tabIndex <= 0 ) {
            tabIndex = 1;
        }
        this.currentTabPos = tabIndex;

        // Inside lists the index is only remembered for bullet positioning; no tab stop or tab
        // mark is written.
        if( isBulletList ) {
            return;
        }

        Integer i = new Integer( tabIndex );
        // A position gets its \tx definition only the first time it appears in the line; alignment
        // 2 adds center and 3 right alignment, any other value stays left-aligned.
        if( !tabStops.contains( i ) ) {
            tabStops.add( i );

            switch( alignment ) {
                case 2:
                    tabStopMemorystream.write( BaseUtils.getBytes( "\\tqc" ) ); // Center
                    break;
                case 3:
                    tabStopMemorystream.write( BaseUtils.getBytes( "\\tqr" ) ); // Right
                    break;
                default: // Left
            }
            tabStopMemorystream.write( BaseUtils.getBytes( "\\tx" ) );
            tabStopMemorystream.writeIntAsString( tabIndex );
        }

        // A \tab is written only when this call added a new stop; e.g. tab(720) twice in one line
        // defines 720 once and writes one \tab, and the second call writes nothing.
        boolean notSetYet = tabStopSet.size() < tabStops.size();
        if( notSetYet ) {
            currentMemorystream.write( BaseUtils.getBytes( "\\tab" ) );
            tabStopSet.add( Boolean.TRUE );
        }
    }

    /*
     * @see com.inet.report.renderer.doc.EditableLayout#newline()
     */
    @Override
    public void newline() {
        // The paragraph mark is written in every case, including tables and lists.
        currentMemorystream.write( RTFText.SLPAR );
        if( isCrossTab ) {
            return; // if the current element is in a crosstab, then the new line behaviour has to be suppressed!
        }
        // In a list the streams stay the same; only the tab bookkeeping is reset.
        if( isBulletList ) {
            // After item text a line break closes the caption group once and writes a first-line
            // indent \fi of bullet position plus bullet width.
            if( textChunkAfterBullet ) {
                // a real line break inside a list item
                if( closeBullet ) {
                    currentMemorystream.write( '}' );
                    closeBullet = false;
                }
                currentMemorystream.write( '\n' );
                currentMemorystream.write( BaseUtils.getBytes( "\\fi" ) );
                int pos = rtfBulletFormat.getBulletPosition( getCurrentListLevel() );
                currentMemorystream.writeIntAsString( pos + buwi );
                textChunkAfterBullet = false;
            }
            if( !tabStops.isEmpty() ) {
                tabStops.clear();
                tabStopSet.clear();
            }
            return;
        }
        if( closeBullet && !isBulletList ) {
            closeBullet = false;
        }
        // The first line without tab stops keeps the constructor streams; every other line
        // registers a new tab-stop and content stream pair, the tab-stop stream prefixed by
        // createTabStops.
        if( init && tabStops.isEmpty() ) {
            init = false;
        } else {
            init = false;
            tabStopMemorystream = new MemoryStream();
            writer.addObject( 0, tabStopMemorystream );
            textHandler.createTabStops( tabStopMemorystream );
            currentMemorystream = new MemoryStream();
            writer.addObject( 0, currentMemorystream );
        }
        tabStops.clear();
        tabStopSet.clear();
    }

    /*
     * @see com.inet.report.renderer.doc.EditableLayout#drawImage(java.awt.Image, byte[], String, Rectangle, Rectangle, Adornment, String, String, String)
     */
    @Override
    public byte[] drawImage( Image image, byte[] imageData, String imageFormat, Rectangle framePos, Rectangle imageSize,
                             Adornment adornment, String link, String anchor, String title ) throws ReportException {
        // Images inside a table are dropped; the method returns null in every case.
        if( isCrossTab ) {
            return null; // if the current element is in a crosstab, the image has to be suppressed
        }

        imageFrame[0] = framePos.x;
        imageFrame[1] = framePos.y;
        imageFrame[2] = framePos.width;
        imageFrame[3] = framePos.height == 0 ? 1 : framePos.height; // avoid a zero height
        imageBounds[0] = imageSize.x;
        imageBounds[1] = imageSize.y;
        imageBounds[2] = imageSize.width;
        // Same zero-height guard as for the frame height.
        imageBounds[3] = imageSize.height == 0 ? 1 : imageSize.height;

        imageHandler.writePictureByPara( image, imageData, imageFrame, imageBounds, adornment, currentMemorystream );

        return null;
    }

    /*
     * @see com.inet.report.renderer.doc.EditableLayout#createGraphics(int, int, int, int, com.inet.report.renderer.doc.Adornment,
     *      String, String)
     */
    @Override
    public Graphics2D createGraphics( int x, int y, int width, int height, Adornment adornment, String elementName,
                                      String path ) throws ReportException {
        if( isCrossTab ) {
            return null; // it is not possible to write graphics in a table
        }

        // graphics are not rendered, only the encoder size is set
        setEncoderSize( width, height );

        // Callers always receive null; removeGraphics later frees the encoder whose size was set
        // above.
        return null;
    }

    /*
     * @see com.inet.report.renderer.doc.EditableLayout#removeGraphics(java.awt.Graphics2D, java.lang.Exception)
     */
    @Override
    public void removeGraphics( Graphics2D g2, Exception exc ) {
        freeEncoder();
    }

    //--- TableLayout Methoden ------------------------
    /*
     * @see com.inet.report.renderer.doc.TableLayout#startTable(int, int, int[], int[], com.inet.report.renderer.doc.Adornment,
     *      java.lang.String, java.lang.String)
     */
    @Override
    public void startTable( int x, int y, int[] colWidths, int[] rowHeights, Adornment adornment, String elementName,
                            String path ) throws ReportException {
        this.colWidths = colWidths;
        this.rowHeights = rowHeights;

        tableX = x;
        tableY = y;

        // Ends the current paragraph before the table code starts.
        currentMemorystream.write( RTFText.SLPAR );
        rtfCTWriter = new RTFCTWriter( tableX, tableY, colWidths, rowHeights, writer, true );
        // From here on text chunks go to the cell stream, and images and graphics are suppressed.
        isCrossTab = true;
    }

    /*
     * @see com.inet.report.renderer.doc.TableLayout#endTable()
     */
    @Override
    public void endTable() throws ReportException {
        rtfCTWriter.endTable();
        rtfCTWriter = null;
        isCrossTab = false;
        // Text after the table goes into a newly registered content stream; the tab-stop stream
        // and tab bookkeeping are left as they are.
        currentMemorystream = new MemoryStream();
        writer.addObject( 0, currentMemorystream );
    }

    /*
     * @see com.inet.report.renderer.doc.TableLayout#startRow()
     */
    @Override
    public void startRow() throws ReportException {
        rtfCTWriter.writeStartFPRow();
    }

    /*
     * @see com.inet.report.renderer.doc.TableLayout#endRow()
     */
    @Override
    public void endRow() throws ReportException {
        rtfCTWriter.writeEndRow();
    }

    /*
     * @see com.inet.report.renderer.doc.TableLayout#startCell(int, int, int, int, com.inet.report.renderer.doc.CellAdornment,
     *      com.inet.report.renderer.doc.Adornment, java.awt.Insets, int, int, java.lang.String, java.lang.String)
     */
    @Override
    public void startCell( int xIndex, int yIndex, int colSpan, int rowSpan, CellAdornment border, Adornment bgAdorn,
                           Insets margin, int width, int height, String elementName, String path )
                            throws ReportException {
        // The cell origin is the table origin plus the widths of all earlier columns and heights
        // of all earlier rows; e.g. tableX 100, colWidths {200, 300} and xIndex 2 give x 600.
        int x = tableX;
        int i;
        for( i = 0; i < xIndex; i++ ) {
            x += colWidths[i];
        }
        int y = tableY;
        for( i = 0; i < yIndex; i++ ) {
            y += rowHeights[i];
        }

        // A missing margin counts as zero; otherwise the left and top margins move the text origin
        // inward.
        cellX = x + ( margin == null ? 0 : margin.left );
        cellY = y + ( margin == null ? 0 : margin.top );

        rtfCTWriter.writeCell( xIndex, yIndex, colSpan, rowSpan, border, margin, 0, height );

        // Only the background color of bgAdorn is kept, and null is passed on when there is no
        // background adornment.
        Adornment adornment = null;
        if( bgAdorn != null ) {
            adornment = new Adornment( bgAdorn.getBackColor() );
        }
        boxHandler.writeTextAdornment( adornment, 0, rtfCTWriter.getCellContentStream(), false );
    }

    /*
     * @see com.inet.report.renderer.doc.TableLayout#endCell()
     */
    @Override
    public void endCell() throws ReportException {
        // Terminates the cell in its content stream and clears the cell origin until the next
        // startCell.
        rtfCTWriter.getCellContentStream().write( RTFCTWriter.CT_CELL );
        rtfCTWriter.getCellContentStream().write( '\n' );
        cellX = cellY = 0;
    }

}
