package com.inet.persistence.crypto;

import com.inet.annotations.InternalApi;
import com.inet.persistence.RandomAccessRead;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper for {@link RandomAccessRead}
 */
@InternalApi
public class RandomAccessReadInputStream extends InputStream {

    private RandomAccessRead source;

    /**
     * Tracks the position itself, because RandomAccessRead has no method that reports the current
     * position.
     */
    private int              position    = 0;

    private boolean          resetOnClose= false;

    private int              markPosition= -1;

    /**
     * Wrap a {@link RandomAccessRead} instance.
     * @param source the wrapped source
     */
    public RandomAccessReadInputStream( RandomAccessRead source ) {
        this.source = source;
    }

    /**
     * Wrap a {@link RandomAccessRead} instance.
     * @param source the wrapped source
     * @param resetOnClose if true then the method {@link #close()} results in a seek(0) instead of calling the close method.
     */
    public RandomAccessReadInputStream( RandomAccessRead source, boolean resetOnClose ) {
        this.source = source;
        this.resetOnClose = resetOnClose;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read( byte[] b, int off, int len ) throws IOException {
        int read = source.read( b, off, len );
        // A return value of -1 means end of data and must not move the tracked position back.
        position += read > 0 ? read : 0;
        return read;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#read(byte[])
     */
    @Override
    public int read( byte[] b ) throws IOException {
        // This delegates to source.read(byte[]), which in RandomAccessRead calls the abstract
        // read(b, 0, b.length).
        int read = source.read( b );
        position += read > 0 ? read : 0;
        return read;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        int read = source.read();
        position += read >= 0 ? 1 : 0;
        return read;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#mark(int)
     */
    @Override
    public synchronized void mark( int readlimit ) {
        // The read limit is ignored, because seeking back to a mark works at any distance.
        markPosition = position;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#markSupported()
     */
    @Override
    public boolean markSupported() {
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#available()
     */
    @Override
    public int available() throws IOException {
        // The cast applies to length() before the subtraction, so a source longer than
        // Integer.MAX_VALUE gives a wrong result.
        return (int) source.length() - position;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#skip(long)
     */
    @Override
    public long skip( long n ) throws IOException {
        // Never skips beyond the end. A negative result from this formula moves the position
        // backwards.
        n = Math.min( n, source.length() - position );
        source.seek( position + n );
        position += n;
        return n;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#reset()
     */
    @Override
    public synchronized void reset() throws IOException {
        if( markPosition >= 0 ) {
            source.seek( markPosition );
            position = markPosition;
        } else {
            // With no mark set, reset goes back to the start of the source.
            source.seek( 0 );
            position = 0;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#close()
     */
    @Override
    public void close() throws IOException {
        if( resetOnClose ) {
            source.seek( 0 );
        } else {
            source.close();
        }
    }
}
