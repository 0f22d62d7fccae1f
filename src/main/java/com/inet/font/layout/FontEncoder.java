/*
 * Builds a single-byte encoding for a PDF font by giving each Unicode char used in text a byte
 * code, then emits the Differences entries and the width list for that encoding. Callers check
 * text with textCanBeWritten, which reserves free codes in pendingChars, then convert it with
 * encodeText, which assigns codes through mapChar and clears those reservations. The shared state
 * is codeToChar (code to char), charToCode (remapped char to code) and the low (32..127) and high
 * (128..254) bounds updated as codes are claimed. getDifferences, getWidthsStream, getMinChar and
 * getMaxChar first run analyzeCodes, which fixes minChar and maxChar once, and the two stream
 * methods reuse one output buffer.
 */
package com.inet.font.layout;

import com.inet.font.CharMetricsProvider;
import com.inet.font.FontUtils;
import com.inet.font.cepack.AdobeCharNames;
import com.inet.lib.list.CharCharMap;
import com.inet.lib.list.CharList;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * The encoder for a pdf font.
 * <p>
 * It generates the differences table for the encoding and collects and calculates the widths of the font.
 */
public class FontEncoder implements HasEncodingDifferences {

    private static final boolean USE_UNI_NAMES_AS_DEFAULT = false;

    /**
     * These prefixes pad the hex value in writeUnicodeName to at least four digits, e.g. 0xE9
     * takes the two-zero prefix and gives " /uni00E9".
     */
    private static final byte[] uniPrefix = FontUtils.getBytes( " /uni" );

    private static final byte[] uniPrefix2 = FontUtils.getBytes( " /uni0" );

    private static final byte[] uniPrefix3 = FontUtils.getBytes( " /uni00" );

    private static final byte[] uniPrefix4 = FontUtils.getBytes( " /uni000" );

    private static final byte[] uPrefix = FontUtils.getBytes( " /u" );

    /**
     * codeToChar has 256 slots, but findFreeHighCode stops below this value, so high codes run
     * from 128 to 254.
     */
    static final int MAX_SIZE = 255;

    static final int CONTROL_SYMBOLS_SIZE = 32;

    static final int ASCII_INTERVAL_SIZE = 128;

    /**
     * Holds only chars given a code other than their own value; ASCII chars mapped to themselves
     * are recorded only in codeToChar.
     */
    private CharCharMap charToCode;

    private int minChar;

    private int maxChar;

    /**
     * Indexed by byte code; 0 marks a free slot, which is why code 0 also means "none found" in
     * the finder methods.
     */
    private char[] codeToChar = new char[MAX_SIZE + 1];

    /**
     * Chars approved by textCanBeWritten but not yet encoded, counted as used so repeated checks
     * don't over-promise codes.
     */
    private CharList pendingChars = new CharList();

    /**
     * Bounds stay -1 until a code in that interval is claimed; analyzeCodes turns them into
     * minChar and maxChar.
     */
    private int lowMinCode = -1;

    private int lowMaxCode = -1;

    private int highMinCode = -1;

    private int highMaxCode = -1;

    private CharMetricsProvider widthProvider;

    private MemoryStream output;

    private boolean analyzed = false;

    /**
     * Counts ASCII codes claimed for their own char, which charToCode does not hold, so both are
     * subtracted from the free count.
     */
    private int assignedCount = 0;

    /**
     * @param widthProvider to get the widths
     */
    public FontEncoder( @Nonnull CharMetricsProvider widthProvider ) {
        this.widthProvider = widthProvider;
        charToCode = new CharCharMap();
    }

