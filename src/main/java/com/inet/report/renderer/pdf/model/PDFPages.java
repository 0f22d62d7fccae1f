package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.PDFDocument;
import com.inet.report.util.MemoryStream;
import com.inet.report.util.UnitUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The model part of the pdf pages node
 *
 */
public class PDFPages extends PDFAbstractDictionary{

  private List<byte[]> elements = new ArrayList<byte[]>(1);

  private int pageWidth;

  private int pageHeight;

  private final PDFDocument.PageLayout pageLayout;

  /**
   * @param context
   * @param pageLayout the layout of the page.
   */
  protected PDFPages( PDFContext context, PDFDocument.PageLayout pageLayout ) {
    super( context, PDFObject.Type.INDIRECT_FOOT );
    this.pageLayout = pageLayout;
    pageWidth = pageLayout.getWidth();
    pageHeight = pageLayout.getHeight();
  }

  /**
   * adds a single page to this node
   *
   * @param page
   */
  public void addPage( PDFPage page ) {
    // Page numbers are 1-based and follow insertion order, so pages must be added in document
    // order.
    page.setPageNumber( elements.size() + 1 );
    elements.add( page.getObjectID() );
  }

  @Override
  protected final void writeInternal0( MemoryStream mem ){
    mem.write( Constants.PAGES_BEG );
    // The count is written before the kids array, so every page must be added before this node is
    // written.
    mem.writeIntAsString( elements.size() );
    mem.write( Constants.PAGES_KIDS );
    for( byte[] id : elements){
      mem.write( id );
    }
    mem.write( ']' );
    // Linear output leaves out the shared page size here.
    if (!getContext().getConfig().isLinear()) {
      // common page size for all kids of this node
      mem.write( Constants.PAGES_PAGESIZE );
      // Stored sizes are in twips and PDF wants points, e.g. 12240 x 15840 twips gives 612 x 792
      // points.
      mem.writeFloatAsString( (float)UnitUtils.twipsToPoints( pageWidth ) );
      mem.write( ' ' );
      mem.writeFloatAsString( (float)UnitUtils.twipsToPoints( pageHeight ) );
      mem.write( ']' );
    }
  }

  /**
   * These read the layout again rather than the fields captured in the constructor, so they can
   * differ if the layout changes.
   */
  public int getPageWidth() {
    return pageLayout.getWidth();
  }

  public int getPageHeight() {
    return pageLayout.getHeight();
  }

  /**
   * Compares against the size captured at construction, which is the size written as the common
   * page size.
   */
  boolean isLayoutChanged( int pageWidth, int pageHeight ) {
    return pageWidth != this.pageWidth || pageHeight != this.pageHeight;
  }

  /**
   * For efficient streaming we can also update a page (layout) while writing. The pdf specification support
   * updating a node in an reference.
   * @param index the index of the page in the node
   * @param page new page reference
   */
  public void setPageID( int index, PDFPage page ){
    // The index is 0-based, one less than the page number set in addPage, and it must already
    // exist or List.set throws.
    elements.set( index, page.getObjectID() );
  }

}
