/*
 * Holds the fixed byte sequences that make up a PDF file: the header, object and reference syntax,
 * dictionary keys, content stream operators, image and annotation dictionaries, and the
 * cross-reference table and trailer. Each value is converted once through BaseUtils.toBytes and
 * kept as a static package-visible constant, so callers can write the bytes directly instead of
 * converting strings on each use. Many fragments end in an open key, array, string or dictionary,
 * and they only form valid PDF once the writer appends the matching value or closing fragment. The
 * ten-digit offset formatter works together with the cross-reference entry fragments.
 */
package com.inet.report;

import java.text.DecimalFormat;

/**
 * Contains the fix vocabulary of PDF.
 */
public class PdfConstants {

    /**
     * The formatter for the object offsets
     */
    final static DecimalFormat offsetFormat = new DecimalFormat( "0000000000" );

    /**
     * Header line declaring PDF version 1.4; as the first bytes of the file it sets the version
     * that readers assume for everything after it.
     */
    final static byte[] pdfHeader                       = BaseUtils.toBytes( "%PDF-1.4\n" );

    /**
     * A comment line of non-ASCII characters placed after the header, so that transfer tools treat
     * the file as binary rather than text.
     */
    final static byte[] binaryComment                   = BaseUtils.toBytes( "%\u00A9\u00B1\u00EA\n" );

    /**
     * Opens the document catalog dictionary and ends on the /Pages key, so the page tree reference
     * must be written next.
     */
    final static byte[] catalogStart                    = BaseUtils.toBytes( " <</Type /Catalog /Pages " );

    /**
     * Opens the page tree dictionary at its /Count key; the page count and then the /Kids array
     * (kidsStart) have to follow.
     */
    final static byte[] pagesStart                      = BaseUtils.toBytes( " <</Type /Pages /Count " );

    final static byte[] outlinesStart                   = BaseUtils.toBytes( " <</Type /Outlines /Count " );

    final static byte[] countStart                      = BaseUtils.toBytes( "<</Count " );

    final static byte[] trailerStart                    = BaseUtils.toBytes( "trailer\n<<" );

    final static byte[] authorKey                       = BaseUtils.toBytes( " /Author " );

    final static byte[] producerKey                     = BaseUtils.toBytes( " /Producer " );

    /**
     * Turns a preceding object number into an indirect reference with generation 0, e.g. 5
     * followed by this gives "5 0 R "; refEnd is the same without the trailing space.
     */
    final static byte[] refSuffix                       = BaseUtils.toBytes( " 0 R " );

    final static byte[] refEnd                          = BaseUtils.toBytes( " 0 R" );

    /**
     * Follows an object number to start its definition, e.g. "3 0 obj", so objects written with it
     * have generation 0, matching the references above.
     */
    final static byte[] objStart                        = BaseUtils.toBytes( " 0 obj" );

    final static byte[] endObj                          = BaseUtils.toBytes( "\nendobj\n" );

    /**
     * Closes a dictionary and its object in one write; arrayEndObj does the same for an object
     * whose body is an array.
     */
    final static byte[] dictEndObj                      = BaseUtils.toBytes( ">>\nendobj\n" );

    final static byte[] arrayEndObj                     = BaseUtils.toBytes( " ]\nendobj\n" );

    final static byte[] dictClose                       = BaseUtils.toBytes( " >>" );

    final static byte[] zToken                          = BaseUtils.toBytes( "z" );

    final static byte[] mediaBox                        = BaseUtils.toBytes( " /MediaBox [" );

    final static byte[] dictOpen                        = BaseUtils.toBytes( "<< " );

    final static byte[] parenClose                      = BaseUtils.toBytes( "')" );

    final static byte[] titleKey                        = BaseUtils.toBytes( " /Title " );

    final static byte[] infoKey                         = BaseUtils.toBytes( " /Info " );

    final static byte[] kidsStart                       = BaseUtils.toBytes( " /Kids [" );

    final static byte[] creationDateKey                 = BaseUtils.toBytes( " /CreationDate " );

    final static byte[] modDateKey                      = BaseUtils.toBytes( " /ModDate " );

    final static byte[] sizeKey                         = BaseUtils.toBytes( "/Size " );

    /**
     * Hard-codes object 1 as the trailer's /Root, so the catalog has to be written as object
     * number 1.
     */
    final static byte[] rootRef                         = BaseUtils.toBytes( " /Root 1 0 R " );

    /**
     * Closes the trailer dictionary and starts the startxref line; the byte offset of the xref
     * keyword goes after it, followed by eofMarker.
     */
    final static byte[] startXref                       = BaseUtils.toBytes( ">>\nstartxref\n" );

    final static byte[] eofMarker                       = BaseUtils.toBytes( "\n%%EOF\n" );

    /**
     * Starts the cross-reference table with a subsection whose first object is 0; the entry count
     * is written next, and the leading newline of freeEntry ends that line, e.g. "xref\n0 12\n"
     * before the free entry.
     */
    final static byte[] xrefHeader                      = BaseUtils.toBytes( "xref\n0 " );

