/*
 * Builds the hint stream of a linearized PDF. init turns the pages, object offsets and shared
 * objects into a page offset table followed by a shared object table, packed as bits into one byte
 * array that becomes the stream data. The dictionary gains /S, the byte position inside that data
 * where the second table starts. init must run before the stream is written.
 */
package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.model.PDFAbstractStream;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.renderer.pdf.writers.BitWriter;
import com.inet.report.util.MemoryStream;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * 7.9.6 7.9.7 Annex F
 * 
 * <ul>
 * <li>Page offset hint aggregate dictionary</li>
 * <li>Page offset hint entries</li>
 * <li>Shared objects aggregate dictionary</li>
 * <li>Shared objects entries</li>
 * </ul>
 */
public class PDFHintTables extends PDFAbstractStream
{
    private byte[] data;

    private int sharedObjectHintOffset;

    /**
     * The constructor
     * 
     * @param context the owning context
     */
    public PDFHintTables( PDFContext context )
    {
        super( context, PDFObject.Type.INDIRECT );
    }

    /**
     * @param linearPages
     * @param offsetMap
     * @param sharedObjects
     */
    public void init( List<LinearPage> linearPages, ObjectOffsetMap offsetMap, Collection<PDFObject> sharedObjects )
    {
        // Built first because each page's shared indices are looked up in it; linearPages.get(0)
        // is taken as the first page, and an empty list throws IndexOutOfBoundsException here.
        SharedObjectHintTable sharedObjectHintTable = new SharedObjectHintTable( offsetMap, linearPages.get( 0 ), sharedObjects );

        // Must finish before the page table is built, since its constructor reads every page's
        // shared indices to size its fields.
        for( LinearPage lp : linearPages )
        {
            lp.computeSharedIndices( sharedObjectHintTable );
        }

        // The byte offset of the first page's page object comes from offsetMap, which throws
        // IllegalArgumentException if that object was never recorded.
        PageOffsetHintTable pageOffsetHintTable = new PageOffsetHintTable( linearPages, offsetMap.getOffset( linearPages.get( 0 ).getPdfPage() ) );

        MemoryStream os = new MemoryStream();
        BitWriter bitWriter = new BitWriter( os );
        try
        {
            pageOffsetHintTable.write( bitWriter );
            // Flushing pushes pending bits into os, so the size read next is the byte position
            // where the shared object table begins.
            bitWriter.flush();

            sharedObjectHintOffset = os.size();
            sharedObjectHintTable.write( bitWriter );
            bitWriter.flush();
        }
        catch( IOException e )
        {
            // The IOException is rethrown unchecked, so callers of init see a RuntimeException.
            throw new RuntimeException( e );
        }

        this.data = os.toByteArray();
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PDFAbstractStream#writeDictionary(com.inet.report.util.MemoryStream)
     */
    @Override
    protected void writeDictionary( MemoryStream os )
    {
        super.writeDictionary( os );
        // Added after the inherited entries; the value stays 0 if init has not run.
        os.writeASCII( "/S " + sharedObjectHintOffset + "\n" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte[] getData()
    {
        // Null until init has run.
        return data;
    }

}
