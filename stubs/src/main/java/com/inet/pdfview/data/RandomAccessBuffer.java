/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.data;

import java.io.IOException;

import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * PDF data from a {@link com.inet.persistence.RandomAccessRead}; the whole content is read into
 * memory once.
 */
public class RandomAccessBuffer implements IDataBuffer {

    private final byte[] data;

    /**
     * @param document the source, read from its start
     * @throws IOException if the source cannot be read
     */
    public RandomAccessBuffer( com.inet.persistence.RandomAccessRead document ) throws IOException {
        long length = document.length();
        if( length > Integer.MAX_VALUE ) {
            throw new IOException( "Document too large: " + length );
        }
        data = new byte[(int)length];
        document.seek( 0 );
        document.readCompletely( data );
    }

    @Override
    public RandomAccessRead createReader() {
        return new RandomAccessReadBuffer( data );
    }
}