    /**
     * The required entry for object 0: offset zero, generation 65535, marked free.
     */
    final static byte[] freeEntry                       = BaseUtils.toBytes( "\n0000000000 65535 f \n" );

    /**
     * Tail of an in-use xref entry: offsetFormat pads the object's byte offset to ten digits, and
     * this adds generation 00000, the n flag and a line end, giving the fixed 20-byte entry width,
     * e.g. offset 1234 becomes "0000001234 00000 n \n".
     */
    final static byte[] usedEntry                       = BaseUtils.toBytes( " 00000 n \n" );

    final static byte[] emptyArray                      = BaseUtils.toBytes( " [ ] " );

    final static byte[] emptyDict                       = BaseUtils.toBytes( " << >> " );

    final static byte[] contentsKey                     = BaseUtils.toBytes( " /Contents " );

    /**
     * Opens a /ProcSet array with /PDF; procedure set names such as textKey and imageCKey can be
     * appended before the array is closed.
     */
    final static byte[] pdfProcSetStart                 = BaseUtils.toBytes( " [/PDF" );

    final static byte[] procSetStart                    = BaseUtils.toBytes( " <</ProcSet " );

    final static byte[] dictOpenAngle                   = BaseUtils.toBytes( " <<" );

    final static byte[] dictOpenSpaced                  = BaseUtils.toBytes( " << " );

    final static byte[] fontKey                         = BaseUtils.toBytes( " /Font " );

    final static byte[] fontPrefix                      = BaseUtils.toBytes( "/F" );

    final static byte[] imageCKey                       = BaseUtils.toBytes( " /ImageC" );

    final static byte[] xObjectKey                      = BaseUtils.toBytes( " /XObject " );

    final static byte[] textKey                         = BaseUtils.toBytes( " /Text" );

    final static byte[] extGStateKey                    = BaseUtils.toBytes( " /ExtGState " );

    /**
     * The /CA and /ca keys set stroking and non-stroking alpha in an ExtGState dictionary; each
     * needs a number from 0 to 1 after it.
     */
    final static byte[] caKey                           = BaseUtils.toBytes( " /CA " );

    final static byte[] caLowerKey                      = BaseUtils.toBytes( " /ca " );

    /**
     * Content stream operators from here on carry their own line ends, and most begin with a space
     * so they can follow operands directly, e.g. "1 0 0" plus " rg\n" gives "1 0 0 rg\n"; q and Q
     * have to stay paired.
     */
    final static byte[] saveState                       = BaseUtils.toBytes( "q\n" );

    final static byte[] beginText                       = BaseUtils.toBytes( "BT\n" );

    final static byte[] endText                         = BaseUtils.toBytes( "ET\n" );

    /**
     * Closes a literal string operand opened with "(" and shows it; showTextHex closes a
     * hexadecimal string started with "<" instead.
     */
    final static byte[] showText                        = BaseUtils.toBytes( ") Tj\n" );

    final static byte[] showTextHex                     = BaseUtils.toBytes( "> Tj\n" );

    final static byte[] moveText                        = BaseUtils.toBytes( " Td\n" );

    final static byte[] setFont                         = BaseUtils.toBytes( " Tf\n" );

    final static byte[] setFillRgb                      = BaseUtils.toBytes( " rg\n" );

    /**
     * Path painting: B fills and strokes, b closes the path and then fills and strokes, f only
     * fills.
     */
    final static byte[] fillStrokeB                     = BaseUtils.toBytes( "B\n" );

    final static byte[] closeFillStroke                 = BaseUtils.toBytes( "b\n" );

    final static byte[] fillF                           = BaseUtils.toBytes( "f\n" );

    final static byte[] closeFillH                      = BaseUtils.toBytes( "h f\n" );

    final static byte[] closePath                       = BaseUtils.toBytes( " h\n" );

    final static byte[] concatMatrix                    = BaseUtils.toBytes( " cm\n" );

    final static byte[] curveTo                         = BaseUtils.toBytes( " c\n" );

    final static byte[] doXObject                       = BaseUtils.toBytes( " Do\n" );

    final static byte[] endStreamObj                    = BaseUtils.toBytes( "endstream\nendobj\n" );

    final static byte[] lineTo                          = BaseUtils.toBytes( " l\n" );

    /**
     * Stream dictionaries: the stream length in bytes follows /Length, and streamStart or
     * streamOpen closes the dictionary and begins the data, which endStreamEnd terminates; the
     * length has to match the data exactly, because readers use it to find endstream.
     */
    final static byte[] lengthDictStart                 = BaseUtils.toBytes( " <</Length " );

    final static byte[] lengthKey                       = BaseUtils.toBytes( " /Length " );

    final static byte[] moveTo                          = BaseUtils.toBytes( " m\n" );

    final static byte[] restoreState                    = BaseUtils.toBytes( "Q\n" );

    /**
     * Unlike the fill operator rg, this has no leading space, so the separator after the last
     * colour component has to be written separately.
     */
    final static byte[] setRgbStroke                    = BaseUtils.toBytes( "RG\n" );

    final static byte[] stroke                          = BaseUtils.toBytes( "S\n" );

