package com.inet.report.renderer.pdf.model;

import com.inet.report.certificate.SigningCertificate;
import com.inet.report.output.DocumentOutput;
import com.inet.shared.utils.MemoryStream;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Signature dictionary. It records byte offsets while it is written, so sign() can patch the
 * finished page later.
 */
public class PdfDateFormatter extends PdfObject {

    private PdfReference page;
    private SigningCertificate certificate;

    private int contentsStart;
    private int contentsHexStart;
    private int contentsEnd;

    private int byteRangeOffset;

    private Date signingDate;

    /**
     * -1 until setSignaturePosition is called. sign() needs it set, or the page data lookup after
     * the loop uses -1.
     */
    private int signaturePage = -1;
    private int pageOffset;

    /**
     * @param document the document
     * @param page the page
     * @param certificate the certificate used for signing
     * @param signingDate the date of the signature
     */
    public PdfDateFormatter( PdfDocument document, PdfReference page, SigningCertificate certificate, Date signingDate ) {
        super( document, PdfAnnotationKind.Mode.INDIRECT );
        this.page = page;
        this.certificate = certificate;
        this.signingDate = signingDate;
    }

    @Override
    protected void writeDictionary( MemoryStream out ) {
        out.writeASCII( "/Type /Sig" );
        out.writeASCII( " /Filter /Adobe.PPKLite" );
        out.writeASCII( " /SubFilter /adbe.pkcs7.detached" );

        out.writeASCII( " /M (" );
        out.writeASCII( formatDate( signingDate, false ) );
        out.writeASCII( ") " );

        // The placeholder bytes are written as hex, which reserves room for the real signature.
        byte[] certificateBytes = certificate.prepareContents( true );
        int signLength = certificate.getSignatureLength();

        out.writeASCII( " /Contents <" );
        // byte at the position is the leading "<"
        contentsStart = out.size() - 1;

        for( int i = 0; i < certificateBytes.length; i++ ) {
            out.writeByteAsHexString( certificateBytes[i] );
        }
        // The signature is copied into the end of the hex area: its last signLength*2 characters.
        contentsHexStart = out.size() - signLength * 2;

        // Offset just past the ">", where the second signed range begins.
        contentsEnd = out.size() + 1;
        out.writeASCII( ">\n" );

        // reserve space for the /ByteRange entry
        byteRangeOffset = out.size();
        for( int i = 0; i < 64; i++ ) {
            out.write( ' ' );
        }
        out.write( '\n' );
    }

    /**
     * Sign the content.
     * @param output the output with the document data
     * @param documentSize the total size of the document
     */
    public void sign( DocumentOutput output, int documentSize ) {
        int pageCount = output.getPageCount();
        for( int pageIndex = 1; pageIndex <= pageCount; pageIndex++ ) {
            byte[] pageContent = output.getPageData( pageIndex );
            if( pageIndex != signaturePage ) {
                // Pages other than the signature page are hashed whole, in page order, so the
                // order of updates matches the file order.
                certificate.update( pageContent );
            } else {
                MemoryStream range = new MemoryStream();
                range.writeASCII( "/ByteRange [0 " );
                // The offsets are absolute in the file: the page offset plus the offset inside the
                // page. For example, pageOffset 1000 and contentsStart 50 give 1050.
                range.writeIntAsString( pageOffset + contentsStart );
                range.write( ' ' );
                range.writeIntAsString( pageOffset + contentsEnd );
                range.write( ' ' );
                range.writeIntAsString( documentSize - pageOffset - contentsEnd );
                range.write( ']' );
                // The range is patched in before the page is hashed, so the hash covers the final
                // /ByteRange.
                copyInto( range.toByteArray(), pageContent, byteRangeOffset );

                certificate.updateRange( pageContent, 0, contentsStart );
                certificate.updateRange( pageContent, contentsEnd, pageContent.length - contentsEnd );
            }
        }
        
        byte[] pageContent = output.getPageData( signaturePage );
        // now the signature is ready
        byte[] certificateBytes = certificate.finishSignature( true );

        copyInto( certificateBytes, pageContent, contentsHexStart );
        
        // write the signed page back into the document
        output.setPageData( pageContent, signaturePage );
    }

    /**
     * @param source the bytes to copy
     * @param dest the target array
     * @param startInDest the start position in the target array
     */
    private static void copyInto( byte[] source, byte[] dest, int startInDest ) {
        System.arraycopy( source, 0, dest, startInDest, source.length );
    }

    /**
     * formats a date as a String
     * @param date the date
     * @param iso true for a readable format with separators, false for the PDF date format
     * @return the String
     */
    public static String formatDate( Date date, boolean iso ) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime( date );

        StringBuffer buf = new StringBuffer();

        if( !iso ) {
            buf.append( "D:" );
        }

        appendPadded( buf, cal.get( GregorianCalendar.YEAR ), 4 );
        if( iso ) {
            buf.append( "." );
        }
        // Calendar months start at 0, so 1 is added to get 01 to 12.
        appendPadded( buf, cal.get( GregorianCalendar.MONTH ) + 1, 2 );
        if( iso ) {
            buf.append( "." );
        }

        appendPadded( buf, cal.get( GregorianCalendar.DAY_OF_MONTH ), 2 );

        int hours = cal.get( GregorianCalendar.HOUR_OF_DAY );
        if( iso ) {
            buf.append( " " );
        }
        appendPadded( buf, hours, 2 );
        int minutes = cal.get( GregorianCalendar.MINUTE );
        if( iso ) {
            buf.append( ":" );
        }
        appendPadded( buf, minutes, 2 );

        int seconds = cal.get( GregorianCalendar.SECOND );
        if( iso ) {
            buf.append( ":" );
        }
        appendPadded( buf, seconds, 2 );

        // the local time includes daylight saving, so the offset has to include it too
        int ofs = cal.get( GregorianCalendar.ZONE_OFFSET ) + cal.get( GregorianCalendar.DST_OFFSET );
        // A zero offset is written as Z.
        if( ofs == 0 ) {
            buf.append( "Z" );
        } else {
            if( ofs < 0 ) {
                buf.append( "-" );
                ofs = -ofs;
            } else {
                buf.append( "+" );
            }
            int ofsHours = ofs / 3600000;
            // For example, 19800000 ms gives 5 hours and 30 minutes, written as 05'30'.
            int ofsMins = ofs / 60000 - ofsHours * 60;
            appendPadded( buf, ofsHours, 2 );
            buf.append( '\'' );
            appendPadded( buf, ofsMins, 2 );
            buf.append( '\'' );
        }
        return buf.toString();
    }

    /**
     * Append a padded integer to a buffer.
     * @param buf the buffer
     * @param num the integer.
     * @param wd the width
     */
    private static void appendPadded( StringBuffer buf, int num, int wd ) {
        StringBuffer temp = new StringBuffer();
        temp.append( num );
        int ofs = wd - temp.length();
        // The number is padded with leading zeros. A number longer than wd is cut to its first wd
        // digits, so 12345 with width 4 becomes 1234.
        if( ofs > 0 ) {
            for( int i = 0; i < ofs; i++ ) {
                buf.append( '0' );
            }
        } else if( ofs < 0 ) {
            // Cut off last characters.
            temp.setLength( wd );
        }
        buf.append( temp );
    }

    @Override
    public void setSignaturePosition( int signaturePage, int pageOffset ) {
        this.signaturePage = signaturePage;
        this.pageOffset = pageOffset;
    }

}
