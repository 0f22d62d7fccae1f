package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PdfConstants;
import com.inet.report.renderer.pdf.sec.SecurityInfo;
import com.inet.report.renderer.pdf.writers.StreamEncoder;
import com.inet.shared.utils.MemoryStream;

public class StreamWriter {

    /**
     * Write the stream
     * @param out the output stream
     * @param content the content
     * @param allowCompression indicates if we should compress
     * @param security indicates if we should apply security
     * @param objectNumber the object number, used for security key
     */
    public static void writeStream( MemoryStream out, byte[] content, boolean allowCompression, SecurityInfo security, int objectNumber ) {
        // Compression runs before encryption, and the length below counts the final bytes after
        // both.
        if( allowCompression ) {
            out.write( PdfConstants.FLATE_FILTER );
            content = StreamEncoder.encode( content );
        }
        // An object number of 0 skips encryption even when security is given.
        if( security != null && objectNumber != 0 ) {
            security.setObjectKey( objectNumber, 0 );
            content = security.encrypt( content ).toByteArray();
        }
        out.write( PdfConstants.LENGTH_KEY );
        // Empty content is replaced before the length is taken, so /Length matches the bytes
        // actually written.
        if( content.length == 0 ) {
            content = PdfConstants.USED_FLAG;
        }
        out.writeIntAsString( content.length );
        out.write( '\n' );
        out.write( PdfConstants.DICT_END );
        out.write( PdfConstants.STREAM_START );
        out.write( content );
        out.write( PdfConstants.STREAM_END );
    }

}
