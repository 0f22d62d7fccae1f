/*
 * Holds RTF control word constants for the writers in this package, plus two helpers.
 * endsWithParagraph checks whether buffered output already finishes with a paragraph break.
 * writeHyperlink opens a HYPERLINK field: it writes the escaped target inside the field
 * instruction, then the start of the result group. Text written after it forms the visible result
 * of the field.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.util.MemoryStream;

/**
 * The utils for RTF writer.
 *
 */
public class RtfUtils
{
    /** RTF code for the default font. */
    static final byte[] deffCode = BaseUtils.getBytes( "\\deff" );

    static final byte[] fontTableStartCode = BaseUtils.getBytes( "{\\f" );

    static final byte[] fontTableEndCode = BaseUtils.getBytes( ";}" );

    static final byte[] posxCode = BaseUtils.getBytes( "\\posx" );

    static final byte[] posyCode = BaseUtils.getBytes( "\\posy" );

    static final byte[] drawObjectCode = BaseUtils.getBytes( "{\\*\\do" );

    static final byte[] dpxCode = BaseUtils.getBytes( "\\dpx" );

    static final byte[] dpyCode = BaseUtils.getBytes( "\\dpy" );

    static final byte[] dpxSizeCode = BaseUtils.getBytes( "\\dpxsize" );

    static final byte[] dpySizeCode = BaseUtils.getBytes( "\\dpysize" );

    static final byte[] dpptxCode = BaseUtils.getBytes( "\\dpptx" );

    static final byte[] dpptyCode = BaseUtils.getBytes( "\\dppty" );

    static final byte[] abswCode = BaseUtils.getBytes( "\\absw" );

    static final byte[] abshCode = BaseUtils.getBytes( "\\absh" );

    private static final byte[] hyperlinkStartCode = BaseUtils.getBytes( "{\\field{\\*\\fldinst {" );

    private static final byte[] hyperlinkTargetCode = BaseUtils.getBytes( " HYPERLINK \"" );

    private static final byte[] hyperlinkMiddleCode = BaseUtils.getBytes( "\"}}\n{\\fldrslt {" );

    private static final byte[] hyperlinkEndCode = BaseUtils.getBytes( " \\par}}}\n" );

    /** RTF code to end a paragraph. */
    static final byte[] paragraphCode = BaseUtils.getBytes( "\\par" );
    /** RTF code to reset the paragraph formatting. */
    static final byte[] paragraphStartCode = BaseUtils.getBytes( "\\pard" );

    /**
     * Patterns compared by endsWithParagraph; each is matched without its last byte, which the
     * scan has already seen.
     */
    static private byte[] paragraphBytes = "\\par".getBytes();
    static private byte[] paragraphPardBytes = "\\par\\pard".getBytes();

    /**
     * Returns true if the buffer ends with a paragraph.
     *
     * @param buf
     *            the buffer content
     * @return true if the buffer ends with a paragraph
     */
    static boolean endsWithParagraph( byte[] buf )
    {
        // Only buffers longer than 15 bytes are checked; shorter ones always give false.
        if( buf.length > 15 )
        {
            int end = buf.length - 1;
            // At most the last 14 bytes are scanned backwards, past bytes 16 and 19, spaces and
            // closing braces; the first other byte decides the result.
            for( int i = 0; i < 14; i++ )
            {
                byte[] paragraph = null;
                switch( buf[end - i] )
                {
                    case 16:
                    case 19:
                    case ' ':
                    case '}':
                        break;
                    // An ending r must be preceded by \pa, so for example a buffer ending in \par}
                    // followed by a space ends with a paragraph.
                    case 'r':
                        paragraph = paragraphBytes;
                        break;
                    // An ending d counts only as part of \par\pard, so a lone \pard gives false.
                    case 'd':
                        paragraph = paragraphPardBytes;
                        break;
                    default:
                        return false;
                }
                if( paragraph != null )
                {
                    // Start of the pattern, placed so that its last byte lines up with the byte
                    // found.
                    int newIndex = end - i - paragraph.length + 1;
                    if( newIndex >= 0 )
                    {
                        boolean ok = true;
                        for( int j = 0; j < paragraph.length - 1; j++ )
                        {
                            if( buf[newIndex + j] != paragraph[j] )
                            {
                                ok = false;
                                break;
                            }
                        }

                        if( ok )
                        {
                            return true;
                        }
                    }

                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Write the start of a hyperlink.
     *
     * @param buffer
     *            the output buffer
     * @param hyperlinkTarget
     *            the hyperlink target
     */
    static void writeHyperlink( MemoryStream buffer, String hyperlinkTarget )
    {
        // A null or empty target writes nothing, so the caller's text is written without a field.
        if( hyperlinkTarget == null || hyperlinkTarget.length() == 0 )
        {
            return;
        }
        buffer.write( hyperlinkStartCode );
        buffer.write( hyperlinkTargetCode );
        // escape the RTF special characters of the target
        StringBuilder escaped = new StringBuilder( hyperlinkTarget.length() );
        // Escapes backslash and braces in the target so it cannot end the instruction group early;
        // a{b becomes a\{b.
        for( int i = 0; i < hyperlinkTarget.length(); i++ )
        {
            char c = hyperlinkTarget.charAt( i );
            if( c == '\\' || c == '{' || c == '}' )
            {
                escaped.append( '\\' );
            }
            escaped.append( c );
        }
        buffer.write( BaseUtils.getBytes( escaped.toString() ) );
        // Closes the instruction and opens the result group, which receives the text written next.
        buffer.write( hyperlinkMiddleCode );
    }
}
