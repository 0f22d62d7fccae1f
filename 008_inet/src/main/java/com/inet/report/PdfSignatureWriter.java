package com.inet.report;

import com.inet.report.certificate.SignatureProcessor;
import com.inet.report.util.PdfBuffer;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This class represents the sig dictionary for a pdf signature.
 */
public class PdfSignatureWriter extends PdfObject {

    private SignatureProcessor signer;

    private int offsetShift; // global shift of all pdf objects

    private int contentsStart; // start offset of the hex stored byte array of the signature relative to offsetShift

    private int contentsEnd; // end offset (after the closing '>') of the hex stored byte array of the signature relative to offsetShift

    private int secondRangeOffset; // offset of the second byte range relative to offsetShift

    private int lengthFieldOffset; // offset of the lengthfield

    private int signatureOffset; // offset of the signature

    private int signatureSize;// size of signature in bytes

    PdfSignatureWriter( PdfDocument writer, int objNum, int type, PdfObject gen, boolean offsetShift, int isTemp2 ) {
        super( writer, objNum, 33, gen, offsetShift, isTemp2 );
    }

    /**
     * Writes the signature <code>dictionary</code>.
     *
     * @param signer the SignatureProcessor for encoding the signature
     * @param signatureSize the signature byte size
     * @param reason the reason of the signature, may be null
     * @param useUR3 whether to add the UR3 transform reference
     */
    void writeSignatureDictionary( SignatureProcessor signer, int signatureSize, String reason,
                                         boolean useUR3 ) {
        this.signer = signer;
        this.signatureSize = signatureSize;

        String subFilter = PdfWriteHelper.getSubFilter();
        writer.write( BaseUtils.toBytes( " << /Type /Sig /Filter /Adobe.PPKLite /SubFilter /" + subFilter ) );

        if( reason != null && reason.trim().length() > 0 ) {
            writer.write( BaseUtils.toBytes( " /Reason " ) );
            PdfWriteHelper.writeString( BaseUtils.toBytes( reason ), writer, this, 0 );
        }

        GregorianCalendar date = new GregorianCalendar();
        // Without a report print date the current time is used.
        try {
            date.setTime( PdfWriteHelper.getReport().getPrintDate() );
        } catch( ReportException e ) {
            date.setTime( new Date() );
        }
        String dateStr = formatPdfDate( date );

        if( dateStr != null && dateStr.length() != 0 ) {
            writer.write( BaseUtils.toBytes( "/M" ) );
            PdfWriteHelper.writeString( BaseUtils.toBytes( dateStr ), writer, this, 0 );
        }
        if( useUR3 ) {
            writer.write( BaseUtils.toBytes( "\n/Reference [ <<" ) );
            writer.write( BaseUtils.toBytes( " /TransformMethod /UR3" ) );
            writer.write( BaseUtils.toBytes( " /TransformParams <<" ) );
            writer.write( BaseUtils.toBytes( "\n/Annots[/Create/Delete/Modify/Copy/Import/Export]" ) );
            writer.write( BaseUtils.toBytes( "\n/Document[/FullSave]/Form[/Add/FillIn/Delete/SubmitStandalone]" ) );
            writer.write( BaseUtils.toBytes( "\n/Signature[/Modify]/Type/TransformParams/V/2.2>>" ) );
            writer.write( BaseUtils.toBytes( "/Type/SigRef>>]" ) );
        }

        boolean detached = "adbe.pkcs7.detached".equals( subFilter );
        byte[] sv = signer.encode( detached );
        int length = signer.getSignatureSize();

        writer.write( BaseUtils.toBytes( " /Contents <" ) );
        // The first excluded byte is the opening '<', hence one before the current position.
        contentsStart = writer.getPosition() - 1;
        for( int k = 0; k < sv.length; ++k ) {
            writer.writeHex( sv[k] );
        }
        // The hex encoding writes two characters per byte, so the signature value starts 2 *
        // length characters before the current position; this assumes the encoded placeholder ends
        // with a signature of that size.
        signatureOffset = writer.getPosition() - (length * 2);
        // The excluded range ends after the closing '>', which is written below.
        contentsEnd = writer.getPosition() + 1; // +1 consider the '>'
        writer.write( BaseUtils.toBytes( "> " ) );
    }

    /**
     * Add the byte range dictionary to the signature dict.
     *
     * @param offsetShift the shift
     * @param mediaBoxOffset the offset added to the contents positions
     */
    void writeByteRange( int offsetShift, int mediaBoxOffset ) {
        this.offsetShift = offsetShift;
        writer.write( BaseUtils.toBytes( "/ByteRange [0 " ) );
        // The first byte range runs from 0 up to the '<' of the contents; the second starts after
        // the '>'.
        int rangeStart0 = contentsStart + mediaBoxOffset;
        writer.writeNumber( rangeStart0 );
        writer.write(' ');// delimiter is required
        secondRangeOffset = contentsEnd + mediaBoxOffset;
        writer.writeNumber( secondRangeOffset );
        writer.write(' ');// delimiter is required

        // The third range number is written later into these twelve blanks, so its final decimal
        // form must fit in twelve characters.
        lengthFieldOffset = writer.getPosition() + offsetShift;
        for( int k = 0; k < 12; ++k ) {
            writer.write(' ');// placeholder for the final document byte length
        }
        writer.write( ']' );
        writer.write( BaseUtils.toBytes( ">> >> >>\nendobj\n" ) );
    }

