package com.inet.report.renderer.pdf;

import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.pdf.interactive.PDFGroupField;
import com.inet.report.renderer.pdf.model.Constants;
import com.inet.report.renderer.pdf.model.PDFAOutputIntent;
import com.inet.report.renderer.pdf.model.PDFAcroForm;
import com.inet.report.renderer.pdf.model.PDFCatalog;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFEncryption;
import com.inet.report.renderer.pdf.model.PDFInfo;
import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.renderer.pdf.model.PDFPages;
import com.inet.report.renderer.pdf.model.PDFXMPMetadata;
import com.inet.report.renderer.pdf.model.Trailer;
import com.inet.report.renderer.pdf.model.XRefTable;
import com.inet.report.renderer.pdf.sec.CryptUtils;
import com.inet.report.renderer.pdf.sec.Encrypter;
import com.inet.report.util.MemoryStream;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class represents the document writer for our PDF renderer.
 * <li>This writes all header/footer and metadata PDF objects to a document stream.
 *
 */
public class PDFDocument {

    private PDFCatalog catalog;

    private PDFPages pages;

    private XRefTable xRefTable;

    private PDFContext context;
    private String navigationView;
    private byte[] docID;
    private PageLayout pageLayout = new PageLayout();
    private DocumentMetaData metaData;

    /**
     * These properties are needed and writable for PDF serialization.
     */
    public static class PageLayout
    {
        private int width;
        private int height;
        private int topMargin;
        private int leftMargin;

        /**
         * Gets the width.
         *
         * @return width
         */
        public int getWidth() {
            return width;
        }

        /**
         * Gets the height.
         *
         * @return height
         */
        public int getHeight() {
            return height;
        }

        /**
         * Gets the topMargin.
         *
         * @return topMargin
         */
        public int getTopMargin() {
            return topMargin;
        }

        /**
         * Gets the leftMargin.
         *
         * @return leftMargin
         */
        public int getLeftMargin() {
            return leftMargin;
        }

    }

    @Nonnull
    private PDFAcroForm acroForm;

    /**
     * Constructor.
     * 
     * @param config the configuration
     */
    public PDFDocument( PDFConfig config )
    {
        context = new PDFContext( config );
    }

    /**
     * Start writing document header.
     */
    public void start()
    {
        catalog = context.getObjectFactory().createCatalog();
        pages = context.getObjectFactory().createPages( pageLayout );
        catalog.setPagesObject( pages );
        catalog.setNavigationView( navigationView );
        // The output intent and XMP metadata are attached only in PDF/A mode, so setPDFA must have
        // been called before start() for them to appear.
        if( context.getConfig().isPDFA() )
        {
            PDFAOutputIntent outputIntent = new PDFAOutputIntent( context );
            PDFXMPMetadata xmpMetadata = new PDFXMPMetadata( context, metaData );
            catalog.setOutputIntent( outputIntent );
            catalog.setMetadata( xmpMetadata );
            // A document ID already set through setEncrypter is kept, so encrypted output and the
            // trailer share one ID; PDF/A gets a time-based one only when none exists.
            if ( docID == null )
            {
                docID = CryptUtils.generateDocumentID(System.currentTimeMillis());
            }
        }
        // The xref table is created last, after the catalog and pages objects exist, so start()
        // must run before any endPage() or writeAfterContent() call.
        xRefTable = new XRefTable( context );
    }

    /**
     * Set the page layout information.
     *
     * @param width the page width
     * @param height the page height
     * @param topMargin the margin on top of the page
     * @param leftMargin the margin on the left of the page
     */
    public void setPageLayout( int width, int height, int topMargin, int leftMargin){
        pageLayout.height = height;
        pageLayout.leftMargin = leftMargin;
        pageLayout.topMargin = topMargin;
        pageLayout.width = width;
    }

