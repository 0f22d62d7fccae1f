package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.list.PagesList;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This class handles the document writes. It creates the document header, takes the parts for pages and adds headers and margins.
 *
 */
public class RTFDocument {
  /**
   * Kept false, so this flag never changes the output of the methods shown.
   */
  private static final boolean WRITECREATEDATE = false;

  final static int PAGE = 0;
  final static int MARGIN = 1;
  final static byte[] RTFBEG = BaseUtils.getBytes("{\\rtf1\\ansi\\pard\\plain\\uc0"); //$NON-NLS-1$
  final static byte[] COLTABBEG = BaseUtils.getBytes( "{\\colortbl" ); //$NON-NLS-1$

  private static final byte[] MARGL = BaseUtils.getBytes("\\margl"); //$NON-NLS-1$
  private static final byte[] MARGT = BaseUtils.getBytes("\\margt"); //$NON-NLS-1$
  private static final byte[] MARGR = BaseUtils.getBytes("\\margr"); //$NON-NLS-1$
  private static final byte[] MARGB = BaseUtils.getBytes("\\margb"); //$NON-NLS-1$
  private static final byte[] VIEWKIND = BaseUtils.getBytes("\\viewkind1"); //$NON-NLS-1$
  private static final byte[] DOBXPAGE = BaseUtils.getBytes("\\dobxpage"); //$NON-NLS-1$
  private static final byte[] DOBXMARGIN = BaseUtils.getBytes("\\dobxmargin"); //$NON-NLS-1$
  private static final byte[] DOBYPAGE = BaseUtils.getBytes("\\dobypage"); //$NON-NLS-1$
  private static final byte[] DOBYMARGIN = BaseUtils.getBytes("\\dobymargin"); //$NON-NLS-1$
  final static byte[] PHPG = BaseUtils.getBytes("\\phpg");
  final static byte[] PHMRG = BaseUtils.getBytes("\\phmrg");
  final static byte[] PVPG = BaseUtils.getBytes("\\pvpg");
  final static byte[] PVMRG = BaseUtils.getBytes("\\pvmrg");
  private static final byte[] PAPERW = BaseUtils.getBytes("\\paperw"); //$NON-NLS-1$
  private static final byte[] PAPERH = BaseUtils.getBytes("\\paperh"); //$NON-NLS-1$
  private static final byte[] PAGEFORMAT = BaseUtils.getBytes("\\lndscpsxn"); //$NON-NLS-1$

  private static final byte[] INFO = BaseUtils.getBytes("{\\info"); //$NON-NLS-1$
  private static final byte[] TITLE_KEY = BaseUtils.getBytes("{\\title "); //$NON-NLS-1$  // Title of document
  private static final byte[] SUBJECT_KEY = BaseUtils.getBytes("{\\subject "); //$NON-NLS-1$  // Topic of document
  private static final byte[] AUTHOR_KEY = BaseUtils.getBytes("{\\author "); //$NON-NLS-1$  // Author
  private static final byte[] KEYWORDS_KEY = BaseUtils.getBytes("{\\keywords "); //$NON-NLS-1$  // Keywords
  private static final byte[] COMMENT = BaseUtils.getBytes("{\\comment "); //$NON-NLS-1$  // Comment
  private static final byte[] CREATIM = BaseUtils.getBytes("{\\creatime "); //$NON-NLS-1$
  private static final byte[] REVTIM = BaseUtils.getBytes("{\\revtim "); //$NON-NLS-1$  // Last revision date

  private static final byte[] YR = BaseUtils.getBytes("\\yr"); //$NON-NLS-1$
  private static final byte[] MO = BaseUtils.getBytes("\\mo"); //$NON-NLS-1$
  private static final byte[] DY = BaseUtils.getBytes("\\dy"); //$NON-NLS-1$
  private static final byte[] HR = BaseUtils.getBytes("\\hr"); //$NON-NLS-1$
  private static final byte[] MIN = BaseUtils.getBytes("\\min"); //$NON-NLS-1$
  private static final byte[] SEC = BaseUtils.getBytes("\\sec"); //$NON-NLS-1$
  private static final byte RIGHTBRACE = (byte)125;
  final static byte[] FLDENDBRACETS = BaseUtils.getBytes("}}}\n"); //$NON-NLS-1$
  private final static byte[] DOC_COMMENT = BaseUtils.getBytes("{\\doccomm "); //$NON-NLS-1$ // Comment of the RTF document
  private final static byte[] CREATOR = BaseUtils.getBytes("Creator: "); //$NON-NLS-1$ //used as document comment

