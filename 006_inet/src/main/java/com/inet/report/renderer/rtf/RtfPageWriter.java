/*
 * Builds the RTF byte stream for the document writer, one page at a time, and then assembles the
 * document head. The constructor starts the main stream with the RTF opening and paper size. Then
 * beginPage opens a fresh page stream and flushPage copies the writer's three page buffers into it
 * and hands the bytes to the DocumentOutput. At document end, writeHeader appends the font, color,
 * list and style tables, the info block and the margins to the main stream, merges it in front of
 * page 1 and closes the last page. The render mode is read from the writer once, at construction,
 * so the writer's user properties and page layout must be set before this object is created.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This class handles the creation of page streams and rendering functions that are related to the document as a whole.
 */
class RtfPageWriter
{
  /**
   * Opens the outer RTF group; its closing brace is the last byte that appendDocumentEnd adds to
   * the final page.
   */
  private static final byte[] rtfHeader = BaseUtils.getBytes( "{\\rtf1\\ansi\\pard\\plain\\uc0" );
  private static final byte[] marginLeftTag = BaseUtils.getBytes( "\\margl" );
  private static final byte[] marginTopTag = BaseUtils.getBytes( "\\margt" );
  private static final byte[] marginRightTag = BaseUtils.getBytes( "\\margr" );
  private static final byte[] marginBottomTag = BaseUtils.getBytes( "\\margb" );
  private static final byte[] viewKindTag = BaseUtils.getBytes( "\\viewkind1" );
  private static final byte[] dobxPageTag = BaseUtils.getBytes( "\\dobxpage" );
  private static final byte[] dobxMarginTag = BaseUtils.getBytes( "\\dobxmargin" );
  private static final byte[] dobyPageTag = BaseUtils.getBytes( "\\dobypage" );
  private static final byte[] dobyMarginTag = BaseUtils.getBytes( "\\dobymargin" );
  static final byte[] phpgTag = BaseUtils.getBytes( "\\phpg" );
  static final byte[] phmrgTag = BaseUtils.getBytes( "\\phmrg" );
  static final byte[] pvpgTag = BaseUtils.getBytes( "\\pvpg" );
  static final byte[] pvmrgTag = BaseUtils.getBytes( "\\pvmrg" );
  private static final byte[] paperWidthTag = BaseUtils.getBytes( "\\paperw" );
  private static final byte[] paperHeightTag = BaseUtils.getBytes( "\\paperh" );
  private static final byte[] landscapeTag = BaseUtils.getBytes( "\\lndscpsxn" );
  private static final byte[] infoStartTag = BaseUtils.getBytes( "{\\info" );
  private static final byte[] titleTag = BaseUtils.getBytes( "{\\title " );
  private static final byte[] subjectTag = BaseUtils.getBytes( "{\\subject " );
  private static final byte[] authorTag = BaseUtils.getBytes( "{\\author " );
  private static final byte[] keywordsTag = BaseUtils.getBytes( "{\\keywords " );
  private static final byte[] commentTag = BaseUtils.getBytes( "{\\comment " );
  private static final byte[] createTimeTag = BaseUtils.getBytes( "{\\creatime " );
  private static final byte[] revTimeTag = BaseUtils.getBytes( "{\\revtim " );
  private static final byte[] yearTag = BaseUtils.getBytes( "\\yr" );
  private static final byte[] monthTag = BaseUtils.getBytes( "\\mo" );
  private static final byte[] dayTag = BaseUtils.getBytes( "\\dy" );
  private static final byte[] hourTag = BaseUtils.getBytes( "\\hr" );
  private static final byte[] minuteTag = BaseUtils.getBytes( "\\min" );
  private static final byte[] secondTag = BaseUtils.getBytes( "\\sec" );
  private static final byte[] docCommentTag = BaseUtils.getBytes( "{\\doccomm " );
  private static final byte[] creatorPrefix = BaseUtils.getBytes( "Creator: " );
  /**
   * An empty closing paragraph followed by the brace that closes the group opened by rtfHeader.
   */
  private static final byte[] pageEndBytes = BaseUtils.getBytes( "\n{\\pard\\fcs0 \\par}}" );
  private static final byte[] pageBreakBytes = BaseUtils.getBytes( "\\page\\pard\\par" );
  /**
   * Put at the start of every page after the first, so consecutive pages are separated by a page
   * break.
   */
  private static final byte[] pageStartBytes = BaseUtils.getBytes( "\\pard\\page\\par" );
  /**
   * Written ahead of the list table header stream, and only when that stream exists.
   */
  private static byte[] styleSheetBytes = BaseUtils.getBytes( "{\\stylesheet{\\s6\\snext6 Frame contents;}}" );

