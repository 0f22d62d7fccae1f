package com.inet.report.renderer.pdf.writers;

import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;

import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * This class implements packing data in {@link java.util.zip.Deflater} format.
 * @see java.util.zip.Deflater
 *
 */
public class DeflateCompressor {
    /**
     * packs data using {@link java.util.zip.Deflater} format (ZLib).
     * @param bytes data to pack
     * @return packet data, or null if compression failed
     * @throws NullPointerException if bytes is null
     */
    public static byte[] compress( byte[] bytes ) {
        if( bytes == null ) {
            throw new NullPointerException( "Bytes to compress are null!" );
        }

        try {
            MemoryStream out = new MemoryStream();

            Deflater deflater = new Deflater();
            DeflaterOutputStream dos = new DeflaterOutputStream( out, deflater );
            dos.write( bytes );
            // Closing the stream finishes the deflate data, and only after that does end() release
            // the native memory of the deflater.
            dos.close();
            deflater.end();
            return out.toByteArray();
        } catch( Throwable t ) {
            BaseUtils.error( t.getMessage() );
        }
        return null;
    }
}
