/*
 * Builds a PDF byte stream from a PdfDocument model in stages. The constructor creates the model,
 * and configurePageLayout, setDocumentTitle, setMetaData and applySecurity record settings. Then
 * start creates the document file, page tree and cross-reference table, and writeHeader,
 * writeDeferredObjects and writeBodyAndTrailer append bytes to a MemoryStream. The byte length of
 * each written object is recorded in the XrefTable under its object number. Because start reads
 * the layout, title, metadata and security state and creates the xref, those setters must come
 * before it and every write must come after it.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.pdf.interactive.FieldGroup;
import com.inet.report.renderer.pdf.model.AcroForm;
import com.inet.report.renderer.pdf.model.DocumentInfo;
import com.inet.report.renderer.pdf.model.PdfCatalog;
import com.inet.report.renderer.pdf.model.PdfConstants;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfDocumentFile;
import com.inet.report.renderer.pdf.model.PdfEncryption;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfPageTree;
import com.inet.report.renderer.pdf.model.PdfTrailer;
import com.inet.report.renderer.pdf.model.PdfXmpMetadata;
import com.inet.report.renderer.pdf.model.XrefTable;
import com.inet.report.renderer.pdf.sec.DocumentIdGenerator;
import com.inet.report.renderer.pdf.sec.SecuritySettings;
import com.inet.report.util.MemoryStream;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PdfDocumentWriter {

    private PdfDocumentFile pdfDocument;

    private PdfPageTree page;

    private XrefTable xref;

    private PdfDocument documentModel;

    private String documentTitle;

    /**
     * Written into the trailer; supplied by applySecurity or, for encrypted output without one,
     * generated in start, otherwise it stays null.
     */
    private byte[] documentId;

    private PageLayout2 pageLayout = new PageLayout2();

    private DocumentMetaData metaData;

    /**
     * Stays null until getAcroForm first runs, which creates it and attaches it to the document
     * file.
     */
    @Nonnull
    private AcroForm acroForm;

    /**
     * @param config the rendering settings of the pdf
     */
    public PdfDocumentWriter( PdfRenderOptions config ) {
        // Only the model is built here; the file, page tree and xref objects are created later in
        // start.
        this.documentModel = new PdfDocument( config );
    }

    /**
     * This initiates the writing into the model. The render must have set all up nicely before.
     */
    public void start() {
        pdfDocument = documentModel.getObjectFactory().createDocumentFile();
        // The page tree takes its size from pageLayout, so configurePageLayout must run before
        // start for the size to apply.
        page = documentModel.getObjectFactory().createPageTree( pageLayout.width, pageLayout.height );
        pdfDocument.setPageTree( page );

        pdfDocument.setTitle( documentTitle );

        // Only encrypted output gets an explicit catalog and an XMP metadata object, and a
        // document ID derived from the current time if applySecurity gave none.
        if( documentModel.getRenderOptions().isEncrypted() ) {
            PdfCatalog catalogObject = new PdfCatalog( this.documentModel );
            PdfXmpMetadata metadateObject = new PdfXmpMetadata( this.documentModel, metaData );

            pdfDocument.setCatalog( catalogObject );
            pdfDocument.setMetadata( metadateObject );

            if( documentId == null ) {
                documentId = DocumentIdGenerator.createId( System.currentTimeMillis() );
            }
        }

        // Created last; all write methods record their objects in it, so none can run before
        // start.
        xref = new XrefTable( documentModel );
    }

    public void configurePageLayout( int pageWidth, int pageHeight, int topMargin, int leftMargin ) {
        // The values are only stored; start reads width and height, and the rest is read through
        // the PageLayout2 getters.
        pageLayout.height = pageHeight;
        pageLayout.leftMargin = leftMargin;
        pageLayout.topMargin = topMargin;
        pageLayout.width = pageWidth;
    }

    /**
     * Writes the deferred objects directly on the {@code memoryStream}.
     * 
     * @param memoryStream the output
     * @param offX x offset passed to each object
     * @param offY y offset passed to each object
     */
    public void writeDeferredObjects( MemoryStream memoryStream, int offX, int offY ) {
        List<PdfObject> deferredObjects = documentModel.getObjectFactory().getDeferredObjects();
        for( PdfObject deferredObject : deferredObjects ) {
            // The size difference gives the object's byte length, e.g. a stream at 1000 bytes
            // growing to 1250 records 250 for this object number.
            int bytesBefore = memoryStream.size();

            deferredObject.setOffset( offX, offY );
            deferredObject.writeObject( memoryStream );

            xref.addObject( memoryStream.size() - bytesBefore, deferredObject.getObjectNumber() );
        }
        // Clearing the shared list keeps a later call from writing the same objects again.
        deferredObjects.clear();
    }

    /**
     * Writes the argument {@code memoryStream} with the PDF's header bytes.
     *
     * @param memoryStream the output
     */
    public void writeHeader( MemoryStream memoryStream ) {
        // These must be the first bytes of the stream, so this runs before any object is written.
        memoryStream.write( PdfConstants.headerBytes );
        memoryStream.write( PdfConstants.binaryCommentBytes );
    }

    /**
     * Writes the argument {@code memoryStream} with the PDF Document's body and the trailer.
     *
     * @param memoryStream output
     */
    public void writeBodyAndTrailer( MemoryStream memoryStream ) {
        // body
        for( PdfObject pdfObject : documentModel.getObjectFactory().getDocumentObjects() ) {
            int bytesBefore = memoryStream.size();
            pdfObject.writeObject( memoryStream );

            xref.addObject( memoryStream.size() - bytesBefore, pdfObject.getObjectNumber() );
        }
        // xref
        xref.endBody();

        // trailer
        DocumentInfo documentInfo = documentModel.getObjectFactory().createDocumentInfo( metaData );
        // The document info is written after the body and then recorded as a trailer object, using
        // the length returned by writeObject.
        xref.addTrailerObject( documentInfo.writeObject( memoryStream ) );

        PdfEncryption encryption = null;
        // An encryption dictionary is added only when applySecurity has set security settings.
        if( documentModel.getSecuritySettings() != null ) {
            encryption = documentModel.getObjectFactory().createEncryption( documentModel.getSecuritySettings() );
            xref.addTrailerObject( encryption.writeObject( memoryStream ) );
        }

        // The table is written after every object so that it covers each recorded entry; the
        // trailer then refers to the info, encryption, file, xref index and document ID.
        xref.writeTable( memoryStream );

        new PdfTrailer( documentModel, documentInfo, encryption, pdfDocument, xref.getIndex(), documentId ).write( memoryStream );
    }

    public DocumentMetaData getMetaData() {
        return metaData;
    }

    public void setMetaData( DocumentMetaData metaData ) {
        this.metaData = metaData;
    }

    public PageLayout2 getPageLayout() {
        return pageLayout;
    }

    /**
     * Must come before writeBodyAndTrailer to add encryption, and before start for the given ID to
     * replace the generated one.
     */
    public void applySecurity( SecuritySettings settings, byte[] docId ) {
        documentModel.setSecuritySettings( settings );
        this.documentId = docId;
    }

    public void setDocumentTitle( String docTitle ) {
        this.documentTitle = docTitle;
    }

    public @Nullable byte[] getDocumentId() {
        return this.documentId;
    }


    public PdfDocument getDocumentModel() {
        return this.documentModel;
    }

    public PdfDocumentFile getPdfDocument() {
        return this.pdfDocument;
    }

    /**
     * Retrieves the form or creates a form if it is not available.
     *
     * @return the AcroForm
     */
    FieldGroup getAcroForm() {
        // pdfDocument is only assigned in start, so the first call must come after start.
        if( this.acroForm == null ) {
            this.acroForm = this.documentModel.getObjectFactory().createAcroForm();
            this.pdfDocument.setAcroForm( acroForm );
        }
        return this.acroForm;
    }

    public PdfPageTree getPage() {
        return this.page;
    }

    /**
     * Records the page size and margins.
     */
    class PageLayout2 {

        /**
         * Set by configurePageLayout; width has no getter and is read directly by start.
         */
        private int width, height;

        private int topMargin, leftMargin;

        public int getHeight() {
            return height;
        }

        public int getTopMargin() {
            return topMargin;
        }

        public int getLeftMargin() {
            return leftMargin;
        }
    }
}
