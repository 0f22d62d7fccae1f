package com.inet.report.filechooser.objects;

import com.inet.report.filechooser.model.IFile;

/**
 * Wraps the relative path of a file so that it can be displayed as text
 */

public class FilePath
{
    /**
     * Stays empty when the constructor gets null, so toString never returns null.
     */
    private String path = "";

    /**
     * @param file the file whose relative path is shown, may be null
     */
    public FilePath( IFile file )
    {
        if( file != null )
        {
            path = file.getRelativePath();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return path;
    }

}
