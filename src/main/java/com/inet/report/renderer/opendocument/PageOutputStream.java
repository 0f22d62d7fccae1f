/*
 * Collects bytes in a fixed buffer and hands each completed chunk to the document output as one
 * page, so a long stream is split into 65536-byte pages plus a final shorter one on flush or
 * close. Every write method and flush is synchronized because all of them share the buffer and its
 * fill count.
 */
package com.inet.report.renderer.opendocument;

import com.inet.report.output.DocumentOutput;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A {@link OutputStream} which calls the {@link DocumentOutput#addPage(byte[])} when filled the buffer
 */
public class PageOutputStream extends OutputStream {

    private final DocumentOutput output;

    private final byte[] buffer;

    /**
     * Number of bytes in the buffer not yet handed out as a page; it is reset to zero after every
     * page.
     */
    private int count;

    /**
     * Creates a new instance
     * 
     * @param output the document output
     */
    public PageOutputStream( DocumentOutput output ) {
        this.output = output;
        this.buffer = new byte[65536];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void write( int b ) {
        // A full buffer is only emitted when the next byte arrives, so a stream ending exactly on
        // a boundary is emitted by flush.
        if( count >= buffer.length ) {
            flushPage( buffer.length );
        }
        buffer[count++] = (byte)b;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void write( byte[] b, int off, int len ) {
        if( ( off < 0 ) || ( off > b.length ) || ( len < 0 )
                || ( ( off + len ) > b.length ) ) {
            throw new IndexOutOfBoundsException();
        } else if( len == 0 ) {
            return;
        }

        // For example, with count 65000 and len 2000, 536 bytes fill the page, it is emitted, and
        // the remaining 1464 start the next one.
        while( count + len > buffer.length ) {
            int pageLen = buffer.length - count;

            System.arraycopy( b, off, buffer, count, pageLen );
            flushPage( buffer.length );
            count = 0;
            len -= pageLen;
            off += pageLen;
        }
        System.arraycopy( b, off, buffer, count, len );
        count += len;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void flush() throws IOException {
        flushPage( count );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void close() throws IOException {
        flush();
    }

    private void flushPage( int len ) {
        // The page is copied so the buffer can be refilled without changing bytes already given to
        // the output.
        byte[] pageBuffer = new byte[len];
        System.arraycopy( buffer, 0, pageBuffer, 0, len );
        output.addPage( pageBuffer );
        count = 0;
    }
}
