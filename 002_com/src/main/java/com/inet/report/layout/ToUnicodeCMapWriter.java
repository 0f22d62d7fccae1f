package com.inet.report.layout;

import com.inet.lib.list.CharCharMap;
import com.inet.lib.list.CharList;
import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.config.font.FontBytes;
import com.inet.report.config.font.FontWidths;
import com.inet.report.config.font.GlyphNames;
import com.inet.report.util.MemoryStream;

import java.io.Serializable;

/**
 * Map characters contained in a string to a single byte encoding and write the
 * differences, the widths and the ToUnicode CMap of this encoding.
 * <P>
 * A code zero is never assigned.
 */
public class ToUnicodeCMapWriter implements FontEncoding, Serializable {

    public ToUnicodeCMapWriter( String name, int style, int maxWidth ) {
        this.name = name;
        this.assigned = new CharCharMap();
        this.charWidths = FontWidths.getInstance( maxWidth, style );
        this.subFonts = new ObjectList();
        this.style = style;
    }

    /**
     * Request space for additional characters. At most 255 codes minus the already
     * assigned ones can be requested without intermediate calls to
     * {@link #encode}.
     *
     * @param chars the string with charcter that are reserved to beeing mapped
     * @return <code>false</code> if not room for additional chars
     */
    public boolean reserveChars( String chars ) {
        int requested = pendingChars.size();
        // Codes 0 to 31 and the self-mapped basic Latin codes are not available: with nothing
        // assigned and nothing pending, 255 - 32 = 223 codes are free.
        int freeCodes = 255 - assigned.size() - assignedCount - 32 - requested;
        for( int i = 0; i < chars.length(); i++ ) {
            char ch = chars.charAt( i );
            // Only characters at or above 128, or printable basic Latin not yet mapped to itself,
            // need a code, and only once across pending and assigned.
            if( (ch >= 128 || ch >= 32 && codeMap[ ch ] != ch) && pendingChars.indexOf ( ch ) == -1 && !assigned.contains ( ch ) ) {
                // The check runs before the decrement; the first character that does not fit
                // returns false, and the characters before it stay pending.
                if( freeCodes-- <= 0 ) {
                    return false;
                }
                pendingChars.addElement( ch );
            }
        }
        return true;
    }

    /**
     * Encode a string mapping all characters to a certain byte value. The reserved
     * characters are released.
     *
     * @param s
     *            the <code>String</code> to encode
     * @return the encoded string as bytes
     */
    public byte[] encode( String s ) {
        int count = s.length();
        byte encoded[] = new byte[ count ];
        for( int i = 0; i < count; i++ ) {
            char ch = s.charAt( i );
            // Codes 128 to 254 become negative bytes but keep the same bit pattern.
            encoded[ i ] = (byte)mapChar( ch );
        }
        // The reservation is released after every encode, whichever characters were reserved.
        pendingChars.clear();
        return encoded;
    }

    /**
     * Map the character to a certain byte value. The same character will always be mapped to
     * the same value.
     *
     * @param ch
     *            the character to encode
     * @return the encoded character
     */
    private char mapChar( char ch ) {
        char result;
        if( ch < 128 ) {
            // Control characters pass through unmapped and are never recorded in codeMap.
            if( ch < 32 || codeMap[ ch ] == ch ) {
                return ch;
            }
            // A free basic Latin slot maps to itself; it is counted in assignedCount, not in the
            // assigned map.
            if( codeMap[ ch ] == 0 ) {
                // Basic latin characters are uniquely mapped to their basic latin counterparts
                codeMap[ ch ] = (char)ch;
                assignedCount++;
                if( (int)ch > this.lowMax ) {
                    this.lowMax = (int)ch;
                }
                if( this.lowMin == -1 || (int)ch < this.lowMin ) {
                    this.lowMin = (int)ch;
                }
                return ch;
            }
        }
        result = assigned.get( ch );
        if( result == '\uffff' ) {
            int code = 0;
            // Basic Latin whose own slot holds another character moves to the next free low code.
            if( ch < 128 ) {
                // Try to map the character unique to the low interval
                code = nextLowCode();
                if( code != 0 ) {
                    codeMap[ code ] = ch;
                    result = (char)code;
                }
                if( code > this.lowMax ) {
                    this.lowMax = code;
                }
                if( this.lowMin == -1 || code < this.lowMin ) {
                    this.lowMin = code;
                }
            }
            // Characters at or above 128 use the high interval first and fall back to low codes
            // only when 128 to 254 are full.
            if( code == 0 ) {
                // Try to map the character to the high interval
                code = nextHighCode();
                if( code != 0 ) {
                    codeMap[ code ] = ch;
                    result = (char)code;
                    if( code > highMax ) {
                        this.highMax = code;
                    }
                    if( highMin == -1 || code < highMin ) {
                        this.highMin = code;
                    }
                } else if( ch >= 128 ) {
                    // Try to map the character unique to the low interval
                    code = nextLowCode();
                    if( code != 0 ) {
                        codeMap[ code ] = ch;
                        result = (char)code;
                        if( code > this.lowMax ) {
                            this.lowMax = code;
                        }
                        if( this.lowMin == -1 || code < this.lowMin ) {
                            this.lowMin = code;
                        }
                    }
                }
            }
            if( code == 0 ) {
                // All codes from 32 to 254 are used; reserveChars returns false before this point
                // is reached.
                throw new RuntimeException( "code not found" );
            }
            assigned.put ( ch, (char)code );
        }
        return result;
    }

