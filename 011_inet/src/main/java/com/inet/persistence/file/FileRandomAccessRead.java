package com.inet.persistence.file;

import com.inet.persistence.RandomAccessRead;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An implementation of RandomAccessRead that reads bytes from a file.
 *
 */
public class FileRandomAccessRead extends RandomAccessRead {

    private RandomAccessFile ra;

    /**
     * @param file the File to read from.
     * @throws FileNotFoundException If the file cannot be found.
     */
    public FileRandomAccessRead( File file ) throws FileNotFoundException {
        // Opened read-only; the file stays open until close is called.
        ra = new RandomAccessFile( file, "r" );
    }

    /**
     * @see com.inet.persistence.RandomAccessRead#close()
     */
    @Override
    public void close() throws IOException {
        ra.close();
    }

    /**
     * @see com.inet.persistence.RandomAccessRead#length()
     */
    @Override
    public long length() throws IOException {
        return ra.length();
    }

    @Override
    public int read( byte[] b, int offset, int length ) throws IOException {
        // Returns -1 at end of file and may read fewer bytes than asked for.
        return ra.read( b, offset, length );
    }

    /**
     * @see com.inet.persistence.RandomAccessRead#read()
     */
    @Override
    public int read() throws IOException {
        return ra.read();
    }

    /**
     * @see com.inet.persistence.RandomAccessRead#seek(long)
     */
    @Override
    public void seek( long position ) throws IOException {
        // Positions past the end are allowed; the reads after that return -1.
        ra.seek( position );
    }
}
