package com.inet.report.renderer.pdf;

import com.inet.report.list.PageStore;
import com.inet.report.renderer.pdf.model.DocumentInfo;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfEncryption;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.model.linear.LinearizedHeader;
import com.inet.report.renderer.pdf.model.linear.LinearizedPageData;
import com.inet.report.renderer.pdf.model.linear.OffsetTable;
import com.inet.report.renderer.pdf.model.linear.PageEntry;
import com.inet.report.renderer.pdf.model.linear.XrefTable;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * This implementation conveys the generation of a linearaized or non linearized
 * PDF.
 * 
 * A PDF is linearized if it is ordered so that it can be displayed with a
 * minimum of file access. Because of this ordering, it is not an easly task to
 * create such a PDF. This class will generate the file data and references by
 * a defined order of the data.
 * 
 * <br>
 * The structure of a linearized file is:
 * <ul>
 * <li>Part 1: The pdf header
 * <li>Part 2: The linearized parameter object
 * <li>Part 3: The first part of the xref table (till the Root element)
 * <li>Part 4: The objects of the document level (like Font, ICC, Pattern, ...)
 * <li>Part 5: Optional a hint section. Hints are deactivated here
 * <li>Part 6: Objects for the first page till the content stream
 * <li>Part 7: For each next page objets similar to Part6
 * <li>Part 8: Objects shared by more than one page
 * <li>Part 9: Objects not mentioned yet
 * <li>Part 10: Optional the overflow of the xref table for part 3. This is to
 * small so not one contiguous block is used
 * <li>Part 11: The xref table for part 4-10
 * </ul>
 * 
 */
public class LinearizedPdfWriter {

    /**
     */
    private static class PartWriter {
        private PageStore target;

        private MemoryStream buffer = new MemoryStream();

        private int flushedBytes;

        private OffsetTable xref;

        public PartWriter( PageStore target, OffsetTable xref ) {
            this.target = target;
            this.xref = xref;
        }

        /**
         * Write all bytes from the buffer to the underlying pageStore and reset
         * the buffer.
         */
        public void flush() {
            byte[] bytes = buffer.toByteArray();
            flushedBytes += bytes.length;
            target.setGroupTree2( bytes );
            buffer = new MemoryStream();
        }

        /**
         * Flushes the buffer and create a PageStoreWriter for the pageStore of
         * this writer.
         * 
         * @return a ne writer to write directly to the PageStore.
         */
        public PageWriter startNextPart() {
            flush();
            return new PageWriter( target, target.getPageCount() );
        }

        /**
         * @return the stream writing its data to a memory buffer. Must be
         *         flushed before the next page can be started.
         */
        public MemoryStream getBuffer() {
            return buffer;
        }

        /**
         * Get the offset of all written data including buffer data.
         * 
         * @return all written data till now.
         */
        public int getOffset() {
            return flushedBytes + buffer.getLength();
        }

        /**
         * 
         * @param obj the object to write in this buffer.
         * @return the number of bytes written to the stream.
         */
        public int writeObject( @Nullable PdfObject obj ) {
            if( obj == null ) {
                return 0;
            }
            int start = getOffset();
            obj.onSizeChanged(target.getPageCount() + 1, flushedBytes );
            obj.writeIndirect( buffer );
            int size = getOffset() - start;
            xref.register( obj, start, size, target.getPageCount() + 1, flushedBytes );
            return size;
        }

        /**
         * @param obj
         */
        public void registerObject( PdfObject obj ) {
            xref.register( obj, getOffset(), 0, target.getPageCount() + 1, flushedBytes );
        }

        /**
         * @param comment a comment useful for debugging
         */
        @SuppressWarnings( "unused" )
        public void writeComment( String comment ) {
        }

        /**
         * @param table the xref table to write
         * @param isMain true for global xref tables
         */
        public void writeSection( XrefTable table, boolean isMain ) {
            table.setPosition( getOffset() );
            table.writeXref( buffer, isMain );
            xref.addXrefTable( table );
        }

    }

