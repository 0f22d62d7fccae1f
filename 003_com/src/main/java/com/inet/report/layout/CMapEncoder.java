/*
 * Assigns one-byte codes to the characters of text so a simple font can show them. Printable ASCII
 * keeps its own code where possible, and every other character goes on a free code from 32 to 127
 * or from 128 to 254. Callers reserve room with addPendingChars, then encode turns text into bytes
 * and records the assignments in charMap and extraCodes. buildCMap, buildBfChars and
 * buildWidthArray then turn those assignments into a to-Unicode CMap, a glyph-name list and a
 * width list over the code range fixed by computeRange. The first range query fixes that range for
 * the rest of the encoder's life.
 */
package com.inet.report.layout;

import com.inet.lib.list.CharCharMap;
import com.inet.lib.list.CharList;
import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.config.font.GlyphNames;
import com.inet.report.config.font.StandardFontMetrics;
import com.inet.report.util.BinaryWriter;

import java.io.Serializable;

/**
 * Verwaltet eine Einweg-CMap, die zum Kodieren nur die im verwendeten Text vorkommenden Zeichen berücksichtigt und
 * diese auf freie Byte-Codes abbildet. Es gibt einen "unteren" (32 bis 127) und einen "oberen" (128 bis 254)
 * Code-Bereich.
 */
public class CMapEncoder implements Serializable {
    static final long serialVersionUID = 39766621012L;

    private static final boolean USE_UNI_NAMES_AS_DEFAULT = false;

    private static final byte[] uniPrefix = BaseUtils.getBytes( " /uni" );

    private static final byte[] uniPrefixPad1 = BaseUtils.getBytes( " /uni" + String.valueOf( '0' ).toUpperCase() );

    private static final byte[] uniPrefixPad2 = BaseUtils.getBytes( " /uni" + String.valueOf( "00" ).toUpperCase() );

    private static final byte[] uniPrefixPad3 = BaseUtils.getBytes( " /uni000" );

    private static final byte[] uniShortPrefix = BaseUtils.getBytes( " /u" );

    /**
     * Fixed PostScript text that buildCMap writes around the mapping entries.
     */
    private static final byte[] cmapHeader = BaseUtils.getBytes( "/CIDInit /ProcSet findresource begin 12 dict begin " +
            "begincmap " );

    private static final byte[] cidSystemInfo = BaseUtils
            .getBytes( "/CIDSystemInfo << /Registry (F4+0) /Ordering (T1UV) /Supplement 0 >> def\n" );

    private static final byte[] cmapNameType = BaseUtils.getBytes( "/CMapName /F4+0 def\n/CMapType 2 def\n" );

    private static final byte[] codespaceBegin = BaseUtils.getBytes( "1 begincodespacerange " );

    private static final byte[] codespaceEnd = BaseUtils.getBytes( " endcodespacerange\n" );

    private static final byte[] bfcharBegin = BaseUtils.getBytes( " beginbfchar\n" );

    private static final byte[] bfcharEnd = BaseUtils.getBytes( "endbfchar\n" );

    private static final byte[] cmapFooter = BaseUtils
            .getBytes( "endcmap CMapName currentdict /CMap defineresource pop end end" );

    /**
     * Exclusive upper bound for high codes, so the last code that can be handed out is 254.
     */
    private static final int MAX_SIZE = 255;

    /**
     * Codes 0 to 31 are never handed out, and control characters pass through encode unchanged.
     */
    private static final int CONTROL_SYMBOLS_SIZE = 32; // reserviert für Steuerzeichen

    private static final int ASCII_INTERVAL_SIZE = 128; // Größe des ASCII-Bereichs

    /**
     * Indexed by byte code and holding the character shown at that code. A value of 0 marks a free
     * code, and charMap[c] == c marks an ASCII character kept at its own code.
     */
    private char[] charMap = new char[256];

