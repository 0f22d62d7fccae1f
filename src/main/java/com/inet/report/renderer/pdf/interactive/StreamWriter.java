/*
 * Writes the tail of a stream object: an optional filter key, the /Length entry, the end of the
 * dictionary and the stream data. The data are compressed first and encrypted afterward, so the
 * length counts the final bytes.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PdfConstants;
import com.inet.report.renderer.pdf.sec.Encryptor;
import com.inet.report.renderer.pdf.writers.DeflateCompressor;
import com.inet.shared.utils.MemoryStream;

public class StreamWriter {

    public static void writeStream(MemoryStream ms, byte[] buf, boolean usecompression, Encryptor encryption, int objnum) {
        if (usecompression) { // /FlateDecode filter to compress the stream
            ms.write(PdfConstants.FlateFilterKey); 
            buf = DeflateCompressor.compress(buf);
        }
        // Object number 0 skips encryption; otherwise the encryption is keyed to this object
        // number with generation 0.
        if (encryption != null && objnum!=0) {
            encryption.setObjectIds(objnum, 0);
            buf = encryption.encrypt(buf).toByteArray();
        }
        ms.write(PdfConstants.LengthKey);
        // Empty data are replaced by a newline so the stream body is never empty, and the length
        // then counts that newline.
        if (buf.length == 0)
            buf = PdfConstants.NewLine;
        ms.writeIntAsString(buf.length);
        ms.write('\n');
        ms.write(PdfConstants.DictEnd);
        ms.write(PdfConstants.StreamStart);
        ms.write(buf);
        ms.write(PdfConstants.StreamEnd);
    }
}