  /**
   * Footer closing the last paragraph and the outer group opened by RTFBEG.
   */
  private static final byte[] RTF_END_PAR = BaseUtils.getBytes("\n{\\pard\\fcs0 \\par}}");

  private static final byte[] PAGEPARDPAR = BaseUtils.getBytes("\\page\\pard\\par");
  private static final byte[] PAGEPARDPAR_AFTERLIST = BaseUtils.getBytes("\\pard\\page\\par");
  /**
   * Non-final, but only written when the list table exists, since the frame style is only emitted
   * alongside lists.
   */
  private static byte[] STYLE_SHEET = BaseUtils.getBytes( "{\\stylesheet{\\s6\\snext6 Frame contents;}}" );

  /**
   * Written as \dobxpage for 0 and \dobxmargin for 1 by defineRelativePos; no other value writes
   * anything.
   */
  private int xstart_coordinate = 0; // 0->Page; 1->Margin
  private int ystart_coordinate = 0; // 0->Page; 1->Margin

  private int currentPage = 0;
  private RTFDocumentWriter writer;
  private DocumentMetaData metaData;
  private RTFLayout layout;
  private MemoryStream rtf; // Document header

  private transient MemoryStream infoObj = null; // Document informations
  private MemoryStream pageStream;

  private int page_count = 0;

  /**
   * Creates a RTF document.
   *
   * @param writer
   *          the document writer
   * @param metaData
   *          the document information
   * @param rtf
   *          RTF stream
   */
  RTFDocument(RTFDocumentWriter writer, DocumentMetaData metaData, MemoryStream rtf) {
    // The header stream must receive RTFBEG before the paper size, so the order of these steps
    // matters.
    super();
    this.writer = writer;
    this.metaData = metaData;
    this.rtf = rtf;
    this.layout = writer.getLayout();
    page_count = 0;
    rtf.write(RTFBEG);
    initDocument();
  }

  /**
   * Emits the tables in order font, color, list, list override, then info and margins, and finally
   * merges the header into the first page; does nothing for a non-main layout.
   */
  protected void finishDocument( MemoryStream fontTable, MemoryStream colorTable, ArrayList<ArrayList<Object>> objsAr, PagesList pages ) {
    if(!layout.isMain()) {
      return;
    }

    //text font table
    fontTable.write( '}' ); //end of font table
    fontTable.writeTo(rtf);

    //text color table
    MemoryStream tmpTable = colorTable;
    tmpTable.write( '}' );
    tmpTable.write( '\n' );
    tmpTable.writeTo(rtf);
    tmpTable = null;

    tmpTable = null;
    RTFBullets bulletHandler = layout.getBulletHandler();
    tmpTable = bulletHandler.getListTable();
    if ( tmpTable != null ) {
      // Lists still open at document end are finished here so their definitions and override
      // entries are complete before the table is written.
      for ( int i = 0; i < bulletHandler.getListStorage().size(); i++ ) {
        RTFBulletFormat rtfListFormat = bulletHandler.getRTFListFormat( i );
        if ( rtfListFormat != null ) {
          if ( rtfListFormat.isListFinished() == false ) {
            rtfListFormat.finish( tmpTable );
            rtfListFormat.updateOverrideTable( bulletHandler.getListOverrideTable() );
          }
        }
      }

      // The style sheet is only written when a list table exists, between the color table and the
      // list table.
      if ( STYLE_SHEET != null ) {
        rtf.write( STYLE_SHEET );
      }

      tmpTable.write( '}' );
      tmpTable.write( '\n' );
      tmpTable.writeTo(rtf);
      tmpTable = null;
    }

    tmpTable = null;

    // The override table is skipped when empty, so no empty group is emitted.
    if ( !bulletHandler.isListOverrideTableEmpty() ) {
      tmpTable = bulletHandler.getListOverrideTable();
    }

    if ( tmpTable != null ) {
      tmpTable.write( '}' );
      tmpTable.write( '\n' );
      tmpTable.writeTo(rtf);
      tmpTable = null;
    }

    // Info must follow the tables and precede margins and page content to keep the header order.
    setInfo();

    rtf.write(MARGL);
    rtf.writeIntAsString(writer.getLeftMargin());
    rtf.write(MARGT);
    rtf.writeIntAsString(writer.getTopMargin());
    rtf.write(MARGR);
    rtf.writeIntAsString(writer.getRightMargin());
    rtf.write(MARGB);
    rtf.writeIntAsString(writer.getBottomMargin());
    rtf.write(VIEWKIND);

    // ***** insert header ****//
    addHeader( pages );

  }

