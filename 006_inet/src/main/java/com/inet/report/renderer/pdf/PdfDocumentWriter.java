/*
 * Builds a PDF file around a PdfDocument. start creates the catalog, the page tree from the shared
 * PageGeometry and the cross-reference table, and for PDF/A also a structure root, XMP metadata
 * and a document id, so title, metadata and security settings must be set before it. The output is
 * then written as writeHeader, any number of writeElements calls, and finally writeDocument, which
 * adds the info and encryption dictionaries, the xref table and the trailer. Each object's byte
 * size is recorded in the xref table in write order.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.pdf.interactive.AnnotationParams;
import com.inet.report.renderer.pdf.model.DocumentCatalog;
import com.inet.report.renderer.pdf.model.DocumentInfoWriter;
import com.inet.report.renderer.pdf.model.EncryptionObject;
import com.inet.report.renderer.pdf.model.PdfAcroForm;
import com.inet.report.renderer.pdf.model.PdfAnnotationKind;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfPages;
import com.inet.report.renderer.pdf.model.PdfStructureRoot;
import com.inet.report.renderer.pdf.model.PdfSyntax;
import com.inet.report.renderer.pdf.model.PdfTrailer;
import com.inet.report.renderer.pdf.model.PdfXmpMetadata;
import com.inet.report.renderer.pdf.model.PdfXrefTable;
import com.inet.report.renderer.pdf.sec.ObjectEncryptor;
import com.inet.report.renderer.pdf.sec.PdfSecuritySettings;
import com.inet.shared.utils.MemoryStream;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class which wraps structure and other concerns of the PDF document structure and syntax.
 */
public class PdfDocumentWriter {

  /**
   * Mutable holder filled by setPageGeometry, in twips; the same instance is given to createPages
   * in start.
   */
  public static class PageGeometry {
    private int width;
    private int height;
    private int marginTop;
    private int marginLeft;

    /**
     * Get page width
     * @return width in twips
     */
    public int getWidth()
    {
      return width;
    }

    /**
     * Get page height
     * @return height in twips
     */
    public int getHeight()
    {
      return height;
    }

    /**
     * Get top margin
     * @return marginTop in twips
     */
    public int getMarginTop()
    {
      return marginTop;
    }

    /**
     * Get left margin
     * @return marginLeft in twips
     */
    public int getMarginLeft()
    {
      return marginLeft;
    }
  }

  private DocumentCatalog document;
  private PdfPages pages;
  private PdfXrefTable xrefTable;
  private PdfDocument pdfContext;
  private String title;
  private byte[] documentId;
  /**
   * Created eagerly so setPageGeometry can be called before start.
   */
  private PageGeometry pageGeometry = new PageGeometry();
  private DocumentMetaData metaData;
  /**
   * Created on first use by getInteractiveManager.
   */
  @Nonnull
  private PdfAcroForm interactiveForm;

  public PdfDocumentWriter( PdfSettings settings ) {
    this.pdfContext = new PdfDocument( settings );
  }

  public void start()
  {
    this.document = pdfContext.getObjectManager().createCatalog();
    pages = pdfContext.getObjectManager().createPages(pageGeometry);
    document.setPages(pages);
    document.setTitle(title);
    if (pdfContext.getSettings().isPdfA()) {
      PdfStructureRoot structRoot = new PdfStructureRoot( pdfContext );
      PdfXmpMetadata xmpMetadata = new PdfXmpMetadata(pdfContext, metaData);
      document.setStructTreeRoot(structRoot);
      document.setMetadata(xmpMetadata);
      // A PDF/A document always gets an id: one set by setSecurity is kept, otherwise one is
      // derived from the current time.
      if( documentId == null )
      {
        documentId = ObjectEncryptor.createDocumentId(System.currentTimeMillis());
      }
    }

    xrefTable = new PdfXrefTable( pdfContext );
  }

  public void setPageGeometry( int width, int height, int marginTop, int marginLeft )
  {
    pageGeometry.height = height;
    pageGeometry.marginLeft = marginLeft;
    pageGeometry.marginTop = marginTop;
    pageGeometry.width = width;
  }

  /**
   * Writes the objects pending so far, each first sized with zoom and pageHeight, and records its
   * byte length and number in the xref table; start must have run, since it creates that table.
   */
  public void writeElements(MemoryStream output, int zoom, int pageHeight) {
    List<PdfAnnotationKind> elements = pdfContext.getObjectManager().getPendingObjects();
    for (PdfAnnotationKind element : elements) {
      int elementMark = output.size();
      element.setSize( zoom, pageHeight );
      element.write( output );
      int fileSize = output.size() - elementMark;
      xrefTable.addObject(fileSize, element.getObjectNumber());
    }
    // Clearing the pending list keeps a later call from writing the same objects again.
    elements.clear();
  }

  public void writeHeader(MemoryStream output) {
    output.write(PdfSyntax.PDF_HEADER);
    output.write(PdfSyntax.BINARY_MARKER);
  }

  /**
   * Writes the remaining objects, closes the object section, then adds the info dictionary and,
   * when security is set, the encryption dictionary as extra xref entries.
   */
  public void writeDocument(MemoryStream output) {
    for (PdfAnnotationKind element : pdfContext.getObjectManager().getRemainingObjects()) {
      int elementMark = output.size();
      element.write( output );
      int fileSize = output.size() - elementMark;
      xrefTable.addObject(fileSize, element.getObjectNumber());
    }

    xrefTable.endObjects();

    DocumentInfoWriter documentInfoWriter = pdfContext.getObjectManager().createInfo(metaData);
    EncryptionObject encryptionObject = null;

    xrefTable.addEntry(documentInfoWriter.write(output));
    if (pdfContext.getSecurity() != null) {
      encryptionObject = pdfContext.getObjectManager().createEncryption(pdfContext.getSecurity());
      xrefTable.addEntry(encryptionObject.write(output));
    }

    xrefTable.write(output);
    // The trailer needs the xref table's offset, so it is written last.
    new PdfTrailer(pdfContext, documentInfoWriter, encryptionObject, document, xrefTable.getOffset(), documentId).write(output);
  }

  public DocumentMetaData getMetaData()
  {
    return metaData;
  }

  public void setMetaData( DocumentMetaData metaData )
  {
    this.metaData = metaData;
  }

  public PageGeometry getPageGeometry() {
    return pageGeometry;
  }

  /**
   * Stores the security settings in the document and replaces the document id with the given one.
   */
  public void setSecurity(PdfSecuritySettings security, byte[] documentId) {
    pdfContext.setSecurity(security);
    this.documentId = documentId;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  @Nullable
  public byte[] getDocumentId() {
    return documentId;
  }

  public PdfDocument getPdfContext() {
    return pdfContext;
  }

  public DocumentCatalog getDocument() {
    return document;
  }

  /**
   * Creates the form on the first call and links it into the catalog, so start must have run;
   * later calls return the same form.
   */
  AnnotationParams getInteractiveManager()
  {
    if( interactiveForm == null ) {
      interactiveForm = pdfContext.getObjectManager().createAcroForm();
      document.setAcroForm(interactiveForm);
    }
    return interactiveForm;
  }

  public PdfPages getPages() {
    return pages;
  }
}
