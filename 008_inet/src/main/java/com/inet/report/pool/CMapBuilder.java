package com.inet.report.pool;

import com.inet.lib.list.CharCharMap;
import com.inet.lib.list.CharList;
import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.layout.PooledFontMetrics;
import com.inet.report.util.PdfBuffer;

import java.io.Serializable;

/**
 * Maps input characters to restricted set of valid CMAP characters.
 *
 */
public class CMapBuilder implements Serializable {

    /**
     * Prefix for four-digit code points. Paired with uniPrefix3..1 so that writeUnicodeHex always
     * yields four hex digits below 0x10000, e.g. 0x41 becomes " /uni0041".
     */
    static private final byte[] uniPrefix4 = BaseUtils.getBytes(" /uni");

    static private final byte[] uniPrefix3 = BaseUtils.getBytes(" /uni" + "0".toUpperCase());

    static private final byte[] uniPrefix2 = BaseUtils.getBytes(" /uni" + "00".toUpperCase());

    /**
     * Used for codes below 0x10, where the hex string has one digit and three zeros are padded
     * here.
     */
    static private final byte[] uniPrefix1 = BaseUtils.getBytes(" /uni000");

    /**
     * Code points of 0x10000 and above get the shorter " /u" prefix followed by the unpadded hex
     * digits.
     */
    static private final byte[] uniPrefixLong = BaseUtils.getBytes(" /u");

    /**
     * The CMap is assembled by writing these fragments in order: header, system info, name,
     * codespace range, bfchar count and entries, then the trailer. buildCMapStream depends on that
     * order.
     */
    private static final byte[] cmapHeader = BaseUtils.getBytes("/CIDInit /ProcSet findresource begin" + ' ' + "12 dict begin" + ' ' + "begincmap ");

    private static final byte[] systemInfo = BaseUtils.getBytes("/CIDSystemInfo << /Registry (F4+0) /Ordering (T1UV) /Supplement 0 >> def\n");

    private static final byte[] cmapName = BaseUtils.getBytes("/CMapName /F4+0 def\n" + "/CMapType 2 def\n");

    private static final byte[] codespaceStart = BaseUtils.getBytes("1 begincodespacerange ");

    private static final byte[] codespaceEnd = BaseUtils.getBytes(" endcodespacerange\n");

    private static final byte[] bfcharStart = BaseUtils.getBytes(" beginbfchar\n");

    private static final byte[] bfcharEnd = BaseUtils.getBytes("endbfchar\n");

    private static final byte[] cmapTrailer = BaseUtils.getBytes("endcmap" + ' ' + "CMapName currentdict /CMap defineresource pop" + ' ' + "end end");

    /**
     * Input char for each code. The codes used for mappings are 0x20..0xfe.
     */
    private char[] charMap;

    /**
     * Code assigned to each input char that is not mapped to itself
     */
    private CharCharMap overflowMap;

    /**
     * used characters in current segment
     */
    private CharList usedChars;

    /**
     * -1 means no code in the low range 0x00..0x7F has been assigned yet. computeRange treats -1
     * as an empty interval.
     */
    private int minLowCode = -1;

    private int maxLowCode = -1;

    /**
     * -1 means no code in the high range 0x80..0xFE has been assigned yet.
     */
    private int minHighCode = -1;

    private int maxHighCode = -1;

    /**
     * Set only by computeRange. It stays 0 until computeRange has run.
     */
    private int firstCode;

    private int lastCode;

    private String fontName;

    private FontMetrics2 metrics;

    private ObjectList subranges;

    private PdfBuffer output;

    /**
     * computeRange runs only once. Codes assigned after the first build call do not widen
     * firstCode or lastCode.
     */
    private boolean rangesComputed = false;

    /**
     * Counts ASCII chars from 0x20..0x7F that are mapped to themselves, so reserveChars can
     * subtract them from the free codes.
     */
    private int mappedCount;
    /**
     * Creates a new instance.
     * @param fontName name of the font
     * @param style the style of the font
     * @param family the font family
     */
    public CMapBuilder( String fontName, int style, int family ) {
        // Indexed by the single output byte. A value of 0 marks a free code.
        this.charMap = new char[256];
        this.usedChars = new CharList();
        this.fontName = fontName;
        this.overflowMap = new CharCharMap();
        this.metrics = FontMetrics2.getInstance( family, style );
        this.subranges = new ObjectList();
    }

