/*
 * Holds the fixed PDF syntax fragments the writers emit, encoded once into byte arrays through
 * FontBytes.getBytes so output code can write them straight into a MemoryStream. Most fragments
 * carry their own leading or trailing spaces, so callers append numbers and names directly, as
 * PdfObject does with an object number followed by objStartBytes or refSuffixBytes. One
 * DecimalFormat per thread pads cross-reference offsets, and a shear transform is kept for
 * slanting text.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.config.font.FontBytes;

import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;

public class PdfConstants
{

    public static final byte[] headerBytes = FontBytes.getBytes( "%PDF-1.4\n" );

    public static final byte[] binaryCommentBytes = FontBytes.getBytes( "%\u00AB\u00A9\u00B1\u00EA\n" );

    /**
     * Puts generation 0 in every reference built from it; PdfObject.setObjectNumber turns object 7
     * into the cached bytes "7 0 R ".
     */
    public static final byte[] refSuffixBytes = FontBytes.getBytes( " 0 R " );

    public static final byte[] refEndBytes = FontBytes.getBytes( " 0 R" );

    /**
     * PdfObject.writeIndirect writes the object number, this fragment, the body and then
     * objEndBytes.
     */
    public static final byte[] objStartBytes = FontBytes.getBytes( " 0 obj\n" );

    public static final byte[] objEndBytes = FontBytes.getBytes( "\nendobj\n" );

    public static final byte[] lengthKeyBytes = FontBytes.getBytes( "/Length " );

    /**
     * dictStartBytes and dictEndBytes carry their inner spaces, so entries can be written between
     * them without extra separators.
     */
    public static final byte[] dictStartBytes = FontBytes.getBytes( "<< " );

    public static final byte[] dictEndBytes = FontBytes.getBytes( " >>" );

    public static final byte[] catalogBytes = FontBytes.getBytes( "/Type /Catalog /Pages " );

    public static final byte[] pageModeOutlinesBytes = FontBytes.getBytes( "/PageMode/UseOutlines" );

    public static final byte[] pageModeThumbsBytes = FontBytes.getBytes( "/PageMode/UseThumbs" );

    public static final byte[] outlinesKeyBytes = FontBytes.getBytes( "/Outlines " );

    public static final byte[] firstKeyBytes = FontBytes.getBytes( " /First " );

    public static final byte[] lastKeyBytes = FontBytes.getBytes( " /Last " );

    public static final byte[] countKeyBytes = FontBytes.getBytes( " /Count " );

    public static final byte[] parentKeyBytes = FontBytes.getBytes( " /Parent " );

    public static final byte[] nextKeyBytes = FontBytes.getBytes( " /Next " );

    public static final byte[] prevKeyBytes = FontBytes.getBytes( " /Prev " );

    public static final byte[] destKeyBytes = FontBytes.getBytes( " /Dest [" );

    public static final byte[] destEndBytes = FontBytes.getBytes( " 0]\n" );

    public static final byte[] titleKeyBytes = FontBytes.getBytes( " /Title " );

    public static final byte[] outlinesTypeBytes = FontBytes.getBytes( "/Type /Outlines /Count " );

    public static final byte[] pagesTypeBytes = FontBytes.getBytes( "/Type /Pages /Count " );

    public static final byte[] kidsKeyBytes = FontBytes.getBytes( " /Kids [" );

    /**
     * The box starts at the origin; width and height are appended by the writer, followed by the
     * closing bracket.
     */
    public static final byte[] mediaBoxBytes = FontBytes.getBytes( " /MediaBox [0 0 " );

    /**
     * A PDF stream keyword must be followed by an end-of-line before the data, which is why the
     * newline is part of the fragment.
     */
    public static final byte[] streamStartBytes = FontBytes.getBytes( "stream\n" );

    public static final byte[] streamEndBytes = FontBytes.getBytes( "\nendstream" );

    public static final byte[] newlineNBytes = FontBytes.getBytes( "n" );

    public static final byte[] fontTypeBytes = FontBytes.getBytes( " /Type /Font " );

    public static final byte[] baseFontBytes = FontBytes.getBytes( " /BaseFont /" );

    public static final byte[] subtypeBytes = FontBytes.getBytes( " /Subtype /" );

    public static final byte[] encodingBytes = FontBytes.getBytes( " /Encoding /" );

    public static final byte[] pageTypeBytes = FontBytes.getBytes( "/Type /Page /Parent " );

    public static final byte[] contentsKeyBytes = FontBytes.getBytes( " /Contents " );

    public static final byte[] resourcesKeyBytes = FontBytes.getBytes( " /Resources " );

    /**
     * The information dictionary keys start with a space, so DocumentInfo can write them one after
     * another without separators.
     */
    public static final byte[] authorKeyBytes = FontBytes.getBytes( " /Author " );

    public static final byte[] producerKeyBytes = FontBytes.getBytes( " /Producer " );

    public static final byte[] creationDateKeyBytes = FontBytes.getBytes( " /CreationDate " );

    public static final byte[] modDateKeyBytes = FontBytes.getBytes( " /ModDate " );

    public static final byte[] infoTitleKeyBytes = FontBytes.getBytes( " /Title " );

    public static final byte[] subjectKeyBytes = FontBytes.getBytes( " /Subject " );

    public static final byte[] keywordsKeyBytes = FontBytes.getBytes( " /Keywords " );

    /**
     * BT and ET bracket each text object; the operands of Tf, Tm and Tj are written before these
     * operator fragments.
     */
    public static final byte[] textBeginBytes = FontBytes.getBytes( "BT\n" );

    public static final byte[] textEndBytes = FontBytes.getBytes( "ET\n" );

    public static final byte[] fontSetBytes = FontBytes.getBytes( " Tf\n" );

    public static final byte[] textMatrixBytes = FontBytes.getBytes( " Tm\n" );

    public static final byte[] showTextBytes = FontBytes.getBytes( " Tj\n" );

    public static final byte[] flateFilterBytes = FontBytes.getBytes( "/Filter /FlateDecode " );

    /**
     * Starts a cross-reference section at object 0; the number of entries is appended after the
     * trailing space.
     */
    public static final byte[] xrefHeaderBytes = FontBytes.getBytes( "xref\n0 " );

    /**
     * The entry for object 0, which heads the free list with generation 65535 as PDF requires.
     */
    public static final byte[] xrefFreeEntryBytes = FontBytes.getBytes( "\n0000000000 65535 f \n" );

    /**
     * DecimalFormat is not thread-safe, so each thread gets its own; the pattern pads to ten
     * digits, turning offset 1234 into "0000001234" for the fixed-width cross-reference entries.
     */
    public static final ThreadLocal<DecimalFormat> offsetFormat = new ThreadLocal<DecimalFormat>()
    {

        @Override
        protected DecimalFormat initialValue()
        {
            return new DecimalFormat( "0000000000" );
        }
    };

    /**
     * Follows a padded offset to form an in-use entry with generation 0.
     */
    public static final byte[] xrefUsedEntryBytes = FontBytes.getBytes( " 00000 n \n" );

    public static final byte[] trailerStartBytes = FontBytes.getBytes( "trailer\n<<" );

    public static final byte[] sizeKeyBytes = FontBytes.getBytes( "/Size " );

    public static final byte[] infoRefKeyBytes = FontBytes.getBytes( "/Info " );

    public static final byte[] encryptKeyBytes = FontBytes.getBytes( "/Encrypt " );

    public static final byte[] idKeyBytes = FontBytes.getBytes( "/ID " );

    public static final byte[] rootKeyBytes = FontBytes.getBytes( " /Root " );

    /**
     * Closes the trailer dictionary and starts the startxref section; the byte offset of the
     * cross-reference table is written next.
     */
    public static final byte[] startXrefBytes = FontBytes.getBytes( ">>\nstartxref\n" );

    public static final byte[] eofBytes = FontBytes.getBytes( "\n%%EOF\n" );

    public static final byte[] newlineBytes = FontBytes.getBytes( "\n" );

    /**
     * Horizontal shear by sin(π/12), about 0.2588: x' = x + 0.2588·y, so a point 10 units up moves
     * about 2.59 units sideways.
     */
    public static final AffineTransform italicTransform = AffineTransform.getShearInstance( Math.sin( Math.PI / 12 ), 0 );

}
