/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.data;

import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * PDF data held in a byte array.
 */
public class ArrayBuffer implements IDataBuffer {

    private final byte[] data;

    private ArrayBuffer( byte[] data ) {
        this.data = data;
    }

    /**
     * Wrap the array without copying it.
     *
     * @param data the PDF bytes
     * @return the buffer
     */
    public static ArrayBuffer wrap( byte[] data ) {
        return new ArrayBuffer( data );
    }

    @Override
    public RandomAccessRead createReader() {
        return new RandomAccessReadBuffer( data );
    }
}