  /**
   * Inits a document by writing the paper size and orientation to <CODE>rtf</CODE>.
   */
  protected void initDocument() {
    rtf.write(PAPERW);
    rtf.writeIntAsString(writer.getPageWidth());
    rtf.write(PAPERH);
    rtf.writeIntAsString(writer.getPageHeight());
    if (writer.isLandscape()) {
      rtf.write(PAGEFORMAT);
    }
    rtf.write('\n');
  }

  /**
   * Writes the document information block to <CODE>rtf</CODE>.
   */
  private void setInfo() {
    // A fresh stream per call; each present metadata field becomes one group, and empty or null
    // strings are skipped.
    infoObj = new MemoryStream();
    infoObj.write(INFO);

    if (metaData.getTitle() != null && metaData.getTitle().length() > 0) {
      infoObj.write(TITLE_KEY);
      infoObj.write(BaseUtils.getBytes(RTFUtils.escape(metaData.getTitle())));
      infoObj.write(RIGHTBRACE);
    }

    if (metaData.getSubject() != null && metaData.getSubject().length() > 0) {
      infoObj.write(SUBJECT_KEY);
      infoObj.write(BaseUtils.getBytes(RTFUtils.escape(metaData.getSubject())));
      infoObj.write(RIGHTBRACE);
    }

    if (metaData.getAuthor() != null && metaData.getAuthor().length() > 0) {
      infoObj.write(AUTHOR_KEY);
      infoObj.write(BaseUtils.getBytes(RTFUtils.escape(metaData.getAuthor())));
      infoObj.write(RIGHTBRACE);
    }

    if (metaData.getKeyWords() != null && metaData.getKeyWords().length() > 0) {
      infoObj.write(KEYWORDS_KEY);
      infoObj.write(BaseUtils.getBytes(RTFUtils.escape(metaData.getKeyWords())));
      infoObj.write(RIGHTBRACE);
    }

    if (metaData.getComments() != null && metaData.getComments().length() > 0) {
      infoObj.write(COMMENT);
      infoObj.write(BaseUtils.getBytes(RTFUtils.escape(metaData.getComments())));
      infoObj.write(RIGHTBRACE);
    }

    // the creator is written as document comment
    if (metaData.getCreator() != null && metaData.getCreator().length() > 0) {
      infoObj.write(DOC_COMMENT);
      infoObj.write(CREATOR);
      infoObj.write(BaseUtils.getBytes(RTFUtils.escape(metaData.getCreator())));
      infoObj.write(RIGHTBRACE);
    }

    if (metaData.getCreationTime() != null) {
      infoObj.write(CREATIM);
      writeDateInfo(metaData.getCreationTime());
    }

    // The revision time is always written, using the current date, while the creation time is
    // optional.
    infoObj.write(REVTIM);
    writeDateInfo(metaData.getCurrentDate());

    infoObj.write(RIGHTBRACE);
    infoObj.write('\n');
    infoObj.writeTo(rtf);
    infoObj = null;
    // format:
    // {\info{\author xyz}{\title
    // sz}{\comment hh}{\creatim\yr2002\mo10\dy5\hr14\min27}{\revtim\yr2002\mo10\dy15\hr13\min52}}
  }

