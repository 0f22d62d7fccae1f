package com.inet.report.renderer.pdf;

import com.inet.report.list.PagesList;
import com.inet.report.renderer.pdf.model.DocumentInfoObject;
import com.inet.report.renderer.pdf.model.ObjectRef;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.model.PdfPageTree;
import com.inet.report.renderer.pdf.model.linear.LinearHeader;
import com.inet.report.renderer.pdf.model.linear.LinearStream;
import com.inet.report.renderer.pdf.model.linear.OffsetTable;
import com.inet.report.renderer.pdf.model.linear.PageSection;
import com.inet.report.renderer.pdf.model.linear.XRefTable;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Writes a PDF file as optimized for HTTP-streaming. This is commonly called "Fast Web view".
 * <p>
 * Compared to a regular PDF, this version is much more complex, because of the requirements over a normal PDF file.
 */
public class LinearizedPdfWriter
{

    /**
     * Stream buffer that writes its content as blocks to the page list.
     */
    private static class PageStream
    {
        /**
         * List of pages. The current page is the one that grows with writes.
         */
        private PagesList pages;

        /**
         * The memory stream that is modified when something is written to.
         */
        private MemoryStream stream;

        /**
         * Number of complete bytes, not counting the current block.
         */
        private int flushedBytes;

        /**
         * List of all the objects to assign positions.
         */
        private OffsetTable linearizer;

        /**
         * New PageStream object.
         * 
         * @param pages the pages list to use as buffer
         * @param linearizer the offset table to register objects
         */
        public PageStream( PagesList pages, OffsetTable linearizer )
        {
            // Offsets count from the first byte of the file, so one PageStream must write the
            // whole document.
            this.stream = new MemoryStream();
            this.pages = pages;
            this.linearizer = linearizer;
        }

        /**
         * Flush the contents of this page to the pageList as a single page content.
         */
        public void flush()
        {
            byte[] data = stream.toByteArray();
            // Must be added before the stream is replaced, so that getOffset stays continuous
            // across blocks.
            flushedBytes += data.length;
            // Each flush adds one block, even when the stream is empty; writeBodyParts uses empty
            // blocks as placeholders.
            pages.addPage( data );
            stream = new MemoryStream();
        }

        /**
         * Flush the stream to the pages list and return a PageUpdater that will replace the data from the pages list.
         * 
         * @return a PageUpdater for the new created page
         */
        public PageUpdater flushToRegion()
        {
            flush();
            // Refers to the block just flushed, so that block can be rewritten in place later.
            return new PageUpdater( pages, pages.getPageCount() );
        }

        /**
         * Get the content stream that is used by the PdfDocument to query output stream positions.
         * 
         * @return the stream
         */
        public MemoryStream getStream()
        {
            return stream;
        }

        /**
         * Get the current write position in the PdfDocument.
         * 
         * @return the write position
         */
        public int getOffset()
        {
            return flushedBytes + stream.getLength();
        }

        /**
         * Writes a full object to the stream
         * 
         * @param object the object to write
         * @return the number of bytes written
         */
        public int writeObject( @Nullable PdfObject object )
        {
            if( object == null )
                return 0;
            int offset = getOffset();
            // pageCount + 1 is the block this object will end up in once the current stream is
            // flushed.
            object.onPageSize( pages.getPageCount() + 1, flushedBytes );
            object.writeIndirectObject( stream );
            int length = getOffset() - offset;
            // Records absolute offset, length, block and block start, so the offset table can be
            // built later.
            linearizer.register( object, offset, length, pages.getPageCount() + 1, flushedBytes );
            return length;
        }

        /**
         * Does not write any data but updates the offset table.
         * 
         * @param object the object with the stream data
         */
        public void writeObjectWithoutData( PdfObject object )
        {
            // Reserves a zero-length entry at the current offset; the real length is set later
            // with resize.
            linearizer.register( object, getOffset(), 0, pages.getPageCount() + 1, flushedBytes );
        }

        /**
         * Comments are not written to the output.
         * 
         * @param comment the comment without // characters
         */
        public void writeComment( String comment )
        {
        }

