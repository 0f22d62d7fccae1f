package com.inet.font.layout;

import com.inet.font.CharWidthSource;
import com.inet.font.FontUtils;
import com.inet.font.cepack.GlyphNames;
import com.inet.lib.list.CharCharMap;
import com.inet.lib.list.CharList;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * An encoder for glyphs to characters.
 */
public class GlyphEncoder implements EncodedStreamSource {

	/**
	 * Prefixes padded with zeros so every code below 0x10000 is written with four hex digits.
	 */
	private static final byte[] unicodePrefix = FontUtils.getBytes( " /uni" );
	private static final byte[] unicodePrefix0 = FontUtils.getBytes( " /uni0" );
	private static final byte[] unicodePrefix00 = FontUtils.getBytes( " /uni00" );
	private static final byte[] unicodePrefix000 = FontUtils.getBytes( " /uni000" );
	private static final byte[] unicodeShortPrefix = FontUtils.getBytes( " /u" );

    /**
     * Index is the byte code in the PDF string and the value is the Unicode char drawn for it; 0
     * marks a free slot.
     */
    private char[] glyphMap = new char[256];

    /**
     * Remembers the byte code chosen for each char that does not map to itself, so repeats reuse
     * one slot.
     */
    private CharCharMap overflowMap;

    private CharList pendingChars = new CharList();


    private int usedCount;

    private int minLow = -1, maxLow = -1, minHigh = -1, maxHigh = -1;

    private int firstCode;

    private int lastCode;

    private CharWidthSource font;

    private MemoryStream stream;

    private boolean built = false;


    /**
     * Create new instance.
     * @param font to get the widths from.
     */
    public GlyphEncoder( @Nonnull CharWidthSource font ) {
        this.font = font;
        // create the overflow map for chars which are not mappend directly into the font
        this.overflowMap = new CharCharMap();
    }

    /**
     * Context is requesting some characters which should be encoded without clearing the previous encoded chars.
     *
     * @param s the string with the characters
     * @return true if all characters could be reserved
     */
    public boolean reserveChars(String s) {
        // Free slots left: 255 codes minus the 32 control codes, minus codes already taken or
        // already promised.
        int max = 255 - overflowMap.size() - usedCount - 32 - pendingChars.size();
        for( int i=0;i<s.length();i++ ) {
            char c = s.charAt( i );
            // Same rule as mapChar's fast path: controls and ASCII already mapped to themselves
            // need no new slot.
            if (c < 128 && (c < 32 || glyphMap[c] == c)) {
                // found in direct mapping
            } else if (pendingChars.indexOf( c ) == -1) {
                if (overflowMap.contains( c )) {
                    // Already has a slot from an earlier encode, so it costs no budget.
                    continue;
                } else if (max-- <= 0) {
                    // test after the set for overflow because many chars are already mapped
                    return false;
                }
                pendingChars.addElement( c );
            }
        }
        return true;
    }

    /**
     * Encode all chars of the string and clear reserved characters.
     *
     * @param s the string with the chars to encode.
     * @return the matching valid PDF string bytes
     */
    @Nonnull
    public byte[] encode(String s) {
        byte[] charTable = new byte[s.length()];
        // Each char maps to one byte; mapChar throws IllegalStateException once all 223 usable
        // slots are full.
        for( int i=0;i<charTable.length;i++ ) charTable[i] = (byte)mapChar( s.charAt( i ) );
        // Reservations last only until the next encode.
        pendingChars.clear();
        return charTable;
    }

    private char mapChar(final char chr) {
        // test if the character is part of the char-set (fast direct)
        if(chr < 128) {
            // Control codes and ASCII already holding itself pass through unchanged.
            if ((chr < 32) || glyphMap[chr] == chr) {
                return chr;
            } else if (glyphMap[chr] == 0) {
                glyphMap[chr] = chr;
                usedCount++;
                // update fast range
                if(chr>maxLow) maxLow = chr;
                if(minLow == -1||chr<minLow) minLow = chr;
                return chr;
            }
        }
        // now check the overflow mapping
        char charCode = overflowMap.get(chr);
        // CharCharMap returns Character.MAX_VALUE when the char has no entry.
        if (charCode == Character.MAX_VALUE) {
            charCode = 0;
            // An ASCII char whose own slot is taken by another char first tries any other free low
            // slot, then the high range.
            if(chr < 128) {
                charCode = findFreeLowCode();
                if ( charCode != 0) {
                    glyphMap[charCode] = chr;
                }
                if(charCode>maxLow) maxLow = charCode;
                if(minLow == -1||charCode<minLow) minLow = charCode;
            }
            if ( charCode == 0) {
                charCode = findFreeHighCode();
                if ( charCode != 0) {
                    glyphMap[charCode] = chr;
                    // update fast range
                    if(charCode>maxHigh) maxHigh = charCode;
                    if(minHigh == -1||charCode<minHigh) minHigh = charCode;
                } else if(chr >= 128) {
                    charCode = findFreeLowCode();
                    if(charCode != 0) {
                        glyphMap[charCode] = chr;
                        // update fast range
                        if(charCode>maxLow) maxLow = charCode;
                        if(minLow == -1||charCode<minLow) minLow = charCode;
                    }
                }
            }
            if ( charCode == 0) {
                throw new IllegalStateException( "code not found" );
            } else {
                // Code 0 never reaches here, so every stored mapping is a usable byte code.
                overflowMap.put(chr, charCode);
            }
        }
        return (char)charCode;
    }

    /**
     * scan range 32 to 127, range(0 .. 31) are reserved
     * @return 0 if not found
     */
    private char findFreeLowCode() {
        // Codes 0 to 31 are never handed out because mapChar passes them through as themselves.
        for( int i=32; i<128;i++ ) {
            if ( glyphMap[i] == 0 ) {
                return (char)i;
            }
        }
        return 0;
    }

