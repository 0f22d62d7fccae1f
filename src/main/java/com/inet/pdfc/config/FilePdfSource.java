package com.inet.pdfc.config;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.pdfc.i18n.Msg;
import com.inet.persistence.RandomAccessRead;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A document read from a file of the local file system.
 */
@JsonData
@PublicApi
public class FilePdfSource extends PdfSource
{
    /**
     * The document file
     */
    private final File file;

    /**
     * Create a source for the given file. Name, path, size and modification time are taken from the file.
     *
     * @param file the document file
     * @throws IllegalArgumentException if the file does not exist
     */
    public FilePdfSource( @Nonnull File file )
    {
        super( file.getName(), file.getAbsolutePath(), file.lastModified(), file.length() );
        if( !file.isFile() )
        {
            throw new IllegalArgumentException( Msg.getMsg( "Error.DoesNotExist", file.getPath() ) );
        }
        this.file = file;
    }

    /**
     * Returns the document file.
     *
     * @return the file
     */
    @Nonnull
    public File getFile()
    {
        return file;
    }

    @Override
    public long getLastModified()
    {
        // read live so that a changed file is seen
        return file.lastModified();
    }

    @Override
    public long getSize()
    {
        return file.length();
    }

    @Override
    public RandomAccessRead getContent() throws IOException
    {
        if( !file.isFile() )
        {
            throw new IOException( Msg.getMsg( "Error.DoesNotExist", file.getPath() ) );
        }
        return RandomAccessRead.wrap( file );
    }
}
