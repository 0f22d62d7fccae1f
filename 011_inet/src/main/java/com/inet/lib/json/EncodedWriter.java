package com.inet.lib.json;

import com.inet.annotations.InternalApi;
import com.inet.lib.io.UTF8StreamWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Writer that encodes the content so that it can be decoded with the {@link EncodedReader}.
 */
@InternalApi
public class EncodedWriter extends Writer {

    private final Writer output;

    private int xor = EncodedReader.START_XOR;

    private StringBuilder oldWriter;

    /**
     * Write the content encoded. Every character is combined with a xor of the previous character.
     *
     * @param out
     *            the writer
     */
    public EncodedWriter( Writer out )
    {
        super();
        output = out;
    }

    /**
     * Write the content encoded. Every character is combined with a xor of the previous character.
     *
     * @param out
     *            the writer
     */
    public EncodedWriter( OutputStream out )
    {
        this( new UTF8StreamWriter( out ) );
    }

    /**
     * Write the content encoded. Every character is combined with a xor of the previous character.
     *
     * @param out
     *            the writer
     * @param oldEncode
     *            if true then the old encoding is used
     * @deprecated old encoding
     */
    @Deprecated
    public EncodedWriter( OutputStream out, boolean oldEncode )
    {
        this( out );
        if( oldEncode )
        {
            oldWriter = new StringBuilder();
        }
    }

    @Override
    public void write( int c ) throws IOException
    {
        if( oldWriter != null )
        {
            oldWriter.append( (char)c );
        }
        else
        {
            output.write( c ^ xor );
            // The key is the plain char, not the encoded one, which matches the reader's chaining.
            xor = ( c & 255 );
        }
    }

    @Override
    public void write( char[] cbuf, int off, int len ) throws IOException
    {
        if( oldWriter != null )
        {
            oldWriter.append( cbuf, off, len );
        }
        else
        {
            for( int i = 0; i < len; i++ )
            {
                write( cbuf[off + i] );
            }
        }
    }

    @Override
    public void flush() throws IOException
    {
        // The old format writes the whole buffered text reversed and shifted by one. It is then
        // cleared, so calling flush more than once does not write it again.
        if( oldWriter != null )
        {
            for( int i = oldWriter.length() - 1; i >= 0; i-- )
            {
                output.write( (char)( oldWriter.charAt( i ) + 1 ) );
            }
            oldWriter.setLength( 0 );
        }
        output.flush();
    }

    @Override
    public void close() throws IOException
    {
        flush();
        output.close();
    }
}