        /**
         * Writes an Xref table or stream and updates the offset table.
         * 
         * @param xrefTable the xref entry
         * @param isFirstPage if true, all the privateObject and SharedObjects are written
         */
        public void writeXrefEntry( XRefTable xrefTable, boolean isFirstPage )
        {
            // The position must be set before writing so that the table can refer to its own
            // offset.
            xrefTable.setPosition( getOffset() );
            xrefTable.write( stream, isFirstPage );
            linearizer.addPositionHolder( xrefTable );
        }
    }

    /**
     * A block update region on a flushed page.
     */
    private static class PageUpdater
    {
        /**
         * The stream to buffer data until a full update is done.
         */
        private MemoryStream stream = new MemoryStream();

        /**
         * The pages list.
         */
        private PagesList pages;

        /**
         * The page number that is replaced.
         */
        private int page;

        /**
         * New PageUpdater for a specific block.
         * 
         * @param pages the pages list
         * @param page the page number to replace
         */
        private PageUpdater( PagesList pages, int page )
        {
            this.pages = pages;
            this.page = page;
        }

        /**
         * Writes an object to the buffer.
         * 
         * @param object the object to write
         * @return the number of bytes written
         */
        private int writeObject( @Nullable PdfObject object )
        {
            if( object == null )
                return 0;
            // Length is measured in this buffer only, so offsets recorded in the first pass are
            // kept.
            int bytesBefore = stream.size();
            object.writeIndirectObject( stream );
            return stream.size() - bytesBefore;
        }

        /**
         * Comments are not written to the buffer.
         * 
         * @param comment the comment without // characters
         */
        private void writeComment( String comment )
        {
        }

        /**
         * Writes an xref entry to the buffer.
         * 
         * @param xrefTable the table or stream to write
         */
        private void writeXrefEntry( XRefTable xrefTable )
        {
            xrefTable.write( stream, false );
        }

        /**
         * Updates the page in the pagelist. The length must match the original length.
         */
        private void update()
        {
            byte[] nextData = stream.toByteArray();
            int oldLength = pages.getPageData( page ).length;
            // Offsets of everything after this block were already recorded, so the rewritten bytes
            // must keep the original length.
            if( oldLength != nextData.length )
            {
                throw new IllegalStateException( "Length changed during update " + oldLength + " != " + nextData.length
                    + '\n' + new String( pages.getPageData( page ) ) + '\n' + "***** vs. *****" + '\n'
                    + new String( nextData ) );
            }
            pages.setPageData( nextData, page );
        }

        /**
         * Updates the page in the pagelist. The length does not need to match the original length.
         */
        private void savePageData()
        {
            // Unlike update, a different length is accepted; this is used for the block reserved
            // for the first-page hint object.
            byte[] nextData = stream.toByteArray();
            pages.setPageData( nextData, page );
        }
    }

    /**
     * One section per page, in page order; the first section is the first page. Writing needs at
     * least one.
     */
    private List<PageSection> pageSections = new LinkedList<PageSection>();

    private PdfDocument pdfDocument;

    private PdfDocumentWriter writerContext;

    private LinearHeader headerObject;

    private LinearStream xrefObject;

    private List<PdfObject> trailerObjects;

    private List<PdfObject> sharedObjects;

    private List<PdfObject> unusedObjects;

    private OffsetTable linearizer;

    private XRefTable part3Stream;

    private XRefTable xrefStreamObject;

    private PageUpdater page2Region;

    private PageUpdater page5Region;

    private PageUpdater page11Region;

    private ObjectRef outlinesObject;

    private DocumentInfoObject pageRootObject;

    /**
     * New LinearizedPdfWriter.
     * 
     * @param pdfDocument the PDF document to write on.
     */
    public LinearizedPdfWriter( PdfDocument pdfDocument )
    {
        this.pdfDocument = pdfDocument;
    }

