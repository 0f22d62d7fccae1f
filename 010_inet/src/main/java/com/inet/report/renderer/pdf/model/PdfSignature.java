/*
 * Writes a PDF signature dictionary that holds a placeholder for the signature, then signs the
 * finished output. writeContent records the offsets of the hex /Contents string and of a 64-space
 * gap that follows it. setPageInfo must then give the page of the page list that holds this object
 * and that page's file offset. applySignature feeds every byte except the contents string to the
 * certificate and writes the /ByteRange entry into the gap. Last, it copies the finished signature
 * over the placeholder.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.certificate.SignatureCertificate;
import com.inet.report.list.PagesList;
import com.inet.shared.utils.MemoryStream;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class PdfSignature extends DictionaryObject {      
    
    private PdfPage page; 
    
    private SignatureCertificate aCert; 
    private int contentsStart;
    private int signatureOffset;
    private int contentsEnd;
    private int placeholderOffset;
    private Date date;
    private int signaturePageIndex = -1;
    private int fileOffset;
    

    public PdfSignature( PdfDocument document, PdfPage page, SignatureCertificate aCert, Date date ) {
        super( document, ObjectKind.INDIRECT );
        this.page = page;
        this.aCert = aCert;
        this.date = date;
    }

    @Override
    protected void writeContent( MemoryStream stream ) {
        stream.writeASCII( "/Type /Sig /Filter /Adobe.PPKLite /SubFilter /adbe.pkcs7.detached" );
        stream.writeASCII( " /M (" );
        stream.writeASCII( formatDate( date, false ) );
        stream.writeASCII( ") " );

        byte[] buff = aCert.getPlaceholderSignature( true ); 
        int keyLen = aCert.getSignatureLength();
        
        // reserve the space for the signature, it is filled in later by applySignature
        stream.writeASCII( " /Contents <" );
        // contentsStart is the position of '<', the first byte left out of the signed range.
        contentsStart = stream.size() - 1;

        for( int i = 0; i < buff.length; i++ ) {
            stream.writeByteAsHexString( buff[i] );
        }
        // The signature bytes are placed at the last keyLen * 2 hex digits before '>'.
        signatureOffset = stream.size() - keyLen * 2;
        // contentsEnd lies one past '>', so the second signed range begins at the newline after
        // the closing bracket.
        contentsEnd = stream.size() + 1;
        stream.writeASCII( ">\n" );
        placeholderOffset = stream.size();
        // The 64 spaces reserve room for the /ByteRange entry written by applySignature; that text
        // must fit in 64 bytes or it runs into the bytes that follow.
        for( int i = 0; i < 64; i++ ) {
            stream.write( ' ' );
        }
        stream.write( '\n' );

    }

    public void applySignature(PagesList list, int length) {
        
        int pageCount = list.getPageCount();
        
        // Pages are numbered 1 to pageCount, and every page except the signature's own is hashed
        // whole, in order.
        for(int i = 1; i<= pageCount; i++){
            byte[] bytes = list.getPageData( i );
            
            if(i != signaturePageIndex){
                aCert.update( bytes );
            }else{
                MemoryStream stream = new MemoryStream();
                stream.writeASCII( "/ByteRange [0 " );
                // Example: with fileOffset 1000, contentsStart 50, contentsEnd 600 and length
                // 5000, this writes [0 1050 1600 3400], which covers bytes 0 to 1049 and 1600 to
                // 4999.
                stream.writeIntAsString( fileOffset + contentsStart );
                stream.write( ' ' );
                stream.writeIntAsString( fileOffset + contentsEnd );
                stream.write( ' ' );
                stream.writeIntAsString( length - fileOffset - contentsEnd );
                stream.write( ']' );

                // The range is copied into the page bytes before they are hashed, so the signed
                // data includes the final /ByteRange text.
                copyBytes( stream.toByteArray(), bytes, placeholderOffset );
                // Only this page's bytes outside the hex string are hashed: from the start up to
                // '<', and from just after '>' to the page's end.
                aCert.updateRange( bytes, 0, contentsStart );
                aCert.updateRange( bytes, contentsEnd, bytes.length - contentsEnd );
            }
        }

        byte[] bytes = list.getPageData( signaturePageIndex );
        // The signature is copied over the placeholder digits, and the page data is stored back
        // into the list.
        copyBytes( aCert.sign( true ), bytes, signatureOffset );
        list.setPageData( bytes, signaturePageIndex );
    }

    private static void copyBytes(byte[] b1, byte[] b2, int offset){
        System.arraycopy( b1, 0, b2, offset, b1.length );
    }

    /**
     * With formatted false the result reads D:YYYYMMDDHHmmSS; with formatted true it reads
     * YYYY.MM.DD HH:mm:ss. Either form ends in Z or in +HH'mm' or -HH'mm'.
     */
    public static String formatDate( Date date, boolean formatted ) {
        Calendar cal = new GregorianCalendar();
        cal.setTime( date );
        StringBuffer buf = new StringBuffer();
        if( !formatted ) {
            buf.append( "D:" );
        }
        appendPadded( buf, cal.get( Calendar.YEAR ), 4 );
        if( formatted ) {
            buf.append( "." );
        }
        appendPadded( buf, cal.get( Calendar.MONTH ) + 1, 2 );
        if( formatted ) {
            buf.append( "." );
        }
        appendPadded( buf, cal.get( Calendar.DAY_OF_MONTH ), 2 );

        int hour = cal.get( Calendar.HOUR_OF_DAY );
        if( formatted ) {
            buf.append( " " );
        }
        appendPadded( buf, hour, 2 );
        int minute = cal.get( Calendar.MINUTE );
        if( formatted ) {
            buf.append( ":" );
        }
        appendPadded( buf, minute, 2 );
        int second = cal.get( Calendar.SECOND );
        if( formatted ) {
            buf.append( ":" );
        }
        appendPadded( buf, second, 2 );
        // offset of the local time including daylight saving
        int offset = cal.get( Calendar.ZONE_OFFSET ) + cal.get( Calendar.DST_OFFSET );
        if( offset == 0 ) {
            buf.append( "Z" );
        } else {
            if( offset < 0 ) {
                buf.append( "-" );
                offset = -offset;
            } else {
                buf.append( "+" );
            }
            // Example: an offset of -19800000 ms (minus five and a half hours) gives 5 hours and
            // 330 - 300 = 30 minutes, written as -05'30'.
            int hours = offset / (3600 * 1000);
            int minutes = offset / (60 * 1000) - 60 * hours;
            appendPadded( buf, hours, 2 );
            buf.append( '\'' );
            appendPadded( buf, minutes, 2 );
            buf.append( '\'' );
        }
        return buf.toString();
    }

    /**
     * Pads with leading zeros up to maxLen; longer values are cut to their first maxLen digits, so
     * 12345 with maxLen 4 becomes 1234.
     */
    private static void appendPadded( StringBuffer buf, int value, int maxLen ) {
        StringBuffer temp = new StringBuffer();
        temp.append( value);
        int d = maxLen - temp.length();
        if( d > 0 ) {
            for( int i = 0; i < d; i++ ) {
                buf.append( '0' );
            }
        } else if( d < 0 ) {
            temp.setLength( maxLen );
        }
        buf.append( temp );
    }

    @Override
    public void setPageInfo( int signatureIndex, int offset ) {
        this.signaturePageIndex = signatureIndex;
        this.fileOffset = offset;
    }
}
