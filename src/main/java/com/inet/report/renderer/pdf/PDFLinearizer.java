package com.inet.report.renderer.pdf;

import com.inet.report.list.PagesList;
import com.inet.report.renderer.pdf.model.Constants;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFEncryption;
import com.inet.report.renderer.pdf.model.PDFInfo;
import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.renderer.pdf.model.PDFPage;
import com.inet.report.renderer.pdf.model.PDFPages;
import com.inet.report.renderer.pdf.model.linear.LinearPage;
import com.inet.report.renderer.pdf.model.linear.ObjectOffsetMap;
import com.inet.report.renderer.pdf.model.linear.PDFHintTables;
import com.inet.report.renderer.pdf.model.linear.PDFLinearizationDict;
import com.inet.report.renderer.pdf.model.linear.XRefTableLinear;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The implementation of the Linerarized PDF standard.
 * 
 * <pre>
 * Structure                                         
 *                                                                       Generation, writing
 * Part 1.  Header                                   (a)
 * Part 2.  Linearization parm. dict.                (b)
 * Part 3.  First page xref table and trailer        (c)                  Part 11
 * Part 4.  Document catalog                         (d)
 *           Document info                           (e)
 *           Doc.-level pages                        (f)
 *           Doc.-level thumbnail images             (g)
 *           Outline dictionary
 *           Article beads
 * 
 * Part 5.  Hint table                               (h)                  Part 8
 * Part 6.  1st page objects & content               (i)
 * 
 * Part 7.  Objects for 2nd through nth pages        (j)   for each page: Part 10
 *                                                                           Part 9
 * Part 8.  All shared objects                       (k)
 * 
 * Part 9.  Remaining objects                        (l)
 *                                                                       Add Part 11 Xref table index 
 *                                                                       save each part as own stream 
 * Part 10.  Other per-page sections                                     Do NOT create Xref table for this part          
 * 
 * Part 11.  Main xref table and trailer                                 Create Xref table at this point
 *                                                                       for every object
 *                                                                       save each part as own stream 
 * </pre>
 * 
 */
public class PDFLinearizer {

    /**
     * Write the part comments in the PDF, just for debug.
     */
    private static final boolean WRITE_COMMENTS = false;
    /**
     * Index 0 is always treated as the first page; endDocument needs at least one page.
     */
    private List<LinearPage> pageList = new LinkedList<>();
    private PDFContext context;

    private PDFDocument doc;
    /** (b) linearization parameter dictionary */
    private PDFLinearizationDict linearDict;
    /** (h) */
    private PDFHintTables hintTables;

    private List<PDFObject> remainingObjectList;
    private List<PDFObject> docLevelObjectList;
    /** all shared objects except the first page */
    private List<PDFObject> sharedObjectsExceptFirstPageList;
    private ObjectOffsetMap objectOffsetMap;
    /** main xref table (part 11) for the pages 2..n, shared objects and remaining objects */
    private XRefTableLinear xRefTable2;
    /** (c) first page xref table */
    private XRefTableLinear xRefTable1;
    /** helper to write and update file parts 2 and 3 */
    private ObjectRewriter rewrite2And3;
    /** helper to write and update file part 5 */
    private ObjectRewriter rewrite5;
    /** helper to write and update file part 11 */
    private ObjectRewriter rewrite11;
    private PDFEncryption encryptObj;
    private PDFInfo infoObj;


    /**
     * Create a new linearizer.
     * 
     * @param context the PDF context
     */
    public PDFLinearizer( PDFContext context ) {
        this.context = context;
    }

    /**
     * Add a page. The method must be called for all pages to store the page informations.
     * 
     * @param page
     */
    public void startPage( PDFPage page ) {
        // Pages are kept in the order added, which becomes the page order of the linearized file.
        pageList.add( new LinearPage(page) );
    }

