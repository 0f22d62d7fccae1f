/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.data;

import java.io.IOException;

import org.apache.pdfbox.io.RandomAccessRead;

/**
 * The bytes of a PDF file.
 */
public interface IDataBuffer {

    /**
     * Open a reader over the data; the loaded document owns and closes it.
     *
     * @return the reader
     * @throws IOException if the data cannot be read
     */
    RandomAccessRead createReader() throws IOException;
}
