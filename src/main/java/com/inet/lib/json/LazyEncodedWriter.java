/*
 * Forwards every Writer call to an inner writer made on first use. It is a UTF8StreamWriter when
 * the reader reports old decoding at that moment, and an EncodedWriter otherwise, both on the same
 * output stream. After the first call the choice is fixed.
 */
package com.inet.lib.json;

import com.inet.annotations.InternalApi;
import com.inet.lib.io.UTF8StreamWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Simple writer that encodes strings but postpones the decision of the encoding to the moment the first content will be written.
 */
@InternalApi
public class LazyEncodedWriter extends Writer {

    private Writer          writer;

    private OutputStream    out;

    private EncodedReader   reader;

    /**
     * Create instance
     * 
     * @param reader reader used for content
     * @param out the outstream 
     */
    public LazyEncodedWriter( EncodedReader reader, OutputStream out ) {
        this.reader = reader;
        this.out = out;
    }

    /**
     * Every method goes through here, including flush and close, so even closing an unused
     * instance first creates the inner writer. The reader is asked only once.
     */
    private Writer getOut() {
        if( writer == null ) {
            writer = reader.isOldDecoding() ? new UTF8StreamWriter( out ) : new EncodedWriter( out );
        }
        return writer;
    }

    @Override
    public void write( int c ) throws IOException {
        getOut().write( c );
    }

    @Override
    public void write( char[] cbuf ) throws IOException {
        getOut().write( cbuf );
    }

    @Override
    public void write( char[] cbuf, int off, int len ) throws IOException {
        getOut().write( cbuf, off, len );
    }

    @Override
    public void write( String str ) throws IOException {
        getOut().write( str );
    }

    @Override
    public void write( String str, int off, int len ) throws IOException {
        getOut().write( str, off, len );
    }

    @Override
    public Writer append( CharSequence csq ) throws IOException {
        return getOut().append( csq );
    }

    @Override
    public Writer append( CharSequence csq, int start, int end ) throws IOException {
        return getOut().append( csq, start, end );
    }

    @Override
    public Writer append( char c ) throws IOException {
        return getOut().append( c );
    }

    @Override
    public void flush() throws IOException {
        getOut().flush();
    }

    @Override
    public void close() throws IOException {
        getOut().close();
    }
}