    /**
     * Add a full page to the page sections list.
     * 
     * @param page the page to write.
     */
    public void addPageSection( PdfPage page )
    {
        // Call once for each page, in page order, before writeLinearized.
        pageSections.add( new PageSection( page ) );
    }

    /**
     * Writes a Linearized pdf document.
     * 
     * @param writerContext the pdf document writer
     * @param pageList the pages list
     * @return the number of bytes written to the pages list
     */
    public int writeLinearized( PdfDocumentWriter writerContext, PagesList pageList )
    {
        this.writerContext = writerContext;
        headerObject = new LinearHeader( pdfDocument );
        xrefObject = new LinearStream( pdfDocument );
        linearizer = new OffsetTable();

        // Objects must be sorted into parts and given IDs before any byte is written, because the
        // early tables refer to later objects.
        collectObjects();
        buildPartLists();

        PageStream stream = new PageStream( pageList, linearizer );
        // Write everything
        int mainXrefOffset = writeBodyParts( stream );
        int mainXrefEnd = writeFirstPageXref();
        // The hint block was empty when it was reserved, so its final length is added to the
        // stream offset.
        int pdfLength = stream.getOffset() + mainXrefEnd;
        // Runs last, when the file length and all offsets are known.
        writeHeaderPointers( mainXrefOffset + mainXrefEnd, mainXrefEnd, pdfLength );

        return pdfLength;
    }

    /**
     * Collect all the objects from the page sections.
     */
    private void collectObjects()
    {
        sharedObjects = new ArrayList<PdfObject>();
        trailerObjects = new LinkedList<PdfObject>();
        // Writer objects that are null are skipped, so a document without a form has no form
        // object.
        addIfNotNull( sharedObjects, writerContext.getPage() );
        addIfNotNull( sharedObjects, writerContext.getInteractiveForm() );
        if( pdfDocument.getSecurity() != null )
        {
            // encrypt dictionary shall be written first
            outlinesObject = pdfDocument.getIdRegistry().createEncryptObject( pdfDocument.getSecurity() );
            sharedObjects.add( outlinesObject );
        }

        //collect IDs to have unique adding method
        HashSet<PdfObject> registeredObjects = new HashSet<PdfObject>();
        HashSet<PdfObject> doublesObjects = new HashSet<PdfObject>();

        // reserve header and xref for first page
        registeredObjects.add( headerObject );
        registeredObjects.add( xrefObject );

        // register shared objects
        registeredObjects.addAll( sharedObjects );

        // register all objects of the page sections
        for( PageSection pageSection : pageSections )
        {
            pageSection.collectObjects();

            // For a single-page section, everything reachable from the page root is added to its
            // objects.
            if( pageSection.isSinglePage() )
            {
                // The PageRoot and all objects, that are needed for a single page must be shared
                PdfObject.collectCollectionReferences( pageSection.getObjects(),
                    writerContext.getPage().getPageRoot() );
            }

            // register the page
            registeredObjects.add( pageSection.getPage() );
            // register all the objects
            for( PdfObject object : pageSection.getObjects() )
            {
                // Objects reached from more than one page section, or already shared, are
                // collected as duplicates.
                if( registeredObjects.contains( object ) )
                    doublesObjects.add( object );
                else
                    registeredObjects.add( object );
            }
        }

        //all objects that are not shared or already defined are private
        for( PageSection pageSection : pageSections )
        {
            // Needs the full duplicate set, so it runs only after every section has been scanned.
            pageSection.partitionObjects( doublesObjects );
        }

        // finally register all document objects, must be after shared objects
        pageRootObject = pdfDocument.getIdRegistry().createInfoObject( writerContext.getMetaData() );
        trailerObjects.add( pageRootObject );
        for( PdfObject embedFile : pdfDocument.getIdRegistry().getEmbeddedFiles() )
        {
            if( !registeredObjects.contains( embedFile ) )
            {
                trailerObjects.add( embedFile );
            }
        }
        for( PdfObject font : pdfDocument.getIdRegistry().getFonts() )
        {
            if( !registeredObjects.contains( font ) )
            {
                trailerObjects.add( font );
            }
        }

        Set<PdfObject> page1ObjectList = pageSections.get( 0 ).getObjects();
        unusedObjects = new ArrayList<PdfObject>();
        // Duplicates the first page does not use are written after the later pages; the rest stay
        // with the first page.
        for( PdfObject object : doublesObjects )
        {
            if( !page1ObjectList.contains( object ) )
            {
                unusedObjects.add( object );
            }
        }
    }