  private int pageCount = 0;

  /**
   * The number of sections in the document
   */
  private int sectionCount = 0;

  private RtfDocumentWriter document;

  private DocumentMetaData metaData;

  /**
   * Taken from the writer in the constructor; a render mode the writer creates later is not seen
   * here.
   */
  private RtfBaseRenderer renderMode;

  /**
   * the main (start) buffer for the RTF document
   */
  private MemoryStream mainStream;

  /**
   * the buffer with document meta informations (written in RTFbody)
   */
  private transient MemoryStream infoStream = null;

  /**
   * the page stream that will be send to the DocumentOutput
   */
  private MemoryStream pageStream;

  /**
   * the number of pages already added to the output
   */
  private int pagesWritten = 0;

  private int writtenCount = 0;

  RtfPageWriter( RtfDocumentWriter document, DocumentMetaData metaData, MemoryStream mainStream )
  {
    this.document = document;
    this.metaData = metaData;
    this.mainStream = mainStream;
    renderMode = document.getRenderMode();
    pagesWritten = 0;

    // write the RTF header
    mainStream.write( rtfHeader );
    // Only the opening and paper size go in now; the tables, info and margins are appended by
    // writeHeader once all pages exist.
    writePaperSize();
  }

  /**
   * Writes the tables, the info block and the margins of the document and puts them in front of the first page.
   */
  protected void writeHeader( MemoryStream fontBuffer, MemoryStream colorBuffer,
                              ArrayList<ArrayList<Object>> pageParts, DocumentOutput output )
  {
    // With an inactive render mode nothing is appended, so page 1 gets no header and the last page
    // gets no closing brace.
    if( !renderMode.isActive() )
    {
      return;
    }

    /*
     * write the font and color tables
     */
    fontBuffer.write( '}' );
    // The font data comes before the color data in the main stream, and each buffer gets a '}'
    // before it is copied.
    fontBuffer.writeTo( mainStream );
    // Clearing the parameter only drops this method's reference; the caller's stream object is
    // left as it is.
    fontBuffer = null;

    colorBuffer.write( '}' );
    colorBuffer.write( '\n' );
    colorBuffer.writeTo( mainStream );
    colorBuffer = null;

    RtfStyleSheet styleSheet = renderMode.getStyleSheet();
    MemoryStream localStream = styleSheet.getHeaderStream();
    // A null header stream means no list block: then neither styleSheetBytes nor any bullet list
    // is written.
    if( localStream != null )
    {

      // Non-empty bullet lists are appended to the header stream before its closing brace, then
      // linked to the style stream; null or empty entries are skipped.
      for( int n = 0; n < styleSheet.getBullets().size(); n++ )
      {
        BulletList bullets = styleSheet.getBullet( n );
        if( bullets != null && !bullets.isEmpty() )
        {
          bullets.appendTo( localStream );
          bullets.setStyleStream( styleSheet.getStyleStream() );
        }
      }
      if( styleSheetBytes != null )
      {
        mainStream.write( styleSheetBytes );
      }
      localStream.write( '}' );
      localStream.write( '\n' );
      localStream.writeTo( mainStream );
      localStream = null;
    }

    localStream = null;
    // The style stream is written separately from the header stream, and only when the style sheet
    // reports one.
    if( styleSheet.hasStyleStream() )
    {
      localStream = styleSheet.getStyleStream();
    }
    if( localStream != null )
    {
      localStream.write( '}' );
      localStream.write( '\n' );
      localStream.writeTo( mainStream );
      localStream = null;
    }

    // The info block goes after all tables and before the margins.
    writeInfo();

    // write global document information
    mainStream.write( marginLeftTag );
    // Margins come from the writer's last setPageLayout call, so the layout in force at document
    // end applies to the whole document.
    mainStream.writeIntAsString( document.getLeftMargin() );

    mainStream.write( marginTopTag );
    mainStream.writeIntAsString( document.getTopMargin() );

    mainStream.write( marginRightTag );
    mainStream.writeIntAsString( document.getRightMargin() );

    mainStream.write( marginBottomTag );
    mainStream.writeIntAsString( document.getBottomMargin() );

    mainStream.write( viewKindTag );

    // Must run after everything else has been appended, because it copies the finished main stream
    // into page 1.
    appendDocumentEnd( output );
  }