    /**
     * Maps each character whose code differs from its own value to that code. Its get returns
     * 0xFFFF for an unknown character, which mapChar relies on.
     */
    private CharCharMap extraCodes;

    /**
     * Characters that addPendingChars counted as needing a new code. encode clears it, so a
     * reservation lasts only until the next encode call.
     */
    private CharList pendingChars = new CharList();

    /**
     * Lowest and highest used code of each interval, each -1 while that interval is unused.
     * computeRange derives firstCode and lastCode from them.
     */
    private int minLowChar = -1;

    private int maxLowChar = -1;

    private int minHighChar = -1;

    private int maxHighChar = -1;

    private int firstCode;

    private int lastCode;

    private String name;

    private StandardFontMetrics fontInfo;

    private ObjectList fontSubsets;

    private BinaryWriter output;

    private boolean rangesComputed = false;

    /**
     * Number of ASCII characters kept at their own code; addPendingChars subtracts it from the
     * free codes.
     */
    private int usedCount;

    /**
     * Erzeugt einen CMapEncoder für die angegebene Schrift.
     */
    public CMapEncoder( String name, int style, int size ) {
        this.name = name;
        extraCodes = new CharCharMap();
        // Metrics come only from size and style, while name is kept for getName and for messages.
        fontInfo = StandardFontMetrics.get( size, style);
        fontSubsets = new ObjectList();
    }

