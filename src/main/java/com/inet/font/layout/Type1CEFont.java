/*
 * Gives characters single-byte codes 0 to 254 for a PDF font with a custom encoding and writes the
 * matching PDF data. textCanBeWritten checks whether a text still fits and records its new
 * characters as pending; encodeText then assigns codes through mapChar and clears the pending
 * list. An ASCII character keeps its own code when that slot is free; other characters take a free
 * high (128 to 254) or low (32 to 127) slot, remembered in overflowMap. getDifferences,
 * getWidthsStream, getMappingStream, getMinChar and getMaxChar all go through ensureRange, which
 * fixes the code range on the first such call, so codes assigned afterwards do not widen it.
 */
package com.inet.font.layout;

import com.inet.font.FontUtils;
import com.inet.font.cepack.AdobeCharNames;
import com.inet.report.config.font.cepack.CEFontData;
import com.inet.lib.list.CharCharMap;
import com.inet.lib.list.CharList;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class contains information about a Type1C font.
 */
public class Type1CEFont implements HasEncodingDifferences, Serializable {

    static final long serialVersionUID = 39766621012L;

    /**
     * With this false, names from AdobeCharNames are preferred and uniXXXX names are only a
     * fallback.
     */
    private static final boolean USE_UNI_NAMES_AS_DEFAULT = false;

    /**
     * The four prefixes are padded with zeros so the hex part always makes four digits: 0xE9 uses
     * prefix2 and becomes " /uni00E9".
     */
    private static final byte[] uniNamePrefix4 = FontUtils.getBytes( " /uni" );
    private static final byte[] uniNamePrefix3 = FontUtils.getBytes( " /uni" + "0".toUpperCase() );
    private static final byte[] uniNamePrefix2 = FontUtils.getBytes( " /uni" + "00".toUpperCase() );
    private static final byte[] uniNamePrefix1 = FontUtils.getBytes( " /uni000" );

    private static final byte[] uniNamePrefixShort = FontUtils.getBytes( " /u" );

    /**
     * Fixed pieces of the ToUnicode CMap written by getMappingStream around the code range and the
     * bfchar entries.
     */
    private static final byte[] cmapHeader = FontUtils.getBytes( "/CIDInit /ProcSet findresource begin 12 dict begin begincmap " );
    private static final byte[] cidSystemInfo = FontUtils.getBytes( "/CIDSystemInfo << /Registry (F4+0) /Ordering (T1UV) /Supplement 0 >> def\n" );
    private static final byte[] cmapNameAndType = FontUtils.getBytes( "/CMapName /F4+0 def\n/CMapType 2 def\n" );
    private static final byte[] codespaceRangeBegin = FontUtils.getBytes( "1 begincodespacerange " );
    private static final byte[] codespaceRangeEnd = FontUtils.getBytes( " endcodespacerange\n" );
    private static final byte[] bfcharBegin = FontUtils.getBytes( " beginbfchar\n" );
    private static final byte[] bfcharEnd = FontUtils.getBytes( "endbfchar\n" );
    private static final byte[] cmapTrailer = FontUtils.getBytes( "endcmap CMapName currentdict /CMap defineresource pop end end" );

    /**
     * Upper bound of the byte codes; findFreeHighCode stops below it, so 254 is the highest code
     * handed out.
     */
    private static final int MAX_SIZE = 255;
    /**
     * Codes below 32 are treated as control characters: they pass through unchanged and never take
     * a slot.
     */
    private static final int CONTROL_SYMBOLS_SIZE = 32;
    private static final int ASCII_INTERVAL_SIZE = 128;

    /** glyph map, input: byte code, value: char code, overflow codes keep 0 */
    private char[] glyphMap = new char[256];

    /**
     * Maps a character to the byte code it was given when it could not use its own code;
     * textCanBeWritten also uses it to see which characters are known.
     */
    private CharCharMap overflowMap;

    /** characters accepted by textCanBeWritten but not encoded yet */
    private CharList pendingChars = new CharList();

    /** range of the used low and high byte codes */
    private int minLowChar = -1;

