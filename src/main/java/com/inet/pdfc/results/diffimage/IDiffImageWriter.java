package com.inet.pdfc.results.diffimage;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps access to the file system.
 */
@Deprecated
public interface IDiffImageWriter {

    /**
     * Done directly before the first stream opens
     * @param referenceFile the original reference file of the compare or null.
     * @param newDocumentName the name of the new document, which may differ from the referencefile's name, if one was given.
     * @return true, if you are able to write the differences.
     */
    boolean notifyDocumentSwitch( File referenceFile, String newDocumentName );

    /**
     * Open a stream for a new differences pages. May be of any format, but PNG is recommended.
     * Remember closing is the responsibility of the writer which gets that stream!
     * @param pageIndex the zero-index of the current page.
     * @return a stream to open to write the images or <code>null</code> if writing is not possible.
     * @throws IOException on any problem writing the streams.
     */
    OutputStream getStreamForDifferencesPage( int pageIndex ) throws IOException;

    /**
     * Open a stream for the original contents of a page.
     * @param pageIndex the zero-index of the current page.
     * @param isOriginal if true, the record contains the content of the original document, otherwise of the new document.
     * @return null, if no writing shall be done.
     * @throws IOException on any problems with the stream.
     */
    OutputStream getStreamForOriginalPage( int pageIndex, boolean isOriginal ) throws IOException;

    /**
     * Get a reference to a file inside the directory where to write to.
     * @return the file to write the comparison report to.
     * @throws IOException if the preparation fails.
     */
    File getStreamForComparisonReport() throws IOException;
}
