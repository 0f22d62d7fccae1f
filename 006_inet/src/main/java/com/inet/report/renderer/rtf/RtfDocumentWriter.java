package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.doc.AbstractDocumentRenderer;
import com.inet.report.renderer.doc.DocCapabilities;
import com.inet.report.renderer.doc.DocLayout;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Document writer for RTF. The rendered data of each page is collected in the page buffers and added to the
 * {@link DocumentOutput} at the end of every page. The document header is put in front of the first page at the end of
 * the document.
 */
public class RtfDocumentWriter extends AbstractDocumentRenderer
{
  /**
   * Created in startDocument; startPage, endPage and endDocument all require it.
   */
  private RtfPageWriter pageWriter;

  /**
   * Describes the current render mode
   */
  @Nonnull
  private RtfBaseRenderer renderMode;

  /**
   * Wraps the same font table that collects the fonts written into fontStream.
   */
  private RtfCapabilities capabilities;

  /**
   * The meta data of the report
   */
  private DocumentMetaData metaData;

  private ElementWriter fieldWriter;

  /**
   * Font table
   */
  private FontTable fontTable;

  /**
   * Color table and text manager
   */
  private RtfColorMap textWriter;

  private DocumentOutput pages;

  /**
   * the main (start) buffer for the RTF document
   */
  private MemoryStream mainStream;

  /**
   * the buffer of the font table
   */
  private MemoryStream fontStream;

  /**
   * Collects the color table; writeHeader receives it as the color buffer.
   */
  private MemoryStream textStream;

  private ArrayList<Integer> textPositions = new ArrayList<Integer>();

  /**
   * The buffers for the contents of the current page. Each entry is a {@link MemoryStream} or a byte array.
   */
  private ArrayList<ArrayList<Object>> pageBuffers = new ArrayList<ArrayList<Object>>( 3 );

  private int pageWidth;

  private int pageHeight;

  /**
   * the current top margin in twips
   */
  private int topMargin;

  /**
   * the current left margin in twips
   */
  private int leftMargin;

  /**
   * the current bottom margin in twips
   */
  private int bottomMargin;

  /**
   * the current right margin in twips
   */
  private int rightMargin;

  private boolean landscape;

  public RtfDocumentWriter()
  {
    // Exactly three groups, indices 0 to 2, as flushPage reads them and addToPageBuffer expects.
    for( int n = 0; n < 3; n++ )
    {
      pageBuffers.add( new ArrayList<Object>() );
    }
    mainStream = new MemoryStream();
    fontStream = new MemoryStream();
    textStream = new MemoryStream();
    fontTable = new FontTable( fontStream );
    textWriter = new RtfColorMap( textStream, textPositions );
    fieldWriter = new ElementWriter( this );
    capabilities = new RtfCapabilities( fontTable );
  }

  @Nonnull
  public RtfBaseRenderer getRenderMode()
  {
    return renderMode;
  }

  @Override
  @Nonnull
  public DocCapabilities getCapabilities()
  {
    return capabilities;
  }

  @Override
  public void setMetaData( DocumentMetaData metaData )
  {
    super.setMetaData( metaData );
    this.metaData = metaData;
  }

  @Override
  public void setUserProperties( Properties props )
  {
    super.setUserProperties( props );
    capabilities.setUserProperties( props );
    // Only the value "true", in any case, selects RtfRenderer. Null properties or any other value
    // select RtfRenderer2. renderMode is set nowhere else, so this must run before startDocument.
    if( props != null && Boolean.parseBoolean( props.getProperty( "editable" ) ) )
    {
      renderMode = new RtfRenderer( this );
    }
    else
    {
      renderMode = new RtfRenderer2( this );
    }
  }

  @Override
  public void setPageLayout( int width, int height, boolean landscape, int top, int left, int bottom, int right )
      throws ReportException
  {
    // RtfPageWriter's constructor reads these values, so the layout must be set before
    // startDocument.
    super.setPageLayout( width, height, landscape, top, left, bottom, right );
    pageWidth = width;
    pageHeight = height;
    this.landscape = landscape;
    topMargin = top;
    leftMargin = left;
    bottomMargin = bottom;
    rightMargin = right;
  }

  @Override
  public void setOutput( DocumentOutput document ) throws ReportException
  {
    super.setOutput( document );
    pages = document;
  }

  @Override
  public void startDocument() throws ReportException
  {
    super.startDocument();
    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "RTFDocumentWriter.startDocument" );
    }
    // The page writer writes the RTF header and paper size immediately, using the layout and
    // render mode set beforehand.
    pageWriter = new RtfPageWriter( this, metaData, mainStream );
  }

  @Override
  public void endDocument() throws ReportException
  {
    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "RTFDocumentWriter.endDocument" );
    }
    // The header goes in last because it is prepended to page 1, and the font and color tables are
    // complete only after all pages are rendered.
    pageWriter.writeHeader( fontStream, textStream, pageBuffers, pages );
    super.endDocument();
  }

  @Override
  public void startPage() throws ReportException
  {
    super.startPage();
    pageWriter.beginPage();
    // Frame, cell and text state start fresh on every page.
    renderMode.resetFrame();
    renderMode.resetCells();
    renderMode.resetText();
  }

  @Override
  public void endPage() throws ReportException
  {
    super.endPage();
    // Adds the page buffers to the output as one page and empties them.
    pageWriter.flushPage( pageBuffers, pages );
  }

  /**
   * @return the width of the page in twips
   */
  public int getPageWidth()
  {
    return pageWidth;
  }

  public int getPageHeight()
  {
    return pageHeight;
  }

  public boolean isLandscape()
  {
    return landscape;
  }

  /**
   * @return the left margin in twips of the current page
   */
  int getLeftMargin()
  {
    return leftMargin;
  }

  int getTopMargin()
  {
    return topMargin;
  }

  /**
   * @return the right margin in twips of the current page
   */
  int getRightMargin()
  {
    return rightMargin;
  }

  /**
   * @return the bottom margin in twips of the current page
   */
  int getBottomMargin()
  {
    return bottomMargin;
  }

  RtfPageWriter getPageWriter()
  {
    return pageWriter;
  }

  public ElementWriter getFieldWriter()
  {
    return fieldWriter;
  }

  /**
   * @return the text writer
   */
  public RtfColorMap getTextWriter()
  {
    return textWriter;
  }

  FontTable getFontTable()
  {
    return fontTable;
  }

  void addToPageBuffer( int type, Object data )
  {
    // type selects the group, 0 to 2; any other value throws an IndexOutOfBoundsException.
    pageBuffers.get( type ).add( data );
  }

  @Override
  @Nonnull
  public DocLayout getLayout()
  {
    return getRenderMode();
  }
}