    /**
     * A stream based on a PageStore. The PageCollection allows to replace
     * already written pages. This is useful during creation, when some objects
     * of page 2,... can be patched after page 1 was written.
     * 
     * <br>
     * Important: Flush the output stream to ensure all data is written to the
     * underlying PageStore!
     */
    private static class PageWriter {

        private MemoryStream buffer = new MemoryStream();

        private PageStore target;

        private int pageIndex;

        /**
         * 
         * @param target the page store to add data to
         * @param offset
         */
        private PageWriter( PageStore target, int offset ) {
            this.target = target;
            this.pageIndex = offset;
        }

        /**
         * Write some data directly to the PageStore.
         * 
         * @param obj the object that should be added as indirect object. The
         *            passing object can be null and will be ignored. This way
         *            all use case will work.
         * @return the number of bytes written to the stream.
         */
        private int writeObject( @Nullable PdfObject obj ) {
            if( obj == null ) {
                return 0;
            }
            int start = buffer.size();
            obj.writeIndirect( buffer );
            return buffer.size() - start;
        }

        /**
         * @param comment a comment useful for debugging
         */
        private void writeComment( @SuppressWarnings( "unused" ) String comment ) {
        }

        /**
         * @param table
         */
        private void writeSection( XrefTable table ) {
            table.writeXref( buffer, false );
        }

        private void update() {
            byte[] data = buffer.toByteArray();
            byte[] pageData = target.getPageData( pageIndex );
            if( (pageData.length != data.length ) ) {
                throw new IllegalStateException( "Length changed during update " + pageData.length + " != " + data.length + "\n" + new String( target.getPageData( (pageIndex))) + "\n***** vs. *****\n"
                        + new String( data));
            }
            target.setPageData2( data, pageIndex );
        }

        private void flushBuffer() {
            byte[] data = buffer.toByteArray();
            target.setPageData2( data, pageIndex );
        }

    }

    /**
     * the list of pages to write to the linearized PDF.
     */
    private List<PageEntry> pages = new LinkedList<PageEntry>();

    /**
     * The global PdfDocument context.
     */
    private PdfDocument context;

    /**
     * The PDF document that knows all the toplevel objects.
     */
    private PdfDocumentWriter document;

    /**
     * The PDF header for the linearized structure with hints.
     */
    private LinearizedHeader header;

    /**
     * The pdfObject counting the offsets and length of all pages in buffer 5 of
     * the linearaized pdf strcrure.
     */
    private LinearizedPageData pageData;

    /**
     * List of all objects that are not written with a page, like the document
     * information. They are written in Part 9.
     */
    private List<PdfObject> trailerObjects;

    /**
     * List of the objects of the document level that are written in Part 4.
     */
    private List<PdfObject> globalObjects;

    /**
     * A list of objects shared by more than one page and not used by the first
     * page.
     */
    private List<PdfObject> sharedObjects;

    /**
     * The table of the offsets of all written objects.
     */
    private OffsetTable xref;

    /**
     * The specialized xref table in Part3 at the beginning to load the first
     * page as quick as possible.
     */
    private XrefTable firstXref;

    /**
     * The xref table in Part 11 that is used as primary xref table for this PDF
     * file.
     */
    private XrefTable mainXref;

    /**
     * The file writer for Part 2 and 3 of the PDF file.
     */
    private PageWriter headerWriter;

    /**
     * The file writer for Part 5 of the PDF file.
     */
    private PageWriter pageDataWriter;

    /**
     * The file writer for Part 11 of the PDF file.
     */
    private PageWriter mainWriter;

    /**
     * The encryption dectionary if it should be written to the PDF. This is the
     * same reference within this objects and within the trailer dictionary.
     */
    private PdfEncryption encryption;

    /**
     * The information dictionary that contains document meta data.
     */
    private DocumentInfo infoObject;

    /**
     * Create a new writer.
     * 
     * @param context the context for all object creations.
     */
    public LinearizedPdfWriter( PdfDocument context ) {
        this.context = context;
    }