    /**
     * Next unmapped code in the code interval below 128.
     *
     * @return <code>0</code> if no more code is available, otherwise a code >= 32
     */
    private char nextLowCode() {
        // The search starts at 32, so 0 can serve as "none found" and code 0 is never assigned.
        for( int i = 32; i < 128; i++ ) {
            if( codeMap[ i ] == 0 ) {
                return (char)i;
            }
        }
        return 0;
    }

    /**
     * Next unmapped code in the code interval from 128.
     *
     * @return 0 if not such code is available, else a byte value between 128 and 254
     */
    private char nextHighCode() {
        // Code 255 is never handed out.
        for( int i = 128; i < 255; i++ ) {
            if( codeMap[ i ] == 0 ) {
                return (char)i;
            }
        }
        return 0;
    }

    private void resetOutput() {
        if( output == null ) {
            output = new MemoryStream();
        } else {
            // The same buffer is reused, so the stream returned by writeDifferences or writeWidths
            // is overwritten by the next such call.
            output.setLength( 0 );
        }
    }

    /**
     * Write the differences between the assigned codes and the mapped characters.
     */
    @Override
    public MemoryStream writeDifferences() {
        // The range is computed only once; codes mapped after the first call are not reflected in
        // minChar or maxChar.
        computeRange();
        resetOutput();
        int lastCode = 0;
        int count = 0; //number of defined differences so far
        count += writeMappings( false, lastCode ); // Try to write all differences in the low interval
        count += writeMappings( true, lastCode ); // Try to write all differences in the high interval
        return output;
    }

    private int writeMappings( boolean high, int lastCode ) {
        int count = 0;
        int upto = high ? highMax : lowMax;
        // The high pass runs from 128 up to highMax; if no high code was assigned, highMax is -1
        // and nothing is written.
        for( int code = high ? 128 : 0; code <= upto; code++ ) {
            char ch = codeMap[ code ];
            // Self-mapped codes need no entry; only codes showing a different character are
            // listed.
            if( ch != 0 && ch != code ) {
                count++;
                // Output the code
                if( lastCode != code - 1 ) {
                    output.write( 32 );
                    output.writeIntAsString( code );
                }
                lastCode = code;
                String charName = getCharName( ch );
                // Unknown names, and "sigma1", are written as uniXXXX names instead.
                if( charName == null || "sigma1".equals ( charName ) ) {
                    writeUnicodeName( output, ch );
                } else {
                    output.write( 32 );
                    output.write( 47 );
                    output.write( FontBytes.getBytes( charName ) );
                }
            }
        }
        return count;
    }

    public MemoryStream writeWidths() {
        computeRange();
        resetOutput();
        // One width is written for every code from minChar to maxChar; unused codes get 0.
        for( int i = minChar, count = 0; i <= maxChar; i++ ) {
            char ch = codeMap[ i ];
            int width;
            if( ch == 0 ) {
                width = 0;
            } else {
                width = getCharWidth( ch );
            }
            count++;
            output.write( 32 );
            output.writeIntAsString( width );
        }
        return output;
    }

    public int getCharWidth( char ch ) {
        return charWidths.getWidth( ch );
    }

    /**
     * Returns the name of an character.
     *
     * @param ch
     *            the character whos name is required
     * @return its name if known, e.g. <CODE>alpha</CODE> or
     *         <code>minus</code>; or <CODE>null<CODE> if the name is not known
     */
    private String getCharName( char ch ) {
        return GlyphNames.getCharName( ch );
    }

