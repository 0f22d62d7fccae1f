package com.inet.adhoc.server.cache.impl.userstore;

import com.inet.report.BaseUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * The simplest implementation of AbstractUserStoredSettings. The pages are stored to one file on a file system.
 */
public class FileStoredSettings extends AbstractUserStoredSettings
{
    private File file;

    /**
     * Creates a stored object without a file.
     */
    public FileStoredSettings()
    {
        // the file stays unset
    }

    /**
     * Reconstruct a stored Object for a single file. If the file is readable its pages are loaded. If the file itself is not
     * readable it does not matter.
     *
     * @param file The store file
     */
    public FileStoredSettings( File file )
    {
        this.file = file;
        // Reading the file eagerly fills the page cache and the name fields. An unreadable file is
        // still listed.
        if( file.canRead() )
        {
            try
            {
                getStoredPages();
            }
            catch( Exception e )
            {
                if( BaseUtils.isInfo() )
                    BaseUtils.info( "Ad Hoc UserStore: The stored file '" + file.getName() + "' could not be read." );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected OutputStream getOutputStream() throws FileNotFoundException
    {
        return new FileOutputStream( file );
    }

    /**
     * @return a stream to read the store file
     * @throws FileNotFoundException if the file cannot be opened
     */
    protected FileInputStream openInputStream() throws FileNotFoundException
    {
        return new FileInputStream( file );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean delete()
    {
        if( file != null )
        {
            return file.delete();
        }
        // With no file set, there is nothing to delete, so deletion counts as successful.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected InputStream getInputStream() throws IOException
    {
        return openInputStream();
    }
}