    private int maxLowChar = -1;

    private int minHighChar = -1;

    private int maxHighChar = -1;

    /**
     * minChar and maxChar are only set by ensureRange and bound the /Widths array and the
     * ToUnicode codespace.
     */
    private int minChar;

    private int maxChar;

    private String fontName;

    private CEFontData ceFontData;

    /**
     * One layout per size, created on demand by getLayout and reused afterwards.
     */
    private ArrayList<AdobeCEFontLayout> layouts;

    /**
     * Shared by getDifferences and getWidthsStream, so the stream one of them returns is
     * overwritten by the next call to either.
     */
    private MemoryStream buffer;

    /**
     * Makes ensureRange compute minChar and maxChar only once.
     */
    private boolean initialized = false;

    /**
     * Counts ASCII characters placed at their own code; together with overflowMap it gives the
     * number of slots in use.
     */
    private int usedCodeCount;

    private int style;

    /**
     * create a new instance
     *
     * @param fontName the PS font name
     * @param style the Java font style
     * @param family the family id
     */
    public Type1CEFont( String fontName, int style, int family ) {
        this.fontName = fontName;
        overflowMap = new CharCharMap();
        // Supplies the character widths used by getCharWidth, chosen by family and style.
        ceFontData = CEFontData.getFont( family, style );
        layouts = new ArrayList<AdobeCEFontLayout>();
        this.style = style;
    }

    /**
     * Check if the Text can be added to a possible PDF font.
     *
     * @param text the Text
     * @return true if the Text can be add to a possible PDF font
     */
    public boolean textCanBeWritten( String text ) {
        int chars = pendingChars.size();
        // Free slots left after used codes, overflow codes, the 32 control codes and pending
        // characters: 255 - 10 - 40 - 32 - 5 = 168.
        int codesFree = MAX_SIZE - overflowMap.size() - usedCodeCount - CONTROL_SYMBOLS_SIZE - chars;
        for( int i = 0; i < text.length(); i++ ) {
            char ch = text.charAt( i );
            // A character already sitting at its own code needs no slot; an ASCII character whose
            // own slot is still free does, since it is counted as pending.
            if( ch < ASCII_INTERVAL_SIZE && ( ch < CONTROL_SYMBOLS_SIZE || glyphMap[ch] == ch ) ) {
                continue; // nothing to do, control char or the char in glyph map is the char
            }
            if( pendingChars.indexOf( ch ) != -1 ) {
                continue; // we know this char alread
            }
            if( overflowMap.contains( ch ) ) {
                continue; // we know this char alread
            }
            // The check comes before the decrement; characters added before a false result stay in
            // pendingChars.
            if( codesFree-- <= 0 ) {
                return false; // we are out of capacity
            }
            pendingChars.addElement( ch );
        }
        return true;
    }

    /**
     * @param text the text, and the text must be writable without failure
     * @return the text bytes
     */
    public byte[] encodeText( String text ) {
        int len = text.length();
        byte[] data = new byte[len];
        for( int i = 0; i < len; i++ ) {
            char ch = mapChar( text.charAt( i ) );
            // Each character yields exactly one byte; the 0xFFFF returned for an unplaceable
            // character becomes byte 0xFF.
            data[i] = (byte)ch;
        }
        // Pending characters now have codes, so they no longer count against capacity.
        pendingChars.clear();
        return data;
    }

