package com.inet.report;

import com.inet.report.list.ByteArrayList;
import com.inet.report.util.ByteWriter;

public final class PdfSignatureObject extends PdfObject {

    private Signer output;
    private int byteRangeStart;
    private int contentOffset;
    private int trailerOffset;
    private int signatureEnd;
    private int digestOffset;
    private int contentStart;
    private int signatureLength;

    /**
     * Creates the signature dictionary object.
     * 
     * @param document the parent document
     * @param obj_nr The object number.
     */
    PdfSignatureObject( PdfDocument document, int obj_nr, PdfObject parent, boolean inheritable, int sigLength ) {
        super( document, obj_nr, 33, parent, inheritable, sigLength );
    }

    /**
     * 
     * @param start must be the real offset in the pdf data
     * @param end must be the real offset in the pdf data
     */
    final void writeByteRange( int start, int end ) {
        byteRangeStart = start;
        buffer.write( ReportLogger.stringToBytes( "/ByteRange [0 " ) );

        int contentEnd = end + contentOffset;
        buffer.writeDecimal( contentEnd );
        buffer.write( ' ' );
        signatureEnd = end + trailerOffset;
        buffer.writeDecimal( signatureEnd );
        buffer.write( ' ' );
        
        // write space for digest
        digestOffset = start + buffer.size();
        for( int i = 0; i < 12; i++ ) {
          buffer.write( ' ' );
        }
        buffer.write( ']' );
        buffer.write( ReportLogger.stringToBytes( " >>\nendobj\n" ) );
    }

    /**
     * calculate the digest and sign it
     * 
     * @param partialList
     * @param end must be the real offset in the pdf data
     */
    final void fillSignature( ByteArrayList partialList, int end, int digestPos )  {
        try {
            byte[] array = null;
            int idx = 1;
            for( ; idx < digestPos; idx++ ) {
                array = partialList.get( idx );
                output.update( array );
            }
            if( idx == digestPos ) {
                array = partialList.get( idx );
                ByteWriter bw = new ByteWriter();
                end -= signatureEnd;
                bw.writeDecimal( end );
                byte[] digest = bw.toByteArray();
                System.arraycopy( digest, 0, array, digestOffset, digest.length );
                output.updateRange( array, 0, contentOffset + byteRangeStart );
                output.updateRange( array, trailerOffset + byteRangeStart, array.length - trailerOffset - byteRangeStart );
                idx++;
            }
            for( ; idx < partialList.size(); idx++ ) {
                array = partialList.get( idx );
                output.update( array );
            }
            array = partialList.get( digestPos );
            
            //get signatur
            byte[] signature = output.sign( true );
            System.arraycopy( signature, 0, array, contentStart + byteRangeStart, signature.length );
            
        } catch( Throwable t ) {
            ReportLogger.logWarning( t.getMessage() );
            throw new IllegalStateException( t.getMessage(), t );
        }
    }

    /**
     * @return the signature length
     */
    final int finishStream() {
        return signatureLength;
    }
}
