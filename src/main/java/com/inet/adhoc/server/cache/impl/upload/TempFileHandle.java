package com.inet.adhoc.server.cache.impl.upload;

import java.io.File;

/**
 * Handles the "resource management" for the temp file.<br>
 * This object is stored inside a session; if the file is not already deleted, it is deleted when this handle is finalized.
 */
public class TempFileHandle
{

    private final File tempFile;

    /**
     * @param tempFile
     *            the temp file
     */
    public TempFileHandle( File tempFile )
    {
        this.tempFile = tempFile;
    }

    /**
     * @return the temp file
     */
    public File getTempFile()
    {
        return tempFile;
    }

    /**
     * The file lives as long as the handle in the session; once the handle is collected the file
     * is deleted. Errors are printed so finalization always reaches super.finalize().
     */
    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            tempFile.delete();
        }
        catch( Throwable t )
        {
            t.printStackTrace();
        }
        super.finalize();
    }
}