    /**
     * Reserves characters that should be encodable by following calls to #encode.
     * @param text characters to encode later.
     * @return false, if characters need to be encoded by a new instance.
     */
    public boolean reserveChars( String text ) {
        // Counts only characters that would need a new code: non-ASCII, or ASCII whose identity
        // slot already holds another char. Duplicates and chars that already have an overflow code
        // cost nothing. Example: a fresh builder has 255-0-0-32-0 = 223 codes left.
        int len = usedChars.size();
        // number of available code entries in current segment
        int codesLeft = 255; //0..255
        codesLeft -= overflowMap.size(); //size of overflow mappings
        codesLeft -= mappedCount; //size of mappedChar
        codesLeft -= 0x20; //size of lowcodes 0x00..0x1F
        codesLeft -= len; //chars already reserved in this segment
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            // charMap[c] is read only for c < 0x80 here, because the || short-circuits. This keeps
            // the index inside the 256-entry array.
            if( c >= 0x80 || (c >= 0x20 && charMap[c] != c) ) {
                if( usedChars.indexOf( c ) != -1 ) {
                    continue;
                }
                if( overflowMap.contains( c ) ) {
                    continue;
                }
                // The post-decrement checks the count before using it. With codesLeft at 1, one
                // more char fits and the next one fails.
                if( codesLeft-- <= 0 ) {
                    return false;
                }
                usedChars.addElement( c );
            }
        }
        return true;
    }

    /**
     * encode the text to bytes using the Font CMap.
     * @param text to encode
     * @return the encoded bytes
     */
    public byte[] encode( String text ) {
        int len = text.length();
        byte[] buf = new byte[len];
        for( int i = 0; i < len; i++ ) {
            buf[i] = (byte)mapChar( text.charAt( i ) );
        }
        // Reservations apply only until the next encode call. After that the reserved chars are
        // counted again by overflowMap and mappedCount.
        usedChars.clear();
        return buf;
    }

    /**
     * Returns the single-byte code for c and assigns a new code on first use. Assignment order:
     * ASCII maps to itself if its slot is free, then to a free low code, then to a free high code.
     * Non-ASCII tries a high code first and falls back to a free low code.
     */
    private char mapChar( char c ) {
        if( c < 0x80 ) {
            if( c < 0x20 ) {
                // low control char allways map to itself
                return c;
            }
            if( charMap[c] == c ) {
                // the char is mapped to itself
                return c;
            }
            // A nonzero slot that differs from c means another char took this code, so c falls
            // through to overflowMap and gets a different code.
            if( charMap[c] == 0 ) {
                // input char not seen so far
                // map it to itself
                charMap[c] = c;
                mappedCount++;
                if( c > maxLowCode ) {
                    maxLowCode = c;
                }
                if( minLowCode == -1 || c < minLowCode ) {
                    minLowCode = c;
                }
                return c;
            }
        }
        // new character or no mapping inside segment
        char code = overflowMap.get( c );
        // '\uffff' marks a char without a code so far
        if( code == '\uffff' ) {
            // 0 means no code yet. Control codes below 0x20 are never handed out, so 0 cannot be a
            // real assigned code.
            code = 0;
            if( c < 0x80 ) {
                // char is in 0 byte range and not an identity mapping
                // search remaining codes in lower 0 byte range starting from 32
                code = findFreeLowCode();
                if( code != 0 ) {
                    // The min and max updates that follow run even when code is 0. After a failed
                    // search minLowCode can therefore become 0, while maxLowCode is unaffected
                    // because 0 never exceeds it.
                    charMap[code] = c;
                }
                if( code > maxLowCode ) {
                    maxLowCode = code;
                }
                if( minLowCode == -1 || code < minLowCode ) {
                    minLowCode = code;
                }
            }
            if( code == 0 ) {
                // search for an available code in the high range
                code = findFreeHighCode();
                if( code != 0 ) {
                    charMap[code] = c;
                    if( code > maxHighCode ) {
                        maxHighCode = code;
                    }
                    if( minHighCode == -1 || code < minHighCode ) {
                        minHighCode = code;
                    }
                } else if( c >= 0x80 ) {
                    // at least try to use the 0byte range for NBSP etc
                    code = findFreeLowCode();
                    if( code != 0 ) {
                        charMap[code] = c;
                        if( code > maxLowCode ) {
                            maxLowCode = code;
                        }
                        if( minLowCode == -1 || code < minLowCode ) {
                            minLowCode = code;
                        }
                    }
                }
            }
            // Callers are expected to have called reserveChars first. Exceeding its capacity ends
            // up here.
            if( code == 0 ) {
                // no available code left in this segment for the given input character
                throw new RuntimeException( "code not found" );
            }
            overflowMap.put( c, code );
        }
        return code;
    }

    private char findFreeLowCode() {
        for( int i = 0x20; i < 0x80; i++ ) {
            if( charMap[i] == 0 ) {
                return (char)i;
            }
        }
        return 0; // no free code found
    }

    private char findFreeHighCode() {
        // The bound 0xff is exclusive, so code 0xFF is never assigned.
        for( int i = 0x80; i < 0xff; i++ ) {
            if( charMap[i] == 0 ) {
                return (char)i;
            }
        }
        return 0; // no free code found
    }

    /**
     * One buffer is reused by buildBfCharSection and buildWidthSection. A buffer returned earlier
     * is emptied by the next call to either method.
     */
    private void resetOutput() {
        if( output == null ) {
            output = new PdfBuffer();
        } else {
            output.setSize( 0 );
        }
    }

    /**
     * Writes the code to glyph name mappings of this segment.
     * 
     * @return Buffer containing the mappings.
     */
    public PdfBuffer buildBfCharSection() {
        computeRange();
        resetOutput();
        int count = 0;
        // Both writeMappings calls receive 0 and do not return their lastCode. The high range
        // therefore starts a new run unless code 128 directly follows code 0.
        int lastCode = 0;
        // write codes from 0..127
        count += writeMappings( false, lastCode );
        // write codes from 128..255
        count += writeMappings( true, lastCode );
        return output;
    }

    /**
     * Writes only codes whose char differs from the code itself. Each run of consecutive codes
     * starts with its first code number, followed by the glyph names, as in a PDF Differences
     * array. Returns the number of names written.
     */
    private int writeMappings( boolean codeRange128From255, int lastCode ) {
        int count = 0;
        char code;
        int max = codeRange128From255 ? maxHighCode : maxLowCode;
        for( int i = codeRange128From255 ? 128 : 0; i <= max; i++ ) {
            code = charMap[i];
            if( code != 0 && code != i ) {
                count++;
                if( lastCode != i - 1 ) {
                    // output a new segment info if the mapping code
                    // is not the continuation of the last mapping code
                    output.write( ' ' );
                    output.writeNumber( i );
                }
                lastCode = i;
                String charName = getGlyphName( code );
                // Glyphs named "sigma1" are written as a uniXXXX name instead of by their name.
                if( charName == null || "sigma1".equals( charName ) ) {
                    // characters without a usable glyph name are written as uniXXXX names
                    writeUnicodeHex( output, code );
                } else {
                    output.write( ' ' );
                    output.write( '/' );
                    output.write( BaseUtils.getBytes( charName ) );
                }
            }
        }
        return count;
    }

    /**
     * Writes the widths of the codes of this segment
     * 
     * @return Buffer containing the widths.
     */
    public PdfBuffer buildWidthSection() {
        computeRange();
        resetOutput();
        int count = 0;
        // Writes one width per code from firstCode to lastCode. Unassigned codes inside that span
        // get width 0.
        for( int i = firstCode; i <= lastCode; i++ ) {
            char code = charMap[i];
            int width;
            if( code == 0 ) {
                width = 0;
            } else {
                width = getCharWidth( code );
            }
            count++;
            output.write( ' ' );
            output.writeNumber( width );
        }
        return output;
    }

    public int getCharWidth( char code ) {
        return metrics.getCharWidth( code );
    }

    /**
     * Returns the glyph name of a character
     * @return the glyph name or null
     */
    private String getGlyphName( char code ) {
        return GlyphNames.getName( code );
    }

    /**
     * Returns the subrange with the given index, creating it with this instance
     * as parent if it does not exist yet.
     * 
     * @param fontIndex index of the subrange
     * @return the subrange
     */
    public PooledFontMetrics getSubrange( int fontIndex ) {
        for( int i = 0; i < subranges.size(); i++ ) {
            PooledFontMetrics fd = (PooledFontMetrics)subranges.elementAt( i );
            if( fd.getFontIndex() == fontIndex ) {
                return fd;
            }
        }
        // A new subrange is created with this builder as its parent and kept, so later calls with
        // the same index return the same object.
        PooledFontMetrics fd = new PooledFontMetrics( this, fontIndex );
        subranges.addElement( fd );
        return fd;
    }

    public String getFontName() {
        return fontName;
    }

    public int getFontFlags() {
        return metrics.getFontFlags();
    }

    public FontMetrics2 getMetrics() {
        return metrics;
    }

    /**
     * Builds a ToUnicode-style CMap for the codes firstCode..lastCode, with one bfchar entry for
     * each assigned code.
     */
    public PdfBuffer buildCMapStream() {
        computeRange();
        PdfBuffer bfchar = new PdfBuffer();
        int count = 0;
        for( int i = firstCode; i <= lastCode; i++ ) {
            char code = charMap[i];
            if( code != 0 ) {
                count++;
                writeHexEscape( bfchar, i );
                bfchar.write( ' ' );
                writeHexEscape( bfchar, code );
                bfchar.write( '\n' );
            }
        }
        // create full cmap stream
        PdfBuffer cmap = new PdfBuffer();
        cmap.write( cmapHeader );
        cmap.write( systemInfo );
        cmap.write( cmapName );
        cmap.write( codespaceStart );
        writeHexEscape( cmap, firstCode );
        cmap.write( ' ' );
        writeHexEscape( cmap, lastCode );
        cmap.write( codespaceEnd );
        cmap.writeNumber( count );
        cmap.write( bfcharStart );
        bfchar.writeTo( cmap );
        cmap.write( bfcharEnd );
        cmap.write( cmapTrailer );
        return cmap;
    }

    /**
     * Pads the hex to an even digit count: 0x5 becomes <05> and 0x41 becomes <41>. For values from
     * 256 to 4095, 0x123 becomes <0123>. Negative values are rejected.
     */
    private static void writeHexEscape( PdfBuffer buffer, int code ) {
        if( code < 0 ) {
            throw new RuntimeException( "illegal argument " + code );
        }
        buffer.write( '<' );
        if( code < 16 || (code >= 256 && code < 4096) ) {
            buffer.write( '0' );
        }
        buffer.write( BaseUtils.getBytes( Integer.toHexString( code ) ) );
        buffer.write( '>' );
    }

    public int getFirstCode() {
        computeRange();
        return firstCode;
    }

    public int getLastCode() {
        computeRange();
        return lastCode;
    }

    /**
     * The low interval comes first. firstCode is taken from the high range only when no low code
     * exists, and lastCode ends up as the high maximum when the high range is used. If both ranges
     * are empty, or either one has only one of its bounds, the range collapses to 0..0.
     */
    private void computeRange() {
        if( rangesComputed ) {
            // already done
            return;
        }
        rangesComputed = true;
        boolean containsLow = false;
        boolean containsHigh = false;
        boolean containsLowMax = false;
        boolean containsHighMax = false;
        if( minLowCode != -1 ) {
            firstCode = minLowCode;
            containsLow = true;
            if( maxLowCode != -1 ) {
                lastCode = maxLowCode;
                containsLowMax = true;
            }
        } else if( maxLowCode != -1 ) {
            containsLow = true;
        }
        if( minHighCode != -1 ) {
            containsHigh = true;
            if( !containsLow ) {
                firstCode = minHighCode;
            }
            if( maxHighCode != -1 ) {
                lastCode = maxHighCode;
                containsHighMax = true;
            }
        } else if( maxHighCode != -1 ) {
            containsHigh = true;
        }
        if( !containsLow && !containsHigh ) {
            BaseUtils.warning( "no characters found in font " + fontName );
            firstCode = 0;
            lastCode = 0;
            return;
        }
        if( (containsLow && !containsLowMax) || (containsHigh && !containsHighMax) ) {
            String msg = "invalid byte mapping in font " + fontName;
            if( containsLow && !containsLowMax ) {
                msg = msg + " in low";
                if( containsHigh && !containsHighMax ) {
                    msg = msg + " and high interval";
                } else {
                    msg = msg + " interval";
                }
            } else {
                msg = msg + " in high interval";
            }
            BaseUtils.error( msg );
            firstCode = 0;
            lastCode = 0;
            return;
        }
    }

    /**
     * Writes an identity mapping to Unicode character code.
     * 
     * @param output Buffer to write to
     * @param code Identity mapping code
     */
    static public void writeUnicodeHex( PdfBuffer output, char code ) {
        // Pads to four hex digits: 0x7 becomes " /uni0007" and 0xABC becomes " /uni0ABC".
        if( code < 0x10 ) {
            output.write( uniPrefix1 );
        } else if( code < 0x100 ) {
            output.write( uniPrefix2 );
        } else if( code < 0x1000 ) {
            output.write( uniPrefix3 );
        } else if( code < 0x10000 ) {
            output.write( uniPrefix4 );
        } else {
            output.write( uniPrefixLong );
        }
        output.write( BaseUtils.getBytes( Integer.toHexString( code ).toUpperCase() ) );
    }

}
