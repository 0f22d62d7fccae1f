package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PdfConstants;
import com.inet.report.renderer.pdf.sec.SecuritySettings;
import com.inet.report.renderer.pdf.writers.StreamCompressor;
import com.inet.report.util.MemoryStream;

public class ContentStreamWriter {

    /**
     * Write the compressed and or encrypted content.
     *
     * @param stream the output
     * @param data the data to compress and encrypt
     * @param compress if true use compression
     * @param security the encryption, or null for none
     * @param objectNumber the object number used for the encryption, 0 for none
     */
    public static void writeStream( MemoryStream stream, byte[] data, boolean compress,
            SecuritySettings security, int objectNumber ) {
        // Compression must come before encryption, and the filter entry goes into the dictionary
        // first.
        if( compress ) {
            stream.write( PdfConstants.flateFilterBytes );
            data = StreamCompressor.compress( data );
        }

        // Encryption is keyed by object number with generation 0. Object number 0 skips encryption
        // even when security is set.
        if( security != null && objectNumber != 0 ) {
            security.setObjectNumber( objectNumber, 0 );
            data = security.encrypt( data ).toByteArray();
        }

        // /Length must be the final byte count after compression and encryption.
        stream.write( PdfConstants.lengthKeyBytes );
        stream.writeIntAsString( data.length );
        stream.write( '\n' );
        stream.write( PdfConstants.dictEndBytes );
        stream.write( PdfConstants.streamStartBytes );
        // Empty data still gets a newline between stream and endstream.
        if( data.length == 0 ) {
            stream.write( PdfConstants.newlineNBytes );
        } else {
            stream.write( data );
        }

        stream.write( PdfConstants.streamEndBytes );
    }
}