    final static byte[] closeStroke                     = BaseUtils.toBytes( "s\n" );

    final static byte[] lineWidth                       = BaseUtils.toBytes( " w\n" );

    final static byte[] lineStroke                      = BaseUtils.toBytes( " l\nS\n" );

    final static byte[] fillRectH                       = BaseUtils.toBytes( " h f\n" );

    /**
     * Image XObject header ending on /Width; the pixel width, heightKey with the height, a colour
     * space and bitsPerComponent (fixed at 8 bits) follow before the stream.
     */
    final static byte[] imageDictStart                  = BaseUtils.toBytes( " << /Type /XObject /Subtype /Image /Width " );

    final static byte[] heightKey                       = BaseUtils.toBytes( " /Height " );

    final static byte[] bitsPerComponent                = BaseUtils.toBytes( " /BitsPerComponent 8" );

    final static byte[] deviceRgb                       = BaseUtils.toBytes( " /ColorSpace /DeviceRGB" );

    /**
     * Leaves the colour space array open: the highest palette index, the lookup data and a closing
     * bracket must be appended.
     */
    final static byte[] indexedRgb                      = BaseUtils.toBytes( " /ColorSpace [/Indexed /DeviceRGB" );

    final static byte[] deviceGray                      = BaseUtils.toBytes( " /ColorSpace /DeviceGray" );

    final static byte[] endStreamEnd                    = BaseUtils.toBytes( "\nendstream\nendobj\n" );

    final static byte[] streamStart                     = BaseUtils.toBytes( " >>\nstream\n" );

    /**
     * An empty dash array with phase 0, which returns to solid lines.
     */
    final static byte[] dashReset                       = BaseUtils.toBytes( "[ ]0 d\n" );

    final static byte[] annotsKey                       = BaseUtils.toBytes( " /Annots " );

    final static byte[] annotStart                      = BaseUtils.toBytes( " << /Type /Annot " );

    final static byte[] linkSubtype                     = BaseUtils.toBytes( "/Subtype /Link " );

    final static byte[] textSubtype                     = BaseUtils.toBytes( "/Subtype /Text " );

    final static byte[] widgetSubtype                   = BaseUtils.toBytes( "/Subtype /Widget " );

    /**
     * Opens the annotation rectangle array; its four coordinates follow, and borderArray begins
     * with the "]" that closes it before setting a black colour and a zero-width border.
     */
    final static byte[] rectKey                         = BaseUtils.toBytes( "/Rect [" );

    /**
     * Starts an action dictionary at its /S type key; uriAction supplies /URI and opens the URI
     * literal string, which uriEnd closes together with the action dictionary.
     */
    final static byte[] actionStart                     = BaseUtils.toBytes( " /A << /Type /Action /S " );

    final static byte[] uriAction                       = BaseUtils.toBytes( "/URI /URI (" );

    final static byte[] uriEnd                          = BaseUtils.toBytes( ") >> " );

    final static byte[] borderArray                     = BaseUtils.toBytes( "]\n/C [0 0 0]\n/Border [0 0 0]\n/InvisibleRect /N\n" );

    /**
     * Text render mode 2 fills and strokes glyphs; mode 0 below returns to plain fill.
     */
    final static byte[] textRenderFill                  = BaseUtils.toBytes( " 2 Tr\n" );

    final static byte[] textRenderNormal                = BaseUtils.toBytes( " 0 Tr\n" );

    final static byte[] textMatrix                      = BaseUtils.toBytes( " Tm\n" );

    /**
     * Sets a fixed line width of 0.12 units.
     */
    final static byte[] lineWidthPrefix                 = BaseUtils.toBytes( " 0.12 w " );

    /**
     * Catalog /PageMode values that open the viewer with the outline panel or the thumbnail panel;
     * unlike most fragments, they start without a space.
     */
    final static byte[] useOutlinesMode                 = BaseUtils.toBytes( "/PageMode/UseOutlines" );

    final static byte[] useThumbsMode                   = BaseUtils.toBytes( "/PageMode/UseThumbs" );

    final static byte[] outlinesKey                     = BaseUtils.toBytes( "/Outlines " );

    final static byte[] pageStart                       = BaseUtils.toBytes( " <</Type /Page /Parent " );

    final static byte[] resourcesKey                    = BaseUtils.toBytes( " /Resources " );

    final static byte[] endStreamEndAlt                 = BaseUtils.toBytes( "\nendstream\nendobj\n" );

    final static byte[] flateFilter                     = BaseUtils.toBytes( "/Filter /FlateDecode " );

    final static byte[] flateLengthStart                = BaseUtils.toBytes( " << /Filter /FlateDecode /Length " );

    final static byte[] flateLengthKey                  = BaseUtils.toBytes( " /Filter /FlateDecode /Length " );

    /**
     * Starts on a new line; /Length1 gives the uncompressed length of an embedded TrueType font
     * program, alongside the compressed /Length.
     */
    final static byte[] length1Key                      = BaseUtils.toBytes( "\n/Length1 " );

    final static byte[] streamOpen                      = BaseUtils.toBytes( " >> stream\n" );
}
