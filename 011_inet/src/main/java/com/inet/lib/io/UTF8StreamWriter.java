/*
 * Encodes the chars written to it as UTF-8 bytes on the wrapped stream. The array, string and
 * CharSequence writers feed write(int) one char at a time. A high surrogate waits in a field until
 * the next char arrives; if that char is a low surrogate, the pair becomes one four-byte code
 * point. flush and close first write out any high surrogate still waiting.
 */
package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.annotation.Nonnull;

/**
 * Writes UTF8 encoded chars to an OutputStream.
 *
 * optimized for speed with the fastest possible code.
 *
 */
@InternalApi
public class UTF8StreamWriter extends Writer {

    private final OutputStream output;

    /**
     * Pending high surrogate waiting for its low half; 0 means none is pending, which works
     * because surrogates are never 0.
     */
    private int surrogate;

    /**
     * Create a new output stream writer
     * @param output stream to write the encoded data to
     */
    public UTF8StreamWriter( @Nonnull OutputStream output ) {
        super();
        this.output = output;
    }

    /**
     * Uses 1 to 4 bytes depending on the code point range; for example 0xE9 is at least 128 and
     * below 2048, so it becomes 0xC3 0xA9.
     */
    private void writeCharUtf8( int c ) throws IOException {
        if( c < 128 ) {
            output.write( c );
        } else if( c < 2048 ) {
            output.write( 0xC0 | (c >> 6) );
            output.write( 0x80 | (c & 0x3F) );
        } else if( c < 0x10000 ) {
            output.write( 0xE0 | (c >> 12) );
            output.write( 0x80 | (c >> 6 & 0x3F) );
            output.write( 0x80 | (c & 0x3F) );
        } else {
            output.write( 0xF0 | (c >> 18 & 0x07) );
            output.write( 0x80 | (c >> 12 & 0x3F) );
            output.write( 0x80 | (c >> 6 & 0x3F) );
            output.write( 0x80 | (c & 0x3F) );
        }
    }

    @Override
    public void write( int ch ) throws IOException {
        if( surrogate != 0 ) {
            if( Character.isLowSurrogate( (char)ch ) ) {
                // Joins the two halves into one code point; for example 0xD83D followed by 0xDE00
                // gives (0x3D << 10 | 0x200) + 0x10000 = 0x1F600.
                ch = ((surrogate & 0x3FF) << 10 | ch & 0x3FF) + 0x10000;
            } else {
                // data corrupted
                writeCharUtf8( surrogate );
            }
            // Cleared before encoding so the next call starts with nothing pending.
            surrogate = 0;
            writeCharUtf8( ch );
        } else if( Character.isHighSurrogate( (char)ch ) ) {
            surrogate = ch;
        } else {
            // The cast keeps only the low 16 bits, so this path never reaches the four-byte
            // branch.
            writeCharUtf8( (char)ch );
        }
    }

    @Override
    public void write( char[] cbuf, int off, int len ) throws IOException {
        for( int end = off + len; off < end; off++ ) {
            write( cbuf[off] );
        }
    }

    @Override
    public void write( String str, int off, int len ) throws IOException {
        for( int end = off + len; off < end; off++ ) {
            write( str.charAt( off ) );
        }
    }

    @Override
    public Writer append( CharSequence csq ) throws IOException {
        // A null sequence is written as the text "null".
        if( csq == null ) {
            write( "null" );
        } else {
            return append( csq, 0, csq.length() );
        }
        return this;
    }

    @Override
    public Writer append( CharSequence csq, int start, int end ) throws IOException {
        if( csq == null ) {
            write( "null" );
        } else {
            for( ; start < end; start++ ) {
                write( csq.charAt( start ) );
            }
        }
        return this;
    }

    @Override
    public void flush() throws IOException {
        // Writes any pending surrogate first so its bytes are in the stream before it is flushed.
        flushSurrogate();
        output.flush();
    }

    /**
     * Flush broken UTF16 surrogate if available.
     * @throws IOException if an I/O error occurs
     */
    public void flushSurrogate() throws IOException {
        if( surrogate != 0 ) {
            writeCharUtf8( surrogate );
            surrogate = 0;
        }
    }

    /**
     * Close stream
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void close() throws IOException {
        flushSurrogate();
        output.close();
    }

}
