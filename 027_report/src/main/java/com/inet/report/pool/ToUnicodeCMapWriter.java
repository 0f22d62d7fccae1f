/*
 * Assigns single-byte codes to the characters of texts drawn with one font, then writes the CMap,
 * glyph name and width data that describe that assignment. The code table charMap is the shared
 * state. encode fills it through mapCode, and fitsInSubset checks beforehand whether a text still
 * fits. computeRange derives the first and last used code from the tracked low (below 128) and
 * high (128 to 254) intervals. buildCMap, buildWidthArray and buildToUnicodeCMap read the table.
 * computeRange fixes the code range on its first call, so all encoding must happen before any
 * build or range query.
 */
package com.inet.report.pool;

import com.inet.report.ReportViewerSupport;
import com.inet.report.layout.FontSegment;
import com.inet.report.list.CharList;
import com.inet.report.list.CharToCharMap;
import com.inet.report.list.ObjectList;
import com.inet.report.util.OutputBuffer;

public final class ToUnicodeCMapWriter
{
    private static final byte[] uniPrefix = ReportViewerSupport.stringToBytes(" /uni");
    /**
     * These prefixes carry one to three zeros so writeUnicodeHex can pad the hex digits to four.
     */
    private static final byte[] uni1Prefix = ReportViewerSupport.stringToBytes(" /uni" + "0".toUpperCase());
    private static final byte[] uni2Prefix = ReportViewerSupport.stringToBytes(" /uni" + "00".toUpperCase());
    private static final byte[] uni3Prefix = ReportViewerSupport.stringToBytes(" /uni000");
    private static final byte[] uPrefix = ReportViewerSupport.stringToBytes(" /u");
    /**
     * Fixed text that buildToUnicodeCMap writes around the bfchar entries, in the order header,
     * system info, name, codespace range, entries, footer.
     */
    private static final byte[] cmapHeader = ReportViewerSupport
            .stringToBytes("/CIDInit /ProcSet findresource begin 12 dict begin begincmap ");
    private static final byte[] cidSystemInfo = ReportViewerSupport
            .stringToBytes("/CIDSystemInfo << /Registry (F4+0) /Ordering (T1UV) /Supplement 0 >> def\n");
    private static final byte[] cmapName = ReportViewerSupport
            .stringToBytes("/CMapName /F4+0 def\n/CMapType 2 def\n");
    private static final byte[] codespaceStart = ReportViewerSupport.stringToBytes("1 begincodespacerange ");
    private static final byte[] codespaceEnd = ReportViewerSupport.stringToBytes(" endcodespacerange\n");
    private static final byte[] bfcharStart = ReportViewerSupport.stringToBytes(" beginbfchar\n");
    private static final byte[] bfcharEnd = ReportViewerSupport.stringToBytes("endbfchar\n");
    private static final byte[] cmapFooter = ReportViewerSupport
            .stringToBytes("endcmap CMapName currentdict /CMap defineresource pop end end");
    /**
     * Index is the byte code, value is the character assigned to it. 0 marks a free code; codes
     * below 32 are never assigned, so 0 is never a real entry.
     */
    private char[] charMap;
    private CharToCharMap extraMap;
    /**
     * Characters counted by fitsInSubset but not yet encoded; encode empties it.
     */
    private CharList usedChars;
    /**
     * Lowest and highest code used below 128 and from 128 up; -1 means none yet.
     */
    private int minLow;
    private int maxLow;
    private int minHigh;
    private int maxHigh;
    private int firstCode;
    private int lastCode;
    private String fontName;
    private FontMetrics2 metrics;
    private ObjectList rangeList;
    private OutputBuffer output;
    private boolean initialized;
    /**
     * Number of ASCII characters that took their own value as code.
     */
    private int mappedCount;

    /**
     * Style comes before typeSerif here but after it in getInstance, which throws if either is out
     * of range.
     */
    public ToUnicodeCMapWriter( String fontName, int style, int typeSerif )
    {
        usedChars = new CharList();
        initialized = false;
        minLow = -1;
        maxLow = -1;
        minHigh = -1;
        maxHigh = -1;
        charMap = new char[256];
        this.fontName = fontName;
        extraMap = new CharToCharMap();
        metrics = FontMetrics2.getInstance( typeSerif, style );
        rangeList = new ObjectList();
    }