  /**
   * Adds page width and height RTF tags to mainStream
   */
  private void writePaperSize()
  {
    // Example: a landscape page of width 12240 and height 15840 gives
    // "\paperw12240\paperh15840\lndscpsxn" followed by a newline. Zero values are written if
    // setPageLayout has not run before construction.
    mainStream.write( paperWidthTag );
    mainStream.writeIntAsString( document.getPageWidth() );
    mainStream.write( paperHeightTag );
    mainStream.writeIntAsString( document.getPageHeight() );
    if( document.isLandscape() )
    {
      mainStream.write( landscapeTag );
    }
    mainStream.write( '\n' );
  }

  // writes the text with a backslash before each backslash and brace
  private static void writeInfoText( MemoryStream stream, String text )
  {
    // Each byte of the converted text goes through TextRunWriter.writeChar, which handles the
    // escaping one byte at a time.
    byte[] bytes = BaseUtils.getBytes( text );
    for( int i = 0; i < bytes.length; i++ )
    {
      TextRunWriter.writeChar( stream, bytes[i] );
    }
  }

  /**
   * Appends the RTF info block with the document meta data to mainStream.
   */
  private void writeInfo()
  {
    // A new buffer on each call, copied into the main stream at the end and then dropped.
    infoStream = new MemoryStream();

    infoStream.write( infoStartTag );
    // Each text field is written only when it is non-null and non-empty, so a blank title produces
    // no title group at all.
    if( (metaData.getTitle() != null) && (metaData.getTitle().length() > 0) )
    {
      infoStream.write( titleTag );
      writeInfoText( infoStream, metaData.getTitle() );
      infoStream.write( '}' );
    }

    if( (metaData.getSubject() != null) && (metaData.getSubject().length() > 0) )
    {
      infoStream.write( subjectTag );
      writeInfoText( infoStream, metaData.getSubject() );
      infoStream.write( '}' );
    }

    if( (metaData.getAuthor() != null) && (metaData.getAuthor().length() > 0) )
    {
      infoStream.write( authorTag );
      writeInfoText( infoStream, metaData.getAuthor() );
      infoStream.write( '}' );
    }

    if( (metaData.getKeywords() != null) && (metaData.getKeywords().length() > 0) )
    {
      infoStream.write( keywordsTag );
      writeInfoText( infoStream, metaData.getKeywords() );
      infoStream.write( '}' );
    }
    if( (metaData.getComments() != null) && (metaData.getComments().length() > 0) )
    {
      infoStream.write( commentTag );
      writeInfoText( infoStream, metaData.getComments() );
      infoStream.write( '}' );
    }

    if( (metaData.getCreator() != null) && (metaData.getCreator().length() > 0) )
    {
      infoStream.write( docCommentTag );
      infoStream.write( creatorPrefix );
      infoStream.write( BaseUtils.getBytes( metaData.getCreator() ) );
      infoStream.write( '}' );
    }

    // The creation time is optional, but the revision time below is always written, so
    // getLastPrintDate must return a non-null Date: Calendar.setTime throws on null.
    if( metaData.getCreationDate() != null )
    {
      infoStream.write( createTimeTag );
      writeTimestamp( metaData.getCreationDate() );
    }

    infoStream.write( revTimeTag );
    writeTimestamp( metaData.getLastPrintDate() );

    // Closes the group opened by infoStartTag.
    infoStream.write( '}' );

    infoStream.write( '\n' );
    infoStream.writeTo( mainStream );
    infoStream = null;
  }

