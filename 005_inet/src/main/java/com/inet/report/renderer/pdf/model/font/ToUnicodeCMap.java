/*
 * Generates the ToUnicode CMap stream that maps each CID the subfont hands out back to its Unicode
 * value. The subfont's charsUsed array is indexed by CID and holds the Unicode value, with 0xFFFF
 * marking an unused slot. buildContent takes the code space range from the first and last used
 * CID, then writes one single-CID bfrange entry for each used slot. toHexCode formats both CIDs
 * and Unicode values as hex inside angle brackets.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.truetype.SubFontTT;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.pdf.model.ByteStreamObject;
import com.inet.report.renderer.pdf.model.IndirectStreamObject.IndirectKind;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

/**
 * Holds the CMAP data for the CID-&gt;Unicode mapping.
 */
public class ToUnicodeCMap extends ByteStreamObject {

    private SubFontTT subFont;

    /**
     * Create a new byte stream object for providing the ToUnicode mapping.
     * 
     * @param doc {@link PdfDocument}
     * @param subFont the {@link SubFontTT}
     */
    public ToUnicodeCMap( PdfDocument doc, SubFontTT subFont ) {
        super( doc, IndirectKind.INDIRECT_FOOT );
        this.subFont = subFont;
    }

    @Override
    protected byte[] buildContent() {
        int[] charsUsed = null;
        charsUsed = subFont.getCharsUsed();
        // Without a usage table there is nothing to map, so null is returned as the stream content
        // after an optional warning.
        if( charsUsed == null ) {
            if( BaseUtils.isWarning() ) {
                BaseUtils.warning( "charsUsed=null" );
            }
            return null;
        }
        MemoryStream bos = new MemoryStream();
        bos.write( FontUtils.getBytes( "/CIDInit /ProcSet findresource begin\n" + "12 dict begin\n" + "begincmap\n"
                        + "/CIDSystemInfo\n" + "<< /Registry (Adobe)\n" + "/Ordering (UCS)\n" + "/Supplement 0\n"
                        + ">> def\n" + "/CMapName /Adobe-Identity-UCS def\n" + "/CMapType 2 def\n"
                        + "1 begincodespacerange\n" ) );
        // write code space range
        int i = 0;
        for( i = 0; i < charsUsed.length; i++ ) {
            if( charsUsed[i] != 0xFFFF ) {
                break;
            }
        }
        // If every slot is unused, the range start falls back to CID 0, and the end below does the
        // same, giving <0000><0000>.
        if( i == charsUsed.length ) {
            i = 0;
        }
        String smallArrayWithWriteableValues = toHexCode( i );
        for( i = charsUsed.length - 1; i >= 0; i-- ) {
            if( charsUsed[i] != 0xFFFF ) {
                break;
            }
        }
        if( i == -1 ) {
            i = 0;
        }
        String hex = toHexCode( i );
        bos.write( FontUtils.getBytes( smallArrayWithWriteableValues + hex + "\n" + "endcodespacerange\n" ) );

        // write code records
        MemoryStream hbos = new MemoryStream(); // need second buffer due to limit of 100 records
        // Records are buffered in hbos because each bfrange block must be preceded by its entry
        // count, which is known only once the block is full or the loop ends.
        int n = 0;
        // write out charsUsed
        for( int idx = 0; idx < charsUsed.length; idx++ ) {
            if( charsUsed[idx] == 0xffff ) {
                continue;
            }
            // A block holds at most 100 entries. On the 101st used CID, the full block is written
            // to bos as the count 100, beginbfrange, its records and endbfrange, and counting
            // restarts.
            if( n == 100 ) {
                // handle the 100 restriction - close and reopen
                hbos.write( FontUtils.getBytes( "endbfrange\n" ) );
                bos.writeIntAsString( n );
                bos.write( FontUtils.getBytes( " beginbfrange\n" ) );
                hbos.writeTo( bos );
                hbos.setLength( 0 );
                n = 0;
            }
            // Each record is a range from the CID to itself followed by its Unicode value. For
            // example, CID 5 mapped to U+0041 gives <0005><0005><0041>.
            String smallArrayWithWriteableValues1 = toHexCode( idx );
            String sb = toHexCode( charsUsed[idx] );

            hbos.write( FontUtils.getBytes( smallArrayWithWriteableValues1 ) );
            hbos.write( FontUtils.getBytes( smallArrayWithWriteableValues1 ) );

            hbos.write( FontUtils.getBytes( sb ) );

            n++;
        }
        // flush out anything left
        if( n > 0 ) {
            // The last, partial block is written the same way. When no CID is used, no bfrange
            // block appears at all.
            bos.writeIntAsString( n );
            bos.write( FontUtils.getBytes( " beginbfrange\n" ) );
            hbos.writeTo( bos );
            bos.write( FontUtils.getBytes( "\nendbfrange\n" ) );
        }
        try {
            hbos.close();
        } catch( Throwable e ) { // NOSONAR free cleanup
            // ignore
        }
        bos.write( FontUtils.getBytes( "endcmap\n" + "CMapName currentdict /CMap defineresource pop\n" + "end end\n" ) );
        return bos.toByteArray();
    }

    private static String toHexCode( int index ) {
        if( index < 0 ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "pdf hex number is negative" );
            }
            return "<0000>";
        }
        // Values above the Basic Multilingual Plane become their UTF-16 surrogate pair. For
        // example, 0x1F600 gives <d83dde00>.
        if( index > 0xFFFF ) {
            // supplementary code points are written as surrogate pair
            char[] values = Character.toChars( index );
            return "<" + Integer.toHexString( values[0] ) + Integer.toHexString( values[1] ) + ">";
        }
        String str = Integer.toHexString( index );
        // Pads to four lowercase hex digits. For example, 0x41 gives str 41, the prefix <00 and
        // the result <0041>.
        return "<0000".substring( 0, 5 - str.length() ) + str + ">";
    }

    @Override
    protected boolean requiresLength() {
        return true;
    }

}