  /**
   * Get date field as \yr2002\mo10\dy5\hr14\min27}{\revtim\yr2002\mo10\dy15\hr13\min52} See Documentation of MS RTF-Dialect .
   *
   * @param date
   *          day,month, year etc.
   */
  private void writeDateInfo(Date date) {
    // Uses the default time zone; Calendar.MONTH is zero based, so the month is shifted by one
    // (for example, January 0 is written as \mo1).
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTime(date);

    infoObj.write(YR);
    infoObj.writeIntAsString(cal.get(Calendar.YEAR));
    infoObj.write(MO);
    infoObj.writeIntAsString(cal.get(Calendar.MONTH) + 1);
    infoObj.write(DY);
    infoObj.writeIntAsString(cal.get(Calendar.DAY_OF_MONTH));
    infoObj.write(HR);
    infoObj.writeIntAsString(cal.get(Calendar.HOUR_OF_DAY));
    infoObj.write(MIN);
    infoObj.writeIntAsString(cal.get(Calendar.MINUTE));
    infoObj.write(SEC);
    infoObj.writeIntAsString(cal.get(Calendar.SECOND));
    // Closes the \creatim or \revtim group opened by the caller.
    infoObj.write(RIGHTBRACE);
  }

  /**
   * resets the current page
   */
  protected void createPageImpl() {
    // Only the main layout produces pages.
    if(!layout.isMain()) {
      return;
    }
    pageStream = new MemoryStream();
    // separate from the previous page
    if (page_count > 0) {
      pageStream.write(PAGEPARDPAR_AFTERLIST);
    }
  }

  /**
   * Finishes a page by packing current RTF buffer to result.
   */
  protected void finishPageImpl( ArrayList<ArrayList<Object>> objsAr, PagesList pages ) {
    Object object;
    byte[] obj;
    for ( int currArray = RTFDocumentWriter.CONTEXT_DIM - 1; currArray >= 0; currArray-- ) {
      for ( int i = 0; i < objsAr.get(currArray).size(); i++ ) {
        object = objsAr.get( currArray ).get( i );
        if ( object instanceof MemoryStream )
          ( (MemoryStream)( object ) ).writeTo(pageStream);
        else if ( object instanceof byte[] ) {
          obj = (byte[])object;
          pageStream.write(obj);
        }
      }
    }
    for ( int currArray = 0; currArray < RTFDocumentWriter.CONTEXT_DIM; currArray++ ) {
      if ( objsAr.get(currArray) != null ) {
        objsAr.get(currArray).clear();
      }
    }
    page_count++;
    // Page data is stored as a byte copy, so later writes to pageStream do not change it.
    pages.addPage(pageStream.toByteArray());
  }

  /**
   * Puts the document header in front of the first page and the document end after the last page.
   * @param pages
   *          the pages of the document
   */
  private void addHeader( PagesList pages ) {
    int pageCount = pages.getPageCount();
    // With no page there is nothing to attach the header to, so the document ends without header
    // or footer.
    if (pageCount < 1) {
      BaseUtils.error( "rtf export : page count < 2 :" + ( pageCount + 1 ) );
      return;
    }

    byte[] barPageData = pages.getPageData(1);
    rtf.write(barPageData);
    pages.setPageData(rtf.toByteArray(), 1);
    // Marks the header as consumed; finishDocument must not run twice.
    rtf = null;

    // footer
    insertByteArrayInPageArray(pages, RTF_END_PAR, -1, pageCount - 1);
  }

  /**
   * Inserts array of bytes in a page
   *
   * @param pages
   *          the pages of the document
   * @param bytes
   *          bytes to be inserted
   * @param pos
   *          position where the bytes are inserted, -1 for the end of the page
   * @param pageIndex
   *          index of the page
   */
  private void insertByteArrayInPageArray(PagesList pages, byte[] bytes, int pos, int pageIndex) {
    byte[] pageObj = pages.getPageData( pageIndex + 1);
    // if last paragraph command was \par, then we must not add another paragraph (here the footer). Instead only a single '}' so that the last
    // }-block is closed
    if ( RTFUtils.containsParAsLastOperator(pageObj) ) {
      bytes = new byte[1];
      bytes[0] = RIGHTBRACE;
    }

    byte[] newAr = new byte[pageObj.length + bytes.length];
    if ( pos == -1 ) {
      pos = pageObj.length;
    }
    System.arraycopy(pageObj, 0, newAr, 0, pos);
    System.arraycopy(bytes, 0, newAr, pos, bytes.length);
    System.arraycopy(pageObj, pos, newAr, pos + bytes.length, pageObj.length - pos);

    pages.setPageData(newAr, pageIndex + 1);
  }

  void incrementPageCount() {
    currentPage++;
  }

  int getXStartPos() {
    return xstart_coordinate;
  }

  int getYStartPos() {
    return ystart_coordinate;
  }

