package com.inet.viewer.archive;

import com.inet.viewer.RenderData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * PageSection contain all pages of a report.
 * 
 */
public final class PageSection extends ArchiveSection
{

    /**
     * name of the section.
     */
    public final static String PAGE_SECTION_NAME = "pages";

    /**
     * The report pages.
     */
    private ArrayList pages;


    /**
     * Creates a new empty PageSection
     */
    public PageSection()
    {
        // pages stays unset until readFrom fills it.
        super( PAGE_SECTION_NAME );
    }


    /**
     * Creates the PageSection from the passed RenderData
     * 
     * @param rd RenderData to cache
     */
    public PageSection( RenderData rd )
    {
        super( PAGE_SECTION_NAME );

        // store all pages
        pages = new ArrayList();
        // Every page is fetched from the RenderData at construction, one call per page starting at
        // 1.
        int pc = rd.getPageCount();
        for( int i = 1; i <= pc; i++ )
        {
            pages.add( rd.getPageData( i ) );
        }
    }


    /**
     * Returns the number of cached pages
     * 
     * @return number of pages
     */
    public int getPageCount()
    {
        return pages.size();
    }


    /**
     * Returns the data of the requested page.
     * 
     * @param pageNum page index
     * @return data of page
     */
    public byte[] getPageData( int pageNum )
    {
        // Page numbers start at 1, so page 1 is index 0. Range checks are done by the caller.
        return (byte[])pages.get( pageNum - 1 );
    }


    /**
     * Writes this class to the passed stream.
     * 
     * @param stream OutputStream to write to
     * @throws IOException if the IOException occurs while writing to the stream
     * @see ArchiveSection#writeTo(DataOutputStream)
     */
    public void writeTo( DataOutputStream stream ) throws IOException
    {
        // This uses the same layout as FontSection: a count, then a length and the bytes for each
        // page.
        stream.writeInt( pages.size() );
        for( int i = 0; i < pages.size(); i++ )
        {
            byte[] data = (byte[])pages.get( i );
            stream.writeInt( data.length );
            stream.write( data );
        }
        stream.flush();
    }


    /**
     * Reads all pages from the passed Stream
     * 
     * @param stream DataInputStream to read from
     * @throws IOException if an I/O error occurs (stream).
     * @see ArchiveSection#readFrom(DataInputStream)
     */
    public void readFrom( DataInputStream stream ) throws IOException
    {
        pages = new ArrayList();
        pages.clear();
        int size = stream.readInt();
        for( int i = 0; i < size; i++ )
        {
            int len = stream.readInt();
            // Negative lengths are rejected because copy treats -1 as "copy all" and would read
            // the following pages into this one.
            if( len < 0 )
            {
                throw new IOException( "Invalid page data length: " + len );
            }
            ByteArrayOutputStream fontData = new ByteArrayOutputStream();
            new StreamCopier( stream, fontData ).copy( len );
            byte[] data = fontData.toByteArray();
            pages.add( data );
        }
    }

}