    /**
     * @param page the page to add to this document.
     */
    public void addPage( PdfPage page ) {
        pages.add( new PageEntry( page ) );
    }

    /**
     * Write all pages added by {@link #addPage(PdfPage)} to the given stream.
     * 
     * @param doc the pdf document representation
     * @param target the file to write the linearized PDF to.
     * @return the size of the written file.
     */
    public int write( PdfDocumentWriter doc, PageStore target ) {
        this.document = doc;
        header = new LinearizedHeader( context );
        pageData = new LinearizedPageData( context );
        xref = new OffsetTable();

        collectObjects();
        buildTrailerSection();

        PartWriter writer = new PartWriter( target, xref );
        int endOfFirstPage = writeParts( writer );
        int hintLength = writeXref();
        int fileSize = writer.getOffset() + hintLength;
        patchHeader( endOfFirstPage + hintLength, hintLength, fileSize );
        return fileSize;
    }

    private void collectObjects() {
        globalObjects = new ArrayList<PdfObject>();
        trailerObjects = new LinkedList<PdfObject>();

        addIfNotNull( globalObjects, document.getPdfDocument() );
        addIfNotNull( globalObjects, document.getAcroForm() );
        if( context.getEncryptionParameters() != null ) {
            encryption = context.getObjectFactory().createEncryption( context.getEncryptionParameters() );
            globalObjects.add( encryption );
        }
        Set<PdfObject> privateObjects = new HashSet<PdfObject>();
        Set<PdfObject> sharedObjects = new HashSet<PdfObject>();
        privateObjects.add( header );
        privateObjects.add( pageData );
        privateObjects.addAll( globalObjects );
        for( PageEntry page : pages ) {
            page.loadObjects();
            if( page.isFirstPage() ) {
                PdfObject.collectReferences( page.getObjects(), document.getPdfDocument().getReferencedObjects() );
            }
            privateObjects.add( page.getPage() );
            for( PdfObject obj : page.getObjects() ) {
                if( privateObjects.contains( obj ) ) {
                    sharedObjects.add( obj );
                } else {
                    privateObjects.add( obj );
                }
            }
        }
        for( PageEntry page : pages ) {
            page.partitionObjects( sharedObjects );
        }
        infoObject = context.getObjectFactory().createDocumentInfo( document.getMetaData() );
        trailerObjects.add( infoObject );
        for( PdfObject obj : context.getObjectFactory().getCreatedObjects() ) {
            if( !privateObjects.contains( obj ) ) {
                trailerObjects.add( obj );
            }
        }
        for( PdfObject obj : context.getObjectFactory().getCreatedResources() ) {
            if( !privateObjects.contains( obj ) ) {
                trailerObjects.add( obj );
            }
        }

        Set<PdfObject> firstPageObjects = pages.get( 0 ).getObjects();
        this.sharedObjects = new ArrayList<PdfObject>();
        for( PdfObject obj : sharedObjects ) {
            if( !firstPageObjects.contains( obj ) ) {
                this.sharedObjects.add( obj );
            }
        }
    }

    private static <T> void addIfNotNull( List<T> list, T value ) {
        if( value != null ) {
            list.add( value );
        }
    }

    private void buildTrailerSection() {
        // Objects of the following pages, the shared and the trailer objects go to the main table
        mainXref = new XrefTable( xref );
        for( int i = 1; i < pages.size(); i++ ) {
            PageEntry page = pages.get( i );
            mainXref.add( page.getPage() );
            for( PdfObject p : pages.get( i ).getPrivateObjects() ) {
                mainXref.add( p );
            }
        }
        for( PdfObject p : sharedObjects ) {
            mainXref.add( p );
        }
        for( PdfObject p : trailerObjects ) {
            mainXref.add( p );
        }

        firstXref = new XrefTable( mainXref );
        firstXref.setRoot( document.getPdfDocument() );
        firstXref.setInfo( infoObject );
        firstXref.setEncryption( encryption );
        firstXref.setDocumentId( document.getDocumentId() );

        firstXref.add( header );
        for( PdfObject obj : globalObjects ) {
            firstXref.add( obj );
        }
        firstXref.add( pageData );
        PageEntry firstPage = pages.get( 0 );
        firstXref.add( firstPage.getPage() );
        for( PdfObject obj : firstPage.getObjects() ) {
            firstXref.add( obj );
        }
    }

