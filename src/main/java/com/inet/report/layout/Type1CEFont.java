/*
 * Builds a single-byte custom encoding for a Type 1 font, giving each Unicode character drawn with
 * it a code from 0 to 254, and writes that encoding out as a differences list, a widths list and a
 * ToUnicode CMap. Callers check a text with textCanBeWritten, which reserves room for its new
 * characters, then call encodeText, which assigns the codes and drops the reservations. The output
 * methods read a code range fixed by setFirstAndLastByte on its first run, so characters encoded
 * after the first call to getDifferences, getWidthsStream, getMappingStream, getMinChar or
 * getMaxChar do not widen that range.
 */
package com.inet.report.layout;

import com.inet.lib.list.CharCharMap;
import com.inet.lib.list.CharList;
import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.config.font.FontUtils;
import com.inet.font.cepack.AdobeCharNames;
import com.inet.report.config.font.cepack.CEFontData;
import com.inet.report.util.MemoryStream;

import java.io.Serializable;

public class Type1CEFont implements Serializable, HasEncodingDifferences {

    static final long serialVersionUID = 39766621012L;

    private static final boolean USE_UNI_NAMES_AS_DEFAULT = false;

    private static final byte[] NAME_PREFIX_NO_ZEROS = FontUtils.getBytes(" /uni");

    private static final byte[] NAME_PREFIX_ONE_ZERO = FontUtils.getBytes(" /uni" + "0".toUpperCase());

    private static final byte[] NAME_PREFIX_TWO_ZEROS = FontUtils.getBytes(" /uni" + "00".toUpperCase());

    private static final byte[] NAME_PREFIX_THREE_ZEROS = FontUtils.getBytes(" /uni000");

    private static final byte[] NAME_PREFIX_SHORT = FontUtils.getBytes(" /u");

    private static final byte[] CIDInit = FontUtils.getBytes("/CIDInit /ProcSet findresource begin " + "12 dict begin begincmap ");

    private static final byte[] CIDSystemInfo = FontUtils.getBytes("/CIDSystemInfo << /Registry (F4+0) " + "/Ordering (T1UV) /Supplement 0 >> def\n");

    private static final byte[] CMapParam = FontUtils.getBytes("/CMapName /F4+0 def\n" + "/CMapType 2 def\n");

    private static final byte[] CodeSpaceRangeBeg = FontUtils.getBytes("1 begincodespacerange ");

    private static final byte[] CodeSpaceRangeEnd = FontUtils.getBytes(" endcodespacerange\n");

    private static final byte[] BeginBFChar = FontUtils.getBytes(" beginbfchar\n");

    private static final byte[] EndBFChar = FontUtils.getBytes("endbfchar\n");

    private static final byte[] CMapEnd = FontUtils.getBytes("endcmap CMapName currentdict /CMap defineresource pop " + "end end");

    private static final int MAX_SIZE = 255;

    private static final int CONTROL_SYMBOLS_SIZE = 32;

    private static final int ASCII_INTERVAL_SIZE = 128;

    /**
     * Indexed by byte code, holding the character that code stands for; 0 marks a free slot.
     */
    private char[] byteToChar = new char[MAX_SIZE + 1];

    /**
     * Reverse lookup for characters placed through the map; encodeChar treats 65535 from get as no
     * code assigned yet.
     */
    private CharCharMap charToByteMap;

    /**
     * Characters counted by textCanBeWritten as needing a code but not yet placed by encodeText;
     * they hold slots in the free count until encodeText clears the list.
     */
    private CharList recentlyOccurredChars = new CharList();

    /**
     * Lowest and highest code used in 0..127 and, on the next line, in 128..254; each stays -1
     * until a code in that interval is taken.
     */
    private int minLowByteUsed = -1, maxLowByteUsed = -1;

    private int minHighByteUsed = -1, maxHighByteUsed = -1;

    /**
     * Overall range set by setFirstAndLastByte and read by the widths and CMap output.
     */
    private int minByteUsed;

    private int maxByteUsed;

    private String name;

    private CEFontData ceFontData;

    private ObjectList fontLayouts;

    /**
     * Shared buffer that getDifferences and getWidthsStream reset and return, so each result is
     * overwritten by the next of those calls.
     */
    private MemoryStream tmp;

    private boolean isByteOrderSet = false;

    /**
     * ASCII characters placed at their own code; they are not in charToByteMap, so they are
     * counted here for the free-slot sum.
     */
    private int countOfCharsOccupyingOwnPlaces;

    private int style;