  private void writeTimestamp( Date date )
  {
    // Uses the default time zone, so the written fields are local time.
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTime( date );
    infoStream.write( yearTag );
    infoStream.writeIntAsString( calendar.get( Calendar.YEAR ) );
    infoStream.write( monthTag );
    // Calendar.MONTH counts from 0, so March (2) is written as "\mo3".
    infoStream.writeIntAsString( calendar.get( Calendar.MONTH ) + 1 );
    infoStream.write( dayTag );
    infoStream.writeIntAsString( calendar.get( Calendar.DAY_OF_MONTH ) );
    infoStream.write( hourTag );
    // HOUR_OF_DAY is 0–23, so 3 pm is written as "\hr15".
    infoStream.writeIntAsString( calendar.get( Calendar.HOUR_OF_DAY ) );
    infoStream.write( minuteTag );
    infoStream.writeIntAsString( calendar.get( Calendar.MINUTE ) );
    infoStream.write( secondTag );
    infoStream.writeIntAsString( calendar.get( Calendar.SECOND ) );
    // Closes the time group that the caller opened with createTimeTag or revTimeTag.
    infoStream.write( '}' );
  }

  /**
   * Prepares pageStream to render contents into.
   */
  protected void beginPage()
  {
    if( !renderMode.isActive() )
    {
      return;
    }

    pageStream = new MemoryStream();

    // pagesWritten is raised only in flushPage, so the first page starts without a break and each
    // later page starts with one.
    if( pagesWritten > 0 )
    {
      pageStream.write( pageStartBytes );
    }
  }

  /**
   * Appends the collected page parts to pageStream and adds the page to the output.
   *
   * @param pageParts the buffers of the current page, cleared afterwards
   * @param output    the output that receives the page
   */
  protected void flushPage( ArrayList<ArrayList<Object>> pageParts, DocumentOutput output )
  {
    // we start at index 2 because this it the first that must be added to the page in RTF
    for( int nGroup = 2; nGroup >= 0; nGroup-- )
    {
      // Within a group, entries keep the order in which they were added; entries that are neither
      // a MemoryStream nor a byte array are skipped.
      for( int n = 0; n < pageParts.get( nGroup ).size(); n++ )
      {
        Object o = pageParts.get( nGroup ).get( n );
        if( o instanceof MemoryStream )
        {
          ((MemoryStream)o).writeTo( pageStream );
        }
        else if( o instanceof byte[] )
        {
          pageStream.write( (byte[])o );
        }
      }
    }
    // All three buffers are emptied so that the next page starts with nothing queued.
    for( int nGroup = 0; nGroup < 3; nGroup++ )
    {
      if( pageParts.get( nGroup ) != null )
      {
        pageParts.get( nGroup ).clear();
      }
    }

    pagesWritten++;
    // The page is stored as a byte copy of pageStream; beginPage replaces pageStream for the next
    // page.
    output.addPage( pageStream.toByteArray() );
  }

  private void appendDocumentEnd( DocumentOutput output )
  {
    // Page numbers in DocumentOutput start at 1; with no pages, an error is logged and the main
    // stream is never written.
    int pageCount = output.getPageCount();
    if( pageCount < 1 )
    {
      BaseUtils.error( "rtf export : page count < 2 :" + (pageCount + 1) );
      return;
    }

    // first add this chunk to the main stream
    byte[] content = output.getPageData( 1 );
    // The header bytes end up in front of page 1's content, and the combined bytes replace page 1.
    mainStream.write( content );
    // then replace page 1 with main stream
    output.setPageData( mainStream.toByteArray(), 1 );
    mainStream = null; // not needed anymore
    // Passing pageCount - 1 targets the last page, because insertBytes adds 1; offset -1 means
    // append at the end. For example, with 3 pages it edits page 3.
    insertBytes( output, pageEndBytes, -1, pageCount - 1 );
  }

