package com.inet.report.repository;

import com.inet.report.repository.i18n.Messages;

/**
 * Exception thrown if the name of a {@link CCResource} or {@link CCFolder} is not valid.
 * 
 */
public class InvalidNameException extends IllegalArgumentException
{

    private final boolean file;

    private final String name;

    public InvalidNameException( boolean file, String name )
    {
        // The message key depends on whether a file or a folder is affected, and the invalid name
        // is inserted into the message.
        super( Messages.getMsg( file ? "error.IAE.file.invalide" : "error.IAE.subfolder.invalide", name ) ); //$NON-NLS-2$
        this.file = file;
        this.name = name;
    }

    /**
     * If true this exception describes an invalid file name otherwise an invalid folder name.
     * 
     * @return true if a file is affected
     */
    public boolean isFile()
    {
        return file;
    }

    /**
     * The invalid name
     * 
     * @return the name
     */
    public String getName()
    {
        return name;
    }
}
