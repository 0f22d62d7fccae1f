package com.inet.report.renderer.pdf;

import com.inet.report.renderer.doc.DocumentInfo;
import com.inet.report.renderer.pdf.interactive.InteractiveContext;
import com.inet.report.renderer.pdf.model.AcroForm;
import com.inet.report.renderer.pdf.model.DocumentInfoObject;
import com.inet.report.renderer.pdf.model.InfoMetadata;
import com.inet.report.renderer.pdf.model.ObjectId;
import com.inet.report.renderer.pdf.model.ObjectRef;
import com.inet.report.renderer.pdf.model.OutputIntent;
import com.inet.report.renderer.pdf.model.PdfConstants;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfPageTree;
import com.inet.report.renderer.pdf.model.Trailer;
import com.inet.report.renderer.pdf.model.XrefTable;
import com.inet.report.renderer.pdf.sec.Encryptor;
import com.inet.report.renderer.pdf.sec.PdfEncryptionUtils;
import com.inet.shared.utils.MemoryStream;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Writes the PDF document contents. Maintains the reference to the document specific output context.
 *
 */
public class PdfDocumentWriter
{

    /**
     * This is the root object the trailer points to. start() attaches the page tree and, for
     * PDF/A, the output intent and metadata; getInteractiveForm adds the AcroForm.
     */
    private ObjectId page;

    private PdfPageTree catalog;

    private XrefTable objectTable;

    private PdfDocument renderContext;

    private String producerName;

    private byte[] documentId;

    /**
     * One instance lasts for the writer's lifetime. start() hands it to createPageTree, and
     * setGeometry changes it in place rather than replacing it.
     */
    private PdfImageData geometry = new PdfImageData();

    private DocumentInfo metaData;

    @Nonnull
    private AcroForm interactiveForm;

    /**
     * creates a new writer for output of PDF files.
     *
     * @param options The settings that configure the pdf creation.
     */
    public PdfDocumentWriter( PdfOptions options )
    {
        renderContext = new PdfDocument( options );
    }

    /**
     * begins a new PDF output.
     */
    public void start()
    {
        // start() must run before writeElements, writeTrailer and getInteractiveForm, because they
        // use page and objectTable.
        page = renderContext.getIdRegistry().createPage();
        catalog = renderContext.getIdRegistry().createPageTree( geometry );

        page.setPages( catalog );
        page.setPageMode( producerName );
        // PDF/A needs an output intent, metadata and a file identifier in the trailer. An id given
        // through setSecurity is kept; otherwise one is computed from the current time. metaData
        // must be set before start() to reach the metadata object.
        if( renderContext.getDocument().isPdfA() )
        {
            OutputIntent intent = new OutputIntent( renderContext );
            InfoMetadata metadata = new InfoMetadata( renderContext, metaData );
            page.setOutputIntents( intent );
            page.setMetadata( metadata );
            if( documentId == null )
            {
                documentId = PdfEncryptionUtils.computeDocumentId( System.currentTimeMillis() );
            }
        }

        objectTable = new XrefTable( renderContext );
    }

    /**
     * Request a new image dimension during each start.
     *
     * @param width in twips
     * @param height in twips
     * @param marginTop in twips
     * @param marginLeft in twips
     */
    public void setGeometry( int width, int height, int marginTop, int marginLeft )
    {
        geometry.height = height;
        geometry.marginLeft = marginLeft;
        geometry.marginTop = marginTop;
        geometry.width = width;
    }

    /**
     * writes all objects that have the status active.
     *
     * @param output the complete output stream
     * @param width in twips
     * @param height in twips
     */
    public void writeElements( MemoryStream output, int width, int height )
    {
        List<PdfObject> unprocessedObjects = renderContext.getIdRegistry().getUnprocessedObjects();
        for( PdfObject obj : unprocessedObjects )
        {
            // Each object's byte length is the growth of output across its write. It is recorded
            // with the object number, so the xref table gets the size of every object.
            int oldSize = output.size();
            // Objects receive the final page size just before they are serialized.
            obj.onPageSize( width, height );
            obj.writeIndirectObject( output );
            objectTable.addContentEntry( output.size() - oldSize, obj.getObjectNumber() );
        }
        unprocessedObjects.clear();
    }