    /**
     * Returns the byte code for a character and assigns one on first use. Order: own code for
     * ASCII if free, then an earlier assignment from overflowMap, then a new slot; ASCII tries low
     * slots before high, other characters try high before low.
     */
    private char mapChar( char charCode ) {
        if( charCode < ASCII_INTERVAL_SIZE ) {
            if( charCode < CONTROL_SYMBOLS_SIZE || glyphMap[charCode] == charCode ) {
                return charCode;
            }
            // Own slot still empty: claim it, count it in usedCodeCount and widen the low range.
            if( glyphMap[charCode] == 0 ) {
                glyphMap[charCode] = charCode;
                usedCodeCount++;
                if( charCode > maxLowChar ) {
                    maxLowChar = charCode;
                }
                if( minLowChar == -1 || charCode < minLowChar ) {
                    minLowChar = charCode;
                }
                return charCode;
            }
        }
        char glypMapCharCode = overflowMap.get( charCode );
        if( glypMapCharCode == '\uffff' ) { // not found
            char newCharCode = 0;
            if( charCode < ASCII_INTERVAL_SIZE ) {
                // try to find a low code
                newCharCode = findFreeLowCode();
                // Records the reverse mapping so glyphMap tells which character each byte code
                // shows.
                if( newCharCode != 0 ) {
                    glyphMap[newCharCode] = charCode;
                    glypMapCharCode = newCharCode;
                }
                if( newCharCode > maxLowChar ) {
                    maxLowChar = newCharCode;
                }
                if( minLowChar == -1 || newCharCode < minLowChar ) {
                    minLowChar = newCharCode;
                }
            }
            if( newCharCode == 0 ) {
                // Either nothing was tried yet or no low slot was free, so a high slot is tried
                // next.
                newCharCode = findFreeHighCode();
                if( newCharCode != 0 ) {
                    glyphMap[newCharCode] = charCode;
                    glypMapCharCode = newCharCode;
                    if( newCharCode > maxHighChar ) {
                        maxHighChar = newCharCode;
                    }
                    if( minHighChar == -1 || newCharCode < minHighChar ) {
                        minHighChar = newCharCode;
                    }
                } else if( charCode >= ASCII_INTERVAL_SIZE ) {
                    // try to find a low code
                    newCharCode = findFreeLowCode();
                    if( newCharCode != 0 ) {
                        glyphMap[newCharCode] = charCode;
                        glypMapCharCode = newCharCode;
                    }
                    if( newCharCode > maxLowChar ) {
                        maxLowChar = newCharCode;
                    }
                    if( minLowChar == -1 || newCharCode < minLowChar ) {
                        minLowChar = newCharCode;
                    }
                }
            }
            // No slot anywhere: the warning is logged and nothing is recorded, so the same
            // character is tried again on its next use.
            if( newCharCode == 0 ) {
                if( LogManager.getApplicationLogger().isWarning() ) {
                    LogManager.getApplicationLogger().warn( "character 0x" + Integer.toHexString( charCode ) + " has not been found" );
                }
                return 0xFFFF; // find no charX, we write something for debugging
            }
            // Stored so later occurrences reuse the same code without searching.
            overflowMap.put( charCode, newCharCode );
        }
        return glypMapCharCode;
    }

    private char findFreeLowCode() {
        // Returns the first empty slot from 32 to 127; 0 means none, since code 0 is never handed
        // out.
        for( int i = CONTROL_SYMBOLS_SIZE; i < ASCII_INTERVAL_SIZE; i++ ) {
            if( glyphMap[i] == 0 ) {
                return (char)i;
            }
        }
        return 0;
    }

    private char findFreeHighCode() {
        // Same search over 128 to 254.
        for( int i = ASCII_INTERVAL_SIZE; i < MAX_SIZE; i++ ) {
            if( glyphMap[i] == 0 ) {
                return (char)i;
            }
        }
        return 0;
    }

    /**
     * Reuses one stream instead of allocating a new one for each call.
     */
    private void resetBuffer() {
        if( buffer == null ) {
            buffer = new MemoryStream();
        } else {
            buffer.setLength( 0 );
        }
    }

    /**
     * @return the PDF string for the /Differences array in the Font Encoding dictionary
     */
    @Override
    public MemoryStream getDifferences() {
        ensureRange();
        resetBuffer();
        // Low codes are written before high ones, so codes in the /Differences array ascend.
        int firstCode = 0;
        // low chars
        writeDifferences( false, firstCode );
        // high chars
        writeDifferences( true, firstCode );
        return buffer;
    }

