package com.inet.report.renderer.pdf.model;

import com.inet.report.certificate.Signer;
import com.inet.report.list.PageStore;
import com.inet.report.util.MemoryStream;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * PdfSignature.
 */
public class PdfSignature extends PdfStreamObject {

    // the page were this signature is located
    private PdfPage page;

    // the signer of this signature
    private Signer signer;

    // the position where the range starts where this signature is based on
    private int contentsOffset;

    // the position of the signature content
    private int signatureOffset;

    // the position where the range ends where this signature is based on
    private int contentsEnd;

    // the position of the byte range
    private int paddingOffset;

    // the singing date
    private Date date;

    // the page number were this signature is located (counting from 1)
    private int signaturePage = -1;

    // the page offset to be able to calculate absolute offsets within the complete document
    private int pageOffset;

    /**
     * @param document
     * @param page
     * @param signer
     * @param date
     */
    public PdfSignature( PdfDocument document, PdfPage page, Signer signer, Date date ) {
        super( document, WriteMode.INDIRECT );
        this.page = page;
        this.signer = signer;
        this.date = date;
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfStreamObject#writeBody(com.inet.report.util.MemoryStream)
     */
    @Override
    protected void writeBody(MemoryStream out) {
        // that is really ugly because we have to do some tricks here
        out.writeASCII( "/Type /Sig /Filter /Adobe.PPKLite /SubFilter /adbe.pkcs7.detached" );
        out.writeASCII( " /M (" );
        out.writeASCII( formatDate( date, false ) );
        out.writeASCII( ") " );

        // build the placeholder content which later takes the signature
        byte[] tasks = this.signer.createContentTemplate( true );
        int finalSizeOf = this.signer.getSignatureLength();

        out.writeASCII( " /Contents <" );
        // store the hex text offset
        this.contentsOffset = out.size() - 1; // point on "<"

        // write the task
        for( int i = 0; i < tasks.length; i++ ) {
            out.writeByteAsHexString( tasks[i] );
        }
        // The signature fills the last finalSizeOf*2 hex characters of the placeholder. For
        // example, a length of 4096 bytes places it 8192 characters before the '>'.
        this.signatureOffset = out.size() - finalSizeOf * 2; // we need 2 hex numbers for each sign byte
        // This offset points just past '>', so both delimiters and all of the hex digits are
        // excluded from the signed bytes.
        this.contentsEnd = out.size() + 1; // point behind ">"
        out.writeASCII( ">\n" );

        // store the byte range text offset
        this.paddingOffset = out.size();

        // write space to place the byte range in it later
        for( int i = 0; i < 64; i++ ) {
            out.write( ' ' );
        }
        out.write( '\n' );
    }

    /**
     * Finally sign the document.
     * 
     * @param db the stored pages of the complete document
     * @param dbSize the size of the complete document
     */
    public void sign( PageStore db, int dbSize ) {
        // Pages are fed to the signer in order, so the hash covers the whole document in file
        // order.
        int pageCount = db.getPageCount();
        for( int i = 1; i <= pageCount; i++ ) {
            byte[] pageBuffer = db.getPageData( i );
            // setPageLocation must have been called before this; otherwise signaturePage stays -1
            // and no page is treated as the signature page.
            if( i != this.signaturePage ) {
                // this is a normal page -> just place the it in the current signer
                this.signer.update( pageBuffer );
            } else {
                // Build the correct range for this signature.
                MemoryStream rangeString = new MemoryStream();
                rangeString.writeASCII( "/ByteRange [0 " );
                // The offsets are relative to the page, so pageOffset makes them absolute. For
                // example, pageOffset 1000, contentsOffset 200, contentsEnd 8400 and dbSize 20000
                // give [0 1200 9400 10600].
                rangeString.writeIntAsString( this.pageOffset + this.contentsOffset );
                rangeString.write( ' ' );
                rangeString.writeIntAsString( this.pageOffset + this.contentsEnd );
                rangeString.write( ' ' );
                rangeString.writeIntAsString( dbSize - this.pageOffset - this.contentsEnd );
                rangeString.write( ']' );

                // insert the range
                copyBytes( rangeString.toByteArray(), pageBuffer, this.paddingOffset );

                // place this page in the signature instance just in two parts (to ignore the signature)
                this.signer.updateRange( pageBuffer, 0, this.contentsOffset );
                // The second range runs from just past '>' to the end of the page. The remaining
                // pages complete it.
                this.signer.updateRange( pageBuffer, this.contentsEnd, pageBuffer.length - this.contentsEnd );
            }
        }

        // finally write the signature into the PDF
        byte[] pageBuffer = db.getPageData( this.signaturePage );
        byte[] signature = this.signer.createSignature( true );
        // The signature can only be created after every page has been fed to the signer.
        copyBytes( signature, pageBuffer, this.signatureOffset );

        // and store back the signatures page
        db.setPageData2( pageBuffer, this.signaturePage );
    }

    /**
     * copy the source data to the target at the given offset
     * 
     * @param source the source data
     * @param target the target buffer
     * @param targetOffset the offset within the target, were we can copy the data to
     */
    private static void copyBytes(byte[] source, byte[] target, int targetOffset) {
        System.arraycopy( source, 0, target, targetOffset, source.length );
    }

    /**
     * Convert Java Date to Format for PdfWriter
     * 
     * @param time the time date to format
     * @param isFill true for a readable format with separators, false for the PDF date format
     */
    public static String formatDate( Date time, boolean isFill ) {
        // The calendar uses the default time zone, which also supplies the offset written below.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime( time );
        StringBuffer buffer = new StringBuffer();

        if( !isFill ) {
            // The PDF form is "D:" followed by YYYYMMDDHHmmSS and a zone suffix. With isFill,
            // dots, a space and colons separate the fields instead.
            buffer.append( "D:" );
        }
        appendPadded( buffer, cal.get( Calendar.YEAR ), 4 );

        if( isFill ) {
            buffer.append( "." );
        }
        appendPadded( buffer, cal.get( Calendar.MONTH ) + 1, 2 );

        if( isFill ) {
            buffer.append( "." );
        }
        appendPadded( buffer, cal.get( Calendar.DAY_OF_MONTH ), 2 );

        int hours = cal.get( Calendar.HOUR_OF_DAY );
        if( isFill ) {
            buffer.append( " " );
        }
        appendPadded( buffer, hours, 2 );

        int minutes = cal.get( Calendar.MINUTE );
        if( isFill ) {
            buffer.append( ":" );
        }
        appendPadded( buffer, minutes, 2 );

        int seconds = cal.get( Calendar.SECOND );
        if( isFill ) {
            buffer.append( ":" );
        }
        appendPadded( buffer, seconds, 2 );

        // ZONE_OFFSET plus DST_OFFSET is in milliseconds and includes daylight saving. For example, 19800000 ms
        // gives hours 5 and minutes 330 - 300 = 30, written as +05'30'.
        int offset = cal.get( Calendar.ZONE_OFFSET ) + cal.get( Calendar.DST_OFFSET );
        if( offset == 0 ) {
            buffer.append( "Z" );
        } else {
            if( offset < 0 ) {
                buffer.append( "-" );
                offset = -offset;
            } else {
                buffer.append( "+" );
            }
            hours = offset / (60 * 60 * 1000);
            minutes = offset / (60 * 1000) - 60 * hours;
            appendPadded( buffer, hours, 2 );
            buffer.append( '\'' );
            appendPadded( buffer, minutes, 2 );
            buffer.append( '\'' );
        }
        return buffer.toString();
    }

    /**
     * Appends the given <code>int</code> to the StringBuffer with padding.
     */
    private static void appendPadded(StringBuffer buf, int val, int length) {
        StringBuffer helper = new StringBuffer();
        // The value is padded on the left with zeros or truncated to its leading characters. For
        // example, 7 with length 2 gives "07", and 12345 with length 4 gives "1234".
        int pad = length - helper.append( val ).length();

        if( pad > 0 ) {
            for( int i = 0; i < pad; i++ ) {
                buf.append( '0' );
            }
        } else if( pad < 0 ) { // truncate the excess chars
            helper.setLength( length );
        }
        buf.append( helper );
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfStreamObject#setPageLocation(int, int)
     */
    @Override
    public void setPageLocation(int pageNumber, int startOffset) {
        // This receives the page holding this signature and that page's start offset in the whole
        // document. Both values are needed by sign.
        this.signaturePage = pageNumber;
        this.pageOffset = startOffset;
        // nothing else to do
    }
}