    public final boolean fitsInSubset( String text )
    {
        int usedCount = usedChars.size();
        // Free codes left: 255 minus the 32 control codes and everything already assigned or
        // reserved. A new writer starts with 255 - 0 - 0 - 32 - 0 = 223.
        int remaining = 255 - extraMap.size() - mappedCount - 32 - usedCount;
        for( int i = 0; i < text.length(); ++i )
        {
            char ch = text.charAt( i );
            // a character that still needs a free code in this subset
            if( ( ch >= 128 || ch >= 32 && charMap[ch] != ch ) && usedChars.indexOf( ch ) == -1 && !extraMap.containsKey( ch ) )
            {
                // The check runs before the decrement, so the last free slot can still be taken.
                // Each new character is reserved in usedChars so repeats in this or later texts
                // count once.
                if( remaining-- <= 0 )
                {
                    return false;
                }
                usedChars.add( ch );
            }
        }
        return true;
    }

    public final byte[] encode( String text )
    {
        // One byte per char; codes from 128 to 254 come out negative after the cast but keep their
        // bit pattern.
        byte[] result = new byte[text.length()];
        for( int i = 0; i < result.length; ++i )
        {
            result[i] = (byte)this.mapCode( text.charAt( i ) );
        }
        // Clears the reservations made by fitsInSubset, since the characters now hold real codes.
        this.usedChars.clear();
        return result;
    }

    /**
     * Returns the single byte code for the character, assigning a free code on first use.
     */
    private char mapCode( char ch )
    {
        // Control characters, and ASCII characters already sitting at their own code, pass through
        // unchanged.
        if( ch < 128 && ( ch < 32 || this.charMap[ch] == ch ) )
        {
            return ch;
        }
        // An ASCII character whose own code is still free claims it; e.g. 'A' takes code 65 and
        // widens the low interval to include 65.
        if( ch < 128 && this.charMap[ch] == 0 )
        {
            this.charMap[ch] = ch;
            ++this.mappedCount;
            if( ch > this.maxLow )
            {
                this.maxLow = ch;
            }
            if( this.minLow == -1 || ch < this.minLow )
            {
                this.minLow = ch;
            }
            return ch;
        }
        // What remains is an ASCII character whose code went to another character, or any
        // character from 128 up; these get a code recorded in extraMap.
        char mapped = this.extraMap.get( ch );
        if( mapped == '\uffff' )
        {
            char code = '\0';
            char assigned = '\0';
            // ASCII characters try a free low code first; '\0' from the search means none is left.
            if( ch < 128 )
            {
                code = this.nextFreeLowCode();
                if( code != '\0' )
                {
                    this.charMap[code] = ch;
                    assigned = code;
                }
                if( code > this.maxLow )
                {
                    this.maxLow = code;
                }
                if( this.minLow == -1 || code < this.minLow )
                {
                    this.minLow = code;
                }
            }
            // Next come the high codes, 128 to 254: a first 'é' (0xE9) gets code 128 and sets
            // minHigh and maxHigh to 128. Only characters from 128 up fall back to low codes when
            // the high ones are full.
            if( code == '\0' )
            {
                code = this.nextFreeHighCode();
                if( code != '\0' )
                {
                    this.charMap[code] = ch;
                    assigned = code;
                    if( code > this.maxHigh )
                    {
                        this.maxHigh = code;
                    }
                    if( this.minHigh == -1 || code < this.minHigh )
                    {
                        this.minHigh = code;
                    }
                }
                else if( ch >= 128 )
                {
                    code = this.nextFreeLowCode();
                    if( code != '\0' )
                    {
                        this.charMap[code] = ch;
                        assigned = code;
                        if( code > this.maxLow )
                        {
                            this.maxLow = code;
                        }
                        if( this.minLow == -1 || code < this.minLow )
                        {
                            this.minLow = code;
                        }
                    }
                }
            }
            // Both searches failed, so the character cannot be given a byte code.
            if( code == '\0' )
            {
                throw new RuntimeException( "code not found" );
            }
            // Recording the code makes later occurrences return it straight from extraMap.
            this.extraMap.put( ch, code );
            mapped = assigned;
        }
        return mapped;
    }

    /**
     * Returns '\0' when codes 32 to 127 are all taken; 0 can mean none because codes below 32 are
     * never assigned.
     */
    private char nextFreeLowCode()
    {
        for( int i = 32; i < 128; ++i )
        {
            if( this.charMap[i] == '\0' )
            {
                return (char)i;
            }
        }
        return '\0';
    }