    /**
     * Writes the PDF header for the document.
     *
     * @param output the buffer the content is written to
     */
    public void writeHeader( MemoryStream output )
    {
        // PDF header
        output.write( PdfConstants.PdfHeader );
        output.write( PdfConstants.BinaryMarker );
    }

    /**
     * write PDF trailer for the document.
     *
     * @param output the buffer the content is written to
     */
    public void writeTrailer( MemoryStream output )
    {
        // The order matters. Global objects come first, then finish(), then the document info and
        // the optional security object. The xref table follows every object it lists, and the
        // trailer comes last.
        for( PdfObject globalObject : renderContext.getIdRegistry().getGlobalObjects() )
        {
            int oldSize = output.size();
            globalObject.writeIndirectObject( output );
            objectTable.addContentEntry( output.size() - oldSize, globalObject.getObjectNumber() );
        }

        objectTable.finish();
        // Document info is built here, so it holds the metadata current at trailer time, not the
        // metadata seen by start().
        DocumentInfoObject docinfo = renderContext.getIdRegistry().createDocumentInfo( metaData );
        objectTable.writeEntry( docinfo.writeIndirectObject( output ) );

        ObjectRef security = null;
        if( renderContext.getSecurity() != null )
        {
            security = renderContext.getIdRegistry().createSecurityObject( renderContext.getSecurity() );
            objectTable.writeEntry( security.writeIndirectObject( output ) );
        }

        // add xref table and trailer
        objectTable.writeXref( output );

        // security is null without encryption, and documentId is null unless PDF/A was written or
        // setSecurity supplied one.
        Trailer trailer = new Trailer( renderContext, docinfo, security, page, objectTable.getIndex(), documentId );
        trailer.writeTrailer( output );
    }

    /**
     * Returns metadata of the pdf document.
     *
     * @return the document meta information
     */
    public DocumentInfo getMetaData()
    {
        return metaData;
    }

    /**
     * Sets document metadata.
     *
     * @param metaData pdf meta information
     */
    public void setMetaData( DocumentInfo metaData )
    {
        this.metaData = metaData;
    }

    /**
     * get the geometry committed to the writer.
     *
     * @return the geometry of the page in twips
     */
    public PdfImageData getGeometry()
    {
        return geometry;
    }

    /**
     * set the encryption options
     *
     * @param security PDF security handler
     * @param documentId the file identifier
     */
    public void setSecurity( Encryptor security, byte[] documentId )
    {
        renderContext.setSecurity( security );
        // This overwrites any id, including one computed by start() for PDF/A.
        this.documentId = documentId;
    }

    /**
     * set the name of the producer of the PDF file
     *
     * @param producerName The name of the product
     */
    public void setProducerName( String producerName )
    {
        this.producerName = producerName;
    }

    /**
     * return the document id of the file as byte-array
     *
     * @return the file identifier in bytes
     */
    @Nullable
    public byte[] getDocumentId()
    {
        return documentId;
    }

    /**
     * get the current page context.
     *
     * @return the page context object
     */
    public PdfDocument getContext()
    {
        return renderContext;
    }

    /**
     * get a reference to the singular Page object of the document.
     *
     * @return the page
     */
    public ObjectId getPage()
    {
        return page;
    }

    /**
     * Fetch the interactive form.
     *
     * @return The interactive form. Create a new one if not present yet.
     */
    InteractiveContext getInteractiveForm()
    {
        // The form is created on the first call and attached to page; later calls return the same
        // form. start() must run first.
        if( interactiveForm == null )
        {
            interactiveForm = renderContext.getIdRegistry().createAcroForm();
            page.setAcroForm( interactiveForm );
        }
        return interactiveForm;
    }

    /**
     * get the object hierarchy revision.
     *
     * @return the pages object containing all the page references of the document.
     */
    public PdfPageTree getCatalog()
    {
        return catalog;
    }

    /**
     * Stores page dimension and margins
     */
    public static class PdfImageData
    {

        /**
         * Values are in twips and are set only through setGeometry.
         */
        private int width;

        private int height;

        private int marginTop;

        private int marginLeft;

        /**
         * @return returns current page width
         */
        public int getWidth()
        {
            return width;
        }

        /**
         * @return returns current page height
         */
        public int getHeight()
        {
            return height;
        }

        /**
         * @return returns current top margin
         */
        public int getMarginTop()
        {
            return marginTop;
        }

        /**
         * @return returns current left margin
         */
        public int getMarginLeft()
        {
            return marginLeft;
        }
    }
}