    public Type1CEFont( String name, int style, int size ) {
        this.name = name;
        this.charToByteMap = new CharCharMap();
        this.ceFontData = CEFontData.getFont( size, style );
        this.fontLayouts = new ObjectList();
        this.style = style;
    }

    public boolean textCanBeWritten( String text ) {
        // Free slots are 255 minus the 32 control codes minus every occupied or reserved code. For
        // a new font that is 255 - 0 - 0 - 32 - 0 = 223, the 96 codes of 32..127 plus the 127 of
        // 128..254.
        int freeBytesLeft = MAX_SIZE - 
                    charToByteMap.size() - 
                    countOfCharsOccupyingOwnPlaces -
                    CONTROL_SYMBOLS_SIZE -
                    recentlyOccurredChars.size();
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            // Control characters pass through unmapped, and ASCII characters already at their own
            // code need no new slot.
            if( ( c < ASCII_INTERVAL_SIZE ) && ( ( c < ' ' ) || ( byteToChar[c] == c ) ) ) {
                continue;
            }
            // Characters already reserved or mapped take no further slot, so repeats in the text
            // count once.
            if( recentlyOccurredChars.indexOf( c ) != -1 || charToByteMap.contains( c ) ) {
                continue;
            }

            // unencoded char
            if( freeBytesLeft-- <= 0 ) {
                return false;
            }
            recentlyOccurredChars.addElement( c );
        }