  private void insertBytes( DocumentOutput output, byte[] b, int offset, int page )
  {
    // page is zero-based here, so page + 1 converts it to the 1-based numbering of the output.
    byte[] contents = output.getPageData( page + 1 );
    if( RtfUtil.endsWithParagraph( contents ) )
    {
      // only the closing brace is written after a paragraph
      b = new byte[1];
      b[0] = '}';
    }

    byte[] newContent = new byte[contents.length + b.length];

    // Example: for a 100-byte page, offset -1 becomes 100, the tail copy has length 0 and the
    // result is 119 bytes with pageEndBytes, or 101 bytes with the lone '}'.
    offset = offset == -1 ? contents.length : offset;
    // add the head part
    System.arraycopy( contents, 0, newContent, 0, offset );
    // insert the new bytes
    System.arraycopy( b, 0, newContent, offset, b.length );
    // add the tail part
    System.arraycopy( contents, offset, newContent, offset + b.length, contents.length - offset );
    output.setPageData( newContent, page + 1 );
  }

  int getPageCount()
  {
    return pageCount;
  }

  int getSectionCount()
  {
    return sectionCount;
  }

  /**
   * Adds a picture with its frame to the first buffer of the current page.
   */
  void writeImage( Object img, final int x, final int y, final int width, final int height,
                   int borderAlphaVal, boolean fitSize, int indent, int spaceBefore, int spaceAfter, int lineSpace,
                   int align )
  {
    // A null image only logs an error and queues nothing for the page.
    if( img == null )
    {
      BaseUtils.error( "RendererRTF writeImageEx: picture == null" );
      return;
    }

    // Integer arithmetic truncates: width 72 gives 127, and width 100 gives 12700 / 72 = 176.
    int twipsWidth = width * 127 / 72;
    int twipsHeight = height * 127 / 72;

    final boolean value = false;

    int finalX = x;
    int finalY = y;

    // img must be a byte array; any other type throws ClassCastException here.
    byte[] img2 = ImageWriter.prepare( (byte[])img );
    MemoryStream out = new MemoryStream();

    // With fitSize, a border value of -1 becomes 0 so that the indent adjustment below can still
    // apply.
    if( fitSize && (borderAlphaVal == -1) )
    {
      borderAlphaVal = 0;
    }

    // The indent changes only when the border value is not -1, spacing, alignment or fitSize is
    // set, and the indent is not already 15. Examples: 200 is capped to 150 and halved to 75, 100
    // becomes 50, 60 stays 60, and 0 or a negative value becomes 15.
    if( (borderAlphaVal != -1) && ((spaceBefore != 0) || (align != 0) || (spaceAfter != 0) || (lineSpace != 0) || fitSize)
        && (indent != 15) )
    {
      if( indent > 150 )
      {
        indent = 150;
      }
      if( indent > 75 )
      {
        indent /= 2;
      }
      else if( indent <= 0 )
      {
        indent = 15;
      }
    }
    // 123 is the ASCII code of '{', opening the image paragraph group; its matching brace comes in
    // the bytes queued after the picture data.
    out.write( 123 );
    out.write( TextRunWriter.pardTag );
    // Example: width 100 with indent 15 gives 145 when fitSize is set and 130 otherwise; the
    // indent used is the value after the adjustment above.
    final int finalWidth = fitSize ? (width + (3 * indent)) : (width + (2 * indent));

    TextRunWriter.writeBorderFlags( out, this );

    // The position uses the unchanged x, y and height, while only the picture size tags get the
    // converted twips values.
    renderMode.getTextWriter().writePosition( out, finalX, finalY, finalWidth, height, value, value );

    out.write( TextRunWriter.fs2Tag );
    out.write( ImageWriter.picWidthTag );
    out.writeIntAsString( twipsWidth );
    out.write( ImageWriter.picHeightTag );
    out.writeIntAsString( twipsHeight );
    out.write( ImageWriter.picDataStartTag );

    // Three entries go into buffer 0 in this order: the frame and picture tags, the prepared image
    // bytes, and the closing bytes. flushPage writes them one after another, and buffer 0 goes
    // last on the page.
    document.addToPageBuffer( 0, out );
    document.addToPageBuffer( 0, img2 );
    document.addToPageBuffer( 0, BaseUtils.getBytes( "}\n" + "\\par}" ) );
  }
}