    /**
     * Writes the pending indirect objects of the current page to the page stream and registers them in the xref table.
     *
     * @param pageStream the stream of the page
     * @param pageNumber the number of the page
     * @param docByteOffset the byte offset of the page in the document
     */
    public void endPage( MemoryStream pageStream, int pageNumber, int docByteOffset )
    {
        // The list is cleared after writing, so each pending page object is written and registered
        // exactly once, on the page that was open when it was created.
        List pageList = context.getObjectFactory().getIndirectPageObjects();
        for (PDFObject pdfObject : (List<PDFObject>) pageList)
        {
            int startOffset = pageStream.size();
            // The chunk offset is set before writing so the object knows which page and document
            // byte position its bytes will end up at.
            pdfObject.setOutputDataChunkOffset(pageNumber, docByteOffset);
            pdfObject.writeIndirect(pageStream);
            // Only the byte length written and the object ID are recorded; the xref table works
            // out absolute positions from these lengths in order.
            xRefTable.addContentObject(pageStream.size()-startOffset, pdfObject.getObjectIDInt());
        }
        pageList.clear();
    }

    /**
     * Writes the PDF header.
     *
     * @param os the target stream
     */
    public void writeBeforeContent(MemoryStream os) {
        os.write( Constants.HEADER );
        os.write( Constants.HEADER_BIN );
    }

    /**
     * Writes the footer objects, the info, the encryption, the xref table and the trailer.
     *
     * @param os the target stream
     */
    public void writeAfterContent(MemoryStream os) {
        List<PDFObject> objects = context.getObjectFactory().getIndirectFootObjects();
        for (PDFObject indirectFootObject : objects) {
            int startOffset = os.size();
            indirectFootObject.writeIndirect( os );
            xRefTable.addContentObject(os.size()-startOffset, indirectFootObject.getObjectIDInt());
        }
        // Content object entries are finalized before the info and encryption objects are added as
        // special objects, so the special entries follow all content entries.
        xRefTable.writeContentObjects();
        PDFInfo info = context.getObjectFactory().createInfo( metaData );
        xRefTable.addSpecialObject(info.writeIndirect( os ));
        PDFEncryption encryption = null;

        // Encryption key
        if( context.getEncrypter() != null )
        {
            encryption = context.getObjectFactory().createEncryption(context.getEncrypter());
            xRefTable.addSpecialObject(encryption.writeIndirect( os ));
        }

        // The xref table is written after every indirect object, and the trailer after it, because
        // the trailer refers to the xref index and to the info, encryption and catalog objects.
        xRefTable.write( os );
        new Trailer( context, info, encryption, catalog, xRefTable.getIndex(), docID ).write( os );
    }

    /**
     * Gets document metadata.
     *
     * @return metadata
     */
    public DocumentMetaData getMetaData() {
        return metaData;
    }

    /**
     * Sets document metadata.
     *
     * @param metaData the metadata
     */
    public void setMetaData( DocumentMetaData metaData ) {
        this.metaData = metaData;
    }

    /**
     * Gets the PageLayout.
     *
     * @return page layout
     */
    public PageLayout getPageLayout() {
        return pageLayout;
    }

    /**
     * Passing a null encrypter leaves the output unencrypted; the given ID, which may be null,
     * replaces any earlier one.
     */
    public void setEncrypter( Encrypter encrypter, byte[] docID )
    {
        context.setEncrypter( encrypter );
        this.docID = docID;
    }

    /**
     * Sets the navigation view.
     *
     * @param navigationView pages or bookmarks
     */
    public void setNavigationView( String navigationView )
    {
        this.navigationView = navigationView;
    }

    /**
     *
     * @return the ID of the document or null if none was set
     */
    @Nullable
    public byte[] getDocID() {
        return docID;
    }

    public PDFContext getContext() {
        return context;
    }

    public PDFCatalog getCatalog() {
        return catalog;
    }

    public boolean hasTransparency()
    {
        // PDF/A output is treated as having no transparency, so callers must not use transparency
        // features when it is on.
        return !context.getConfig().isPDFA();
    }

    /**
     * Returns and optionally creates the {@link #acroForm} Object.
     * @return the AcroForm Object which can be used to add new form fields to it
     */
    PDFGroupField getAcroForm()
    {
        // The AcroForm is created lazily on first use and linked to the catalog, so start() must
        // already have created the catalog.
        if (acroForm == null)
        {
            acroForm = context.getObjectFactory().createPDFAcroForm();
            catalog.setAcroFormObject( acroForm );
        }
        return acroForm;
    }


    public PDFPages getPages()
    {
        return pages;
    }
}
