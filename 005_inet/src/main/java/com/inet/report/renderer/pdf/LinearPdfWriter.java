/*
 * Writes a linearized PDF by laying out the document's objects in a fixed order and streaming them
 * as consecutive chunks into a DocumentOutput. writeDocument first splits the objects into shared,
 * per-page, unused and trailing groups. It then assigns object ids in two cross-reference sections
 * and writes the body once with placeholder values, while an OffsetTable records each object's
 * byte offset and length. Three chunks are kept as PageStreamWriter slots: the linearization
 * dictionary with the first-page section, an empty slot for the hint stream, and the main section.
 * After the body is written, the hint stream is built from the recorded offsets and both sections
 * are rewritten into their chunks, so their byte length must not change.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.pdf.model.CrossTabRowElement;
import com.inet.report.renderer.pdf.model.DocumentInfo;
import com.inet.report.renderer.pdf.model.IndirectStreamObject;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfDocument2;
import com.inet.report.renderer.pdf.model.ReportTableFactory;
import com.inet.report.renderer.pdf.model.linear.LinearHintStream;
import com.inet.report.renderer.pdf.model.linear.LinearPage;
import com.inet.report.renderer.pdf.model.linear.LinearizedDictionary;
import com.inet.report.renderer.pdf.model.linear.OffsetTable;
import com.inet.report.renderer.pdf.model.linear.XrefTable;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class LinearPdfWriter {
    /**
     * Rebuilds the bytes of one chunk that has already been flushed, so that values known only
     * after the whole body is written can be filled in; the chunk index is fixed at creation.
     */
    private static class PageStreamWriter {
        private MemoryStream buffer = new MemoryStream();

        private DocumentOutput output;

        private int page;

        private PageStreamWriter( DocumentOutput output, int page ) {
            this.output = output;
            this.page = page;
        }

        /**
         * Returns the number of bytes the object added to the buffer, or 0 for null; unlike
         * BodyWriter it records no offsets in the offset table.
         */
        private int writeObject( @Nullable IndirectStreamObject object ) {
            if( object == null ) {
                return 0;
            }
            int oldSize = buffer.size();
            object.writeIndirect( buffer );
            return buffer.size() - oldSize;
        }

        private void addComment( String string ) {
            // section markers are not written to the output
        }

        /**
         * Writes the table without setting its offset, so the offset recorded during the body pass
         * is kept.
         */
        private void writeSection( XrefTable xref ) {
            xref.write( buffer, false );
        }

        /**
         * Every offset after this chunk was computed in the body pass, so a different length would
         * shift them all; instead of storing such data it throws an IllegalStateException showing
         * both versions.
         */
        private void commitPage() {
            byte[] data = buffer.toByteArray();
            int oldLength = output.getPageData( page ).length;
            if( oldLength != data.length ) {
                throw new IllegalStateException( "Length changed during update " + oldLength + " != " + data.length
                    + "\n" + new String( output.getPageData( page ) ) + "\n***** vs. *****\n" + new String( data ) );
            }
            output.setPageData( data, page );
        }

        /**
         * Replaces the chunk with no length check; it is used for the hint stream slot, which was
         * flushed empty.
         */
        private void overwritePage() {
            byte[] data = buffer.toByteArray();
            output.setPageData( data, page );
        }
    }

    /**
     * Collects body bytes in a buffer and hands them to the output as chunks on flush;
     * flushedBytes plus the buffered length gives the absolute file offset of the next byte.
     */
    private static class BodyWriter {

        private DocumentOutput output;

        private MemoryStream buffer = new MemoryStream();

        private int flushedBytes;

        private OffsetTable linearizer;

        public BodyWriter( DocumentOutput output, OffsetTable linearizer ) {
            this.output = output;
            this.linearizer = linearizer;
        }

        /**
         * Each call adds one chunk, even an empty one, so two flushes in a row leave an empty
         * chunk behind.
         */
        public void flush() {
            byte[] data = buffer.toByteArray();
            flushedBytes += data.length;
            output.addPage( data );
            buffer = new MemoryStream();
        }

        /**
         * The returned writer targets the chunk number getPageCount reports after the flush;
         * pending bytes are counted as getPageCount() + 1 elsewhere, so this is the chunk just
         * flushed.
         */
        public PageStreamWriter beginPage() {
            flush();
            return new PageStreamWriter( output, output.getPageCount() );
        }

        public MemoryStream getBuffer() {
            return buffer;
        }

        public int getOffset() {
            return flushedBytes + buffer.getLength();
        }

        /**
         * Records the object's start offset and byte length in the offset table, together with the
         * chunk number getPageCount() + 1 that the buffered bytes will land in and the byte count
         * flushed before that chunk.
         */
        public int writeObject( @Nullable IndirectStreamObject object ) {
            if( object == null ) {
                return 0;
            }
            int offset = getOffset();
            object.onDimensions( output.getPageCount() + 1, flushedBytes );
            object.writeIndirect( buffer );
            int length = getOffset() - offset;
            linearizer.addEntry( object, offset, length, output.getPageCount() + 1, flushedBytes );
            return length;
        }

        /**
         * Registers the object at the current offset with length 0 without writing any bytes; its
         * bytes are written later into a separate slot.
         */
        public void writeObjectUnsized( IndirectStreamObject object ) {
            linearizer.addEntry( object, getOffset(), 0, output.getPageCount() + 1, flushedBytes );
        }

        public void addComment( String comment ) {
            // section markers are not written to the output
        }

        /**
         * Stores the current offset in the table before writing, so the table records where this
         * section starts.
         */
        public void writeSection( XrefTable xref, boolean linearized ) {
            xref.setOffset( getOffset() );
            xref.write( buffer, linearized );
            linearizer.addXref( xref );
        }
    }

    private List<LinearPage> pages = new LinkedList<>();

    private PdfDocument document;

    private PdfStreamWriter writeContext;

    private LinearizedDictionary trailer;

    private LinearHintStream xref;

    private List<IndirectStreamObject> trailingObjects;

    private List<IndirectStreamObject> sharedObjects;

    private List<IndirectStreamObject> unusedObjects;

    private OffsetTable linearizer;

    private XrefTable firstPageSection;

    private XrefTable mainSection;

    private PageStreamWriter firstStream;

    private PageStreamWriter xrefStream;

    private PageStreamWriter lastStream;

    private CrossTabRowElement outline;

    private DocumentInfo catalog;

    public LinearPdfWriter( PdfDocument document ) {
        this.document = document;
    }

    public void addPage( PdfDocument2 pageDoc ) {
        pages.add( new LinearPage( pageDoc ) );
    }

    /**
     * Returns the total file length: the body bytes plus the hint stream, which is written last
     * but sits in an earlier chunk. Ids must be assigned before the body is written, and offsets
     * must be known before the hint stream and header are built.
     */
    public int writeDocument( PdfStreamWriter writeContext, DocumentOutput output ) {
        this.writeContext = writeContext;
        trailer = new LinearizedDictionary( document );
        xref = new LinearHintStream( document );
        linearizer = new OffsetTable();

        classifyObjects();
        buildSections();
        BodyWriter bodyWriter = new BodyWriter( output, linearizer );
        int close = writeBody( bodyWriter );
        int hintLength = writeXref();
        int length = bodyWriter.getOffset() + hintLength;
        // The first page ends hintLength bytes later than measured because the hint stream sits
        // before the first page's objects; for example, a first page ending at 5000 with a
        // 300-byte hint stream gives 5300.
        writeHeader( close + hintLength, hintLength, length );
        return length;
    }

    /**
     * An object that is referenced by more than one page, or by a page and the root, outline,
     * trailer, hint stream or a page tree, ends up in sharedSet; each page then splits its objects
     * into private and shared ones.
     */
    private void classifyObjects() {
        sharedObjects = new ArrayList<>();
        trailingObjects = new LinkedList<>();
        addIfNotNull( sharedObjects, writeContext.getRootObject() );
        addIfNotNull( sharedObjects, writeContext.getOptionalRootObject() );
        if( document.getOutlineData() != null ) {
            outline = document.getObjectRegistry().createOutlineObject( document.getOutlineData() );
            sharedObjects.add( outline );
        }

        // Holds every object seen so far, so a second sighting marks the object as shared.
        HashSet<IndirectStreamObject> directOrNindirected = new HashSet<>();
        HashSet<IndirectStreamObject> sharedSet = new HashSet<>();
        directOrNindirected.add( trailer );
        directOrNindirected.add( xref );
        directOrNindirected.addAll( sharedObjects );

        for( LinearPage page : pages ) {
            page.collectObjects();
            if( page.isSinglePage() ) {
                IndirectStreamObject.addReferences( page.getAllObjects(), writeContext.getRootObject().getPagesObject() );
            }
            directOrNindirected.add( page.getPageTree() );
            for( IndirectStreamObject object : page.getAllObjects() ) {
                if( directOrNindirected.contains( object ) ) {
                    sharedSet.add( object );
                } else {
                    directOrNindirected.add( object );
                }
            }
        }

        for( LinearPage page : pages ) {
            page.partitionObjects( sharedSet );
        }

        catalog = document.getObjectRegistry().createDocumentInfo( writeContext.getDocumentProperties() );
        trailingObjects.add( catalog );

        // Registry objects reached neither from a page nor from the shared list are written after
        // all pages.
        for( IndirectStreamObject object : document.getObjectRegistry().getIndirectObjects() ) {
            if( !directOrNindirected.contains( object ) ) {
                trailingObjects.add( object );
            }
        }
        for( IndirectStreamObject object : document.getObjectRegistry().getStreamObjects() ) {
            if( !directOrNindirected.contains( object ) ) {
                trailingObjects.add( object );
            }
        }

        // Collects shared objects that the first page does not use; with no pages at all, get(0)
        // throws an IndexOutOfBoundsException.
        Set<IndirectStreamObject> allUsed = pages.get( 0 ).getAllObjects();
        unusedObjects = new ArrayList<>();
        for( IndirectStreamObject object : sharedSet ) {
            if( !allUsed.contains( object ) ) {
                unusedObjects.add( object );
            }
        }
    }

    private static <T> void addIfNotNull( List<T> list, T object ) {
        if( object != null ) {
            list.add( object );
        }
    }

    /**
     * Ids for the pages after the first and for the unused and trailing objects go into
     * mainSection; the trailer, shared objects, hint stream and first page get theirs in
     * firstPageSection, which is built on mainSection.
     */
    private void buildSections() {
        ReportTableFactory tableFactory = writeContext.getTableFactory();

        mainSection = new XrefTable( linearizer );

        // Starts at 1 because the first page belongs to the first-page section.
        for( int i = 1; i < pages.size(); i++ ) {
            LinearPage page = pages.get( i );
            mainSection.assignId( page.getPageTree() );
            for( IndirectStreamObject privateObject : page.getPrivateObjects() ) {
                mainSection.assignId( privateObject );
            }
            tableFactory.setPage( i, page.getPageTree() );
        }

        for( IndirectStreamObject object : unusedObjects ) {
            mainSection.assignId( object );
        }

        for( IndirectStreamObject object : trailingObjects ) {
            mainSection.assignId( object );
        }

        firstPageSection = new XrefTable( mainSection );

        firstPageSection.setRoot( writeContext.getRootObject() );
        firstPageSection.setInfo( catalog );
        firstPageSection.setEncrypt( outline );
        firstPageSection.setFileId( writeContext.getFileId() );
        firstPageSection.assignId( trailer );
        for( IndirectStreamObject object : sharedObjects ) {
            firstPageSection.assignId( object );
        }
        firstPageSection.assignId( xref );
        LinearPage firstPage = pages.get( 0 );
        firstPageSection.assignId( firstPage.getPageTree() );
        for( IndirectStreamObject object : firstPage.getAllObjects() ) {
            firstPageSection.assignId( object );
        }
        tableFactory.setPage( 0, firstPage.getPageTree() );
    }

    /**
     * Writes, in order, the header, the linearization dictionary with the first-page section, the
     * shared objects, an empty hint slot, the first page, each further page as its own chunk, the
     * unused and trailing objects, and the main section; returns the offset where the first page
     * ends.
     */
    private int writeBody( BodyWriter out ) {
        writeContext.writeFileHeader( out.getBuffer() );

        // The header becomes its own chunk, so the next chunk holding the dictionary and the
        // first-page section can be rewritten alone.
        out.flush();

        out.addComment( "====== Part 2 ======" );
        // Written here with placeholder values only to reserve its bytes; writeHeader writes it
        // again with the real values.
        out.writeObject( trailer );

        out.addComment( "====== Part 3 ======" );
        out.writeSection( firstPageSection, true );

        firstStream = out.beginPage();

        out.addComment( "====== Part 4 ======" );
        for( IndirectStreamObject object : sharedObjects ) {
            out.writeObject( object );
        }

        out.addComment( "====== Part 5 ======" );

        // A flush followed by beginPage leaves an empty chunk, the slot into which writeXref puts
        // the hint stream.
        out.flush();
        xrefStream = out.beginPage();
        out.writeObjectUnsized( xref );

        out.addComment( "====== Part 6 ======" );

        LinearPage page = pages.get( 0 );
        out.writeObject( page.getPageTree() );
        for( IndirectStreamObject object : page.getPrivateObjects() ) {
            out.writeObject( object );
        }
        for( IndirectStreamObject object : page.getSharedObjects() ) {
            out.writeObject( object );
        }
        // Counts the objects written for the first page: its page tree plus its private and shared
        // objects.
        page.setOffset( 1 + page.getPrivateObjects().size() + page.getSharedObjects().size() );
        int firstPageEnd = out.getOffset();
        // Byte length from the page tree object to the end of the first page.
        page.setLength( firstPageEnd - linearizer.getOffset( page.getPageTree() ) );

        out.flush();

        out.addComment( "====== Part 7 ======" );
        for( int i = 1; i < pages.size(); i++ ) {
            out.addComment( "=== Page " + i );
            page = pages.get( i );
            out.writeObject( page.getPageTree() );
            for( IndirectStreamObject object : page.getPrivateObjects() ) {
                out.writeObject( object );
            }
            page.setLength( out.getOffset() - linearizer.getOffset( page.getPageTree() ) );
            page.setOffset( 1 + page.getPrivateObjects().size() );

            out.flush();
        }

        out.addComment( "====== Part 8 ======" );
        for( IndirectStreamObject object : unusedObjects ) {
            out.writeObject( object );
        }

        out.addComment( "====== Part 9 ======" );
        for( IndirectStreamObject object : trailingObjects ) {
            out.writeObject( object );
        }

        out.flush();

        out.addComment( "====== Part 11 ======" );
        // Set before writing so that the body pass and the rewrite in writeHeader produce the same
        // bytes for this section.
        mainSection.setStartXref( firstPageSection.getOffset() );
        out.writeSection( mainSection, true );

        // Flushes the main section so that it forms the last chunk and can be rewritten.
        lastStream = out.beginPage();
        return firstPageEnd;
    }

    /**
     * Builds the hint stream from the recorded offsets, writes it into the empty slot and reports
     * its length to the offset table with moveObject.
     */
    private int writeXref() {
        xref.build( pages, linearizer, unusedObjects );
        int len = xrefStream.writeObject( xref );
        linearizer.moveObject( xref, len );
        xrefStream.overwritePage();
        return len;
    }

    /**
     * Fills the linearization dictionary with final values, then rewrites its chunk and the
     * main-section chunk; commitPage throws if either now differs in byte length from the
     * placeholder pass.
     */
    private void writeHeader( int endOffset, int xrefLength, int fileLength ) {
        trailer.setLength( fileLength );
        trailer.setPageCount( pages.size() );
        trailer.setHintOffset( linearizer.getOffsetById( xref.getObjectId() ) );
        trailer.setHintLength( xrefLength );
        trailer.setFirstPageObject( pages.get( 0 ).getPageTree().getObjectId() );
        trailer.setTrailerOffset( mainSection.getTrailerOffset() );
        trailer.setEndOffset( endOffset );

        firstStream.addComment( "====== Part 2 ======" );
        firstStream.writeObject( trailer );

        firstStream.addComment( "====== Part 3 ======" );
        firstStream.writeSection( firstPageSection );
        firstStream.commitPage();

        lastStream.addComment( "====== Part 11 ======" );
        mainSection.setStartXref( firstPageSection.getOffset() );
        lastStream.writeSection( mainSection );
        lastStream.commitPage();
    }
}