    /**
     * Get the sub font for the given size, creating it if needed.
     *
     * @param minSize
     *            the requested size of the returned font
     * @return the font information object
     */
    public SubFont getSubFont( int minSize ) {
        // Sub fonts are matched by exact size; a new one is created and kept for later calls.
        for( int i=0; i < subFonts.size(); i++ ) {
            SubFont fontObject = (SubFont)subFonts.elementAt( i );
            if( fontObject.getSize() == minSize ) {
                return fontObject;
            }
        }
        SubFont result = new SubFont( this, minSize );
        subFonts.addElement( result );
        return result;
    }

    public String getName() {
        return name;
    }

    public int getStyle() {
        return style;
    }

    public FontWidths getMetrics() {
        return this.charWidths;
    }

    /**
     * Generate the CMap file to maps character codes to Unicode values.
     */
    public MemoryStream toCMap() {
        computeRange();
        {   // Write out the bfchar midsection first in its own stream
            MemoryStream intermediate = new MemoryStream();
            int count = 0;
            for( int i = minChar; i <= maxChar; i++ ) {
                char ch = codeMap[ i ];
                if( ch != 0 ) {
                    writeHex( intermediate, i );
                    intermediate.write( 32 );
                    writeHex( intermediate, ch );
                    intermediate.write( 10 );
                    count++;
                }
            }

            // This is a new local stream, not the shared output buffer, so the result of toCMap
            // survives later calls.
            MemoryStream output = new MemoryStream();
            output.write( CMAP_HEADER );
            output.write( CID_SYSTEM_INFO );
            output.write( CMAP_NAME );
            output.write( CODESPACE_BEGIN );
            writeHex( output, minChar );
            output.write( 32 );
            writeHex( output, maxChar );
            output.write( CODESPACE_END );
            // The entry count must come before beginbfchar, which is why the entries were buffered
            // first.
            output.writeIntAsString( count );
            output.write( BFCHAR_BEGIN );
            intermediate.writeTo( output );
            output.write( BFCHAR_END );
            output.write( CMAP_FOOTER );
            return output;
        }
    }

    private static void writeHex( MemoryStream outputStream, int position ) {
        if( position < 0 ) {
            throw new RuntimeException( "illegal argument " + position );
        }
        outputStream.write( 60 );
        // Hex strings get an even number of digits: 5 becomes <05>, and 0x1A3 becomes <01a3>.
        if( position < 16 || position >=256 && position < 4096 ) { // pad to an even number of hex digits
            outputStream.write( 48 );
        }
        outputStream.write( FontBytes.getBytes( Integer.toHexString( position ) ) );
        outputStream.write( 62 );
    }

    /**
     * First character of all codes valid.
     *
     * @return first document code
     */
    public int getMinChar() {
        computeRange();
        return minChar;
    }

    /**
     * Last character of all codes valid.
     *
     * @return last document code
     */
    public int getMaxChar() {
        computeRange();
        return maxChar;
    }

    private void computeRange() {
        // Later calls keep the range from the first computation.
        if( initialized ) {
            return;
        }
        initialized = true;
        boolean lowState = false;
        boolean lowValid = false;
        boolean highState = false;
        boolean highValid = false;
        if( lowMin != -1 ) {
            // The low interval supplies minChar; if high codes exist, highMax then replaces
            // maxChar, for example low 33..90 and high 128..130 give 33..130.
            this.minChar = lowMin;
            lowState = true;
            if( lowMax != -1 ) {
                this.maxChar = lowMax;
                lowValid = true;
            }
        } else if( lowMax != -1 ) {
            lowState = true;
        }
        if( highMin != -1 ) {
            highState = true;
            if( !lowState ) {
                this.minChar = highMin;
            }
            if( highMax != -1 ) {
                this.maxChar = highMax;
                highValid = true;
            }
        } else if( highMax != -1 ) {
            highState = true;
        }
        // With nothing mapped, the range falls back to 0..0 and a warning is logged.
        if( !lowState && !highState ) {
            BaseUtils.warning( "no characters found in font " + name );
            this.minChar = 0;
            this.maxChar = 0;
            return;
        }
        if( lowState && !lowValid || highState && !highValid ) {
            // Have a bug in the implementation, but continue especially if there
            // is valid information of other intervals
            String msg = "invalid byte mapping in font " + name;
            if( lowState && !lowValid ) {
                msg += " in low";
                if( highState && !highValid ) {
                    msg += " and high interval";
                } else {
                    msg += " interval";
                }
            } else {
                msg += " in high interval";
            }
            BaseUtils.error( msg );
            this.minChar = 0;
            this.maxChar = 0;
            return;
        }
    }