    /**
     * Merkt die Zeichen des Textes, die noch nicht bekannt sind, zur Aufnahme in die Encoder-Metriken. Listet alle
     * Zeichen >= 128, die noch nicht bekannt sind, und alle Zeichen < 128, die nicht Steuerzeichen sind und noch nicht
     * bekannt sind.
     * @return false, wenn nicht mehr genügend freie Codes vorhanden sind
     */
    public boolean addPendingChars( String text ) {
        int s = pendingChars.size();
        // Free codes are 255 minus the codes already used, the 32 control codes and the pending
        // characters. An empty encoder gives 255 - 0 - 0 - 32 - 0 = 223, which is the 96 low codes
        // 32..127 plus the 127 high codes 128..254.
        int freeCodes = MAX_SIZE - extraCodes.size() - usedCount - CONTROL_SYMBOLS_SIZE - s;
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            // A character needs a code if it is 128 or above, or is printable ASCII not yet at its
            // own code, and it is neither pending nor already in extraCodes. A character repeated
            // in text is therefore counted once.
            if( ((c >= ASCII_INTERVAL_SIZE) || ((c >= ' ') && (charMap[c] != c))) && (pendingChars.indexOf( c ) == -1) &&
                    !extraCodes.contains( c ) ) {
                // The check runs before the decrement, so with 1 free code the first new character
                // is accepted and the second returns false. Characters added before the failure
                // stay pending.
                if( freeCodes-- <= 0 ) {
                    return false;
                }
                pendingChars.addElement( c );
            }
        }
        return true;
    }

    /**
     * Kodiert den Text in Byte-Codes und nimmt dabei neue Zeichen in die Abbildung auf.
     */
    public byte[] encode( String text ) {
        int length = text.length();
        byte[] codedText = new byte[length];
        for( int i = 0; i < length; i++ ) {
            char c = text.charAt( i );
            // The cast keeps the low 8 bits, so code 200 is stored as -56 with the same byte
            // value.
            codedText[i] = (byte)mapChar( c );
        }
        pendingChars.clear();
        return codedText;
    }

    private char mapChar( char c ) {
        char code;

        if( c < ASCII_INTERVAL_SIZE ) {
            if( c < ' ' ) {
                // no need to change control symbol codes ranging from 0 to 31
                return c;
            } else {
                // A printable ASCII character keeps its own code if that code already holds it or
                // is free. If another character took the code, the ASCII character falls through
                // to the remapping below.
                if( charMap[c] == c ) {
                    // no need to change character code
                    return c;
                } else {
                    if( charMap[c] == 0 ) {
                        // mark as used
                        charMap[c] = c;
                        usedCount++;
                        if( c > maxLowChar )
                            maxLowChar = c;
                        if( (minLowChar == -1) || (c < minLowChar) )
                            minLowChar = c;
                        return c;
                    }
                }
            }
        }

        code = extraCodes.get( c );
        if( code == 0xFFFF ) {
            int freeCode = 0;
            // A displaced ASCII character tries a low code first, then a high one. A character of
            // 128 or above tries 128..254 first and uses a low code only when the high interval is
            // full.
            if( c < ASCII_INTERVAL_SIZE ) {
                // try to find free code ranging from 32 to 127
                freeCode = findLowFreeCode();
                if( freeCode != 0 ) {
                    charMap[freeCode] = c;
                    code = (char)freeCode;
                }
                if( freeCode > maxLowChar )
                    maxLowChar = freeCode;
                if( (minLowChar == -1) || (freeCode < minLowChar) )
                    minLowChar = freeCode;
            }
            if( freeCode == 0 ) {
                // try to find free code ranging from 128 to 254
                freeCode = findHighFreeCode();
                if( freeCode != 0 ) {
                    charMap[freeCode] = c;
                    code = (char)freeCode;
                    if( freeCode > maxHighChar )
                        maxHighChar = freeCode;
                    if( (minHighChar == -1) || (freeCode < minHighChar) )
                        minHighChar = freeCode;
                } else {
                    if( (c >= ASCII_INTERVAL_SIZE) && ((freeCode = findLowFreeCode()) != 0) ) {
                        charMap[freeCode] = c;
                        code = (char)freeCode;
                        if( freeCode > maxLowChar )
                            maxLowChar = freeCode;
                        if( (minLowChar == -1) || (freeCode < minLowChar) )
                            minLowChar = freeCode;
                    }
                }
            }
            // Every code from 32 to 254 is taken, so this character cannot be encoded.
            if( freeCode == 0 ) {
                throw new RuntimeException( "code not found" );
            }
            // Recorded so that later occurrences reuse the same code without searching again.
            extraCodes.put( c, code );
        }
        return code;
    }

    private char findLowFreeCode() {
        // Returns the lowest free code, or 0 when none is free. 0 works as this marker because
        // codes below 32 are never handed out.
        for( int i = CONTROL_SYMBOLS_SIZE; i < ASCII_INTERVAL_SIZE; i++ ) {
            if( charMap[i] == 0 ) {
                return (char)i;
            }
        }
        return 0;
    }

    private char findHighFreeCode() {

        // Returns the lowest free code from 128 to 254, or 0 when that interval is full.
        for( int i = ASCII_INTERVAL_SIZE; i < MAX_SIZE; i++ ) {
            if( charMap[i] == 0 ) {
                return (char)i;
            }
        }
        return 0;
    }

    /**
     * Setups the buffer to store the CMap literals. The buffer is created only once, for all the subsequent calls
     * the write position is reset to 0.
     **/
    private void resetOutput() {
        if (output == null) {
            output = new BinaryWriter();
        } else {
            output.setLength( 0 );
        }
    }

    /**
     * Writes the low and then the high remapped codes into the shared output buffer.
     * buildWidthArray resets and returns the same writer, so the result must be used before either
     * method is called again.
     */
    public BinaryWriter buildBfChars() {
        computeRange();
        resetOutput();
        int entries = 0;
        int prev = 0;

        entries += writeMappings( false, prev );
        // prev is passed by value, so the high pass starts again from 0 and always writes the
        // number of its first code.
        entries += writeMappings( true, prev );

        return output;
    }

    /**
     * write the mapping entries of an interval
     * @param highCodes true: high codes, else low codes
     * @param prev the previously written code
     * @return the number of written entries
     */
    private int writeMappings(boolean highCodes, int prev) {
        int entries = 0;
        int maxChar = highCodes ? maxHighChar : maxLowChar;
        // Only codes holding a character other than the code itself are written, since ASCII kept
        // at its own code needs no entry.
        for (int i = highCodes ? ASCII_INTERVAL_SIZE : 0; i <= maxChar; i++) {
            char newCode = charMap[i];
            if( (newCode != 0) && (newCode != i) ) {
                entries++;
                // A code number is written only when it does not follow the previous entry. Codes
                // 33, 34 and 40 holding glyphs named alpha, beta and gamma give " 33 /alpha /beta
                // 40 /gamma".
                if( prev != i - 1 ) {
                    output.write( ' ' );
                    output.writeDecimal( i );
                }
                prev = i;
                String glyph;
                // Uses the standard glyph name when one exists, except "sigma1", which gets the
                // /uniXXXX form instead.
                if( ((glyph = getGlyphName( newCode )) != null) && !"sigma1".equals( glyph ) ) {
                    output.write( ' ' );
                    output.write( '/' );
                    output.write( BaseUtils.getBytes( glyph ) );
                } else {
                    writeUniName( output, newCode );
                }
            }
        }
        return entries;
    }

    /**
     * Erzeugt das Widths-Array für den Font passend zum Encoder.
     */
    public BinaryWriter buildWidthArray() {
        computeRange();
        resetOutput();
        int l = 0;
        // Writes one width per code from firstCode to lastCode, with 0 for free codes inside the
        // range. Entry i - firstCode is therefore the width of code i.
        for( int i = firstCode; i <= lastCode; i++ ) {
            char code = charMap[i];
            int width = (code == 0) ? 0 : getGlyphWidth( code );
            l++;
            output.write( ' ' );
            output.writeDecimal( width );
        }
        return output;
    }

    public int getGlyphWidth( char code ) {
        return fontInfo.getCharWidth( code);
    }

    private String getGlyphName( char code ) {
    	return GlyphNames.getGlyphName(code);
    }

    /**
     * Liefert die Font-Referenz zum angegebenen Wert und legt sie bei Bedarf an.
     */
    public FontReference getSubset(int clientRes) {
        // Subsets are cached by value and matched through getSize. A new FontReference is created
        // and kept only when none matches.
        for( int i = 0; i < fontSubsets.size(); i++ ) {
            FontReference fontSet = (FontReference)fontSubsets.elementAt( i );
            if( fontSet.getSize() == clientRes)
                return fontSet;
        }
        FontReference fontReference = new FontReference(this, clientRes);
        fontSubsets.addElement(fontReference);
        return fontReference;
    }

    public String getName() {
        return name;
    }

    public int getStyle() {
        return fontInfo.getStyle();
    }

    public StandardFontMetrics getFontInfo() {
        return fontInfo;
    }

    public BinaryWriter buildCMap() {
        computeRange();

        // Entries are collected first because their count has to be written before beginbfchar.
        BinaryWriter mapping = new BinaryWriter();

        int entries = 0;
        // Every used code in the range is mapped to its character, including ASCII kept at its own
        // code. For example, code 65 holding 'A' gives "<41> <41>".
        for (int i=firstCode; i<=lastCode; i++) {
            char newCode = charMap[i];
            if (newCode != 0) {
                writeHexCode(mapping, i);
                mapping.write(' ');
                writeHexCode(mapping, newCode);
                mapping.write('\n');
                entries++;
            }
        }
        BinaryWriter cmap = new BinaryWriter();
        cmap.write(cmapHeader);
        cmap.write(cidSystemInfo);
        cmap.write(cmapNameType);
        cmap.write(codespaceBegin);
        writeHexCode(cmap, firstCode);
        cmap.write(' ');
        writeHexCode(cmap, lastCode);
        cmap.write(codespaceEnd);
        cmap.writeDecimal(entries);
        cmap.write(bfcharBegin);
        mapping.writeTo(cmap);
        cmap.write(bfcharEnd);
        cmap.write(cmapFooter);
        return cmap;
    }

    /**
     * writes a code hexadecimal encoded, 2 characters for codes < 256, elsewhere 4 characters
     * @param writer the binary writer where to write the code
     * @param code the code to write hexadecimal encoded
     */
    private static void writeHexCode(BinaryWriter writer, int code) {
        if (code < 0 ) throw new RuntimeException("illegal argument " + code);
        writer.write('<');
        // Pads to an even number of lowercase hex digits: 10 becomes "<0a>", 200 becomes "<c8>"
        // and 937 becomes "<03a9>".
        if( code < 16 || code>=256 && code<4096)
        	writer.write('0');
        writer.write(BaseUtils.getBytes(Integer.toHexString(code)));
        writer.write('>');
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
        // The range is computed only once, so characters encoded after the first call do not widen
        // firstCode or lastCode.
        if( rangesComputed ) {
            return;
        }
        rangesComputed = true;
        boolean hasLowCodes = false;
        boolean hasCompleteLowCodes = false;
        boolean hasHighCodes = false;
        boolean hasCompleteHighCodes = false;

        // firstCode comes from the low interval if it is used, otherwise from the high one.
        // lastCode comes from the high interval if used, otherwise from the low one. Low codes
        // 32..90 with high codes 128..130 give the range 32..130.
        if( minLowChar != -1 ) {
            hasLowCodes = true;
            firstCode = minLowChar;
            if( maxLowChar != -1 ) {
                hasCompleteLowCodes = true;
                lastCode = maxLowChar;
            }
        } else {
            if( maxLowChar != -1 ) {
                hasLowCodes = true;
            }
        }
        if( minHighChar != -1 ) {
            hasHighCodes = true;
            if( !hasLowCodes ) {
                firstCode = minHighChar;
            }
            if( maxHighChar != -1 ) {
                hasCompleteHighCodes = true;
                lastCode = maxHighChar;
            }
        } else {
            if( maxHighChar != -1 ) {
                hasHighCodes = true;
            }
        }
        // When nothing has been encoded, a warning is issued and the range becomes 0..0.
        if( !(hasLowCodes || hasHighCodes) ) {
            BaseUtils.warning( "no characters found in font " + name );
            firstCode = 0;
            lastCode = 0;
            return;
        }
        // An interval with only one of its two bounds set is reported as an error and also yields
        // the range 0..0.
        if( (hasLowCodes && !hasCompleteLowCodes) || (hasHighCodes && !hasCompleteHighCodes) ) {
            String err = "invalid byte mapping in font " + name;
            if( hasLowCodes && !hasCompleteLowCodes ) {
                err += " in low";
                if( hasHighCodes && !hasCompleteHighCodes ) {
                    err += " and high interval";
                } else {
                    err += " interval";
                }
            } else {
                err += " in high interval";
            }
            BaseUtils.error( err );
            firstCode = 0;
            lastCode = 0;
            return;
        }
    }

    /**
     * Schreibt den Glyphennamen im Format <tt>/uniXXXX</tt> für das Zeichen.
     */
    public static void writeUniName( BinaryWriter writer, char c ) {
        // Pads to four uppercase hex digits after "uni": 0x41 gives " /uni0041" and 0x3A9 gives "
        // /uni03A9".
        if( c < 16 ) {
            writer.write( uniPrefixPad3 );
        } else if( c < 256 ) {
            writer.write( uniPrefixPad2 );
        } else if( c < 4096 ) {
            writer.write( uniPrefixPad1 );
        } else if( c < 65536 ) {
            writer.write( uniPrefix );
        } else {
            writer.write( uniShortPrefix );
        }
        writer.write( BaseUtils.getBytes( Integer.toHexString( c ).toUpperCase() ) );
    }
}
