/*
 * Drives the RTF export through the document-writer callbacks. setUserProperties picks an editable
 * or styled layout, setPageLayout stores the page geometry, and startDocument creates an
 * RTFDocument that immediately reads both of them, so those two calls must come first. Between
 * startPage and endPage, renderers queue bytes or streams with addObject into one of three context
 * lists, and endPage has the document drain them into one page of the PagesList. endDocument hands
 * the font table, color table and pages to the document, which puts the header in front of the
 * first page.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.list.PagesList;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.WriterCapabilities;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * RTFWriter - high level class for the RTF renderer that writes the RTF document.
 *
 * @see AbstractDocumentWriter
 */
public class RTFDocumentWriter extends AbstractDocumentWriter {

  /**
   * Number of object contexts
   */
  final static int CONTEXT_DIM = 3;
  private RTFDocument rtfDocument;
  @Nonnull
  private RTFLayout layout;
  private RTFDocumentWriterCapabilities writerCapabilities;

  private DocumentMetaData metaData;
  private RTFBox boxHandler;
  private RTFFont fontHandler;
  private RTFColor colorHandler;

  private PagesList pages;
  private MemoryStream rtf; // Header of document
  private MemoryStream fontTable;
  private MemoryStream colorTable;
  private ArrayList<Integer> colorsUsed = new ArrayList<>();

  /**
   * One buffer list per context. finishPageImpl writes them from the highest index down to 0, so
   * objects in higher contexts come earlier in the page bytes.
   */
  private ArrayList<ArrayList<Object>> objsAr = new ArrayList<>(CONTEXT_DIM);//Buffer for RTF export

  private int pageWidth;
  private int pageHeight;
  private int topMargin;
  private int leftMargin;
  private int bottomMargin;
  private int rightMargin;
  private boolean landscape;

  /**
   * Constructor.
   */
  public RTFDocumentWriter() {
    super();

    // Every context list must exist before addObject is called, because addObject indexes the
    // outer list with get and fails for a context that has no list.
    for (int i = 0; i < CONTEXT_DIM; i++) {
      objsAr.add( new ArrayList<>() );
    }

    // These are the streams that endDocument passes to finishDocument. The handlers fill the font
    // and color tables as content is written, and finishDocument closes each table with '}' and
    // appends it to the header.
    rtf = new MemoryStream();
    fontTable = new MemoryStream();
    colorTable = new MemoryStream();
    fontHandler = new RTFFont(fontTable);
    colorHandler = new RTFColor(colorTable, colorsUsed);
    boxHandler = new RTFBox(this);
    writerCapabilities = new RTFDocumentWriterCapabilities(fontHandler);
  }

  @Override
  @Nonnull
  public RTFLayout getLayout() {
    return layout;
  }

  @Override
  @Nonnull
  public WriterCapabilities getCapabilities() {
    return writerCapabilities;
  }

  @Override
  public void setMetaData(DocumentMetaData metaData) {
    super.setMetaData(metaData);
    this.metaData = metaData;
  }

  @Override
  public void setUserProperties(Properties userProps) {
    super.setUserProperties(userProps);
    writerCapabilities.setUserProperties(userProps);

    // Only the value "true", in any case, turns on the editable layout; null properties or a
    // missing key give the styled one. isSinglePage in the capabilities uses the same test, so the
    // two always agree.
    if (userProps != null && Boolean.parseBoolean(userProps.getProperty("editable"))) {
      layout = new RTFEditableLayout(this);
    } else {
      layout = new RTFStyledLayout(this);
    }
  }

  @Override
  public void setPageLayout(int pageWidth, int pageHeight, boolean landscape, int topMargin, int leftMargin, int bottomMargin, int rightMargin) {
    super.setPageLayout(pageWidth, pageHeight, landscape, topMargin, leftMargin, bottomMargin, rightMargin);
    this.pageWidth = pageWidth;
    this.pageHeight = pageHeight;
    this.landscape = landscape;
    this.topMargin = topMargin;
    this.leftMargin = leftMargin;
    this.bottomMargin = bottomMargin;
    this.rightMargin = rightMargin;
  }

  @Override
  public void setOutput(PagesList pages) throws ReportException {
    super.setOutput(pages);
    this.pages = pages;
  }

  @Override
  public void startDocument() throws ReportException {
    super.startDocument();
    if (BaseUtils.isDebug()) {
      BaseUtils.debug("RTFDocumentWriter.startDocument");
    }
    //init
    rtfDocument = new RTFDocument(this, metaData, rtf);
  }

  @Override
  public void endDocument() throws ReportException {
    if (BaseUtils.isDebug()) {
      BaseUtils.debug("RTFDocumentWriter.endDocument");
    }

    // finishDocument writes nothing when the layout is not the main one.
    rtfDocument.finishDocument( fontTable, colorTable, objsAr, pages );
    super.endDocument();
  }

  @Override
  public void startPage() throws ReportException {
    super.startPage();

    //createPage
    rtfDocument.createPageImpl();
    // The list level and current bullet list are cleared on every page, so a bullet list never
    // carries over a page break.
    layout.resetCurrentListLevel();
    layout.clearCurrentBulletList();
  }

  @Override
  public void endPage() throws ReportException {
    super.endPage();
    // Writes every context buffer into the page stream, clears the buffers for the next page, and
    // appends the bytes as a new page.
    rtfDocument.finishPageImpl( objsAr, pages );
  }

  /**
   * @return paper width
   */
  public int getPageWidth() {
    return pageWidth;
  }

  /**
   * @return paper height
   */
  public int getPageHeight() {
    return pageHeight;
  }

  /**
   * @return true if pagd is in landscape layout
   */
  public boolean isLandscape() {
    return landscape;
  }

  /**
   * @return left margin
   */
  int getLeftMargin() {
    return leftMargin;
  }

  /**
   * @return top margin
   */
  int getTopMargin() {
    return topMargin;
  }

  /**
   * @return right margin
   */
  int getRightMargin() {
    return rightMargin;
  }

  /**
   * @return bottom margin
   */
  int getBottomMargin() {
    return bottomMargin;
  }

  /**
   * @return the RTf document
   */
  RTFDocument getRTFDocument() {
    return rtfDocument;
  }

  /**
   * @return the handler for all boxes
   */
  public RTFBox getBoxHandler() {
    return boxHandler;
  }

  /**
   * @return rtf colors
   */
  public RTFColor getColorHandler() {
    return colorHandler;
  }

  /**
   * @return rtf font
   */
  RTFFont getFontHandler() {
    return fontHandler;
  }

  /**
   * Add an object to the document
   *
   * @param contextNumber
   *          the rtf context
   * @param object
   *          an object
   */
  void addObject( int contextNumber, Object object ) {
    // contextNumber must lie in 0 to CONTEXT_DIM-1.
    objsAr.get(contextNumber).add( object );
  }

  /**
   * Start text block
   *
   * @param pref
   *          memory stream
   */
  void startDP( MemoryStream pref ) {
    // The anchors written after the marker depend on the document's start coordinates, so this
    // needs startDocument to have run.
    pref.write(RTFUtils.DO);
    rtfDocument.defineRelativePos( pref );
  }
}
