package com.inet.report.layout;

import com.inet.lib.list.CharCharMap;
import com.inet.lib.list.CharList;
import com.inet.report.BaseUtils;
import com.inet.report.config.font.FontBytes;
import com.inet.report.config.font.FontSource;
import com.inet.report.config.font.GlyphNames;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * TrueType subset encoder, which create a new encoding for the characters.
 */
public class FontSubsetEncoder implements FontEncoding {

    /**
     * These prefixes pad the hex code written by writeUniName to four digits. Each one starts with
     * a space that separates it from the previous entry.
     */
    private static final byte[] UNI_PREFIX = FontBytes.getBytes(" /uni");

    private static final byte[] UNI0_PREFIX = FontBytes.getBytes(" /uni0");

    private static final byte[] UNI00_PREFIX = FontBytes.getBytes(" /uni00");

    private static final byte[] UNI000_PREFIX = FontBytes.getBytes(" /uni000");

    private static final byte[] U_PREFIX = FontBytes.getBytes(" /u");

    /**
     * mapping from new char to origin char.
     */
    private char[] codeToChar = new char[256];

    /**
     * mapping from origin char to the new char.
     */
    private CharCharMap charToCode;

    /**
     * Chars reserved by reservePendingChars that have no code yet; encode clears this list.
     */
    private CharList pendingChars = new CharList();

    /**
     * The code ranges in use, each -1 until the first code in that half is assigned.
     */
    private int lowStart = -1;

    private int lowEnd = -1;

    private int highStart = -1;

    private int highEnd = -1;

    private int minChar;

    private int maxChar;

    /**
     * font source of the font
     */
    private FontSource fontSource;

    /**
     * characters in the stream are new characters, which kept the TrueType
     * encoding.
     */
    private MemoryStream stream;

    /**
     * true if {@link #minChar} and {@link #maxChar} are calculated
     */
    private boolean rangesComputed = false;

    /**
     * count of characters already in the expanded mapping.
     */
    private int usedCount;

    /**
     * Constructor
     * 
     * @param fontSource the font source
     */
    public FontSubsetEncoder( @Nonnull FontSource fontSource )
    {
        this.fontSource = fontSource;
        this.charToCode = new CharCharMap();
    }