    /**
     * Write signature value to the dictionary of final document.
     *
     * @param document the document
     * @param documentLengthTillEOF all document bytes till EOF
     * @param sigObject the ordinal of the signature annot object
     */
    void applySignature( PdfDocument document, int documentLengthTillEOF, int sigObject ) {
        try {
            int pos = 1;
            // load doc till here
            byte[] bytes;
            for( ; pos < sigObject; ++pos ) {
                bytes = document.getChunk( pos );
                signer.update( bytes );// update signer
            }
            // Only the chunk holding the signature object is patched and hashed around the hex
            // contents; all other chunks are hashed whole, in order.
            if( pos == sigObject ) { // replace byte range
                bytes = document.getChunk( pos );
                PdfBuffer wr = new PdfBuffer();
                // The second range length covers everything from after the '>' to the end of the
                // document.
                wr.writeNumber( documentLengthTillEOF - secondRangeOffset );
                byte[] finalDocLen = wr.toByteArray();
                try {
                    wr.close();
                } catch( Throwable ignore ) {
                }
                // The length is copied over the blank placeholder before hashing, so the digest
                // covers the final byte range values.
                System.arraycopy( finalDocLen, 0, bytes, lengthFieldOffset, finalDocLen.length );
                // The hex contents between '<' and '>' are left out of the digest, since they are
                // overwritten by the signature itself.
                int index = contentsStart + offsetShift;
                signer.update( bytes, 0, index ); // update signer
                index = contentsEnd + offsetShift;
                signer.update( bytes, index, bytes.length - index ); // update signer
                ++pos;
            }
            for( ; pos < document.getChunkCount(); ++pos ) {
                bytes = document.getChunk( pos );
                signer.update( bytes );// update signer
            }

            // The signature is written over the placeholder in the already hashed chunk, so it has
            // to be no longer than the space reserved when the dictionary was written.
            byte[] encodedSign = signer.sign( true );
            int index = signatureOffset + offsetShift;
            if( encodedSign.length > contentsEnd - 1 - signatureOffset ) {
                throw new IllegalStateException( "Signature exceeds the reserved space." );
            }
            bytes = document.getChunk( sigObject );
            System.arraycopy( encodedSign, 0, bytes, index, encodedSign.length );
        } catch( Throwable t ) {
            BaseUtils.error( t.getMessage() );
            throw new IllegalStateException( t.getMessage(), t );
        }
    }

    @Override
    int finishStream() {
        return signatureSize;
    }

    /**
     * Formats a date string using the PDF specification
     *
     * @param cal the calendar object
     * @return the date string
     */
    private String formatPdfDate( Calendar cal ) {
        StringBuffer dateString = new StringBuffer();
        dateString.append( "D:" );
        int tmp;
        appendPadded( dateString, cal.get( Calendar.YEAR ), 4 );
        appendPadded( dateString, cal.get( Calendar.MONTH ) + 1, 2 );
        appendPadded( dateString, cal.get( Calendar.DAY_OF_MONTH ), 2 );
        appendPadded( dateString, cal.get( Calendar.HOUR_OF_DAY ), 2 );
        appendPadded( dateString, cal.get( Calendar.MINUTE ), 2 );
        appendPadded( dateString, cal.get( Calendar.SECOND ), 2 );
        // The zone offset includes daylight saving time, so the written offset is the one in
        // effect at that instant.
        int offset_ms = cal.get( Calendar.ZONE_OFFSET ) + cal.get( Calendar.DST_OFFSET ); // milliseconds
        if( offset_ms == 0 ) {
            dateString.append( "Z" );
        } else {
            int offset_hr;
            if( offset_ms < 0 ) {
                dateString.append( "-" );
                offset_ms = -offset_ms;
            } else {
                dateString.append( "+" );
            }
            // An offset of 5.5 hours, 19800000 ms, gives hours 5 and minutes 330 - 300 = 30,
            // written as +05'30'.
            offset_hr = offset_ms / (1000 * 60 * 60);
            offset_ms = offset_ms / (1000 * 60);
            tmp = offset_ms - 60 * offset_hr;
            appendPadded( dateString, offset_hr, 2 );
            dateString.append( '\'' );
            appendPadded( dateString, tmp, 2 );
            dateString.append( '\'' );
        }
        return dateString.toString();
    }

    private void appendPadded( StringBuffer buf, int n, int bytes ) {
        StringBuffer buf1 = new StringBuffer();
        // Shorter numbers are zero-padded on the left; longer ones are cut to their leading
        // digits, so a five-digit year would lose its last digit.
        int _l = bytes - buf1.append( n ).length();
        if( _l > 0 ) {
            for( int _i = 0; _i < _l; _i++ ) {
                buf.append( '0' );
            }
        } else if( _l < 0 ) {
            buf1.setLength( bytes );
        }
        buf.append( buf1 );
    }

}
