package com.inet.report.renderer.pdf.model;

import com.inet.report.certificate.PDFSignatureProcessor;
import com.inet.report.list.PagesList;
import com.inet.report.util.MemoryStream;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A PDF signature
 *
 */
public class PDFSignature extends PDFAbstractDictionary {

  private PDFPage page;

  private PDFSignatureProcessor pdfSignProcessor;

  private int offsetStartContents;

  private int offsetSigDigest;

  private int offsetEndContents;

  private int offsetRange;

  private Date date;

  private int chunkIndex = -1;

  private int chunkOffset;

  /**
   * Create an instance of the PDF signature.
   * @param context for generation and access to objects
   * @param page page where the signature place holder is defined
   * @param pdfSignProcessor used to create the digest
   * @param date the date of the signature
   */
  public PDFSignature( PDFContext context, PDFPage page, PDFSignatureProcessor pdfSignProcessor,
      Date date ) {
    super( context, PDFObject.Type.INDIRECT );
    this.page = page;
    this.pdfSignProcessor = pdfSignProcessor;
    this.date = date;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void writeInternal0( MemoryStream mem ) {
    mem.writeASCII( "/Type /Sig /Filter /Adobe.PPKLite /SubFilter /adbe.pkcs7.detached" );
    mem.writeASCII( " /M ("  );
    mem.writeASCII( getSignatureDateString( date, false ) );
    mem.writeASCII( ") " );
    // reserve space
    byte[] preliminarySignedData = pdfSignProcessor.getPreliminarySignedData( true );
    int lengthOfEnctyptedDigest = pdfSignProcessor.getLengthOfEnctyptedDigest();
    mem.writeASCII( " /Contents <" );
    // This points at the '<' just written, so offsetStartContents is the length of the first
    // signed range.
    offsetStartContents = mem.size() - 1;
    for( int i = 0; i < preliminarySignedData.length; i++ ) {
      mem.writeByteAsHexString( preliminarySignedData[i] );
    }
    // Each byte takes two hex chars, so the digest starts 2*length chars before the end of the hex
    // data.
    offsetSigDigest = mem.size() - lengthOfEnctyptedDigest * 2;
    // This is one past the closing '>' about to be written, so the second signed range starts
    // after it.
    offsetEndContents = mem.size() + 1; // end pos
    // write remaining part
    mem.writeASCII( ">\n" );
    // Sixty-four blanks reserve room for the /ByteRange array, which is only known once the chunk
    // offset and total size are set. Longer text would overwrite the newline and beyond.
    offsetRange = mem.size();
    for( int i = 0; i < 64; i++ ) {
      mem.write( ' ' );
    }
    mem.write( '\n' );
  }

  /**
   * pdf signature must be calculated over the whole file except the signature so we must hash all pages and insert the
   * calculated digest to all pages.
   * @param pages pages of the document
   * @param totalSize length of whole document
   */
  public void computeAndInsertSignature( PagesList pages, int totalSize ) {
    // Pages are fed in order because the digest depends on the byte order of the whole file.
    int count = pages.getPageCount();
    byte[] data;
    for( int i = 1; i <= count; i++ ) {
      data = pages.getPageData( i );
      // The chunk holding the placeholder is hashed around the hex contents. Every other chunk is
      // hashed whole.
      if( i != chunkIndex ) {
        // no place holder
        pdfSignProcessor.signData( data );
      } else {
        // insert location of digest
        MemoryStream insert = new MemoryStream();
        insert.writeASCII( "/ByteRange [0 " );
        insert.writeIntAsString( chunkOffset + offsetStartContents );
        insert.write( ' ' );
        // position of data without enclosing '<' Mark
        // length of data without enclosing '>' Mark
        insert.writeIntAsString( chunkOffset + offsetEndContents );
        insert.write( ' ' );
        // The third number is the length from after '>' to the end of the file. For example,
        // totalSize 10000, chunkOffset 4000 and offsetEndContents 900 give 5100.
        insert.writeIntAsString( totalSize - chunkOffset - offsetEndContents );
        insert.write( ']' );
        // The byte range is written before hashing, so the hash covers the final byte-range text.
        overwriteBytes( insert.toByteArray(), data, offsetRange );
        // update the digest with the data before and after the signature contents
        pdfSignProcessor.signData( data, 0, offsetStartContents );
        pdfSignProcessor.signData( data, offsetEndContents, data.length - offsetEndContents );
      }
    }

    // This needs setOutputDataChunkOffset to have run. Otherwise chunkIndex stays at -1.
    data = pages.getPageData( chunkIndex );
    // The result must be exactly as long as the provisional data's digest part, or bytes after it
    // are overwritten.
    byte[] finalSignedData = pdfSignProcessor.getSigned(true );
    overwriteBytes( finalSignedData, data, offsetSigDigest );
    pages.setPageData( data, chunkIndex );
  }

  private static void overwriteBytes( byte[] input, byte[] output, int position ) {
    System.arraycopy( input, 0, output, position, input.length );
  }

  /**
   * Get the standard representation of the given date.
   *
   * @param date the date to format
   * @param readable a flag to enable the human readable date string.
   *
   * @return the date string, human readable if requested
   */
  public static String getSignatureDateString( Date date, boolean readable ) {
    GregorianCalendar calSig = new GregorianCalendar();
    calSig.setTime( date );

    // Date format according to ISO/DIS 8824-1. Sec. 34.2

    StringBuffer buf = new StringBuffer();

    if( !readable ) {
      buf.append( "D:" );
    }

    int year = calSig.get( Calendar.YEAR );
    appendFixedLengthInt( buf, year, 4 );

    if( readable ) {
      buf.append( '.' );
    }

    // Calendar months are 0-based, so 1 is added.
    int month = calSig.get( Calendar.MONTH ) + 1;
    appendFixedLengthInt( buf, month, 2 );

    if( readable ) {
      buf.append( '.' );
    }

    int day = calSig.get( Calendar.DAY_OF_MONTH );
    appendFixedLengthInt( buf, day, 2 );

    int hour = calSig.get( Calendar.HOUR_OF_DAY );

    if( readable ) {
      buf.append( ' ' );
    }

    appendFixedLengthInt( buf, hour, 2 );

    int min = calSig.get( Calendar.MINUTE );

    if( readable ) {
      buf.append( ':' );
    }

    appendFixedLengthInt( buf, min, 2 );

    int sec = calSig.get( Calendar.SECOND );

    if( readable ) {
      buf.append( ':' );
    }

    appendFixedLengthInt( buf, sec, 2 );

    // Daylight saving time is included so the offset matches the local time written.
    int timezoneOffset = calSig.get( Calendar.ZONE_OFFSET ) + calSig.get( Calendar.DST_OFFSET );

    if( timezoneOffset == 0 ) {
      buf.append( 'Z' );

    } else {

      if( timezoneOffset < 0 ) {
        buf.append( '-' );
        timezoneOffset = -timezoneOffset;

      } else {
        buf.append( '+' );
      }

      int timezoneHours = timezoneOffset / (60 * 60 * 1000);
      // For example, an offset of 19800000 ms gives 5 hours and 30 minutes, written as +05'30'.
      int timezoneMinutes = (timezoneOffset / (60 * 1000)) - (timezoneHours * 60);

      appendFixedLengthInt( buf, timezoneHours, 2 );
      buf.append( '\'' );
      appendFixedLengthInt( buf, timezoneMinutes, 2 );
      buf.append( '\'' );
    }

    return buf.toString();
  }

  /**
   * Shorter values are left-padded with zeros. Longer values are cut to the first length digits,
   * so a five-digit year loses its last digit.
   */
  private static void appendFixedLengthInt( StringBuffer buffer, int value, int length ) {
    StringBuffer tmpbuf = new StringBuffer();
    tmpbuf.append( value );
    int difference = length - tmpbuf.length();

    if( difference > 0 ) {
      for( int i = 0; i < difference; i++ ) {
        buffer.append( '0' );
      }

    } else if( difference < 0 ) {
      tmpbuf.setLength( length );
    }

    buffer.append( tmpbuf );
  }

  /**
   * Sets the position of the dummy signature in the output data;
   *
   * @param index the index of the chunk that contains the dummy signature
   * @param chunkOffset offset of this chunk in the output stream
   */
  @Override
  public void setOutputDataChunkOffset( int index, int chunkOffset ) {
    // This records which output chunk holds this object and where that chunk starts in the file,
    // both needed for the byte range.
    this.chunkIndex = index;
    this.chunkOffset = chunkOffset;
  }
}
