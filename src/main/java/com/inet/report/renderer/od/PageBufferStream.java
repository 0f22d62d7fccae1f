package com.inet.report.renderer.od;

import com.inet.report.list.PagesList;

import java.io.IOException;
import java.io.OutputStream;

public class PageBufferStream extends OutputStream
{

    private final PagesList pages;
    private final byte[] buf;
    private int count;

    public PageBufferStream( PagesList pages )
    {
        this.pages = pages;
        // The buffer is 64 KiB. Every full page handed to pages is exactly this size; only flush
        // may add a shorter one.
        buf = new byte[1 << 16];
    }

    /**
     * Writes the specified byte to the buffer. A full buffer is added as a page first.
     *
     * @param   b   the byte to be written.
     */
    @Override
    public synchronized void write( int b )
    {
        if( count >= buf.length )
        {
            // A full buffer is emitted before the new byte is stored, so a page is never created
            // empty from here.
            flushBuffer( 1 << 16 );
        }
        buf[count++] = (byte)b;
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array
     * starting at offset <code>off</code> to the buffer. Each full buffer is added as a page.
     *
     * @param   b     the data.
     * @param   off   the start offset in the data.
     * @param   len   the number of bytes to write.
     */
    @Override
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
        // Fills the rest of the buffer and emits it for as long as the data does not fit, so a
        // write of any length is split into 64 KiB pages.
        while( count + len > buf.length )
        {
            int start = buf.length - count; // how many bytes fill?
            System.arraycopy( b, off, buf, count, start );
            flushBuffer( 1 << 16 );
            count = 0;
            len -= start;
            off += start;
        }
        System.arraycopy( b, off, buf, count, len );
        count += len;
    }

    /**
     * Adds the buffered bytes as a page to the pages list.
     *
     * @exception  IOException  if an I/O error occurs.
     */
    @Override
    public synchronized void flush() throws IOException
    {
        // Adds a page even when nothing is buffered, so flushing twice in a row adds an empty
        // page.
        flushBuffer( count );
    }

    /**
     * Flushes the buffered bytes.
     *
     * @exception  IOException  if an I/O error occurs.
     */
    @Override
    public synchronized void close() throws IOException
    {
        flush();
    }

    /**
     * Flush the internal buffer
     */
    private void flushBuffer( int buflen )
    {
        byte[] page = new byte[buflen];
        System.arraycopy( buf, 0, page, 0, buflen );
        pages.addPage( page );
        count = 0;
    }
}