    /**
     * Searches 128 to 254 only; code 255 is never handed out.
     */
    private char nextFreeHighCode()
    {
        for( int i = 128; i < 255; ++i )
        {
            if( this.charMap[i] == '\0' )
            {
                return (char)i;
            }
        }
        return '\0';
    }

    /**
     * The field buffer is reused, so the result of buildCMap or buildWidthArray is overwritten by
     * the next call to either of them.
     */
    private void resetOutput()
    {
        if( this.output == null )
        {
            this.output = new OutputBuffer();
        }
        else
        {
            this.output.setLength( 0 );
        }
    }

    public final OutputBuffer buildCMap()
    {
        this.computeRange();
        this.resetOutput();
        // Low codes are written before high codes, giving one list in ascending code order.
        this.writeRanges( false, 0 );
        this.writeRanges( true, 0 );
        return this.output;
    }

    /**
     * Writes entries only for codes holding a character other than the code itself. A code number
     * is written only when it does not directly follow the previous entry p, so a run at 128 and
     * 129 becomes " 128" followed by two names.
     */
    private int writeRanges( boolean useHigh, int p )
    {
        int n = 0;
        int max = useHigh ? this.maxHigh : this.maxLow;
        int min = useHigh ? 128 : 0;
        while( min <= max )
        {
            char ch1 = this.charMap[min];
            if( ch1 != '\0' && ch1 != min )
            {
                ++n;
                if( p != min - 1 )
                {
                    this.output.write( 32 );
                    this.output.writeNumber( min );
                }
                p = min;
                String name = glyphName( ch1 );
                // Characters without a table name, and the name sigma1, are written as /uni plus
                // hex instead.
                if( name != null && !"sigma1".equals( name ) )
                {
                    this.output.write( 32 );
                    this.output.write( 47 );
                    this.output.write( ReportViewerSupport.stringToBytes( name ) );
                }
                else
                {
                    writeUnicodeHex( this.output, ch1 );
                }
            }
            ++min;
        }
        return n;
    }

    public final OutputBuffer buildWidthArray()
    {
        this.computeRange();
        this.resetOutput();
        for( int i = this.firstCode; i <= this.lastCode; ++i )
        {
            char key = this.charMap[i];
            // Unassigned codes get width 0, so each position from firstCode to lastCode has
            // exactly one number; getGlyphIndex returns the character width from the metrics.
            int width = ( key == '\0' ) ? 0 : this.getGlyphIndex( key );
            this.output.write( 32 );
            this.output.writeNumber( width );
        }
        return this.output;
    }

    public final int getGlyphIndex( char key )
    {
        return this.metrics.getCharWidth( key );
    }

    private static String glyphName( char key )
    {
        return GlyphNameTable.getGlyphName( key );
    }

    /**
     * Linear search of the segments made so far; an unknown index creates and appends a segment,
     * so each index maps to one segment per writer.
     */
    public final FontSegment getSegment( int index )
    {
        for( int i = 0; i < this.rangeList.size(); ++i )
        {
            FontSegment bfc = (FontSegment)this.rangeList.get( i );
            if( bfc.getIndex() == index )
            {
                return bfc;
            }
        }
        FontSegment result = new FontSegment( this, index );
        this.rangeList.add( result );
        return result;
    }

    public final String getFontName()
    {
        return this.fontName;
    }

    public final int getFontFlags()
    {
        return this.metrics.getFlags();
    }

    public final FontMetrics2 getMetrics()
    {
        return this.metrics;
    }

    public final OutputBuffer buildToUnicodeCMap()
    {
        this.computeRange();
        // Entries go into a separate buffer first because their count must be written before them.
        OutputBuffer cmap = new OutputBuffer();
        int n = 0;
        for( int i = this.firstCode; i <= this.lastCode; ++i )
        {
            final char ch = this.charMap[i];
            if( ch == '\0' )
            {
                continue;
            }
            // Every assigned code is listed, including ASCII characters that kept their own code,
            // e.g. <41> <41> for 'A'.
            writeIndex( cmap, i );
            cmap.write( 32 );
            writeIndex( cmap, ch );
            cmap.write( 10 );
            ++n;
        }
        OutputBuffer out = new OutputBuffer();
        out.write( cmapHeader );
        out.write( cidSystemInfo );
        out.write( cmapName );
        out.write( codespaceStart );
        // The codespace range spans firstCode to lastCode, e.g. <20> <82> for codes 32 to 130.
        writeIndex( out, this.firstCode );
        out.write( 32 );
        writeIndex( out, this.lastCode );
        out.write( codespaceEnd );
        out.writeNumber( n );
        out.write( bfcharStart );
        cmap.writeTo( out );
        out.write( bfcharEnd );
        out.write( cmapFooter );
        return out;
    }

