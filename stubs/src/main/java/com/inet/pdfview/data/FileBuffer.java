/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.data;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;

/**
 * PDF data read from a file. Each reader opens the file on its own and is closed with the
 * document that owns it, so closing this buffer releases nothing a loaded document still needs.
 */
public class FileBuffer implements IDataBuffer, Closeable {

    private final File file;

    /**
     * @param file the PDF file
     * @throws IOException if the file cannot be read
     */
    public FileBuffer( File file ) throws IOException {
        if( !file.canRead() ) {
            throw new IOException( "Cannot read " + file );
        }
        this.file = file;
    }

    @Override
    public RandomAccessRead createReader() throws IOException {
        return new RandomAccessReadBufferedFile( file );
    }

    @Override
    public void close() {
        // the readers belong to the documents that were loaded from them
    }
}
