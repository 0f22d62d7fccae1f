package com.inet.report.renderer.pdf.model.font;

import com.inet.report.BaseUtils;
import com.inet.report.config.font.FontUtils;
import com.inet.report.config.font.truetype.SubFontTT;
import com.inet.report.renderer.pdf.model.PDFAbstractStream;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.util.MemoryStream;

/**
 * Implementation des ToUnicode-CMap mittels einer PDF Stream
 *
 */
public class FontEmbeddedToUnicode extends PDFAbstractStream
{

    private SubFontTT installedFont;

    /**
     * @param context {@link PDFContext}
     * @param installedFont beschreibt die eingebettete TT-Font Subset-Datei
     *            vollständig
     */
    public FontEmbeddedToUnicode( PDFContext context, SubFontTT installedFont )
    {
        super( context, PDFObject.Type.INDIRECT_FOOT );
        this.installedFont = installedFont;
    }

    /**
     * PDF Stream für Char Mapping.
     * <p>
     * z.B. großes T wird mit Code 54 (dez.) ausgegeben und muss in Character 84 (dez) angezeigt werden.
     */
    @Override
    protected byte[] getData()
    {
        // Without used characters no CMap can be built, so the stream gets no data.
        char[] charsUsed = installedFont.getCharsUsed();
        if( charsUsed == null )
        {
            if( BaseUtils.isWarning() )
                BaseUtils.warning( "charsUsed=null" );
            return null;
        }
        MemoryStream str = new MemoryStream();

        str.write( FontUtils.getBytes( "/CIDInit /ProcSet findresource begin\n" + "12 dict begin\n" + "begincmap\n"
            + "/CIDSystemInfo\n" + "<< /Registry (Adobe)\n" + "/Ordering (UCS)\n" + "/Supplement 0\n" + ">> def\n"
            + "/CMapName /Adobe-Identity-UCS def\n" + "/CMapType 2 def\n" + "1 begincodespacerange\n" ) );

        // Bereiche-----------------------------------------------------------------------
        int minChar = 0, maxChar = 0;
        // erstes belegte Zeichen
        for( int i = 0; i < charsUsed.length; i++ )
        {
            if( charsUsed[i] != '\uFFFF' )
            {
                // If every slot is unused, minChar and maxChar stay 0 and the codespace range
                // becomes <0000><0000>.
                minChar = i;
                break;
            }
        }
        String minCharAsHex = hexString( minChar );

        // letztes belegtes Zeichen
        for( int i = charsUsed.length - 1; i >= 0; i-- )
        {
            if( charsUsed[i] != '\uFFFF' )
            {
                maxChar = i;
                break;
            }
        }
        String maxCharAsHex = hexString( maxChar );

        // Eintrag in Header
        str.write( FontUtils.getBytes( minCharAsHex + maxCharAsHex + "\nendcodespacerange\n" ) );

        // Schreiben der 100-er Teilgruppen ---------------------------------------------
        MemoryStream subStr = new MemoryStream();

        // A beginbfrange block holds at most 100 entries. A full block is flushed before the next
        // entry is added.
        final int c_subRangeCount = 100;
        int anzahlZeichen = 0;

        for( int i = 0; i < charsUsed.length; i++ )
        {
            if( charsUsed[i] == '\uFFFF' )
                continue;

            // The block header needs the entry count first, so entries are buffered in subStr
            // until the count is known.
            if( anzahlZeichen == c_subRangeCount )
            {
                // zeichne subIntervall
                subStr.write( FontUtils.getBytes( "endbfrange\n" ) );
                str.writeIntAsString( anzahlZeichen );
                str.write( FontUtils.getBytes( " beginbfrange\n" ) );
                subStr.writeTo( str );

                // Empties the buffer so the next block starts with no entries.
                subStr.setLength( 0 );
                anzahlZeichen = 0;
            }

            // Each entry is a one-code range mapped to one character. Code 54 showing 'T' (84)
            // gives <0036><0036><0054>.
            String hex = hexString( i );
            String hexNew = hexString( charsUsed[i] );
            subStr.write( FontUtils.getBytes( hex ) );
            subStr.write( FontUtils.getBytes( hex ) );
            subStr.write( FontUtils.getBytes( hexNew ) );

            anzahlZeichen++;
        }
        // Writes the last, partly filled block. No block is written when no slot is used.
        if( anzahlZeichen > 0 )
        {
            str.writeIntAsString( anzahlZeichen );
            str.write( FontUtils.getBytes( " beginbfrange\n" ) );
            subStr.writeTo( str );

            str.write( FontUtils.getBytes( "\nendbfrange\n" ) );
        }

        try
        {
            subStr.close();
        }
        catch( Throwable e )
        {
            // ignore
        }

        str.write( FontUtils.getBytes( "endcmap\n" + "CMapName currentdict /CMap defineresource pop\n" + "end end\n" ) );
        return str.toByteArray();
    }

    /**
     * Liefert die Zahl als vierstellige Hex-Zahl in der Form &lt;XXXX&gt;.
     * Negative Zahlen werden als &lt;0000&gt; geliefert.
     *
     * @param fn die Zahl
     * @return hex Zahl der fn in der Form &lt;XXXX&gt;
     */
    private static String hexString( int fn )
    {
        if( fn < 0 )
        {
            if( BaseUtils.isDebug() )
                BaseUtils.debug( "pdf hex number is negative" );
            return "<0000>";
        }
        String res = Integer.toHexString( fn );
        // Pads to four hex digits: 84 gives "54", so the result is "<00" + "54>" = "<0054>".
        return "<0000".substring( 0, 5 - res.length() ) + res + '>';
    }

    /**
     * If the stream must be compressed return true
     *
     * @return true or false
     */
    @Override
    protected boolean isCompression()
    {
        return true;
    }
}