        return true;
    }

    public byte[] encodeText( String text ) {
        int textLength = text.length();
        // One byte per char; the cast keeps the low eight bits, so code 200 is stored as -56.
        byte[] encodedText = new byte[textLength];
        for( int i = 0; i < textLength; i++ ) {
            encodedText[i] = (byte)encodeChar( text.charAt( i ) );
        }
        // The reserved characters now hold real codes, so the reservations are dropped to avoid
        // counting them twice.
        recentlyOccurredChars.clear();
        return encodedText;
    }

    private char encodeChar( char c ) {
        char b = 0;
        // An ASCII character takes its own code when that slot is free, e.g. 'A' at 65; later
        // calls return at once on the identity check.
        if( c < ASCII_INTERVAL_SIZE ) {
            if( c < ' ' || byteToChar[c] == c ) {
                return c;
            }
            if( byteToChar[c] == 0 ) {
                byteToChar[c] = c;
                countOfCharsOccupyingOwnPlaces++;

                if( c > maxLowByteUsed ) {
                    maxLowByteUsed = c;
                }

                if( minLowByteUsed == -1 || c < minLowByteUsed ) {
                    minLowByteUsed = c;
                }
                return c;
            }
        }
        // Otherwise the code comes from the map or a newly found free slot. An ASCII character
        // whose own slot holds another character tries 32..127 first; other characters try
        // 128..254 first and fall back to 32..127.
        if( ( b = charToByteMap.get( c ) ) == 65535 ) {
            // no code assigned yet, search a free one
            b = 0;
            if( c < ASCII_INTERVAL_SIZE ) {
                if( ( b = searchFreeLowCode() ) != 0 ) {
                    byteToChar[b] = c;
                }

                if( b > maxLowByteUsed ) {
                    maxLowByteUsed = b;
                }

                if( minLowByteUsed == -1 || b < minLowByteUsed ) {
                    minLowByteUsed = b;
                }
            }

            if( b == 0 ) {
                if( ( b = searchFreeHighCode() ) != 0 ) {
                    byteToChar[b] = c;

                    if( b > maxHighByteUsed ) {
                        maxHighByteUsed = b;
                    }

                    if( minHighByteUsed == -1 || b < minHighByteUsed ) {
                        minHighByteUsed = b;
                    }
                } else if( c >= ASCII_INTERVAL_SIZE && ( b = searchFreeLowCode() ) != 0 ) {
                    byteToChar[b] = c;

                    if( b > maxLowByteUsed ) {
                        maxLowByteUsed = b;
                    }

                    if( minLowByteUsed == -1 || b < minLowByteUsed ) {
                        minLowByteUsed = b;
                    }
                }
            }

            // Both ranges are full; textCanBeWritten is the check that counts slots before
            // encoding.
            if( b == 0 ) {
                throw new RuntimeException( "code not found" );
            }

            charToByteMap.put( c, b );
        }
        return b;
    }

    private char searchFreeLowCode() {
        // Starts at 32 so control codes are never handed out and 0 can mean none found.
        for( int i = CONTROL_SYMBOLS_SIZE; i < ASCII_INTERVAL_SIZE; i++ ) {
            if( byteToChar[i] == 0 ) {
                return (char)i;
            }
        }
        return 0;
    }

    private char searchFreeHighCode() {
        for( int i = ASCII_INTERVAL_SIZE; i < MAX_SIZE; i++ ) {
            if( byteToChar[i] == 0 ) {
                return (char)i;
            }
        }
        return 0;
    }

    private void initTmpStream() {
        if( tmp == null ) {
            tmp = new MemoryStream();
        } else {
            tmp.setLength( 0 );
        }
    }

    /**
     * Writes entries for both intervals into the shared buffer; codes holding their own character
     * are left out.
     */
    @Override
    public MemoryStream getDifferences() {
        setFirstAndLastByte();
        initTmpStream();
        char prevChar = 0;
        int byteIndex = 0;
        int count = 0;
        count += writeDiffFromInterval( false, byteIndex );
        count += writeDiffFromInterval( true, byteIndex );
        return tmp;
    }

    /**
     * Scans one interval up to its highest used code and writes a glyph name for each remapped
     * code. A code number is written only when it does not directly follow the previous entry, so
     * codes 65, 66 and 70 give " 65 name name 70 name". prevChar restarts at x for each interval,
     * so the first high entry always carries its number.
     */
    private int writeDiffFromInterval( boolean fromHighInterval, int x ) {
        char prevChar;
        int byteIndex;
        int count = 0;
        prevChar = (char)x;
        byteIndex = ( fromHighInterval ) ? ASCII_INTERVAL_SIZE : 0;
        int max = fromHighInterval ? maxHighByteUsed : maxLowByteUsed;
        for( /* */; byteIndex <= max; byteIndex++ ) {
            char currentChar = byteToChar[byteIndex];

            if( currentChar == 0 || currentChar == byteIndex ) {
                continue;
            }
            count++;

            if( 1 + prevChar != byteIndex ) {
                tmp.write( ' ' );
                tmp.writeIntAsString( byteIndex );
            }

            prevChar = (char)byteIndex;
            String name;

            // The Adobe glyph name is used when one exists, except sigma1, which is written as a
            // uni name instead.
            if( ( name = getCharName( currentChar ) ) != null && !"sigma1".equals( name ) ) {
                tmp.write( ' ' );
                tmp.write( '/' );
                tmp.write( FontUtils.getBytes( name ) );
            } else {
                writeUnicodeName( tmp, currentChar );
            }
        }
        return count;
    }

    public MemoryStream getWidthsStream() {
        setFirstAndLastByte();
        initTmpStream();

        // One width per code from the lowest to the highest used, own-code characters included;
        // empty codes in between get 0 so positions stay aligned with the range.
        for( int i = minByteUsed, count = 0; i <= maxByteUsed; i++ ) {
            char currentChar = byteToChar[i];

            int charWidth;
            if( currentChar == 0 ) {
                charWidth = 0;
            } else {
                charWidth = getCharWidth( currentChar );
            }
            count++;
            tmp.write( ' ' );
            tmp.writeIntAsString( charWidth );
        }
        return tmp;
    }

    public int getCharWidth( char c ) {
        return ceFontData.getWidth( c );
    }

    private String getCharName( char c ) {
        return AdobeCharNames.getCharName( c );
    }

    /**
     * Returns the cached layout for this size, or creates one and caches it.
     */
    public AdobeCEFontLayout getLayout( int sizeTwips ) {
        for( int i = 0; i < fontLayouts.size(); i++ ) {
            AdobeCEFontLayout layout = (AdobeCEFontLayout)fontLayouts.elementAt( i );
            if( layout.getSizeTwips() == sizeTwips ) {
                return layout;
            }
        }
        AdobeCEFontLayout layout = new AdobeCEFontLayout( this, sizeTwips );
        fontLayouts.addElement( layout );
        return layout;
    }

    public String getName() {
        return name;
    }

    public int getStyle() {
        return style;
    }

    public CEFontData getCEFontData() {
        return ceFontData;
    }

    public MemoryStream getMappingStream() {
        setFirstAndLastByte();
        // Pairs are buffered in a separate stream because their count must be written before
        // beginbfchar.
        MemoryStream beginBfChars = new MemoryStream();
        int count = 0;

        for( int i = minByteUsed; i <= maxByteUsed; i++ ) {
            char currentChar = byteToChar[i];

            if( currentChar == 0 ) {
                continue;
            }
            // Each line maps a byte code to its Unicode value, e.g. code 200 holding U+0107 gives
            // <c8> <0107>.
            writeHexCode( beginBfChars, i );
            beginBfChars.write( ' ' );
            writeHexCode( beginBfChars, currentChar );
            beginBfChars.write( '\n' );
            count++;
        }

        MemoryStream mappingStream = new MemoryStream();
        mappingStream.write( CIDInit );
        mappingStream.write( CIDSystemInfo );
        mappingStream.write( CMapParam );
        mappingStream.write( CodeSpaceRangeBeg );
        writeHexCode( mappingStream, minByteUsed );
        mappingStream.write( ' ' );
        writeHexCode( mappingStream, maxByteUsed );
        mappingStream.write( CodeSpaceRangeEnd );
        mappingStream.writeIntAsString( count );
        mappingStream.write( BeginBFChar );

        beginBfChars.writeTo( mappingStream );

        mappingStream.write( EndBFChar );
        mappingStream.write( CMapEnd );

        return mappingStream;
    }

    private static void writeHexCode( MemoryStream beginBfChars, int i ) {
        // Pads with a zero to an even digit count: 10 gives <0a>, 255 gives <ff>, 256 gives
        // <0100>.
        if( i < 0 ) {
            throw new RuntimeException( "illegal argument " + i );
        }
        beginBfChars.write( '<' );

        if( i < 16 || ( i >= 256 && i < 4096 ) ) {
            beginBfChars.write( '0' );
        }

        beginBfChars.write( FontUtils.getBytes( Integer.toHexString( i ) ) );
        beginBfChars.write( '>' );
    }

    public int getMinChar() {
        setFirstAndLastByte();
        return minByteUsed;
    }

    public int getMaxChar() {
        setFirstAndLastByte();
        return maxByteUsed;
    }

    private void setFirstAndLastByte() {
        if( isByteOrderSet ) {
            return;
        }

        isByteOrderSet = true;
        boolean isLowInterval = false, isHighInterval = false;
        boolean validLow = false, validHigh = false;

        // The low interval supplies the minimum when used; the maximum comes from the high
        // interval when it is used, else from the low one.
        if( minLowByteUsed != -1 ) {
            isLowInterval = true;
            minByteUsed = minLowByteUsed;

            if( maxLowByteUsed != -1 ) {
                maxByteUsed = maxLowByteUsed;
                validLow = true;
            }
        } else if( maxLowByteUsed != -1 ) {
            isLowInterval = true;
        }

        if( minHighByteUsed != -1 ) {
            isHighInterval = true;

            if( !isLowInterval ) {
                minByteUsed = minHighByteUsed;
            }

            if( maxHighByteUsed != -1 ) {
                maxByteUsed = maxHighByteUsed;
                validHigh = true;
            }
        } else if( maxHighByteUsed != -1 ) {
            isHighInterval = true;
        }

        // Nothing encoded yet, so a warning is logged and the range is 0..0.
        if( !isLowInterval && !isHighInterval ) {
            BaseUtils.warning( "no characters found in font " + name );
            minByteUsed = 0;
            maxByteUsed = 0;
            return;
        }

        // A bound set without its partner is logged as an error and the range falls back to 0..0.
        if( ( isLowInterval && !validLow ) || ( isHighInterval && !validHigh ) ) {
            String errorMsg = "invalid byte mapping in font " + name;

            if( isLowInterval && !validLow ) {
                errorMsg += " in low";
                if( isHighInterval && !validHigh ) {
                    errorMsg += " and high interval";
                } else {
                    errorMsg += " interval";
                }
            } else {
                errorMsg += " in high interval";
            }
            BaseUtils.error( errorMsg );
            minByteUsed = 0;
            maxByteUsed = 0;
        }
    }

    public static void writeUnicodeName( MemoryStream differencesFont, char c ) {
        // Pads the upper-case hex value to four digits after uni, e.g. 0x41 gives " /uni0041" and
        // 0x107 gives " /uni0107".
        if( c < 0x10 ) {
            differencesFont.write( NAME_PREFIX_THREE_ZEROS );
        } else if( c < 0x100 ) {
            differencesFont.write( NAME_PREFIX_TWO_ZEROS );
        } else if( c < 0x1000 ) {
            differencesFont.write( NAME_PREFIX_ONE_ZERO );
        } else if( USE_UNI_NAMES_AS_DEFAULT || c < 0x10000 ) {
            differencesFont.write( NAME_PREFIX_NO_ZEROS );
        } else {
            differencesFont.write( NAME_PREFIX_SHORT );
        }
        differencesFont.write( FontUtils.getBytes( Integer.toHexString( c ).toUpperCase() ) );
    }
}
