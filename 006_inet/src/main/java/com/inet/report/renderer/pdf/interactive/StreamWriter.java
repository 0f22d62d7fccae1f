package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PdfSyntax;
import com.inet.report.renderer.pdf.sec.PdfSecuritySettings;
import com.inet.report.renderer.pdf.writers.FlateCompressor;
import com.inet.shared.utils.MemoryStream;

/**
 * StreamWriter
 *
 * A specialized writer for embedding encoded and encrypted byte arrays as general streams into a PDF document.
 * This class handles the necessary processing such as Flate compression and encryption
 * before writing the data to a MemoryStream in the PDF format.
 *
 * The writer can apply Flate compression if required and encrypt the data using
 * the PDF security settings provided. It ensures the stream includes proper PDF
 * formatting with length headers and filter directives.
 *
 */
public class StreamWriter {

    /**
     * Writes a PDF stream to the specified memory stream with optional flate compression or encryption.
     * <p>
     * @param ms The memory stream to write the PDF data.
     * @param writeArray The byte array to be written.
     * @param applyFlate Whether to apply flate compression.
     * @param secSettings The security settings to apply for encryption. Null if not encoded.
     * @param objIndex The index of the object in the document that is to be encoded.
     */
    public static void writeStream(MemoryStream ms, byte [] writeArray, boolean applyFlate, PdfSecuritySettings secSettings, int objIndex){

        // The filter entry is written before the data is compressed. Compression comes before
        // encryption, so a reader decrypts and then inflates.
        if(applyFlate){
            ms.write(PdfSyntax.FLATE_FILTER);
            writeArray = FlateCompressor.compress(writeArray);
        }

        // Object index 0 skips encryption even when settings are present; the key is set for
        // generation 0 of this object.
        if(secSettings != null && objIndex != 0){
                secSettings.setObjectId(objIndex,0);
                writeArray =  secSettings.encrypt(writeArray).toByteArray();
            }
        // stream writing begins
        ms.write(PdfSyntax.LENGTH_KEY);
        // The placeholder replaces empty data after compression and encryption, and /Length counts
        // the replacement.
        if (writeArray.length == 0) { // an empty stream gets placeholder content
            writeArray = PdfSyntax.END_PATH_OP;
        }
        ms.writeIntAsString(writeArray.length);
        ms.write(10);
        // This closes the stream dictionary, so the caller must have opened it and written its
        // other entries.
        ms.write(PdfSyntax.DICT_END);

        // Write the stream data
        ms.write(PdfSyntax.STREAM_START);
        ms.write(writeArray);
        ms.write(PdfSyntax.STREAM_END);
    }

}