    private static <T> void addIfNotNull( List<T> list, T object )
    {
        if( object != null )
        {
            list.add( object );
        }
    }

    /**
     * Build the list of objects and register them to the offset table.
     */
    private void buildPartLists()
    {
        PdfPageTree catalog = writerContext.getCatalog();
        xrefStreamObject = new XRefTable( linearizer );
        // Later pages, objects shared by pages, and trailer objects go into the table written at
        // the end of the file.
        for( int i = 1; i < pageSections.size(); i++ )
        {
            PageSection pageSection = pageSections.get( i );
            xrefStreamObject.assignId( pageSection.getPage() );
            // register all the objects
            for( PdfObject object : pageSections.get( i ).getPrivateObjects() )
                xrefStreamObject.assignId( object );

            // use references from catalog
            catalog.setPage( i, pageSection.getPage() );
        }

        // register objects that are used by more than one page
        for( PdfObject object : unusedObjects )
        {
            xrefStreamObject.assignId( object );
        }

        // register all document objects
        for( PdfObject object : trailerObjects )
            xrefStreamObject.assignId( object );

        // Built on xrefStreamObject; it lists the header, shared objects, hint object and first
        // page for the table near the start.
        part3Stream = new XRefTable( xrefStreamObject );

        // write some extra data for meta info
        part3Stream.setRoot( writerContext.getPage() );
        part3Stream.setInfo( pageRootObject );
        part3Stream.setEncrypt( outlinesObject );
        part3Stream.setFileId( writerContext.getDocumentId() );

        // register first page and header objects
        part3Stream.assignId( headerObject );
        // register shared objects
        for( PdfObject object : sharedObjects )
            part3Stream.assignId( object );
        part3Stream.assignId( xrefObject );

        // register all the page 1 objects
        PageSection firstPageSection = pageSections.get( 0 );
        part3Stream.assignId( firstPageSection.getPage() );
        // register all the objects
        for( PdfObject object : firstPageSection.getObjects() )
            part3Stream.assignId( object );

        // use references from catalog
        catalog.setPage( 0, firstPageSection.getPage() );
    }

