package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.truetype.TrueTypeSubsetFont;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject.ObjectKind;
import com.inet.report.renderer.pdf.model.StreamObject;
import com.inet.shared.utils.MemoryStream;

/**
 * A <code>ToUnicodeCMap</code> contains the charmap definition of a font. The object implemented here is strongly
 * adapted to Unicode. The used characters are taken from the subset font only when the data is written, so that all
 * characters used up to then are mapped.
 */
public class ToUnicodeCMap extends StreamObject {

    private TrueTypeSubsetFont trueTypeFont;

    /**
     * Creates a new instance.
     *
     * @param document The document.
     * @param trueTypeFont The font that supplies the used encoded chars.
     */
    public ToUnicodeCMap( PdfDocument document, TrueTypeSubsetFont trueTypeFont ) {
        super( document, ObjectKind.INDIRECT_FOOT );
        this.trueTypeFont = trueTypeFont;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte[] getData() {
        // The array index is the code and the value is its Unicode char; 0xFFFF marks an unused
        // slot. It is read only now, so every char reserved before writing is mapped.
        char[] charsUsed = trueTypeFont.getCharMap();
        // Without a char map no stream data is produced; the warning is logged only when warnings
        // are enabled.
        if (charsUsed == null) {
            if (BaseUtils.isWarning())
                BaseUtils.warning( "charsUsed=null" ); //$NON-NLS-1$
            return null;
        }
        MemoryStream data = new MemoryStream();
        data.write( FontUtils.getBytes( "/CIDInit /ProcSet findresource begin\n" + //$NON-NLS-1$
            "12 dict begin\n" + //$NON-NLS-1$
            "begincmap\n" + //$NON-NLS-1$
            "/CIDSystemInfo\n" + //$NON-NLS-1$
            "<< /Registry (Adobe)\n" + //$NON-NLS-1$
            "/Ordering (UCS)\n" + //$NON-NLS-1$
            "/Supplement 0\n" + //$NON-NLS-1$
            ">> def\n" + //$NON-NLS-1$
            "/CMapName /Adobe-Identity-UCS def\n" + //$NON-NLS-1$
            "/CMapType 2 def\n" + //$NON-NLS-1$
            "1 begincodespacerange\n" ) ); //$NON-NLS-1$
        // The codespace range runs from the first to the last used code. If every slot is unused,
        // both ends fall back to 0, giving <0000><0000>.
        int cida = 0;
        // find first valid
        while (cida < charsUsed.length && charsUsed[cida] == 0xFFFF) {
            cida++;
        }
        if (cida == charsUsed.length)
            cida = 0;
        String text = toHexCode( cida );
        // find last valid
        cida = charsUsed.length - 1;
        while (cida >= 0 && charsUsed[cida] == 0xFFFF) {
            cida--;
        }
        if (cida == -1)
            cida = 0;
        text += toHexCode( cida );
        data.write( FontUtils.getBytes( text + "\nendcodespacerange\n" ) ); //$NON-NLS-1$
        // Each used code gets its own single-code bfrange entry: start and end are the code
        // itself, followed by the Unicode value.
        int cnt = 0;
        MemoryStream buffer = new MemoryStream();
        for( int i = 0; i < charsUsed.length; i++ ) {
            if (charsUsed[i] != 0xFFFF) {
                // a bfrange block holds at most 100 entries
                if (cnt == 100) {
                    buffer.write( FontUtils.getBytes( "endbfrange\n" ) ); //$NON-NLS-1$
                    data.writeIntAsString( cnt );
                    data.write( FontUtils.getBytes( " beginbfrange\n" ) ); //$NON-NLS-1$
                    buffer.writeTo( data );
                    buffer.setLength( 0 );
                    cnt = 0;
                }
                String t1 = toHexCode( i );
                String t = toHexCode( charsUsed[i] );
                buffer.write( FontUtils.getBytes( t1 ) );
                buffer.write( FontUtils.getBytes( t1 ) );
                buffer.write( FontUtils.getBytes( t ) );
                cnt++;
            }
        }
        // The last, partly filled block is flushed here; no empty bfrange block is ever written.
        if (cnt > 0) {
            data.writeIntAsString( cnt );
            data.write( FontUtils.getBytes( " beginbfrange\n" ) ); //$NON-NLS-1$
            buffer.writeTo( data );
            data.write( FontUtils.getBytes( "\nendbfrange\n" ) ); //$NON-NLS-1$
        }
        try {
            buffer.close();
        } catch( Throwable e ) {
            // ignore
        }
        data.write( FontUtils.getBytes( "endcmap\n" + //$NON-NLS-1$
            "CMapName currentdict /CMap defineresource pop\n" + //$NON-NLS-1$
            "end end\n" ) );//$NON-NLS-1$
        return data.toByteArray();
    }

    /**
     * Convert the index into an hex text.
     *
     * @param i The index to convert.
     * @return The hex as string.
     */
    private static String toHexCode( int i ) {
        // Negative values are written as <0000>, with a debug message.
        if (i < 0) {
            if (BaseUtils.isDebug())
                BaseUtils.debug( "pdf hex number is negative" ); //$NON-NLS-1$
            return "<0000>"; //$NON-NLS-1$
        }
        String t = Integer.toHexString( i );
        // Pads to four hex digits, for example 0x41 gives "41" and then "<0041>". Chars never
        // exceed 0xFFFF, so they always fit.
        return "<0000".substring( 0, 5 - t.length() ) + t + ">"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isCompressed() {
        return true;
    }
}
