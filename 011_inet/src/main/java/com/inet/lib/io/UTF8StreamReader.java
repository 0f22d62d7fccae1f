package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UTFDataFormatException;

import javax.annotation.Nonnull;

/**
 * Reads UTF8 encoded chars from an InputStream.
 *
 * optimized for speed with the fastest possible code.
 *
 */
@InternalApi
public class UTF8StreamReader extends Reader {

    /**
     * Closed together with this reader by close().
     */
    private final InputStream input;

    /**
     * Pending low surrogate of a 4 byte sequence, or 0 when none is pending. 0 can never be a real
     * low surrogate, which lies in 0xDC00 to 0xDFFF.
     */
    private int surrogate;
    /**
     * Cleared by the first read(), so only the very first char of the stream is checked for a BOM.
     */
    private boolean scanBOM;

    /**
     * Create a new input stream reader with auto BOM detection
     * @param input input stream to read code from
     */
    public UTF8StreamReader( @Nonnull InputStream input ) {
        this( input, true );
    }

    /**
     * Create a new input stream reader
     * @param input input stream to read code from
     * @param scanForBOM if true a BOM will be skipped
     */
    public UTF8StreamReader( @Nonnull InputStream input, boolean scanForBOM ) {
        super();
        this.input = input;
        scanBOM = scanForBOM;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( char[] cbuf, int off, int len ) throws IOException {
        int i = off;
        // From here on len is the end index, not a count.
        len += off;
        for( ; i < len; i++ ) {
            int ch = read();
            if( ch < 0 ) {
                // Chars already stored are returned. -1 is returned only when nothing was read in
                // this call.
                return i > off ? i - off : -1;
            }
            cbuf[i] = (char)ch;
        }
        return i - off;
    }

    /**
     * Reads a single character.  This method will block until a character is
     * available, an I/O error occurs, or the end of the stream is reached.
     *
     * <p> Subclasses that intend to support efficient single-character input
     * should override this method.
     *
     * @return  The character read, as an integer in the range 0 to 65535
     *          (<tt>0x00-0xffff</tt>), or -1 if the end of the stream has
     *          been reached
     *
     * @throws  IOException  If an I/O error occurs
     */
    @Override
    public int read() throws IOException {
        if(scanBOM) {
            scanBOM = false;
            int c = read0();
            // A leading U+FEFF is dropped. It arrives here as the three bytes EF BB BF decoded by
            // read0().
            if(c == 0xFEFF) {
                return read0();
            } else {
                return c;
            }
        } else {
            return read0();
        }
    }

    private int read0() throws IOException {
        // The second half of a pair must come out before any new byte is read, or the pair would
        // be split.
        if( surrogate != 0 ) {
            int temp = surrogate;
            surrogate = 0;
            return temp;
        }

        int c = input.read();
        if( c < 0 ) {
            return -1;
        }
        // The top nibble of the lead byte selects the sequence length: 0 to 7 is one byte, 12 and
        // 13 two, 14 three, 15 four.
        switch( c >> 4 ) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                /* 0xxxxxxx*/
                return c;
            case 12:
            case 13:
                /* 110x xxxx   10xx xxxx*/
                int char2 = readContinuationByte();
                // Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                return (char)(((c & 0x1F) << 6) | (char2 & 0x3F));
            case 14:
                /* 1110 xxxx  10xx xxxx  10xx xxxx */
                char2 = readContinuationByte();
                int char3 = readContinuationByte();
                return (char)(((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0));
            case 15:
                /* 11110 xxx 10xx xxxx 10xx xxxx 10xx xxxx */
                if( (c & 0x08) != 0 ) {
                    // sequences longer than 4 bytes are not valid
                    throw new UTFDataFormatException("malformed input around byte " + c);
                }

                char2 = readContinuationByte();
                char3 = readContinuationByte();
                int char4 = readContinuationByte();
                int result = ((c & 0x07) << 18) | ((char2 & 0x3F) << 12) | ((char3 & 0x3F) << 6) | ((char4 & 0x3F) << 0);
                // Example: U+1F600 becomes 0xF600, which gives high 0xD83D and low 0xDE00.
                result -= 0x10000; // Subtract 0x10000 from code point to make a 20 bit number
                surrogate = 0xdc00 | (result & 0x3ff); // Add low surrogate value
                return (char)(0xd800 | result >> 10); // Add high surrogate value
            default:
                /* 10xx xxxx,  1111 xxxx */
                throw new UTFDataFormatException("malformed input around byte " + c);
        }
    }

    private int readContinuationByte() throws IOException, UTFDataFormatException {
        int b = input.read();
        // End of stream yields -1, and -1 & 0xC0 is not 0x80, so a truncated sequence also throws.
        if( (b & 0xC0) != 0x80 ) {
            throw new UTFDataFormatException("malformed input around byte " + b);
        }
        return b;
    }

    /**
     * Closes the stream and releases any system resources associated with
     * it. Once the stream has been closed, further read() or ready()
     * invocations will throw an IOException.  Closing a previously closed
     * stream has no effect.
     *
     * @exception  IOException  If an I/O error occurs
     */
    @Override
    public void close() throws IOException {
        input.close();
    }

    @Override
    public boolean ready() throws IOException {
        // Only bytes buffered in the stream are counted. A pending surrogate is not.
        return input.available() > 0;
    }
}
