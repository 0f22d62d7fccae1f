/*
 * Holds the byte sequences the PDF writer appends verbatim: the header, object and reference
 * framing, dictionary keys, content-stream operators and cross-reference and trailer parts. Each
 * is converted once from a String by FontUtils.getBytes. Most keys carry their own leading or
 * trailing spaces, so callers can place keys and values one after another without adding
 * separators, as DocumentInfoObject does with the info keys. A per-thread ten-digit DecimalFormat
 * serves the fixed-width offsets of cross-reference entries, and a horizontal shear transform is
 * kept alongside.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.font.FontUtils;

import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;

/**
 * Constants for the PDF format.
 */
public class PdfConstants {

  /**
   * Declares PDF version 1.4 in the header comment line.
   */
  public static final byte[] PdfHeader = FontUtils.getBytes( "%PDF-1.4\n" );
  /**
   * A comment line of characters above 127, which PDF convention places after the header so that
   * tools treat the file as binary.
   */
  public static final byte[] BinaryMarker = FontUtils.getBytes( "%\u00ab\u00a9\u00b1\u00ea\n" );
  /**
   * The generation number is fixed at 0. PdfObject.setObjectNumber appends these bytes, so number
   * 7 gives the reference "7 0 R ", whose trailing space separates it from the next token; RefEnd
   * omits that space.
   */
  public static final byte[] RefSpaced = FontUtils.getBytes( " 0 R " );
  public static final byte[] RefEnd = FontUtils.getBytes( " 0 R" );
  /**
   * PdfObject.writeIndirectObject frames a body as number, ObjStart, body, ObjEnd; for number 7
   * this gives "7 0 obj\n" then the body then "\nendobj\n".
   */
  public static final byte[] ObjStart = FontUtils.getBytes( " 0 obj\n" );
  public static final byte[] ObjEnd = FontUtils.getBytes( "\nendobj\n" );
  public static final byte[] LengthKey = FontUtils.getBytes( "/Length " );
  public static final byte[] DictStart = FontUtils.getBytes( "<< " );
  public static final byte[] DictEnd = FontUtils.getBytes( " >>" );
  public static final byte[] CatalogStart = FontUtils.getBytes( "/Type /Catalog /Pages " );
  public static final byte[] PageModeOutlines = FontUtils.getBytes( "/PageMode/UseOutlines" );
  public static final byte[] PageModeThumbs = FontUtils.getBytes( "/PageMode/UseThumbs" );
  public static final byte[] OutlinesKey = FontUtils.getBytes( "/Outlines " );
  public static final byte[] FirstKey = FontUtils.getBytes( " /First " );
  public static final byte[] LastKey = FontUtils.getBytes( " /Last " );
  public static final byte[] CountKey = FontUtils.getBytes( " /Count " );
  public static final byte[] ParentKey = FontUtils.getBytes( " /Parent " );
  public static final byte[] NextKey = FontUtils.getBytes( " /Next " );
  public static final byte[] PrevKey = FontUtils.getBytes( " /Prev " );
  public static final byte[] DestKey = FontUtils.getBytes( " /Dest [" );
  public static final byte[] DestEnd = FontUtils.getBytes( " 0]\n" );
  public static final byte[] OutlineTitleKey = FontUtils.getBytes( " /Title " );
  public static final byte[] OutlinesCount = FontUtils.getBytes( "/Type /Outlines /Count " );
  public static final byte[] PagesCount = FontUtils.getBytes( "/Type /Pages /Count " );
  public static final byte[] KidsKey = FontUtils.getBytes( " /Kids [" );
  public static final byte[] MediaBoxKey = FontUtils.getBytes( " /MediaBox [0 0 " );
  public static final byte[] StreamStart = FontUtils.getBytes( "stream\n" );
  public static final byte[] StreamEnd = FontUtils.getBytes( "\nendstream" );
  public static final byte[] NewLine = FontUtils.getBytes( "n" );
  public static final byte[] FontType = FontUtils.getBytes( " /Type /Font " );
  public static final byte[] BaseFontKey = FontUtils.getBytes( " /BaseFont /" );
  public static final byte[] SubtypeKey = FontUtils.getBytes( " /Subtype /" );
  public static final byte[] EncodingKey = FontUtils.getBytes( " /Encoding /" );
  public static final byte[] PagePartParent = FontUtils.getBytes( "/Type /Page /Parent " );
  public static final byte[] ContentsKey = FontUtils.getBytes( " /Contents " );
  public static final byte[] ResourcesKey = FontUtils.getBytes( " /Resources " );
  public static final byte[] AuthorKey = FontUtils.getBytes( " /Author " );
  public static final byte[] ProducerKey = FontUtils.getBytes( " /Producer " );
  public static final byte[] CreationDateKey = FontUtils.getBytes( " /CreationDate " );
  public static final byte[] ModDateKey = FontUtils.getBytes( " /ModDate " );
  /**
   * Same text as OutlineTitleKey, kept as a separate constant for the info dictionary.
   */
  public static final byte[] InfoTitleKey = FontUtils.getBytes( " /Title " );
  public static final byte[] SubjectKey = FontUtils.getBytes( " /Subject " );
  public static final byte[] KeywordsKey = FontUtils.getBytes( " /Keywords " );
  public static final byte[] TextBegin = FontUtils.getBytes( "BT\n" );
  public static final byte[] TextEnd = FontUtils.getBytes( "ET\n" );
  public static final byte[] FontSelectOp = FontUtils.getBytes( " Tf\n" );
  public static final byte[] TextMatrixOp = FontUtils.getBytes( " Tm\n" );
  public static final byte[] ShowTextOp = FontUtils.getBytes( " Tj\n" );
  public static final byte[] FlateFilterKey = FontUtils.getBytes( "/Filter /FlateDecode " );
  /**
   * Opens the cross-reference section starting at object 0; the caller writes the entry count
   * right after the space.
   */
  public static final byte[] XrefStart = FontUtils.getBytes( "xref\n0 " );
  /**
   * Entry for object 0, the head of the free list, with generation 65535; the entry itself is 20
   * bytes, and the leading newline ends the count line.
   */
  public static final byte[] XrefFreeEntry = FontUtils.getBytes( "\n0000000000 65535 f \n" );
  /**
   * DecimalFormat is not thread-safe, so each thread gets its own instance. The pattern pads to
   * ten digits: offset 1234 becomes 0000001234, which followed by XrefInUseEntry forms a 20-byte
   * in-use entry.
   */
  public static final ThreadLocal<DecimalFormat> DecimalFormatter = new ThreadLocal<DecimalFormat>() {
    @Override
    protected DecimalFormat initialValue() {
      return createFormat();
    }
    protected DecimalFormat createFormat() {
      return new DecimalFormat( "0000000000" );
    }
  };
  public static final byte[] XrefInUseEntry = FontUtils.getBytes( " 00000 n \n" );
  /**
   * Opens the trailer dictionary, which is filled from keys such as SizeKey, InfoKey, EncryptKey,
   * IdKey and RootKey.
   */
  public static final byte[] TrailerStart = FontUtils.getBytes( "trailer\n<<" );
  public static final byte[] SizeKey = FontUtils.getBytes( "/Size " );
  public static final byte[] InfoKey = FontUtils.getBytes( "/Info " );
  public static final byte[] EncryptKey = FontUtils.getBytes( "/Encrypt " );
  public static final byte[] IdKey = FontUtils.getBytes( "/ID " );
  public static final byte[] RootKey = FontUtils.getBytes( " /Root " );
  /**
   * Closes the trailer dictionary; the byte offset of the xref section follows, and EofMarker ends
   * the file.
   */
  public static final byte[] StartXref = FontUtils.getBytes( ">>\nstartxref\n" );
  public static final byte[] EofMarker = FontUtils.getBytes( "\n%%EOF\n" );
  public static final byte[] NewLineBytes = FontUtils.getBytes( "\n" );
  
  // shear by the sine of 15 degrees
  public static final AffineTransform ShearTransform = AffineTransform.getShearInstance( Math.sin(Math.PI / 12.), 0.0);

}
