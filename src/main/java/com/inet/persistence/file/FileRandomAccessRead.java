/*
 * Exposes a file opened read-only through the RandomAccessRead API by passing each call straight
 * to a RandomAccessFile. The file stays open until close is called.
 */
package com.inet.persistence.file;

import com.inet.persistence.RandomAccessRead;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * {@link RandomAccessRead} based on a {@link RandomAccessFile}.
 */
public class FileRandomAccessRead extends RandomAccessRead
{

    private RandomAccessFile randomAccessFile;

    /**
     * @param elementFile the file
     * @throws FileNotFoundException if the file does not exist
     */
    public FileRandomAccessRead( File elementFile ) throws FileNotFoundException
    {
        super();
        // Mode "r" opens the file read-only and fails at once if it cannot be opened.
        this.randomAccessFile = new RandomAccessFile( elementFile, "r" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException
    {
        randomAccessFile.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long length() throws IOException
    {
        return randomAccessFile.length();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( byte[] buffer, int offset, int maxLength ) throws IOException
    {
        // Returns the number of bytes read, which may be fewer than maxLength, or -1 at end of
        // file.
        return randomAccessFile.read( buffer, offset, maxLength );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException
    {
        return randomAccessFile.read();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void seek( long position ) throws IOException
    {
        // Seeking past the end is allowed; reads from there return -1.
        randomAccessFile.seek( position );
    }

}