    /**
     * This method must be called after all pages have been added via {@link #startPage(PDFPage)}. All PDF objects from each page will
     * be sorted to the private and shared objects and calculate associations between these objects.
     * 
     * @return the length of the linearized PDF document
     */
    public int endDocument( PDFDocument doc, PagesList document ) {
        this.doc = doc;
        this.linearDict = new PDFLinearizationDict(context);
        this.hintTables = new PDFHintTables(context);
        objectOffsetMap = new ObjectOffsetMap();
        // The order matters: renumber needs the object lists from analyze, and write needs the
        // final IDs before offsets are recorded.
        analyze();
        renumber();
        ObjectWriter objWriter = new ObjectWriter(document, objectOffsetMap);
        // The hint table is first written only as a zero-length placeholder, so all recorded
        // offsets after it are low by its length until it is filled in.
        int firstPageEndOffset = write( objWriter );
        int primaryHintLength = generateHintTables();
        int fileLength = objWriter.getOffset() + primaryHintLength;
        // the hint table is inserted before the first page, so the end of the first page moves by its length
        rewriteParts( firstPageEndOffset + primaryHintLength, primaryHintLength, fileLength );

        return fileLength;
    }

    /**
     * <pre>
     * Analyze existing objects. This sorts the objects into lists for each page (private and shared objects)
     * and several lists (document-level objects and remaining objects)
     * </pre>
     */
    private void analyze() {
        docLevelObjectList = new ArrayList<>();
        remainingObjectList = new LinkedList<>();
        addIfNotNull( docLevelObjectList, doc.getCatalog() );
        addIfNotNull( docLevelObjectList, doc.getAcroForm() );
        if( context.getEncrypter() != null ) {
            encryptObj = context.getObjectFactory().createEncryption( context.getEncrypter() );
            docLevelObjectList.add(encryptObj);
        }

        Set<PDFObject> containedIn = new HashSet<>();
        Set<PDFObject> sharedObj = new HashSet<>();

        // Objects already written outside the pages are seeded here so that a page referring to
        // them counts them as shared rather than private.
        containedIn.add( linearDict );
        containedIn.add( hintTables );
        containedIn.addAll( docLevelObjectList );

        for( LinearPage curPage : pageList ) {
            curPage.findContainingObjects();
            if( curPage.isFirstPage() ) {
                // the outline objects are associated with the first page
                PDFObject.findContainingObjects( curPage.getAllObjects(), doc.getCatalog().getOutlineObject() );
            }

            // The page object itself is marked before its children so another page cannot claim
            // it.
            containedIn.add( curPage.getPdfPage() );

            for( PDFObject curObj : curPage.getAllObjects() ) {
                // An object met a second time, on another page or in the document-level set,
                // becomes shared.
                if( containedIn.contains( curObj ) ) {
                    sharedObj.add( curObj );
                } else {
                    containedIn.add( curObj );
                }
            }
        }

        for( LinearPage curPage : pageList ) {
            curPage.computeSharedAndPrivateObjects( sharedObj );
        }

        // add now the found objects to the pages and to the private/shared/remaining sets
        infoObj = context.getObjectFactory().createInfo( doc.getMetaData() );
        remainingObjectList.add( infoObj );
        for( PDFObject curObj : context.getObjectFactory().getIndirectPageObjects() ) {
            if( !containedIn.contains( curObj ) ) {
                remainingObjectList.add( curObj );
            }
        }
        for( PDFObject curObj : context.getObjectFactory().getIndirectFootObjects() ) {
            if( !containedIn.contains( curObj ) ) {
                remainingObjectList.add( curObj );
            }
        }

        // Shared objects used by the first page are written with it in part 6; only the rest go to
        // part 8.
        Set<PDFObject> firstPageshared = pageList.get( 0 ).getAllObjects();
        sharedObjectsExceptFirstPageList = new ArrayList<>();
        // collect the shared objects that are not used by the first page
        for( PDFObject curObj : sharedObj ) {
            if( !firstPageshared.contains( curObj ) ) {
                sharedObjectsExceptFirstPageList.add( curObj );
            }
        }
    }

    /**
     * Add a {@link PDFObject} to a {@link List list of PDFObjects} if and only if the object is not {@code null}. The object is
     * added with {@link List#add(Object) list.add(Object)}. This is a shortcut to some lines for if null-add-save cases.
     *
     * @param list of PDFObjects to which the <code>pdfObject</code> must be added to
     * @param pdfObject to add to <code>list</code>. If the pdfObject is null then the operation is skipped.
     */
    private static <T> void addIfNotNull( List<T> list, T pdfObject ) {
        if( pdfObject != null ) {
            list.add( pdfObject );
        }
    }

