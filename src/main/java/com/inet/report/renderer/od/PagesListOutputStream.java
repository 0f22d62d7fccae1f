package com.inet.report.renderer.od;

import com.inet.report.list.PagesList;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that stores the written data as pages of a PagesList.
 */
public class PagesListOutputStream extends OutputStream
{
    private static final int BUFFER_SIZE = 65536;

    private final PagesList pages;

    /** buffer to write in **/
    private final byte[] buf;

    /** the number of bytes in the buffer **/
    private int count;

    /** create the stream ... */
    public PagesListOutputStream( PagesList pages )
    {
        this.pages = pages;
        buf = new byte[BUFFER_SIZE];
    }

    /** add one byte to buffer ... */
    public synchronized void write( int b )
    {
        // A full buffer is emitted as one page only when the next byte arrives, so flush sees
        // whatever remains.
        if( count >= BUFFER_SIZE )
        {
            writeBuffer( BUFFER_SIZE );
        }
        buf[count++] = (byte)b;
    }

    /** add byte array to buffer ... */
    public synchronized void write( byte b[], int off, int len )
    {
        if( ( off < 0 ) || ( off > b.length ) || ( len < 0 ) || ( ( off + len ) > b.length ) )
        {
            throw new IndexOutOfBoundsException();
        }
        else if( len == 0 )
        {
            return;
        }
        // Each pass tops the buffer up to exactly BUFFER_SIZE and emits it as a page, so every
        // page except the last is 65536 bytes.
        while( count + len > BUFFER_SIZE )
        {
            int space = BUFFER_SIZE - count;
            System.arraycopy( b, off, buf, count, space );
            writeBuffer( BUFFER_SIZE );
            count = 0;
            len -= space;
            off += space;
        }
        System.arraycopy( b, off, buf, count, len );
        count += len;
    }

    /** flush the stream ... adds the buffered data as a page */
    public synchronized void flush() throws IOException
    {
        // Each flush adds a page even when count is 0, so repeated flushes or a close after a
        // flush add empty pages.
        writeBuffer( count );
    }

    /** close buffer ... */
    public synchronized void close() throws IOException
    {
        flush();
    }

    private void writeBuffer( int bytesToWrite )
    {
        // The page receives its own copy, because buf is reused after count is reset.
        byte[] buffer = new byte[bytesToWrite];
        System.arraycopy( buf, 0, buffer, 0, bytesToWrite );
        pages.addPage( buffer );
        count = 0;
    }

}
