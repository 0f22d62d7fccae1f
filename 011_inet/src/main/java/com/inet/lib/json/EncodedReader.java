/*
 * Decodes a character stream whose format is detected from its first character. The first read
 * call inspects that character and fixes the format: old format (leading '~', text reversed with
 * every char shifted up by one), plain JSON starting with '{' or '[' passed through unchanged, or
 * otherwise a chained XOR. In the XOR format each char is XORed with the low 8 bits of the
 * previous decoded char, starting from START_XOR. EncodedWriter produces the old and XOR formats.
 */
package com.inet.lib.json;

import com.inet.annotations.InternalApi;
import com.inet.lib.io.UTF8StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * This Reader decode old and new encoded content. It can be used for sources that can only read one time - e.g.
 * {@link java.net.Socket}
 */
@InternalApi
public class EncodedReader extends Reader {

    /**
     * Old-mode EncodedWriter writes text reversed and shifted up by one, so text ending in '}'
     * begins with '~'.
     */
    private static final char OLD_DECODING = '~';

    /**
     * Key for the first XOR-encoded char; for example 71 ^ '{' (123) = 60, so an encoded JSON
     * object starts with '<'.
     */
    static final char START_XOR = 71; // G

    private boolean init;

    /**
     * True for both the old format and plain JSON; both are then served by passing reads straight
     * to reader.
     */
    private boolean oldDecoding;

    private Reader reader;

    /**
     * Low 8 bits of the previously decoded char, used as the key for the next one.
     */
    private int xor;

    /**
     * Decode the incoming reader with the old and the new algorithm
     *
     * @param reader the input
     */
    public EncodedReader( Reader reader )
    {
        this.reader = reader;
    }

    /**
     * Decode the incoming stream with the old and the new algorithm
     *
     * @param in the input
     */
    public EncodedReader( InputStream in )
    {
        this( new UTF8StreamReader( in ) );
    }

    @Override
    public int read() throws IOException
    {
        if( !init )
        {
            // Reader.read() goes through read(char[], int, int), so this call performs the format
            // detection.
            return super.read();
        }
        if( oldDecoding )
        {
            return reader.read();
        }
        else
        {
            int i;
            if( (i = reader.read()) >= 0 )
            {
                // The full decoded value is returned, but only its low 8 bits key the next char,
                // matching EncodedWriter.
                xor = (char)( i ^ xor );
                int c = xor;
                xor &= 255;
                return c;
            }
            return -1;
        }
    }

    @Override
    public int read( char[] dest, int offset, int len ) throws IOException
    {
        int read = 0;
        if( !init )
        {
            if( len == 0 )
            {
                return 0;
            }
            init = true;
            int c1 = reader.read();
            if( c1 < 0 )
            {
                return -1;
            }
            switch( c1 )
            {
                case (int)OLD_DECODING:
                    oldDecoding = true;
                    // The whole input must be read first, because the last char written arrives
                    // first.
                    StringBuilder sb = new StringBuilder();
                    sb.append( (char)c1 );
                    char[] buffer = new char[1024];
                    int r;
                    while( ( r = reader.read( buffer ) ) > 0 )
                    {
                        sb.append( buffer, 0, r );
                    }
                    char[] oldData = new char[sb.length()];
                    // Reverses and subtracts one from every char, so the leading '~' becomes '}'
                    // again.
                    for( int i = oldData.length - 1, j = 0; i >= 0; i--, j++ )
                    {
                        oldData[j] = (char)( sb.charAt( i ) - 1 );
                    }
                    reader.close();
                    reader = new FastStringReader( String.valueOf( oldData ) );
                    break;
                case '{':
                case '[':
                    oldDecoding = true;
                    dest[offset] = (char)c1;
                    // The first char is already consumed, so it goes into dest and the rest is
                    // read after it.
                    return reader.read( dest, offset + 1, len - 1 ) + 1;
                default:
                    oldDecoding = false;
                    xor = START_XOR;
                    char nextChar = (char)( c1 ^ xor );
                    dest[offset + read] = nextChar;
                    xor = nextChar;
                    xor &= 255;
                    read++;
            }
        }
        if( oldDecoding )
        {
            return reader.read( dest, offset, len );
        }
        else
        {
            // Starts at read so that a first char decoded in the default case is not overwritten.
            for( int i = read; i < len; i++ )
            {
                int c = reader.read();
                if( c < 0 )
                {
                    // i is never 0 after first detection here, so -1 is only returned on a later
                    // call with no data.
                    return i == 0 ? -1 : i;
                }
                else
                {
                    char nextChar = (char)( c ^ xor );
                    dest[offset + i] = nextChar;
                    xor = nextChar;
                    xor &= 255;
                }
            }
            return len;
        }
    }

    @Override
    public void close() throws IOException
    {
        reader.close();
    }

    /**
     * @return true if the old algorithm is used
     */
    public boolean isOldDecoding() throws IllegalStateException
    {
        if( !init )
        {
            // The format is unknown until the first read has inspected a character.
            throw new IllegalStateException( "No data read" );
        }
        return oldDecoding;
    }
    
}