    /**
     * Writes " code /name" pairs for codes whose character differs from the code, writing a code
     * only where a run of consecutive codes breaks: 130, 131 and 133 give " 130 /a /b 133 /c".
     * Returns how many entries were written.
     */
    private int writeDifferences( boolean isHigh, int lastCharCode ) {
        int diffSize = 0;
        int maxCharCode = isHigh ? maxHighChar : maxLowChar;
        for( int cp = isHigh ? ASCII_INTERVAL_SIZE : 0; cp <= maxCharCode; cp++ ) {
            char ch = glyphMap[cp];
            if( ch == 0 || ch == cp ) {
                continue;
            }
            diffSize++;
            if( lastCharCode != cp - 1 ) {
                buffer.write( 32 );
                buffer.writeIntAsString( cp );
            }
            lastCharCode = cp;

            String name = null;
            // A missing name, or the name "sigma1", falls back to a uniXXXX name.
            if( !USE_UNI_NAMES_AS_DEFAULT && ( ( name = getCharName( ch ) ) != null ) && !"sigma1".equals( name ) ) {
                buffer.write( 32 );
                buffer.write( 47 );
                buffer.write( FontUtils.getBytes( name ) );
            } else {
                writeUnicodeName( buffer, ch );
            }
        }
        return diffSize;
    }

    /**
     * @return the PDF string for the /Widths array
     */
    public MemoryStream getWidthsStream() {
        ensureRange();
        resetBuffer();
        // One width per code from minChar to maxChar, so the count is maxChar - minChar + 1;
        // unused codes get 0.
        for( int code = minChar; code <= maxChar; code++ ) {
            char c = glyphMap[code];
            int width;
            if( c == 0 ) {
                width = 0;
            } else {
                width = getCharWidth( c );
            }
            buffer.write( 32 );
            buffer.writeIntAsString( width );
        }
        return buffer;

    }

    /**
     * Get character width.
     * @param c the character code
     *
     * @return the character width
     */
    public int getCharWidth( int c ) {
        // Widths come straight from CEFontData, without scaling by any size.
        return ceFontData.getWidth( (char)c );
    }

    private String getCharName( char c ) {
        return AdobeCharNames.getCharName( c );
    }

    /**
     * Get the FontLayout for the given PDF font size.
     *
     * @param sizeTwips the size in twips
     * @return the FontLayout
     */
    public AdobeCEFontLayout getLayout( int sizeTwips ) {
        // Linear search; a size not found gets a new layout that is kept for later calls.
        for( int i = 0; i < layouts.size(); i++ ) {
            AdobeCEFontLayout layout = layouts.get( i );
            if( layout.getSizeTwips() == sizeTwips ) {
                return layout;
            }
        }
        AdobeCEFontLayout layout = new AdobeCEFontLayout( this, sizeTwips );
        layouts.add( layout );
        return layout;
    }

    /**
     * Get the font name.
     *
     * @return the font name
     */
    public String getName() {
        return fontName;
    }

    /**
     * return the java font style which was used to create this instance.
     * @return font style
     */
    public int getStyle() {
        return style;
    }

    /**
     * @return the CEFontData
     */
    public CEFontData getCEFontData() {
        return ceFontData;
    }

    /**
     * @return the ToUnicode stream
     */
    public MemoryStream getMappingStream() {
        ensureRange();
        MemoryStream memoryStream = new MemoryStream();

        // The bfchar entries go into their own stream first, so their count can be written ahead
        // of them.
        int pairsCount = 0;
        // write mappings
        for( int code = minChar; code <= maxChar; code++ ) {
            char c = glyphMap[code];
            if( c != 0 ) {
                // Each line maps a byte code to its character, e.g. "<41> <41>" or "<80> <20ac>".
                writeHexCode( memoryStream, code );
                memoryStream.write( 32 );
                writeHexCode( memoryStream, c );
                memoryStream.write( 10 );
                pairsCount++;
            }
        }
        MemoryStream result = new MemoryStream();
        result.write( cmapHeader );
        result.write( cidSystemInfo );
        result.write( cmapNameAndType );

        result.write( codespaceRangeBegin );
        // The codespace range spans minChar to maxChar.
        writeHexCode( result, minChar );
        result.write( 32 );
        writeHexCode( result, maxChar );
        result.write( codespaceRangeEnd );
        result.writeIntAsString( pairsCount );
        result.write( bfcharBegin );

        memoryStream.writeTo( result );

        result.write( bfcharEnd );
        result.write( cmapTrailer );
        return result;
    }