    /**
     * <pre>
     * Renumber the object IDs. The main XRef table gets the objects of the pages 2..n, the shared
     * and the remaining objects; the first XRef table gets the document objects and the objects of the first page.
     * </pre>
     */
    private void renumber() {
        PDFPages pages = doc.getPages();

        // XRefTable 2: objects of the pages 2..n, then the shared objects, then the remaining objects.
        xRefTable2 = new XRefTableLinear(objectOffsetMap);
        // Starts at 1: page 0 is numbered in the first-page table below.
        for( int pageNo = 1; pageNo < pageList.size(); pageNo++ ) {
            LinearPage curPage = pageList.get( pageNo );
            xRefTable2.add( curPage.getPdfPage() );
            for( PDFObject privateObj : pageList.get( pageNo ).getPrivateObjects() ) {
                xRefTable2.add( privateObj );
            }
            pages.setPageID( pageNo, curPage.getPdfPage() );
        }
        for( PDFObject sharedObj : sharedObjectsExceptFirstPageList ) {
            xRefTable2.add( sharedObj );
        }

        for( PDFObject remainingObjecet : remainingObjectList ) {
            xRefTable2.add( remainingObjecet );
        }

        // Renumber document objects first, then the objects for the first page
        xRefTable1 = new XRefTableLinear(xRefTable2);
        xRefTable1.setRootObj( doc.getCatalog() );
        xRefTable1.setInfoObj( infoObj );
        xRefTable1.setEncryptObj( encryptObj );
        xRefTable1.setDocID( doc.getDocID() );
        xRefTable1.add( linearDict );
        for( PDFObject docObj : docLevelObjectList ) {
            xRefTable1.add( docObj );
        }
        xRefTable1.add( hintTables );
        LinearPage firstPage = pageList.get( 0 );
        xRefTable1.add( firstPage.getPdfPage() );
        // getAllObjects includes the shared objects of the first page, matching what part 6
        // writes.
        for( PDFObject privateObj : firstPage.getAllObjects() ) {
            xRefTable1.add( privateObj );
        }
        pages.setPageID( 0, firstPage.getPdfPage() );
    }

    /**
     * Write the document parts in linearized order.
     * 
     * @param objWriter
     * @return the offset of the first page end.
     */
    private int write( ObjectWriter objWriter ) {

        // ===== Part 1 ====== just the document header
        // all offsets are calculated based on the whole file, so write this first
        doc.writeBeforeContent( objWriter.getStream() );
        // Each flush stores the current bytes as a separate chunk in the pages list; rewriters
        // address these chunks by index.
        objWriter.flush();

        // ===== Part 2 ======
        objWriter.writeComment( "====== Part 2 ======" );
        objWriter.write( linearDict );

        // ===== Part 3 ======
        objWriter.writeComment( "====== Part 3 ======" );
        objWriter.write( xRefTable1, true );
        // Parts 2 and 3 are their own chunk so they can be replaced once the file length and hint
        // offset are known; the replacement must have exactly the same byte length.
        rewrite2And3 = objWriter.flushForRewrite();

        // ===== Part 4 ======
        objWriter.writeComment( "====== Part 4 ======" );
        for( PDFObject obj : docLevelObjectList ) {
            objWriter.write( obj );
        }

        // ====== Part 5 ======
        objWriter.writeComment( "====== Part 5 ======" );
        objWriter.flush();
        // Flushing twice leaves the chunk for part 5 empty; updateUnchecked later fills it with
        // the hint table, which may have any length.
        rewrite5 = objWriter.flushForRewrite();
        objWriter.writePlaceholder( hintTables );

        // ====== Part 6 ======
        objWriter.writeComment( "====== Part 6 ======" );
        LinearPage firstPage = pageList.get( 0 );
        // first write the page of page 0
        objWriter.write( firstPage.getPdfPage() );
        // then write all objects for this page
        for( PDFObject obj : firstPage.getPrivateObjects() ) {
            objWriter.write( obj );
        }
        for( PDFObject obj : firstPage.getSharedObjects() ) {
            objWriter.write( obj );
        }
        // The count is the page object plus its private and shared objects.
        firstPage.setObjectCount( 1 + firstPage.getPrivateObjects().size() + firstPage.getSharedObjects().size() );

        // save page size
        int firstPageEndOffset = objWriter.getOffset();
        // Page length runs from the page object's offset to the current end, so it includes every
        // object written after it.
        firstPage.setLength( firstPageEndOffset - objectOffsetMap.getOffset( firstPage.getPdfPage() ) );
        objWriter.flush();

        // ===== Part 7 ======
        objWriter.writeComment( "====== Part 7 ======" );
        for( int pageNo = 1; pageNo < pageList.size(); pageNo++ ) {
            objWriter.writeComment( "=== Page " + pageNo );
            LinearPage curPage = pageList.get( pageNo );
            objWriter.write( curPage.getPdfPage() );
            for( PDFObject obj : curPage.getPrivateObjects() ) {
                objWriter.write( obj );
            }
            // save each page separately
            curPage.setLength( objWriter.getOffset() - objectOffsetMap.getOffset( curPage.getPdfPage() ) );
            curPage.setObjectCount( 1 + curPage.getPrivateObjects().size() );
            objWriter.flush();
        }

        // ===== Part 8 ======
        objWriter.writeComment( "====== Part 8 ======" );
        for( PDFObject obj : sharedObjectsExceptFirstPageList ) {
            objWriter.write( obj );
        }

        // ===== Part 9 ======
        objWriter.writeComment( "====== Part 9 ======" );
        for( PDFObject obj : remainingObjectList ) {
            objWriter.write( obj );
        }
        objWriter.flush();

        // ===== Part 11 ======
        objWriter.writeComment( "====== Part 11 ======" );
        // The main table must refer back to the first-page table by position, which is only known
        // after part 3 was written.
        xRefTable2.setStartXRefPosition( xRefTable1.getPosition() );
        objWriter.write( xRefTable2, true );
        rewrite11 = objWriter.flushForRewrite();

        return firstPageEndOffset;
    }

