package com.inet.report.renderer.rtf;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Builds the code tables of the {@link ChrInterval}s of the asian code pages from the code page
 * decoders of the Java runtime, so no table data has to be shipped. A code up to 0xFF is decoded
 * as one byte, a higher code as the two bytes high byte, low byte.
 */
public final class CodePageTable {

    private CodePageTable() {
        // static only
    }

    /**
     * Decodes every code of the range first to last (both included) with the given code page.
     *
     * @param charsetName the Java name of the code page, e.g. "windows-31j" for code page 932
     * @param first the first code of the range
     * @param last the last code of the range
     * @return the unicode char of each code at index code - first; codes the code page does not
     *         define give {@link ChrInterval#NOT_DEFINED}
     */
    public static char[] decode( String charsetName, int first, int last ) {
        char[] table = new char[last - first + 1];
        CharsetDecoder decoder = Charset.forName( charsetName ).newDecoder().onMalformedInput( CodingErrorAction.REPORT )
                                        .onUnmappableCharacter( CodingErrorAction.REPORT );
        for( int code = first; code <= last; code++ ) {
            byte[] bytes = code <= 0xFF ? new byte[] { (byte)code } : new byte[] { (byte)(code >> 8), (byte)code };
            char unicode = ChrInterval.NOT_DEFINED;
            try {
                CharBuffer chars = decoder.reset().decode( ByteBuffer.wrap( bytes ) );
                if( chars.length() == 1 ) {
                    unicode = chars.get( 0 );
                }
            } catch( CharacterCodingException e ) {
                // not defined in this code page
            }
            table[code - first] = unicode;
        }
        return table;
    }
}
