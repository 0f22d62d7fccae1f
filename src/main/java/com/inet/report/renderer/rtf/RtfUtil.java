package com.inet.report.renderer.rtf;

import java.lang.Character.UnicodeBlock;
import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;

/**
 * A helper class with shared values.
 */
class RtfUtil
{
    /**
     * The token for the default font number.
     */
    static final byte[] deffToken = BaseUtils.getBytes( "\\deff" );

    /**
     * Opens a font table entry; the font number and name follow, and fontGroupEndToken closes the
     * group.
     */
    static final byte[] fontGroupStartToken = BaseUtils.getBytes( "{\\f" );

    static final byte[] fontGroupEndToken = BaseUtils.getBytes( ";" + "}" );

    static final byte[] posxToken = BaseUtils.getBytes( "\\posx" );

    static final byte[] posyToken = BaseUtils.getBytes( "\\posy" );

    static final byte[] drawingObjectStartToken = BaseUtils.getBytes( "{\\*\\do" );

    static final byte[] dpxToken = BaseUtils.getBytes( "\\dpx" );

    static final byte[] dpyToken = BaseUtils.getBytes( "\\dpy" );

    static final byte[] dpxSizeToken = BaseUtils.getBytes( "\\dpxsize" );

    static final byte[] dpySizeToken = BaseUtils.getBytes( "\\dpysize" );

    static final byte[] dpptxToken = BaseUtils.getBytes( "\\dpptx" );

    static final byte[] dpptyToken = BaseUtils.getBytes( "\\dppty" );

    static final byte[] abswToken = BaseUtils.getBytes( "\\absw" );

    static final byte[] abshToken = BaseUtils.getBytes( "\\absh" );

    private static final byte[] hyperlinkFieldStartBytes =
        BaseUtils.getBytes( "{\\field{\\*\\fldinst {" );

    private static final byte[] hyperlinkUrlPrefixBytes = BaseUtils.getBytes( " HYPERLINK \"" );

    private static final byte[] hyperlinkResultStartBytes = BaseUtils.getBytes( "\"}}\n{\\fldrslt {" );

    private static final byte[] hyperlinkEndBytes = BaseUtils.getBytes( " \\par}}}\n" );

    /**
     * The token for the paragraph
     */
    static final byte[] parToken = BaseUtils.getBytes( "\\par" );

    /**
     * The token for the start of an RTF paragraph.
     */
    static final byte[] pardToken = BaseUtils.getBytes( "\\pard" );

    /**
     * The RTF token for a new line.
     */
    private static byte[] parBytes = "\\par".getBytes();

    /**
     * The RTF token to start a new paragraph.
     */
    private static byte[] parPardBytes = "\\par\\pard".getBytes();

    /**
     * Checks whether the content ends with a paragraph token, ignoring trailing braces, spaces and some control bytes.
     *
     * @param content the RTF content
     * @return true if the content ends with a paragraph token
     */
    static boolean endsWithParagraph( byte[] content )
    {
        // Sixteen or more bytes are required, so scanning up to 14 trailing bytes below never
        // reads before index 0.
        if( content.length > 15 )
        {
            boolean parFound = false;
            int startIndex;
            byte[] token;
            byte[] bytes = content;
            int i = bytes.length - 1;
            // Walks back over at most 14 trailing bytes; if only skippable bytes are found there,
            // the result is false.
            for( startIndex = 0; startIndex < 14; startIndex++ )
            {
                switch( bytes[i - startIndex] )
                {
                    case '\n':
                    case '\r':
                    case ' ':
                    case '}':
                        continue;
                    // 'r' and 'd' can only end "\par" or "\par\pard"; any other byte ends the
                    // search with false.
                    case 'r':
                        token = parBytes;
                        break;
                    // A trailing "\pard" counts only when "\par" directly precedes it.
                    case 'd':
                        token = parPardBytes;
                        break;
                    default:
                        return false;
                }
                // Index of the token's first byte, e.g. "...\par}" with i at '}' gives startIndex
                // 1 and bi = i - 4.
                int bi = i - startIndex - token.length + 1;
                if( bi < 0 )
                {
                    return false;
                }
                // The switch already matched the last token byte, so only the bytes before it are
                // compared.
                for( int j = 0; j < token.length - 1; j++ )
                {
                    if( bytes[bi + j] != token[j] )
                    {
                        return false;
                    }
                }
                parFound = true;
                break;
            }
            return parFound;
        }
        return false;
    }

    static void writeHyperlink( MemoryStream outputStream, String hyperlink )
    {
        // Null or empty links write nothing.
        if( hyperlink == null || hyperlink.length() == 0 )
        {
            return;
        }
        // Writes only the field instruction and opens the result group, leaving three groups open;
        // the caller writes the visible text and must close all three.
        outputStream.write( hyperlinkFieldStartBytes );
        outputStream.write( hyperlinkUrlPrefixBytes );
        outputStream.write( BaseUtils.getBytes( RTFUtils.escape( hyperlink ).replace( "\"", "\\\\\"" ) ) );
        outputStream.write( hyperlinkResultStartBytes );
    }

    /**
     * Checks if a string contains any CJK characters.
     * 
     * @param text The string to check.
     * @return {@code true} if the string contains any CJK characters, {@code false} otherwise.
     */
    public static boolean containsCjk( String text )
    {
        // Each UTF-16 char is tested on its own, and only the CJK Unified Ideographs block counts;
        // text must not be null.
        for( int i = 0; i < text.length(); i++ )
        {
            if( UnicodeBlock.of( text.charAt( i ) ) == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS )
            {
                return true;
            }
        }
        return false;
    }
}