  /**
   * Emits the drawing object anchor commands for the current x and y origin.
   */
  void defineRelativePos( MemoryStream bb ) {
    if ( xstart_coordinate == 0 )
      bb.write(DOBXPAGE);
    else if ( xstart_coordinate == 1 )
      bb.write(DOBXMARGIN);

    if ( ystart_coordinate == 0 )
      bb.write(DOBYPAGE);
    else if ( ystart_coordinate == 1 )
      bb.write(DOBYMARGIN);
  }

  /**
   * Writes the metafile to MemoryStream <CODE>rtf</CODE><br>
   * @param image
   *          image in binary format
   * @param pos_x
   *          Position in pixel screen resolution - coordinate without dobx... prefix; point = start of image
   * @param pos_y
   *          dto. y pos
   * @param allocated_space_x
   *          width of allocated space (object will have width - 2*xBorder)
   * @param allocated_space_y
   *          dto. y
   * @param xWildCard
   *          typd of wrap ( -1 = only frame, 0 = automatic,...)
   * @param relativePos
   *          if true, pos_x and pos_y are relative to the current cell
   * @param spacing
   *          spacing added to the frame width
   * @param leftMargin
   *          margin parameters - used for automatic calculation of wrapping
   * @param topMargin
   *          dto
   * @param rightMargin
   *          dto
   * @param bottomMargin
   *          dto
   */
  void writeMetafile(final Object image, final int pos_x, final int pos_y, final int allocated_space_x, final int allocated_space_y,
      final int xWildCard, final boolean relativePos, final int spacing, final int leftMargin, final int topMargin, final int rightMargin, final int bottomMargin) {
    if ( image == null ) {
      BaseUtils.error("RendererRTF writeImageEx: picture == null");
      return;
    }

    // Converts by a factor of 127/72 in integer arithmetic, truncating; for example, 72 becomes
    // 127.
    int targietXPos = allocated_space_x * 127 / 72;
    int targetYPos = allocated_space_y * 127 / 72;
    int xPos = pos_x;
    int yPos = pos_y;

    byte[] binImage = RTFImage.getHexImage( (byte[])image );
    MemoryStream pref = new MemoryStream();

    int xWildCardVal = xWildCard;
    // A relative position cannot use frame-only wrapping, so automatic wrapping is used instead.
    if ( relativePos == true && xWildCardVal == -1 )
      xWildCardVal = 0;

    int spacingVal = spacing;
    // Clamps spacing when wrapping is active and margins or relative positioning apply: above 150
    // it becomes 150, above 75 it is halved (150 gives 75), and 0 or less becomes 15.
    if ( xWildCardVal != -1 && ( leftMargin != 0 || bottomMargin != 0 || topMargin != 0 || rightMargin != 0 || relativePos == true ) && spacingVal != 15 ) {
      if ( spacingVal > 150 )
        spacingVal = 150;

      if ( spacingVal > 75 )
        spacingVal /= 2;
      else if ( spacingVal <= 0 )
        spacingVal = 15;
    }

    pref.write('{');
    pref.write(RTFText.SLPARD); // \\pard starts a new pragraph
    int setXPos = 0;
    if ( relativePos == true ) {
      // Relative frames reserve three spacings instead of two; for example, a width of 1000 with
      // spacing 15 gives 1045.
      setXPos = allocated_space_x + spacingVal * 3;
    }
    else {
      setXPos = allocated_space_x + spacingVal * 2;
    }

    RTFText.defineRelativeTextPos(pref, this);
    layout.getCurrentFrame().setPositionsFrame(pref, xPos, yPos, setXPos, allocated_space_y, false, false);

    pref.write(RTFText.SLTS2); // \ts2
    pref.write(RTFImage.PICTURE); // \picture

    pref.writeIntAsString(targietXPos );
    pref.write(RTFImage.PICH); // \pich
    pref.writeIntAsString(targetYPos);
    pref.write(RTFImage.EMF); // \emfblip

    // Prefix, hex data and the closing group must be added in this order to the same context.
    writer.addObject(PAGE, pref);
    writer.addObject(PAGE, binImage);
    // closes the last paragraph and the frame, if no other operation (eg. drawLine writes to out before next field text)
    writer.addObject(PAGE, BaseUtils.getBytes("}\n\\par}"));
  }
}
