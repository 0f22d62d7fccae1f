package com.inet.report.renderer.pdf.writers;

import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;

import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Utility class for compressing in flate.
 *
 */
public class FlateCompressor {

    /**
     * Compress byte array using Flate.
     *
     * @param bytes The byte array to compress.
     * @return The compressed byte array, or null if compressing failed.
     */
    public static byte[] compress(byte[] bytes) {
        // Null input throws. A null return means only that compression failed.
        if (bytes == null) {
            throw new NullPointerException("Bytes to compress are null!");
        }
        try {
            MemoryStream buffer = new MemoryStream();
            // compress deflate/zlib
            Deflater jzlib = new Deflater();
            DeflaterOutputStream defstream = new DeflaterOutputStream(buffer, jzlib);
            defstream.write(bytes);
            // Closing finishes the zlib stream; the buffer is complete only after this.
            defstream.close();
            // Needed because close does not end a Deflater that was passed in.
            jzlib.end();
            return buffer.toByteArray();
        } catch (Throwable ex) {
            BaseUtils.error(ex.getMessage());
            return null;
        }
    }
}