    /**
     * scan range 128 to 254, range 255 is reserved
     * @return 0 if not found
     */
    private char findFreeHighCode() {
        // Code 255 is never used, which matches the budget of 255 in reserveChars.
        for( int i=128; i<255;i++ ) {
            if ( glyphMap[i] == 0 ) {
                return (char)i;
            }
        }
        return 0;
    }

    private void resetStream() {
		if( stream == null ) {
			stream = new MemoryStream();
		} else {
			// Both stream getters share and reset the one stream, so a returned stream is
			// overwritten by the next call.
			stream.setLength( 0 );
		}
    }

    /**
     * Create the "Differences" data and store in stream.
     *
     * @return the memory stream with the differences data
     */
    @Override
    public MemoryStream getEncodingStream() {
        // The range is fixed at the first call; chars mapped after that do not update firstCode or
        // lastCode.
        computeRange();
        resetStream();
        int c;

        //
        // Write the "Differences" data into the stream
        //
        c = 0;
        writeRange( false, c );
        // The low pass is written first; last is passed by value, so the high pass starts its own
        // run at 0 and always writes its first code number.
        writeRange( true, c );
        return stream;
    }

    private void writeRange( boolean checkHigh, int last ) {
        int max = ( checkHigh ? maxHigh : maxLow );
        for( int c = (checkHigh ? 128 : 0); c<=max; c++ ) {
            char charCode = glyphMap[c];
            // Slots holding their own code need no entry because the base encoding already covers
            // them.
            if ( charCode != 0 && charCode != c ) {
                // the code is written only where the sequence of codes is interrupted
                if( last != ( c - 1 ) ) {
                    stream.write( 32 ); // space
                    stream.writeIntAsString( c );
                }
                last = c;
                String g = getGlyphName( charCode );
                // The glyph name "sigma1" is replaced by its uniXXXX name.
                if( g != null && !"sigma1".equals( g ) ) {
                    stream.write( 32 ); // space
                    stream.write( 47 ); // The / character
                    stream.write( FontUtils.getBytes(g ));
                } else {
                    writeUnicodeName(stream, charCode);
                }
            }
        }
    }

    /**
     * Write the unicode glyph name of the character.
     * @param stream
     * @param charCode
     */
    public static void writeUnicodeName(MemoryStream stream, char charCode)
    {
        if ( charCode < 0x10 ) {
            stream.write( unicodePrefix000);
        } else if ( charCode < 0x100 ) {
            stream.write( unicodePrefix00 );
        } else if ( charCode < 0x1000 ) {
            stream.write( unicodePrefix0 );
        } else if ( charCode < 0x10000) {
            stream.write( unicodePrefix);
        } else {
            stream.write( unicodeShortPrefix );
        }
        stream.write( FontUtils.getBytes(Integer.toHexString(charCode).toUpperCase() ) );
    }

    /**
     * Create the width data and store in stream.
     *
     * @return the memory stream with the width data
     */
    public MemoryStream getWidthsStream() {
        computeRange();
        resetStream();

        // Write the widths data into the stream
        int f = firstCode;
        int l = lastCode;
        int w = 0;
        // One width per code from firstCode to lastCode, with 0 for unused codes so positions stay
        // aligned.
        for(int c=f; c<=l; c++ ) {
            char charCode = glyphMap[c];
            if ( charCode == 0 ) {
                w = 0; // glyphs not used are defined as 0
            } else {
                w = getWidth(charCode);
            }
            stream.write( 32 ); // space
            stream.writeIntAsString( w );
        }
        return stream;
    }

    /**
     * Get the width of the unicode character.
     * @param charCode the unicode code point
     * @return width of the character
     */
    public int getWidth( char charCode )
    {
        return font.getWidth2( charCode );
    }

    String getGlyphName( char charCode )
    {
        return GlyphNames.getGlyphName( charCode );
    }

    public int getFirstCode() {
        computeRange();
        return firstCode;
    }

    public int getLastCode() {
        computeRange();
        return lastCode;
    }

    private void computeRange() {
        // Runs once; later mapped chars do not widen the cached range.
        if( built ) {
            return;
        }
        built = true;
        boolean foundLow = false;
        boolean foundLowMax = false;
        boolean foundHigh = false;
        boolean foundHighMax = false;
        if(minLow != -1) {
            firstCode = minLow;
            foundLow = true;
            if(maxLow != -1) {
                lastCode = maxLow;
                foundLowMax = true;
            }
        } else if(maxLow != -1) {
            foundLow = true;
        }
        if(minHigh != -1) {
            foundHigh = true;
            // A low minimum takes precedence, so firstCode is the lowest used code overall.
            if(!foundLow) {
                firstCode = minHigh;
            }
            if(maxHigh != -1) {
                // lastCode is the high maximum whenever high codes exist, otherwise the low
                // maximum.
                lastCode = maxHigh;
                foundHighMax = true;
            }
        } else if(maxHigh != -1) {
            foundHigh = true;
        }
        if ( !foundLow && !foundHigh ) {
            LogManager.getApplicationLogger().warn( "no characters found in font " );
            firstCode = 0;
            lastCode = 0;
        } else if ( (foundLow && !foundLowMax) || (foundHigh && !foundHighMax) ) {
            String text = "invalid byte mapping in font ";
            if(foundLow && !foundLowMax) {
                text += " in low";
                if(foundHigh && !foundHighMax) {
                    text += " and high interval";
                } else {
                    text += " interval";
                }
            } else {
                text += " in high interval";
            }
            LogManager.getApplicationLogger().error( text );
            firstCode = 0;
            lastCode = 0;
        }
        return;
    }
}