    /**
     * Create the hint tables and write them into part 5.
     *
     * @return the length of the hint tables
     */
    private int generateHintTables() {
        hintTables.init( pageList, objectOffsetMap, sharedObjectsExceptFirstPageList );

        int sizeHintTable = rewrite5.write( hintTables );
        // Records the real size of the hint table, which until now was a zero-length placeholder.
        objectOffsetMap.updateLength( hintTables, sizeHintTable );
        rewrite5.updateUnchecked();

        return sizeHintTable;
    }

    /**
     * Fill the linearization dictionary and rewrite parts 2, 3 and 11 with the final values.
     */
    private void rewriteParts( int firstPageEndOffset, int primaryHintLength, int fileLength ) {
        linearDict.setFileLength( fileLength );
        linearDict.setPageCount( pageList.size() );
        linearDict.setPrimaryHintOffset( objectOffsetMap.getOffset( hintTables.getObjectIDInt() ) );
        linearDict.setPrimaryHintLength( primaryHintLength );
        linearDict.setFirstPageObjectId( pageList.get( 0 ).getPdfPage().getObjectIDInt() );
        linearDict.setFirstEntryMainXRefOffset( xRefTable2.getFirstEntryPosition() );
        linearDict.setFirstPageEndOffset( firstPageEndOffset );

        // ===== Part 2 ======
        rewrite2And3.writeComment( "====== Part 2 ======" );
        rewrite2And3.write( linearDict );
        // ===== Part 3 ======
        rewrite2And3.writeComment( "====== Part 3 ======" );
        rewrite2And3.write( xRefTable1 );
        rewrite2And3.update();

        // ===== Part 11 ======
        rewrite11.writeComment( "====== Part 11 ======" );
        // Repeated because the rewritten part 11 must yield the same bytes as the first write, as
        // update checks.
        xRefTable2.setStartXRefPosition( xRefTable1.getPosition() );
        rewrite11.write( xRefTable2 );
        rewrite11.update();

    }

    /**
     * Helper class with a stream, and write all objects into this stream.
     */
    private static class ObjectWriter {
        private PagesList pagesList;
        private MemoryStream stream = new MemoryStream();
        private int streamOffset;
        private ObjectOffsetMap objectOffsetMap;