    /**
     * Reserve pending characters, find them, before they are decoded.
     * 
     * @param text
     *            find characters from this text.
     * @return true if all char could be stored. False if there are too many
     *         pending chars.
     */
    public boolean reservePendingChars( String text )
    {
        // Free codes are 255 minus mapped chars, identity-mapped ASCII, the 32 control codes and
        // chars already pending. A fresh encoder has 223, matching codes 0x20 to 0xFE.
        int availableCount = 255 // total available count
                - charToCode.size() // already used chars
                - usedCount // count of used low ascii chars
                - 32 // skipped low ascii chars
                - pendingChars.size();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt( i );
            // Control chars pass through unchanged, and identity-mapped ASCII needs no new code.
            if (ch < 0x80 && (ch < 0x20 || codeToChar[ch] == ch)) {
                // char is contained in the already mapped area
                continue;
            }
            // Each char is counted once. When false is returned, chars added before the limit was
            // reached stay pending.
            if (pendingChars.indexOf( ch ) == -1 && !charToCode.contains( ch )) {
                if (availableCount-- <= 0) {
                    return false;
                }
                pendingChars.addElement( ch );
            }
        }
        return true;
    }

    @Nonnull
    public byte[] encode( final String text )
    {
        // One byte is produced per char. Codes from 0x80 become negative bytes but keep their bit
        // pattern. When all codes are in use, IllegalStateException is thrown and pending chars
        // are not cleared.
        int len = text.length();
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            data[i] = (byte)mapChar( text.charAt( i ) );
        }
        pendingChars.clear();
        return data;
    }

    /**
     * map char to the already mapped codepage
     * 
     * @param ch
     *            to map
     * @return found/mapped char
     */
    private char mapChar( char ch )
    {
        // An ASCII char takes its own code when that slot is free, and is then counted in
        // usedCount rather than in charToCode.
        if (ch < 0x80) {
            // found original char in the low char range
            if (ch < 0x20 || codeToChar[ch] == ch) {
                return ch;
            }

            if (codeToChar[ch] == 0) {
                // add the original character into the mapping making the new
                // mapping easier
                codeToChar[ch] = ch;
                usedCount++;
                if (ch > lowEnd) {
                    lowEnd = ch;
                }
                if (lowStart == -1 || ch < lowStart) {
                    lowStart = ch;
                }
                return ch;
            }
        }
        // 0xFFFF is treated as "not yet mapped". A char that is already mapped always gets the
        // same code back.
        char result = charToCode.get( ch );
        if (result == 0xFFFF) {
            // char isn't resolved already
            char newCode = 0;
            // An ASCII char whose own slot is taken tries another low code first. Other chars try
            // the high half first and fall back to the low half only when the high half is full.
            if (ch < 0x80) {
                // if possible (original char value < 0x80) use free lower code
                if ((newCode = findFreeLowCode()) != 0) {
                    codeToChar[newCode] = ch;
                    result = newCode;
                }
                if (newCode > lowEnd) {
                    lowEnd = newCode;
                }
                if (lowStart == -1 || newCode < lowStart) {
                    lowStart = newCode;
                }
            }
            if (newCode == 0) {
                if ((newCode = findFreeHighCode()) != 0) {
                    codeToChar[newCode] = ch;
                    result = newCode;

                    if (newCode > highEnd) {
                        highEnd = newCode;
                    }
                    if (highStart == -1 || newCode < highStart) {
                        highStart = newCode;
                    }
                } else if (ch >= 0x80 && (newCode = findFreeLowCode()) != 0) {
                    // we have only this in the high range, so use the low range
                    codeToChar[newCode] = ch;
                    result = newCode;

                    if (newCode > lowEnd) {
                        lowEnd = newCode;
                    }
                    if (lowStart == -1 || newCode < lowStart) {
                        lowStart = newCode;
                    }
                }
            }

            // This is reached only when every code from 0x20 to 0xFE is taken.
            if (newCode == 0) {
                throw new IllegalStateException( "code not found" );
            }
            // store in the value cache
            charToCode.put( ch, newCode );
        }
        return result;
    }

    /**
     * find a free lower char
     * 
     * @return found char (default 0)
     */
    private char findFreeLowCode()
    {
        // The search starts at 32, so 0 can mean "none found" and control codes are never handed
        // out.
        for (int i = 32; i < 0x80; i++) {
            if (codeToChar[i] == 0) {
                return (char)i;
            }
        }
        return 0;
    }

    /**
     * find a free high char
     * 
     * @return found char (default 0)
     */
    private char findFreeHighCode()
    {
        // 0xFF is never handed out.
        for (int i = 0x80; i < 0xFF; i++) {
            if (codeToChar[i] == 0) {
                return (char)i;
            }
        }
        return 0;
    }

    private void resetStream()
    {
        // getEncodingStream and getWidths share this one stream and clear it, so the caller must
        // consume one result before calling the other.
        if (this.stream == null) {
            this.stream = new MemoryStream();
        } else {
            this.stream.setLength( 0 );
        }
    }

    @Override
    public MemoryStream getEncodingStream()
    {
        computeRange();
        resetStream();
        int c = 0;
        int last = 0;

        // Both halves start with last = 0, so the first remapped code of each half always writes
        // its number. Example: codes 128, 129 and 131 remapped give " 128 /n1 /n2 131 /n3" for
        // glyph names n1 to n3.
        c += writeRanges( false, last );
        c += writeRanges( true, last );
        return this.stream;
    }

    /**
     * write all characters in the given range in the textbuffer.
     * 
     * @param range
     *            true=high, fale=low
     * @param last
     *            last char without output. Used to know that a new line must be
     *            written
     * @return count of characters written
     */
    private int writeRanges( boolean range, int last )
    {
        int c = 0;
        // write all characters in the range
        int end = range ? highEnd : lowEnd;
        for (int i = range ? 0x0080 : 0x0000; i <= end; i++) {
            final char ch = codeToChar[i];
            // Identity-mapped codes are left out, so only codes whose char differs from the code
            // are listed.
            if ((ch != 0) && (ch != i)) {
                c++;
                if (last != i - 1) {
                    stream.write( 0x20 );
                    stream.writeIntAsString( i );
                }
                last = i;
                String charname;
                // A missing glyph name, or "sigma1", is written as a uniXXXX name instead.
                if ((charname = getCharName( ch )) == null || "sigma1".equals( charname )) {
                    // Unicode nehmen, wg. sigma1
                    writeUniName( stream, ch );
                } else {
                    stream.write( 0x20 );
                    stream.write( 47 ); // slash
                    stream.write( FontBytes.getBytes( charname ) );
                }
            }
        }
        return c;
    }

    public MemoryStream getWidths()
    {
        computeRange();
        resetStream();
        int tag = 0;
        // One width is written per code from minChar to maxChar inclusive, with free codes as 0.
        // For example, minChar 32 and maxChar 130 give 99 entries.
        for (int i = minChar; i <= maxChar; i++) {
            final char ch = codeToChar[i];
            int width;
            if (ch == 0) {
                width = 0;
            } else {
                width = getCharWidth( ch );
            }
            tag++;
            stream.write( 0x20 );
            stream.writeIntAsString( width );
        }
        return stream;
    }

    /**
     * Get the width of the given char.
     * 
     * @param ch
     *            char
     * @return width
     */
    public int getCharWidth( char ch )
    {
        return fontSource.getWidth( ch );
    }

    String getCharName( final char ch )
    {
        return GlyphNames.getCharName( ch );
    }

    /**
     * @return the minChar
     */
    public int getMinChar()
    {
        computeRange();
        return minChar;
    }

    /**
     * @return the maxChar
     */
    public int getMaxChar()
    {
        computeRange();
        return maxChar;
    }

    /**
     * Berechne die Grenzen dieses Fonts - kleinster/groesster Wert aus einer
     * Liste
     */
    private void computeRange()
    {
        // The range is computed once, and codes assigned by later encode calls do not change
        // minChar or maxChar. All text must therefore be encoded first.
        if (rangesComputed) {
            return;
        }
        rangesComputed = true;

        boolean hasLow = false, hasHigh = false;
        boolean bFoundLowInterval = false, bFoundHighInterval = false;

        // minChar comes from the low half when it is used, otherwise from the high half. maxChar
        // comes from the high half when it is used, otherwise from the low half.
        if (lowStart != -1) {
            minChar = lowStart;
            hasLow = true;

            if (lowEnd != -1) {
                maxChar = lowEnd;
                bFoundLowInterval = true;
            }
        } else if (lowEnd != -1) {
            hasLow = true;
        }

        if (highStart != -1) {
            hasHigh = true;

            if (!hasLow) {
                minChar = highStart;
            }

            if (highEnd != -1) {
                maxChar = highEnd;
                bFoundHighInterval = true;
            }
        } else if (highEnd != -1) {
            hasHigh = true;
        }

        // If no codes are assigned, or a half has only a start or only an end, both limits fall
        // back to 0.
        if (!hasLow && !hasHigh) {
            BaseUtils.warning( "no characters found in font " );
            minChar = 0;
            maxChar = 0;
        } else if (hasLow && !bFoundLowInterval || hasHigh
                && !bFoundHighInterval) {
            String sErr = "invalid byte mapping in font ";
            if (hasLow && !bFoundLowInterval) {
                sErr += " in low";
                if (hasHigh && !bFoundHighInterval) {
                    sErr += " and high interval";
                } else {
                    sErr += " interval";
                }
            } else {
                sErr += " in high interval";
            }
            BaseUtils.error( sErr );
            minChar = 0;
            maxChar = 0;

        }

    }

    /**
     * Schreibe CHAR im Unicode, mit uniXXXX
     * 
     * @param stream
     *            where to write
     * @param code
     *            char to write
     */
    public static void writeUniName( MemoryStream stream, char code )
    {
        // Example: 0xE9 is written as " /uni00E9" and 0x3A9 as " /uni03A9".
        if (code < 0x10) {
            stream.write( UNI000_PREFIX );
        } else if (code < 0x100) {
            stream.write( UNI00_PREFIX );
        } else if (code < 0x1000) {
            stream.write( UNI0_PREFIX );
        } else if (code < 0x10000) {
            stream.write( UNI_PREFIX );
        } else {
            stream.write( U_PREFIX );
        }
        stream.write( FontBytes.getBytes( Integer.toHexString( code ).toUpperCase() ) );
    }
}