    /**
     * Writes the value as lowercase hex in angle brackets, adding one leading zero to reach an
     * even digit count: 9 gives <09>, 233 gives <e9>, 937 gives <03a9>.
     */
    private static void writeIndex( OutputBuffer out, int index )
    {
        if( index < 0 )
        {
            throw new RuntimeException( "illegal argument " + index );
        }
        out.write( 60 );
        if( index < 16 || index >= 256 && index < 4096 )
        {
            out.write( 48 );
        }
        out.write( ReportViewerSupport.stringToBytes( Integer.toHexString( index ) ) );
        out.write( 62 );
    }

    /**
     * Both range getters trigger computeRange, so calling either freezes the range.
     */
    public final int getFirstCode()
    {
        this.computeRange();
        return this.firstCode;
    }

    public final int getLastCode()
    {
        this.computeRange();
        return this.lastCode;
    }

    /**
     * Determines the first and last used code from the low and high code intervals.
     */
    private void computeRange()
    {
        // Runs only once per writer; characters encoded later do not change firstCode or lastCode.
        if( this.initialized )
        {
            return;
        }
        this.initialized = true;
        boolean lowOK = false;
        boolean highOK = false;
        boolean lowFound = false;
        boolean highFound = false;
        // firstCode comes from the low interval if it has entries, else from the high one.
        // lastCode comes from the high interval if it has entries, else from the low one. With low
        // codes 65 to 90 and high codes 128 to 130, the range is 65 to 130.
        if( this.minLow != -1 )
        {
            lowOK = true;
            this.firstCode = this.minLow;
            if( this.maxLow != -1 )
            {
                lowFound = true;
                this.lastCode = this.maxLow;
            }
        }
        else if( this.maxLow != -1 )
        {
            lowOK = true;
        }
        if( this.minHigh != -1 )
        {
            highOK = true;
            if( !lowOK )
            {
                this.firstCode = this.minHigh;
            }
            if( this.maxHigh != -1 )
            {
                highFound = true;
                this.lastCode = this.maxHigh;
            }
        }
        else if( this.maxHigh != -1 )
        {
            highOK = true;
        }
        // With nothing encoded yet, the range is 0 to 0 and an error is logged.
        if( !lowOK && !highOK )
        {
            ReportViewerSupport.logError( "no characters found in font " + this.fontName );
            this.firstCode = 0;
            this.lastCode = 0;
            return;
        }
        // An interval with only one of its two bounds set is reported and also yields the range 0
        // to 0.
        if( !lowFound && lowOK || !highFound && highOK )
        {
            String msg = "invalid byte mapping in font " + this.fontName;
            if( !lowFound && lowOK )
            {
                msg += " in low";
                if( !highFound && highOK )
                {
                    msg += " and high interval";
                }
                else
                {
                    msg += " interval";
                }
            }
            else
            {
                msg += " in high interval";
            }
            ReportViewerSupport.logWarning( msg );
            this.firstCode = 0;
            this.lastCode = 0;
        }
    }

    /**
     * Writes the glyph name of the character in the form /uniXXXX.
     */
    private static void writeUnicodeHex( OutputBuffer out, char ch )
    {
        // The prefix adds zeros so the hex part has four digits: 'é' (0xE9) is written as "
        // /uni00E9".
        if( ch < '\u0010' )
        {
            out.write( uni3Prefix );
        }
        else if( ch < '\u0100' )
        {
            out.write( uni2Prefix );
        }
        else if( ch < '\u1000' )
        {
            out.write( uni1Prefix );
        }
        else if( ch < 65536 )
        {
            out.write( uniPrefix );
        }
        else
        {
            out.write( uPrefix );
        }
        out.write( ReportViewerSupport.stringToBytes( Integer.toHexString( ch ).toUpperCase() ) );
    }
}