    /**
     * Check if the text can be used in this font.
     *
     * @param text to check
     * @return true if the text is completely be written in this font
     * @throws NullPointerException if text is null
     */
    public boolean textCanBeWritten( String text ) {
        // For an empty encoder this is 255 - 0 - 0 - 32 - 0 = 223 codes available for new chars.
        int freeCodes = MAX_SIZE - charToCode.size() - assignedCount - CONTROL_SYMBOLS_SIZE - pendingChars.size();
        int length = text.length();
        for( int i = 0; i < length; i++ ) {
            char uniCode = text.charAt( i );
            // Control chars below 32 and ASCII chars already mapped to themselves pass without
            // using a code; an unclaimed ASCII char still counts, as it may need one.
            if( uniCode >= ASCII_INTERVAL_SIZE
                || ( uniCode >= CONTROL_SYMBOLS_SIZE && codeToChar[uniCode] != uniCode ) ) { // not an identity
                if( pendingChars.indexOf( uniCode ) == -1 && !charToCode.contains( uniCode ) ) {
                    // Chars added before a failure stay pending until the next encodeText clears
                    // the list.
                    if( freeCodes-- > 0 ) {
                        pendingChars.addElement( uniCode );
                    } else {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Convert the referenced unicode text into mapped bytes.
     *
     * @param text to write
     * @return the converted text
     */
    @Nonnull
    public byte[] encodeText( String text ) {
        int length = text.length();
        byte[] result = new byte[length];
        for( int i = 0; i < length; i++ ) {
            char c = text.charAt( i );
            // Codes 128..254 become negative bytes whose bit pattern is still the code.
            result[i] = (byte)mapChar( c );
        }
        // The pending reservations are now real entries in codeToChar or charToCode, so they must
        // not be counted twice.
        pendingChars.clear();
        return result;
    }

    private char mapChar( char c ) {
        int charToMap = c;
        if( charToMap < ASCII_INTERVAL_SIZE ) {
            if( charToMap < CONTROL_SYMBOLS_SIZE ) {
                return (char)charToMap;
            }
            if( codeToChar[charToMap] == charToMap ) {
                return (char)charToMap;
            }
            // An ASCII char whose own slot is free claims it, so it needs no Differences entry and
            // keeps its standard meaning.
            if( codeToChar[charToMap] == 0 ) {
                codeToChar[charToMap] = c;
                assignedCount++;
                if( charToMap > lowMaxCode ) {
                    lowMaxCode = charToMap;
                }
                if( lowMinCode == -1 || charToMap < lowMinCode ) {
                    lowMinCode = charToMap;
                }
                return (char)charToMap;
            }
        }
        // The code treats 0xFFFF from the map as "no entry yet"; otherwise the stored code is
        // reused.
        int code = charToCode.get( c );
        if( code == 0xFFFF ) {
            // we need map c to a new code
            code = 0;
            // An ASCII char reaches here only when another char already holds its own slot, so it
            // takes another free ASCII code first.
            if( charToMap < ASCII_INTERVAL_SIZE ) {
                code = findFreeAsciiCode();
                if( code != 0 ) {
                    codeToChar[code] = (char)charToMap;
                }
                if( code > lowMaxCode ) {
                    lowMaxCode = code;
                }
                if( lowMinCode == -1 || code < lowMinCode ) {
                    lowMinCode = code;
                }
            }
            // Non-ASCII chars, and ASCII chars with no free low code, take the next free code from
            // 128 upward.
            if( code == 0 ) {
                code = findFreeHighCode();
                if( code != 0 ) {
                    codeToChar[code] = (char)charToMap;
                    if( code > highMaxCode ) {
                        highMaxCode = code;
                    }
                    if( highMinCode == -1 || code < highMinCode ) {
                        highMinCode = code;
                    }
                } else if( charToMap >= ASCII_INTERVAL_SIZE ) {
                    // no free highCode, let's try to find free lowCode
                    code = findFreeAsciiCode();
                    // When 128..254 are full, a non-ASCII char may still use an unclaimed code
                    // between 32 and 127.
                    if( code != 0 ) {
                        codeToChar[code] = (char)charToMap;
                        if( code > lowMaxCode ) {
                            lowMaxCode = code;
                        }
                        if( lowMinCode == -1 || code < lowMinCode ) {
                            lowMinCode = code;
                        }
                    }
                }
            }
            // Reached only when every code from 32 to 254 is taken; textCanBeWritten is the check
            // that avoids this.
            if( code == 0 ) {
                throw new IllegalStateException( "code not found" );
            }
            charToCode.put( c, (char)code );
        }
        return (char)code;
    }

    private char findFreeAsciiCode() {
        for( int code = CONTROL_SYMBOLS_SIZE; code < ASCII_INTERVAL_SIZE; code++ ) {
            if( codeToChar[code] == 0 ) {
                return (char)code;
            }
        }
        return 0;
    }

    private char findFreeHighCode() {
        for( int code = ASCII_INTERVAL_SIZE; code < MAX_SIZE; code++ ) {
            if( codeToChar[code] == 0 ) {
                return (char)code;
            }
        }
        return 0;
    }

    private void resetOutput() {
        if( output == null ) {
            output = new MemoryStream();
        } else {
            // Clearing the shared buffer empties a stream returned by an earlier getDifferences or
            // getWidthsStream call, so callers must consume each result before the next call.
            output.setLength( 0 );
        }
    }

    @Override
    public MemoryStream getDifferences() {
        analyzeCodes();
        resetOutput();
        // prevCode is passed by value, so the high pass starts again from 0 and its first entry
        // always writes a new start index.
        int prevCode = 0;
        writeDifferences( false, prevCode );
        writeDifferences( true, prevCode );
        return output;
    }

    private void writeDifferences( boolean useHighCodes, int prevCode ) {
        int endIdx = useHighCodes ? highMaxCode : lowMaxCode;
        for( int code = ( useHighCodes ? ASCII_INTERVAL_SIZE : 0 ); code <= endIdx; code++ ) {
            char c = codeToChar[code];
            // Free slots and identity ASCII codes already match the base encoding and need no
            // entry.
            if( c == 0 || c == code ) {
                // no entry in table
                continue;
            }
            // E.g. codes 128, 129 and 131 in use write " 128 /a /b 131 /c": a run shares one start
            // index and a gap starts a new one.
            if( prevCode != code - 1 ) {
                // not consecutive code => set new difference index
                output.write( ' ' );
                output.writeIntAsString( code );
            }
            prevCode = code;

            String charName;
            // Chars without a known glyph name, and "sigma1", are written as a uni name instead.
            if( ( charName = getCharName( c ) ) != null && !"sigma1".equals( charName ) ) {
                output.write( ' ' );
                output.write( '/' );
                output.write( FontUtils.getBytes( charName ) );
            } else {
                writeUnicodeName( output, c );
            }
        }
    }

    /**
     * Get the widths of all codes from the minimum to the maximum code.
     *
     * @return the widths stream
     */
    public MemoryStream getWidthsStream() {
        analyzeCodes();
        resetOutput();
        // One width per code from minChar to maxChar, 0 for free codes, e.g. codes 32..130 give 99
        // values.
        for( int code = minChar; code <= maxChar; code++ ) {
            char char1 = codeToChar[code];
            int width;
            if( char1 == 0 ) {
                width = 0;
            } else {
                width = getCharWidth( char1 );
            }
            output.write( ' ' );
            output.writeIntAsString( width );
        }
        return output;
    }

    /**
     * Get the widths for a character.
     *
     * @param c to read with
     * @return the width according to the font
     */
    public int getCharWidth( char c ) {
        return widthProvider.getWidth( c );
    }

    String getCharName( char c ) {
        return AdobeCharNames.getCharName( c );
    }

    /**
     * Get the lowest used code.
     *
     * @return the minimum code
     */
    public int getMinChar() {
        analyzeCodes();
        return minChar;
    }

    /**
     * Get the highest used code.
     *
     * @return the maximum code
     */
    public int getMaxChar() {
        analyzeCodes();
        return maxChar;
    }

    /**
     * Runs once; codes claimed after the first call do not change minChar or maxChar.
     */
    private void analyzeCodes() {
        if( analyzed ) {
            return;
        }
        analyzed = true;
        boolean lowIntervalFound = false;
        boolean lowIntervalIsValid = false;
        boolean highIntervalFound = false;
        boolean highIntervalIsValid = false;
        // minChar comes from the low interval when it has codes, else from the high one; maxChar
        // from the high interval when it has codes, else the low one, e.g. low 32..90 and high
        // 128..130 give 32 and 130.
        if( lowMinCode != -1 ) {
            lowIntervalFound = true;
            minChar = lowMinCode;
            if( lowMaxCode != -1 ) {
                lowIntervalIsValid = true;
                maxChar = lowMaxCode;
            }
        } else if( lowMaxCode != -1 ) {
            // invalid interval
            lowIntervalFound = true;
        }
        if( highMinCode != -1 ) {
            highIntervalFound = true;
            if( !lowIntervalFound ) {
                // program will continue => initialize minCode
                minChar = highMinCode;
            }
            if( highMaxCode != -1 ) {
                highIntervalIsValid = true;
                maxChar = highMaxCode;
            }
        } else if( highMaxCode != -1 ) {
            // invalid high interval
            highIntervalFound = true;
        }
        // No codes claimed at all gives an empty range of 0..0.
        if( !lowIntervalFound && !highIntervalFound ) {
            // no characters mapped
            LogManager.getApplicationLogger().warn( "no characters found in font " );
            minChar = 0;
            maxChar = 0;
            return;
        }
        // A bound set without its partner marks an interval as broken; the range is then reset to
        // 0..0 after logging which interval failed.
        if( !lowIntervalIsValid && lowIntervalFound || !highIntervalIsValid && highIntervalFound ) {
            // invalid interval found
            String message = "invalid byte mapping in font ";
            if( !lowIntervalIsValid && lowIntervalFound ) {
                message += " in low";
                if( !highIntervalIsValid && highIntervalFound ) {
                    message += " and high interval";
                } else {
                    message += " interval";
                }
            } else {
                message += " in high interval";
            }
            LogManager.getApplicationLogger().error( message );
            minChar = 0;
            maxChar = 0;
            return;
        }
    }

    /**
     * Telling the name of a non Adobe char in Adobe format {prefix}-{hexCode}.
     *
     * @param stream the target
     * @param c the char value
     */
    public static void writeUnicodeName( MemoryStream stream, char c ) {
        // Each branch pads the upper-case hex digits to four, e.g. 0x20 gives " /uni0020" and
        // 0x2022 gives " /uni2022".
        if( c < 0x10 ) {
            stream.write( uniPrefix4 );
        } else if( c < 0x100 ) {
            stream.write( uniPrefix3 );
        } else if( c < 0x1000 ) {
            stream.write( uniPrefix2 );
        } else if( c < 0x10000 ) {
            stream.write( uniPrefix );
        } else {
            stream.write( uPrefix );
        }
        stream.write( FontUtils.getBytes( Integer.toHexString( c ).toUpperCase() ) );
    }

}
