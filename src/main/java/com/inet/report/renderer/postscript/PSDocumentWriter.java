package com.inet.report.renderer.postscript;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.list.PagesList;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;
import com.inet.report.util.MemoryStream;

import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * DocumentWriter for generating PostScript.
 */
public class PSDocumentWriter extends AbstractDocumentWriter {

  private int level;

  private final PSPaintedLayout layout;

  private WriterCapabilities writerCapabilities;

  private PSDocument psDocument;

  private DocumentMetaData metaData;

  private final PSFont fontHandler;

  private final PSText textHandler;

  private final PSColor colorHandler;

  private final PSImage imageHandler;

  private PagesList pages;

  private transient MemoryStream currMemoryStream; // current MemoryStream

  private final MemoryStream outPage; // per page stream

  private final MemoryStream outSec; // per section stream

  private final MemoryStream chartImage; // image stream

  // memory stream only to dispose section header
  private MemoryStream sectionHeader;

  // memory stream only to dispose global box
  private MemoryStream globalBox;

  private int pageWidth;

  private int pageHeight;

  private int topMargin;

  private int leftMargin;

  private int bottomMargin;

  private int rightMargin;

  private boolean landscape; // page orientation

  /**
   * The level is the PostScript language level. It decides whether flate image data is produced
   * (level 3 and above). The chart image stream is shared with the color handler.
   */
  public PSDocumentWriter( int level ) {
    this.level = level;

    outPage = new MemoryStream(); // per page stream
    outSec = new MemoryStream(); // per section stream
    chartImage = new MemoryStream(); // image stream
    sectionHeader = new MemoryStream();
    globalBox = new MemoryStream();

    layout = new PSPaintedLayout( this );

    colorHandler = new PSColor( chartImage );
    fontHandler = new PSFont( this.level );
    textHandler = new PSText( this );
    imageHandler = new PSImage( this );

    writerCapabilities = new PSDocumentWriterCapabilities();
  }

  @Override
  @Nonnull
  public Layout getLayout() {
    return layout;
  }

  @Override
  @Nonnull
  public WriterCapabilities getCapabilities() {
    return writerCapabilities;
  }

  @Override
  public void setOutput( PagesList pages ) throws ReportException {
    super.setOutput( pages );

    this.pages = pages;
  }

  @Override
  public void setMetaData( DocumentMetaData metaData ) {
    super.setMetaData( metaData );

    this.metaData = metaData;
  }

  @Override
  public void setUserProperties( Properties properties ) {
    super.setUserProperties( properties );
  }

  @Override
  public void setPageLayout( int pageWidth, int pageHeight, boolean landscape, int topMargin, int leftMargin,
          int bottomMargin, int rightMargin ) {
    super.setPageLayout( pageWidth, pageHeight, landscape, topMargin, leftMargin, bottomMargin, rightMargin );

    this.pageWidth = pageWidth;
    this.pageHeight = pageHeight;
    this.landscape = landscape;
    this.topMargin = topMargin;
    this.leftMargin = leftMargin;
    this.bottomMargin = bottomMargin;
    this.rightMargin = rightMargin;
  }

  @Override
  public void startDocument() throws ReportException {
    super.startDocument();

    if( BaseUtils.isDebug() ) {
      BaseUtils.debug( "PSDocumentWriter.startDocument" );
    }

    psDocument = new PSDocument( this );
  }

  @Override
  public void endDocument() throws ReportException {
    if( BaseUtils.isDebug() ) {
      BaseUtils.debug( "PSDocumentWriter.endDocument" );
    }

    // every level writes Header and Trailer: the header holds the procedures the pages call
    try {
      // outSec is reused here as a scratch buffer, so leftover element data from the last page
      // must be discarded first.
      outSec.reset();

      psDocument.writeHeader( outSec, metaData );

      // Add Header to the first Page
      if( pages.getPageCount() > 0 && pages.getPageData( 1 ) != null ) {
        // Pages are addressed from 1. The first page's bytes are replaced by header plus page
        // data, so the header always comes before the first page's content.
        byte[] pageData = pages.getPageData( 1 );

        // page data follows the header
        outSec.write( pageData );

        // Write new Page with Header data
        pages.setPageData( outSec.toByteArray(), 1 );
      }
    } catch( Exception e ) {
      // A failure is only logged, and the trailer below is still appended.
      BaseUtils.error( e.getMessage() );
    }

    // Write Trailer Page
    outSec.reset();

    // The trailer is added as one more page entry, so the page count grows by one.
    psDocument.writeTrailer( outSec );

    byte[] bytes = outSec.toByteArray();
    pages.addPage( bytes );

    // Finish Document
    super.endDocument();
  }

  @Override
  public void startPage() throws ReportException {
    super.startPage();

    // outPage still holds the previous page's bytes after endPage, so both streams must be emptied
    // before new content arrives.
    outPage.reset(); // per page stream
    outSec.reset(); // per section stream
  }

  @Override
  public void endPage() throws ReportException {
    super.endPage();

    // The order matters because PostScript runs in stream order: page setup, section header,
    // global box, elements, chart images, then the page trailer.
    psDocument.finishPageImpl( metaData, outPage );

    // The section header and global box are cleared after copying, so they appear only on the page
    // that collected them.
    if( sectionHeader.size() > 0 ) {
      sectionHeader.writeTo( outPage );
      sectionHeader.reset();
    }

    if( globalBox.size() > 0 ) {
      globalBox.writeTo( outPage );

      globalBox.reset();
    }

    // outSec is not reset here; startPage resets it.
    outSec.writeTo( outPage ); // PS stream, write

    if( chartImage.size() > 0 ) {
      PSUtils.disposeChartImages( outPage, chartImage );
      chartImage.reset();
    }

    PSUtils.writePageTrailer( outPage );
    byte[] bytes = outPage.toByteArray();

    pages.addPage( bytes );
  }

  /**
   * Returns the PostScript language level.
   *
   * @return the level
   */
  int getPSLevel() {
    return level;
  }

  /**
   * Width of the page.
   *
   * @return width of the page
   */
  public int getPageWidth() {
    return pageWidth;
  }

  /**
   * Height of the page.
   *
   * @return height of the page
   */
  public int getPageHeight() {
    return pageHeight;
  }

  /**
   * Returns <code>true</code> when the page is landscaped.
   *
   * @return if the page is landscaped
   */
  public boolean isLandscape() {
    return landscape;
  }

  int getLeftMargin() {
    return leftMargin;
  }

  int getTopMargin() {
    return topMargin;
  }

  int getRightMargin() {
    return rightMargin;
  }

  int getBottomMargin() {
    return bottomMargin;
  }

  /**
   * Returns the section header stream, which endPage copies out and clears.
   */
  MemoryStream getSectionStream() {
    return sectionHeader;
  }

  /**
   * Returns the global box stream, which endPage copies out and clears.
   */
  MemoryStream getMSOStream() {
    return globalBox;
  }

  /**
   * Returns the per-section element stream that endPage appends after the section header and
   * global box.
   */
  MemoryStream getElementStream() {
    return outSec;
  }

  MemoryStream getImageStream() {
    return chartImage;
  }

  PSFont getFontHandler() {
    return fontHandler;
  }

  PSText getTextHandler() {
    return textHandler;
  }

  PSColor getColorHandler() {
    return colorHandler;
  }

  PSImage getImageHandler() {
    return imageHandler;
  }

  protected final void setCurrentMemoryStream( MemoryStream currMemoryStream ) {
    this.currMemoryStream = currMemoryStream;
  }

  protected MemoryStream getCurrentMemoryStream() {
    return currMemoryStream;
  }

}