        public ObjectWriter( PagesList pagesList, ObjectOffsetMap objectOffsetMap ) {
            this.pagesList = pagesList;
            this.objectOffsetMap = objectOffsetMap;
        }

        /**
         * write all objects to the actual stream and write this as new page.
         */
        public void flush() {
            byte[] data = stream.toByteArray();
            // streamOffset is the total length of all flushed chunks, so getOffset gives a
            // file-wide position.
            streamOffset += data.length;
            pagesList.addPage( data );
            stream = new MemoryStream();
        }

        /**
         * Write all current written pages. This return a helper to specific rewrite the current, ended and additional outputStream.
         * 
         * @return the helper to rewrite the current - ended - stream.
         * 
         */
        public ObjectRewriter flushForRewrite() {
            flush();
            // getPageCount after the flush is used as the index of the chunk just written.
            return new ObjectRewriter(pagesList, pagesList.getPageCount());
        }

        public MemoryStream getStream() {
            return stream;
        }

        public int getOffset() {
            return streamOffset + stream.getLength();
        }

        public int write( @Nullable PDFObject obj ) {
            if( obj == null ) {
                return 0;
            }

            int objStart = getOffset();

            // for the ref later
            obj.setOutputDataChunkOffset( pagesList.getPageCount() + 1, streamOffset );
            obj.writeIndirect( stream );

            int objLen = getOffset() - objStart;
            objectOffsetMap.put( obj, objStart, objLen, pagesList.getPageCount() + 1, streamOffset );
            return objLen;
        }

        public void writePlaceholder( PDFObject obj ) {
            objectOffsetMap.put( obj, getOffset(), 0, pagesList.getPageCount() + 1, streamOffset );
        }

        public void writeComment( String comment ) {
            if( WRITE_COMMENTS ) {
                String commentStr = "\n%" + comment + "\n";
                stream.write( commentStr.getBytes( Constants.OUT_ISO8859_CHARSET ) );
            }
        }

        public void write( XRefTableLinear xRefTable, boolean hasOnlyOneSectionEntry ) {
            xRefTable.setPosition( getOffset() );
            xRefTable.write( stream, hasOnlyOneSectionEntry );
            objectOffsetMap.add( xRefTable );
        }
    }

    /**
     * Helper class to rewrite a page in a {@link PagesList}.
     */
    private static class ObjectRewriter {

        private MemoryStream memStream = new MemoryStream();
        private PagesList pagesList;
        private int page;

        /**
         * Create a write helper for a page.
         * 
         * @param pageList the output writer
         * @param page the page number that will be rewritten
         */
        private ObjectRewriter( PagesList pageList, int page )
       {
            this.pagesList = pageList; this.page = page;
        }

        /**
         * @param obj
         * @return the number of written bytes
         */
        private int write( @Nullable PDFObject obj ) {
            if( obj == null ) {
                return 0;
            }

            int memStreamOldSize = memStream.size();
            obj.writeIndirect( memStream );

            return memStream.size() - memStreamOldSize;
        }

        /**
         * @param comment
         */
        private void writeComment( String comment ) {
            if( WRITE_COMMENTS ) {
                String commentStr = "\n%" + comment + "\n";
                memStream.write( commentStr.getBytes( Constants.OUT_ISO8859_CHARSET ) );
            }
        }

        /**
         * @param xRefTable
         */
        private void write( XRefTableLinear xRefTable ) {
            xRefTable.write( memStream, false );
        }

        /**
         * Replace the page data with the new data. The length must not change.
         */
        private void update() {
            byte[] newData = memStream.toByteArray();
            byte[] oldData = pagesList.getPageData( page );
            // Every offset after this chunk is already fixed, so a length change would move all
            // later objects; it fails instead of writing.
            if( oldData.length != newData.length ) {
                throw new IllegalStateException( "Length changed during update " + oldData.length + " != " + newData.length + "\n" +
                        new String( pagesList.getPageData( page ) ) + "\n***** vs. *****\n" + new String( newData ) );
            }
            pagesList.setPageData( newData, page );
        }

        /**
         * This will write (replace) new data without checking if the new data have the same length.
         */
        private void updateUnchecked() {
            byte[] newData = memStream.toByteArray();
            pagesList.setPageData( newData, page );
        }
    }
}
