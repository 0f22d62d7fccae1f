package com.inet.report.renderer.pdf.writers;

import com.inet.report.BaseUtils;
import com.inet.report.util.MemoryStream;

import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Produces zlib-wrapped deflate data, the default format of Deflater.
 */
public class Compressor {

    /**
     * Compresses the given byte array into a byte array buffer.
     * 
     * @param theBytes The byte array to be compressed. If the byte array is <code>null</code> a {@link NullPointerException}
     *            is thrown.
     * @return The compressed bytes or <code>null</code> if the compression fails.
     */
    public static byte[] compress(final byte[] theBytes) {
        if (theBytes == null) {
            throw new NullPointerException("Bytes to compress are null!");
        } else {
            try {
                final MemoryStream theOut = new MemoryStream();
                Deflater theDeflator = new Deflater();
                DeflaterOutputStream theDeflatorOut = new DeflaterOutputStream(theOut, theDeflator);
                theDeflatorOut.write(theBytes);
                // Closing the stream finishes the deflate data. It must come before toByteArray,
                // or the output is incomplete.
                theDeflatorOut.close();
                // Frees the Deflater's native resources. This must happen after close, which still
                // uses the Deflater.
                theDeflator.end();
                return theOut.toByteArray();
            } catch (Throwable theT) {
                // Any failure, including an Error, is logged and turned into a null result.
                BaseUtils.error(theT.getMessage());
                return null;
            }
        }
    }
}