    private int writeParts( PartWriter out ) {
        document.writeHeader( out.getBuffer() );
        out.flush();
        // Linearization parts 2 and 3
        out.writeComment( "====== Part 2 ======" );
        out.writeObject( header );
        out.writeComment( "====== Part 3 ======" );
        out.writeSection( firstXref, true );
        headerWriter = out.startNextPart();
        // Part 4
        out.writeComment( "====== Part 4 ======" );
        for( PdfObject obj : globalObjects ) {
            out.writeObject( obj );
        }
        // Part 5
        out.writeComment( "====== Part 5 ======" );
        out.flush();
        pageDataWriter = out.startNextPart();
        out.registerObject( pageData );
        // Part 6
        out.writeComment( "====== Part 6 ======" );
        PageEntry firstPage = pages.get( 0 );
        out.writeObject( firstPage.getPage() );
        for( PdfObject p : firstPage.getPrivateObjects() ) {
            out.writeObject( p );
        }
        for( PdfObject p : firstPage.getSharedObjects() ) {
            out.writeObject( p );
        }
        firstPage.setOffset( 1 + firstPage.getPrivateObjects().size() + firstPage.getSharedObjects().size() );
        int length = out.getOffset();
        firstPage.setLength( length - xref.getObjectOffset( firstPage.getPage() ) );
        out.flush();
        // Part 7
        out.writeComment( "====== Part 7 ======" );
        for( int i = 1; i < pages.size(); i++ ) {
            out.writeComment( "=== Page " + i );
            PageEntry page = pages.get( i );
            out.writeObject( page.getPage() );
            for( PdfObject p : page.getPrivateObjects() ) {
                out.writeObject( p );
            }
            page.setLength( out.getOffset() - xref.getObjectOffset( page.getPage() ) );
            page.setOffset( 1 + page.getPrivateObjects().size() );
            out.flush();
        }
        // Part8
        out.writeComment( "====== Part 8 ======" );
        for( PdfObject p : sharedObjects ) {
            out.writeObject( p );
        }
        // Part9
        out.writeComment( "====== Part 9 ======" );
        for( PdfObject p : trailerObjects ) {
            out.writeObject( p );
        }
        // no Part10 now
        out.flush();
        // Part 11
        out.writeComment( "====== Part 11 ======" );
        mainXref.setStartXref( firstXref.getPosition() );
        out.writeSection( mainXref, true );
        mainWriter = out.startNextPart();
        return length;
    }

    private int writeXref() {
        pageData.buildData( pages, xref, sharedObjects );
        int hintLength = pageDataWriter.writeObject( pageData );
        xref.resize( pageData, hintLength );
        pageDataWriter.flushBuffer();
        return hintLength;
    }

    private void patchHeader( int startOfMainTable, int hintLength, int fileSize ) {
        header.setFileLength( fileSize );
        header.setPageCount( pages.size() );
        header.setHintOffset( xref.getOffset( pageData.getObjectNumber() ) );
        header.setHintLength( hintLength );
        header.setFirstObjectNumber( pages.get( 0 ).getPage().getObjectNumber() );
        header.setMainXrefOffset( mainXref.getEndPosition() );
        header.setEndOfFirstPage( startOfMainTable );
        // Now update Parameter and FirstXref
        headerWriter.writeComment( "====== Part 2 ======" );
        headerWriter.writeObject( header );
        headerWriter.writeComment( "====== Part 3 ======" );
        headerWriter.writeSection( firstXref );
        headerWriter.update();
        // And the main xref table
        mainWriter.writeComment( "====== Part 11 ======" );
        mainXref.setStartXref( firstXref.getPosition() );
        mainWriter.writeSection( mainXref );
        mainWriter.update();
    }

}