    /**
     * Write a unicode value as a character name (like /uni00E5) to a stream.
     * @param out data outputstream
     * @param ch the 0x0000 - 0xFFFF character to write
     */
    public static void writeUnicodeName( MemoryStream out, char ch ) {
        // pad the hex value to four digits
        if( ch < 16 ) {
            out.write( UNI_PREFIX_1 );
        } else if( ch < 256 ) {
            out.write( UNI_PREFIX_2 );
        } else if( ch < 4096 ) {
            out.write( UNI_PREFIX_3 );
        } else if( ch < 65536 ) {
            out.write( UNI_PREFIX );
        } else {
            out.write( U_PREFIX );
        }
        // The hex digits are upper-cased after the padded prefix, for example 0xE5 gives "
        // /uni00E5".
        out.write( FontBytes.getBytes( Integer.toHexString( ch ).toUpperCase() ) );
    }



    /**
     * Turn a static string to a byte stream.
     */
    private static final byte UNI_PREFIX[] = com.inet.report.config.font.FontBytes.getBytes( " /uni" );

    /**
     * Turn a static string to a byte stream.
     */
    private static final byte UNI_PREFIX_3[] = com.inet.report.config.font.FontBytes.getBytes( " /uni" + "0".toUpperCase() );

    /**
     * Turn a static string to a byte stream.
     */
    private static final byte UNI_PREFIX_2[] = com.inet.report.config.font.FontBytes.getBytes( " /uni" + "00".toUpperCase() );

    /**
     * Turn a static string to a byte stream.
     */
    private static final byte UNI_PREFIX_1[] = com.inet.report.config.font.FontBytes.getBytes( " /uni000" );

    /**
     * Turn a static string to a byte stream.
     */
    private static final byte U_PREFIX[] = com.inet.report.config.font.FontBytes.getBytes( " /u" );

    /**
     * The CMap fragments below are written by toCMap in this order.
     */
    private static final byte CMAP_HEADER[] = com.inet.report.config.font.FontBytes.getBytes( "/CIDInit /ProcSet findresource begin 12 dict begin begincmap " );

    private static final byte CID_SYSTEM_INFO[] = com.inet.report.config.font.FontBytes.getBytes(
            "/CIDSystemInfo << /Registry (F4+0) /Ordering (T1UV) /Supplement 0 >> def\n" );

    private static final byte CMAP_NAME[] = com.inet.report.config.font.FontBytes.getBytes( "/CMapName /F4+0 def\n/CMapType 2 def\n" );

    private static final byte CODESPACE_BEGIN[] = com.inet.report.config.font.FontBytes.getBytes( "1 begincodespacerange " );

    private static final byte CODESPACE_END[] = com.inet.report.config.font.FontBytes.getBytes( " endcodespacerange\n" );

    private static final byte BFCHAR_BEGIN[] = com.inet.report.config.font.FontBytes.getBytes( " beginbfchar\n" );

    private static final byte BFCHAR_END[] = com.inet.report.config.font.FontBytes.getBytes( "endbfchar\n" );

    private static final byte CMAP_FOOTER[] = com.inet.report.config.font.FontBytes.getBytes(
            "endcmap CMapName currentdict /CMap defineresource pop end end" );

    /*
     * Map each document code to the character displayed using this code.
     */
    private char[] codeMap = new char[ 256 ];

    /*
     * Characters that are already assigned to a code.
     */
    private CharCharMap assigned;

    /*
     * Reserved characters not yet mapped.
     */
    private CharList pendingChars = new CharList();

    /**
     * -1 means no code has been placed in that interval yet.
     */
    private int lowMin = -1;

    private int lowMax = -1;

    private int highMin = -1;

    private int highMax = -1;

    /**
     * minChar and maxChar are valid only after computeRange has run.
     */
    private int minChar;

    private int maxChar;

    /**
     * The name of the font.
     */
    private String name;

    private FontWidths charWidths;

    /**
     * The sub fonts created for the different sizes.
     */
    private ObjectList subFonts;

    /**
     * Reusable output buffer.
     */
    private MemoryStream output;

    /**
     * Whether the code range has been computed.
     */
    private boolean initialized = false;

    /*
     * Number of basic latin characters mapped to themselves.
     */
    private int assignedCount;

    private int style;

}