    /**
     * Writes the header and all indirect objects. The header table, the hint stream and the xref tables are
     * rewritten later in the reserved regions.
     * 
     * @param stream the stream to write on.
     * @return the offset after the first page section.
     */
    private int writeBodyParts( PageStream stream )
    {
        // Part1: header
        writerContext.writeHeader( stream.getStream() );
        // The file header is kept as a block of its own.
        stream.flush();
        // Part2: header table
        stream.writeComment( "====== Part 2 ======" );
        stream.writeObject( headerObject );

        // Part 3: main xref table
        stream.writeComment( "====== Part 3 ======" );
        stream.writeXrefEntry( part3Stream, true );
        // The header object and the first table are written once to reserve space, then rewritten
        // with final values by writeHeaderPointers.
        page2Region = stream.flushToRegion();

        // Part 4: shared objects
        stream.writeComment( "====== Part 4 ======" );
        for( PdfObject object : sharedObjects )
            stream.writeObject( object );

        // Part 5: first page hint stream 
        stream.writeComment( "====== Part 5 ======" );
        // The first flush closes the shared objects; the second adds an empty block for the hint
        // object, filled by writeFirstPageXref.
        stream.flush();
        page5Region = stream.flushToRegion();
        stream.writeObjectWithoutData( xrefObject );

        // Part 6: first page
        stream.writeComment( "====== Part 6 ======" );
        PageSection firstPageSection = pageSections.get( 0 );
        stream.writeObject( firstPageSection.getPage() );
        for( PdfObject object : firstPageSection.getPrivateObjects() )
            stream.writeObject( object );
        // write the Page shared objects, because they are page specific
        for( PdfObject object : firstPageSection.getSharedObjects() )
            stream.writeObject( object );
        // Objects in the section, the page included. For example, 3 private and 2 shared objects
        // give 6.
        firstPageSection.setStartOffset( 1 + firstPageSection.getPrivateObjects().size() +
            firstPageSection.getSharedObjects().size() );
        int mainXrefOffset = stream.getOffset();
        // Bytes from the page object to the end of the first-page section.
        firstPageSection.setLength( mainXrefOffset - linearizer.getOffset( firstPageSection.getPage() ) );
        stream.flush();

        // Part 7: pages with private objects
        stream.writeComment( "====== Part 7 ======" );
        for( int i = 1; i < pageSections.size(); i++ )
        {
            stream.writeComment( "=== Page " + i );
            PageSection pageSection = pageSections.get( i );
            stream.writeObject( pageSection.getPage() );
            for( PdfObject object : pageSection.getPrivateObjects() )
                stream.writeObject( object );
            pageSection.setLength( stream.getOffset() - linearizer.getOffset( pageSection.getPage() ) );
            pageSection.setStartOffset( 1 + pageSection.getPrivateObjects().size() );
            stream.flush();
        }

        // Part 8: objects used by more than one page
        stream.writeComment( "====== Part 8 ======" );
        for( PdfObject object : unusedObjects )
            stream.writeObject( object );

        // Part 9: trailer objects
        stream.writeComment( "====== Part 9 ======" );
        for( PdfObject object : trailerObjects )
            stream.writeObject( object );
        stream.flush();

        // Part 11: fill first page xref table
        stream.writeComment( "====== Part 11 ======" );
        // The trailer table points back to the first table written near the start of the file.
        xrefStreamObject.setStartXref( part3Stream.getPosition() );
        stream.writeXrefEntry( xrefStreamObject, true );
        page11Region = stream.flushToRegion();

        return mainXrefOffset;
    }

    /**
     * Build and write the {@link LinearStream} object that is part of the first page section.
     * 
     * @return the length of the section
     */
    private int writeFirstPageXref()
    {
        // Part 10: first page xref table
        xrefObject.build( pageSections, linearizer, unusedObjects );
        // is part of Part 5
        int xrefLength = page5Region.writeObject( xrefObject );
        // now the length is known, so update the offset table
        linearizer.resize( xrefObject, xrefLength );
        page5Region.savePageData();

        return xrefLength;
    }

    /**
     * Write the header objects, that have always a pre-defined length.
     * 
     * @param mainXrefEndOffset the end offset of the first page section
     * @param sectionLength the length of the previous part
     * @param pdfLength the total length of the file
     */
    private void writeHeaderPointers( int mainXrefEndOffset, int sectionLength, int pdfLength )
    {
        // header table
        headerObject.setFileLength( pdfLength );
        headerObject.setPageCount( pageSections.size() );
        headerObject.setHintOffset( linearizer.getOffsetById( xrefObject.getObjectNumber() ) );
        headerObject.setHintLength( sectionLength );
        headerObject.setFirstPageObject( pageSections.get( 0 ).getPage().getObjectNumber() );
        headerObject.setMainXrefOffset( xrefStreamObject.getTrailerOffset() );
        headerObject.setEndOffset( mainXrefEndOffset );
        page2Region.writeComment( "====== Part 2 ======" );
        page2Region.writeObject( headerObject );

        // main xref
        page2Region.writeComment( "====== Part 3 ======" );
        page2Region.writeXrefEntry( part3Stream );
        // Throws if the header or table text changed length from the first write.
        page2Region.update();

        // first page xref
        page11Region.writeComment( "====== Part 11 ======" );
        // Same position as set in the first pass, so the rewritten table keeps its length.
        xrefStreamObject.setStartXref( part3Stream.getPosition() );
        page11Region.writeXrefEntry( xrefStreamObject );
        page11Region.update();
    }

}
