/*
 * Collects written bytes in one 64 KiB buffer and hands them to the DocumentOutput as separate
 * page arrays. A full buffer is sent as one page before more bytes go in, and flush or close sends
 * whatever is buffered as a shorter page. All public methods are synchronized, so buffer and count
 * change under one lock.
 */
package com.inet.report.renderer.opendocument;

import com.inet.report.output.DocumentOutput;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream for writing pages to a document output. 
 */
public class DocumentPageStream extends OutputStream
{

    private final DocumentOutput output;
    private final byte[] buffer;
    private int count;
    
    /**
     * Constructor.
     * 
     * @param output the output to write to
     */
    public DocumentPageStream( final DocumentOutput output )
    {
        this.output = output;
        this.buffer = new byte[65536];
    }
    
    /** 
     * @see OutputStream#write(int)
     */
    @Override
    public synchronized void write( final int oneByte )
    {
        if( count >= 65536 )
        {
            writePage( 65536 );
        }
        buffer[count++] = (byte)oneByte;
    }

    /**
     * @see OutputStream#write(byte[], int, int)
     */
    @Override
    public synchronized void write( final byte[] data, int off, int len )
    {
        if( off < 0 || off > data.length || len < 0 || off + len > data.length )
        {
            throw new IndexOutOfBoundsException();
        }
        if( len == 0 ) 
        {
            return;
        }
        // Fills the buffer to the brim, sends it as a page and repeats; for example, 70000 bytes
        // written into an empty stream give one 65536-byte page and leave 4464 bytes buffered.
        while( count + len > 65536 )
        {
            int cnt = 65536 - count;
            System.arraycopy( data, off, buffer, count, cnt );
            writePage( 65536 );
            count = 0;
            len -= cnt;
            off += cnt;
        }
        System.arraycopy( data, off, buffer, count, len );
        this.count += len;
    }
    
    /**
     * @see OutputStream#flush()
     */
    @Override
    public synchronized void flush() throws IOException
    {
        writePage( count );
    }

    /**
     * @see OutputStream#close()
     */
    @Override
    public synchronized void close() throws IOException
    {
        flush();
    }

    /**
     * Add buffer to output
     * @param length the length of data to write
     */
    private void writePage( int length )
    {
        // Copies only the first length bytes, so the page never shares the reused buffer, then
        // resets count for the next page.
        byte[] newPage = new byte[length];
        System.arraycopy( buffer, 0, newPage, 0, length );
        output.addPage( newPage );
        count = 0;
    }

}
