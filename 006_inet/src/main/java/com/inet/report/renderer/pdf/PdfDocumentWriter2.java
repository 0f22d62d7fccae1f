/*
 * Writes a PDF in linearized order as a series of byte parts handed to a DocumentOutput. The parts
 * are the file header, the linearization header with the first-page cross-reference section,
 * objects shared with the document root, a part reserved for linearXref, the first page, one part
 * per later page, the remaining multi-page and trailing objects, and the final cross-reference
 * section. Pages are queued with addPage. write then sorts objects into groups, builds both
 * sections and streams every part while a LinearOffsetTable records offsets. Afterwards it
 * rewrites the header, linearXref and final-section parts in place with the values now known. At
 * least one page must be added before write.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.pdf.model.DocumentInfoWriter;
import com.inet.report.renderer.pdf.model.PdfAnnotationKind;
import com.inet.report.renderer.pdf.model.PdfReference;
import com.inet.report.renderer.pdf.model.PdfPages;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.EncryptionObject;
import com.inet.report.renderer.pdf.model.linear.LinearFirstPageSection;
import com.inet.report.renderer.pdf.model.linear.LinearOffsetTable;
import com.inet.report.renderer.pdf.model.linear.LinearPage;
import com.inet.report.renderer.pdf.model.linear.LinearizedHeader;
import com.inet.report.renderer.pdf.model.linear.XrefSection;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class PdfDocumentWriter2
{
    /**
     * Collects bytes in a memory stream and hands them to the output as one part on each flush.
     * bytesFlushed counts everything already handed over, so getOffset is the absolute position in
     * the finished file.
     */
    private static class PageStreamWriter
    {
        private DocumentOutput output;

        private MemoryStream stream = new MemoryStream();

        private int bytesFlushed;

        private LinearOffsetTable offsetTable;

        public PageStreamWriter( DocumentOutput output, LinearOffsetTable offsetTable )
        {
            this.output = output;
            this.offsetTable = offsetTable;
        }

        public void flush()
        {
            byte[] content = stream.toByteArray();
            bytesFlushed += content.length;
            output.addPage( content );
            stream = new MemoryStream();
        }

        /**
         * The returned updater is bound to the part this call just flushed, so that part's bytes
         * can be replaced later.
         */
        public PageDataUpdater flushAndStartPart()
        {
            flush();
            return new PageDataUpdater( output, output.getPageCount() );
        }

        public MemoryStream getStream()
        {
            return stream;
        }

        public int getOffset()
        {
            return bytesFlushed + stream.getLength();
        }

        /**
         * Returns the written byte length, or 0 for null, in which case nothing is recorded in the
         * offset table.
         */
        @SuppressWarnings( "javadoc" )
        public int writeObject( @Nullable PdfAnnotationKind object )
        {
            if( object == null )
            {
                return 0;
            }
            int ofs = getOffset();
            // The part number is the one the current stream receives on its next flush, the same
            // number passed to the offset table below.
            object.setOutputLocation( output.getPageCount() + 1, bytesFlushed );
            object.write( stream );
            int length = getOffset() - ofs;
            offsetTable.addEntry( object, ofs, length, output.getPageCount() + 1, bytesFlushed );
            return length;
        }

        /**
         * Records the object at the current offset with length 0 without writing it; its bytes
         * arrive later through a PageDataUpdater.
         */
        public void registerObject( PdfAnnotationKind object )
        {
            offsetTable.addEntry( object, getOffset(), 0, output.getPageCount() + 1, bytesFlushed );
        }

        public void writeComment( String comment )
        {
        }

        public void writeSection( XrefSection xrefSection, boolean writeTrailer )
        {
            // The offset is stored on the section so that finalSection can later read it through
            // getSectionOffset as its startxref.
            xrefSection.setSectionOffset( getOffset() );
            xrefSection.write( stream, writeTrailer );
            offsetTable.addXrefSection( xrefSection );
        }
    }

    /**
     * Rebuilds the content of one already-flushed part in a separate buffer and swaps it into the
     * output. Its writeObject returns byte counts but records nothing in the offset table.
     */
    private static class PageDataUpdater
    {
        private MemoryStream buffer = new MemoryStream();

        private DocumentOutput output;

        private int page;

        private PageDataUpdater( DocumentOutput output, int page )
        {
            this.output = output;
            this.page = page;
        }

        @SuppressWarnings( "javadoc" )
        private int writeObject( @Nullable PdfAnnotationKind object )
        {
            if( object == null )
            {
                return 0;
            }
            int oldSize = buffer.size();
            object.write( buffer );
            return buffer.size() - oldSize;
        }

        private void writeComment( String comment )
        {
        }

        private void writeSection( XrefSection xrefSection )
        {
            xrefSection.write( buffer, false );
        }

        private void updatePageData()
        {
            byte[] content = buffer.toByteArray();
            int lengthBefore = output.getPageData( page ).length;
            // The rewritten part must match the first pass byte for byte in length, because every
            // offset recorded after this part depends on it. A difference throws, with both
            // versions in the message.
            if( lengthBefore != content.length )
            {
                throw new IllegalStateException( "Length changed during update " + lengthBefore + " != " + content.length + "\n" + new String( output.getPageData( page ) ) + "\n***** vs. *****\n" + new String( content ) );
            }
            output.setPageData( content, page );
        }

        /**
         * Replaces the part without a length check. It is used only for the part that was flushed
         * empty and later receives linearXref.
         */
        private void replacePageData()
        {
            byte[] content = buffer.toByteArray();
            output.setPageData( content, page );
        }
    }

    /**
     * Pages in the order they were added; the first entry is written as the first page.
     */
    private List<LinearPage> linearizedPages = new LinkedList<LinearPage>();

    private PdfDocument context;

    private PdfDocumentWriter document;

    private LinearizedHeader linearHeader;

    private LinearFirstPageSection linearXref;

    /**
     * The document info plus registered or additional objects that no page or shared group
     * reaches; these are written near the end.
     */
    private List<PdfAnnotationKind> trailingObjects;

    /**
     * Document root, interactive manager and, when security is set, the encryption object; all are
     * written before the first page.
     */
    private List<PdfAnnotationKind> sharedObjects;

    /**
     * Objects used by more than one page that the first page does not use; they are written after
     * the last page.
     */
    private List<PdfAnnotationKind> pageOnlyObjects;

    private LinearOffsetTable offsetTable;

    private XrefSection firstPageSection;

    private XrefSection finalSection;

    /**
     * Set in writeParts and used afterwards to rewrite the header part, the linearXref part and
     * the final-section part.
     */
    private PageDataUpdater headerWriter;

    private PageDataUpdater sharedWriter;

    private PageDataUpdater finalWriter;

    /**
     * Encryption object, or null when the document has no security settings.
     */
    private EncryptionObject rootOutlines;

    private DocumentInfoWriter documentInfo;

    public PdfDocumentWriter2( PdfDocument context )
    {
        this.context = context;
    }

    public void addPage( PdfReference page )
    {
        linearizedPages.add( new LinearPage( page ) );
    }

    /**
     * The steps depend on each other in this order. collectSharedObjects needs the two objects
     * created above. buildFirstPageSection needs the groups it fills. writeCrossReference needs
     * the offsets recorded while writing. writeHeaders needs the size it reports. Returns the
     * total file size.
     */
    public int write( PdfDocumentWriter document, DocumentOutput output )
    {
        this.document = document;

        linearHeader = new LinearizedHeader( context );

        linearXref = new LinearFirstPageSection( context );

        offsetTable = new LinearOffsetTable();

        collectSharedObjects();

        buildFirstPageSection();

        PageStreamWriter outputWriter = new PageStreamWriter( output, offsetTable );

        int xrefOffset = writeParts( outputWriter );

        int xrefSize = writeCrossReference();

        // The linearXref part was flushed empty, so filling it adds xrefSize bytes to the file and
        // moves the first page's end by the same amount.
        int fileSize = outputWriter.getOffset() + xrefSize;
        writeHeaders( xrefOffset + xrefSize, xrefSize, fileSize );

        return fileSize;
    }

    /**
     * An object already in allSet when a page lists it goes into sharedSet. For example, an object
     * used on pages 1 and 3 enters allSet on page 1 and sharedSet on page 3.
     */
    private void collectSharedObjects()
    {
        sharedObjects = new ArrayList<PdfAnnotationKind>();
        trailingObjects = new LinkedList<PdfAnnotationKind>();

        addIfNotNull( sharedObjects, document.getDocument() );
        addIfNotNull( sharedObjects, document.getInteractiveManager() );
        if( context.getSecurity() != null )
        {
            rootOutlines = context.getObjectRegistry().createEncryption( context.getSecurity() );
            sharedObjects.add( rootOutlines );
        }

        Set<PdfAnnotationKind> allSet = new HashSet<PdfAnnotationKind>();
        Set<PdfAnnotationKind> sharedSet = new HashSet<PdfAnnotationKind>();

        allSet.add( linearHeader );
        allSet.add( linearXref );
        allSet.addAll( sharedObjects );
        for( LinearPage page : linearizedPages )
        {
            page.collectObjects();
            if( page.needsParent() )
            {
                // The document's parent object is set on the page's objects before they are sorted
                // into the sets.
                PdfAnnotationKind.setParent( page.getObjects(), document.getDocument().getParentObject() );
            }
            allSet.add( page.getPageObject() );
            for( PdfAnnotationKind obj : page.getObjects() )
            {
                if( allSet.contains( obj ) )
                {
                    sharedSet.add( obj );
                }
                else
                {
                    allSet.add( obj );
                }
            }
        }

        // This runs only after all pages are scanned, because an object met once on an early page
        // becomes shared only when a later page repeats it.
        for( LinearPage page : linearizedPages )
        {
            page.markShared( sharedSet );
        }

        documentInfo = context.getObjectRegistry().createInfo( document.getMetaData() );
        trailingObjects.add( documentInfo );
        for( PdfAnnotationKind obj : context.getObjectRegistry().getRegisteredObjects() )
        {
            if( !allSet.contains( obj ) )
            {
                trailingObjects.add( obj );
            }
        }
        for( PdfAnnotationKind obj : context.getObjectRegistry().getAdditionalObjects() )
        {
            if( !allSet.contains( obj ) )
            {
                trailingObjects.add( obj );
            }
        }

        // get(0) throws when no page was added.
        Set<PdfAnnotationKind> firstPageSet = linearizedPages.get( 0 ).getObjects();
        pageOnlyObjects = new ArrayList<PdfAnnotationKind>();
        for( PdfAnnotationKind obj : sharedSet )
        {
            if( !firstPageSet.contains( obj ) )
            {
                pageOnlyObjects.add( obj );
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
     * finalSection lists the later pages with their private objects, then pageOnlyObjects and
     * trailingObjects. firstPageSection, built on finalSection, lists the header, shared objects,
     * linearXref and the whole first page, and carries the trailer's root, info, encryption and ID
     * entries. Each page object is also set in the pages tree at its index.
     */
    private void buildFirstPageSection()
    {
        PdfPages pages = document.getPages();

        finalSection = new XrefSection( offsetTable );
        for( int i = 1; i < linearizedPages.size(); i++ )
        {
            LinearPage page = linearizedPages.get( i );
            finalSection.addObject( page.getPageObject() );
            for( PdfAnnotationKind obj : linearizedPages.get( i ).getPrivateObjects() )
            {
                finalSection.addObject( obj );
            }
            pages.setPage( i, page.getPageObject() );
        }
        for( PdfAnnotationKind obj : pageOnlyObjects )
        {
            finalSection.addObject( obj );
        }
        for( PdfAnnotationKind obj : trailingObjects )
        {
            finalSection.addObject( obj );
        }

        firstPageSection = new XrefSection( finalSection );
        firstPageSection.setRoot( document.getDocument() );
        firstPageSection.setInfo( documentInfo );
        firstPageSection.setEncrypt( rootOutlines );
        firstPageSection.setDocumentId( document.getDocumentId() );
        firstPageSection.addObject( linearHeader );
        for( PdfAnnotationKind obj : sharedObjects )
        {
            firstPageSection.addObject( obj );
        }
        firstPageSection.addObject( linearXref );
        LinearPage page = linearizedPages.get( 0 );
        firstPageSection.addObject( page.getPageObject() );
        for( PdfAnnotationKind obj : page.getObjects() )
        {
            firstPageSection.addObject( obj );
        }

        pages.setPage( 0, page.getPageObject() );
    }

    /**
     * Streams the parts in file order, and each flush ends a part. Returns the offset just after
     * the first page's objects, measured before linearXref is filled in.
     */
    private int writeParts( PageStreamWriter writer )
    {
        document.writeHeader( writer.getStream() );
        writer.flush();
        writer.writeComment( "====== Part 2 ======" );
        writer.writeObject( linearHeader );
        writer.writeComment( "====== Part 3 ======" );
        writer.writeSection( firstPageSection, true );
        // Ends the part holding the header and first-page section; writeHeaders later rewrites it
        // with the final numbers.
        headerWriter = writer.flushAndStartPart();
        writer.writeComment( "====== Part 4 ======" );
        for( PdfAnnotationKind obj : sharedObjects )
        {
            writer.writeObject( obj );
        }
        writer.writeComment( "====== Part 5 ======" );
        // The first flush ends the shared-objects part. The second, inside flushAndStartPart,
        // flushes an empty stream and creates the empty part where linearXref is registered and
        // later written.
        writer.flush();
        sharedWriter = writer.flushAndStartPart();
        writer.registerObject( linearXref );
        writer.writeComment( "====== Part 6 ======" );
        LinearPage firstPage = linearizedPages.get( 0 );
        writer.writeObject( firstPage.getPageObject() );
        for( PdfAnnotationKind obj : firstPage.getPrivateObjects() )
        {
            writer.writeObject( obj );
        }
        for( PdfAnnotationKind obj : firstPage.getSharedObjects() )
        {
            writer.writeObject( obj );
        }
        // The count covers the page object plus its private and shared objects; 3 private and 2
        // shared give 6.
        firstPage.setObjectCount( 1 + firstPage.getPrivateObjects().size() + firstPage.getSharedObjects().size() );
        int xrefOffset = writer.getOffset();
        // Length runs from the page object's recorded offset to the current offset.
        firstPage.setLength( xrefOffset - offsetTable.getObjectOffset( firstPage.getPageObject() ) );
        writer.flush();
        writer.writeComment( "====== Part 7 ======" );
        // Index 0 is already written; each later page becomes its own part.
        for( int i = 1; i < linearizedPages.size(); i++ )
        {
            writer.writeComment( "=== Page " + i );
            LinearPage page = linearizedPages.get( i );
            writer.writeObject( page.getPageObject() );
            for( PdfAnnotationKind obj : page.getPrivateObjects() )
            {
                writer.writeObject( obj );
            }
            page.setLength( writer.getOffset() - offsetTable.getObjectOffset( page.getPageObject() ) );
            page.setObjectCount( 1 + page.getPrivateObjects().size() );
            writer.flush();
        }
        writer.writeComment( "====== Part 8 ======" );
        for( PdfAnnotationKind obj : pageOnlyObjects )
        {
            writer.writeObject( obj );
        }
        writer.writeComment( "====== Part 9 ======" );
        for( PdfAnnotationKind obj : trailingObjects )
        {
            writer.writeObject( obj );
        }
        writer.flush();
        writer.writeComment( "====== Part 11 ======" );
        // The final trailer's startxref points at the first-page section.
        finalSection.setStartXref( firstPageSection.getSectionOffset() );
        writer.writeSection( finalSection, true );
        finalWriter = writer.flushAndStartPart();
        return xrefOffset;
    }

    /**
     * Builds linearXref from the recorded offsets, writes it into the reserved empty part and
     * stores its real length in the offset table; it must run after writeParts.
     */
    private int writeCrossReference()
    {
        linearXref.build( linearizedPages, offsetTable, pageOnlyObjects );
        int xrefSize = sharedWriter.writeObject( linearXref );
        offsetTable.setObjectLength( linearXref, xrefSize );
        sharedWriter.replacePageData();
        return xrefSize;
    }

    /**
     * Fills the header with final values, then rewrites the header part and the final-section
     * part. Both must keep their earlier byte lengths or updatePageData throws.
     */
    private void writeHeaders( int xrefOffset, int xrefSize, int fileSize )
    {
        linearHeader.setFileLength( fileSize );
        linearHeader.setPageCount( linearizedPages.size() );
        linearHeader.setHintOffset( offsetTable.getOffsetByNumber( linearXref.getObjectNumber() ) );
        linearHeader.setHintLength( xrefSize );
        linearHeader.setFirstPageObjectNumber( linearizedPages.get( 0 ).getPageObject().getObjectNumber() );
        linearHeader.setMainXrefOffset( finalSection.getFirstEntryOffset() );
        linearHeader.setFirstPageEnd( xrefOffset );
        headerWriter.writeComment( "====== Part 2 ======" );
        headerWriter.writeObject( linearHeader );
        headerWriter.writeComment( "====== Part 3 ======" );
        headerWriter.writeSection( firstPageSection );
        headerWriter.updatePageData();
        finalWriter.writeComment( "====== Part 11 ======" );
        finalSection.setStartXref( firstPageSection.getSectionOffset() );
        finalWriter.writeSection( finalSection );
        finalWriter.updatePageData();
    }
}
