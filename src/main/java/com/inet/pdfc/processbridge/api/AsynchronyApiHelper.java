package com.inet.pdfc.processbridge.api;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFComparer;
import com.inet.pdfc.config.ArrayPdfSource;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.results.ResultModel;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.annotation.SuppressFBWarnings;

/**
 * Comparison methods for the process bridge.
 */
@InternalApi
@SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "process bridge run only locally")
public class AsynchronyApiHelper {

    /**
     * Compare two files
     * @param pdfc the compare manager
     * @param pdf1 file of pdf to compare
     * @param pdf2 file of pdf to compare
     * @return the result, if comparison was done without cancel
     * @throws PdfcException in case of comparison error
     */
    static public ResultModel compareFiles(PDFComparer pdfc, String pdf1, String pdf2 ) throws PdfcException
    {
        return pdfc.compare( new File(pdf1), new File(pdf2) );
    }

    /**
     * Compare two byte arrays.
     * @param pdfc the compare manager
     * @param filename1 the name of pdf 1
     * @param content1 content of pdf 1
     * @param filename2 the name of pdf 2
     * @param content2 content of pdf 2
     * @return the result, if comparison was done without cancel
     * @throws PdfcException in case of comparisonerror
     */
    public static ResultModel compareContent(PDFComparer pdfc, String filename1, String content1, String filename2, String content2 )
            throws PdfcException
    {
        // Both sources get the same timestamp.
        long now = System.currentTimeMillis();
        // ISO-8859-1 maps each char 0 to 255 back to exactly one byte. This only works if the
        // caller put one byte into each char of the string; chars above 255 would be replaced.
        return pdfc.compare( new ArrayPdfSource( filename1, now, content1.getBytes( StandardCharsets.ISO_8859_1 ) ),
                new ArrayPdfSource( filename2, now, content2.getBytes( StandardCharsets.ISO_8859_1 ) ) );
    }
}