    /**
     * Writes a code as lowercase hex in angle brackets, padded with one zero to an even digit
     * count: 5 gives "<05>", 0x100 gives "<0100>"; a negative code throws.
     */
    private static void writeHexCode( MemoryStream stream, int code ) {
        if( code < 0 ) {
            throw new RuntimeException( "illegal argument " + code );
        }
        stream.write( '<' );
        if( ( code < 0x0010 ) || ( ( code >= 0x0100 ) && ( code < 0x1000 ) ) ) {
            stream.write( '0' );
        }
        stream.write( FontUtils.getBytes( Integer.toHexString( code ) ) );
        stream.write( '>' );
    }

    /**
     * Get minimum character code in glyph table.
     *
     * @return the min char
     */
    public int getMinChar() {
        ensureRange();
        return minChar;
    }

    /**
     * Get maximum character code in glyph table.
     *
     * @return the max char
     */
    public int getMaxChar() {
        ensureRange();
        return maxChar;
    }

    /**
     * minChar comes from the low range if it was used, otherwise from the high range; maxChar from
     * the high range if used, otherwise from the low range. Low 65 to 90 and high 128 to 130 give
     * 65 and 130. With no codes, or a minimum without a maximum, both are set to 0 and a message
     * is logged.
     */
    private void ensureRange() {
        if( initialized ) {
            return;
        }
        initialized = true;
        boolean hasLow = false;
        boolean regularLow = false;
        boolean hasHigh = false;
        boolean regularHigh = false;
        if( minLowChar != -1 ) {
            minChar = minLowChar;
            hasLow = true;
            if( maxLowChar != -1 ) {
                maxChar = maxLowChar;
                regularLow = true;
            }
        } else {
            if( maxLowChar != -1 ) {
                hasLow = true;
            }
        }
        if( minHighChar != -1 ) {
            hasHigh = true;
            if( !hasLow ) {
                minChar = minHighChar;
            }
            if( maxHighChar != -1 ) {
                maxChar = maxHighChar;
                regularHigh = true;
            }
        } else {
            if( maxHighChar != -1 ) {
                hasHigh = true;
            }
        }
        // Nothing was encoded yet, so the range collapses to the single code 0.
        if( !hasLow && !hasHigh ) {
            LogManager.getApplicationLogger().warn( "no characters found in font " + fontName );
            minChar = 0;
            maxChar = 0;
            return;
        }
        if( ( hasLow && !regularLow ) || ( hasHigh && !regularHigh ) ) {
            String m = "invalid byte mapping in font " + fontName;
            if( hasLow && !regularLow ) {
                m += " in low";
                if( hasHigh && !regularHigh ) {
                    m += " and high interval";
                } else {
                    m += " interval";
                }
            } else {
                m += " in high interval";
            }
            LogManager.getApplicationLogger().error( m );
            minChar = 0;
            maxChar = 0;
            return;
        }
    }

    /**
     * Write a unicode char name into the stream
     * @param stream the stream
     * @param code the char code
     */
    public static void writeUnicodeName( MemoryStream stream, char code ) {
        // Chooses the prefix by the number of hex digits so the name always has four of them, in
        // upper case: 0x41 becomes " /uni0041" and 0x20AC becomes " /uni20AC".
        if( code < 16 ) { // 0-15
            stream.write( uniNamePrefix1 );
        } else if( code < 256 ) { // 16 - FF
            stream.write( uniNamePrefix2 );
        } else if( code < 4096 ) { // 100 - FFF
            stream.write( uniNamePrefix3 );
        } else if( code < 65536 ) { // 1000 - FFFF
            stream.write( uniNamePrefix4 );
        } else {
            stream.write( uniNamePrefixShort );
        }
        stream.write( FontUtils.getBytes( Integer.toHexString( code ).toUpperCase() ) );
    }

}
