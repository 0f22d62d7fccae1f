package com.inet.report.repository;

import com.inet.report.repository.i18n.Msg;

/**
 * Exception to indicate that an illegal filename was used.
 *
 */
public class IllegalNameException extends IllegalArgumentException
{
    /**
     * Indicates whether a file or folder caused the exception.
     */
    private final boolean file;

    /**
     * The name that caused the exception.
     */
    private final String invalidName;

    /**
     * Standard constructor
     *
     * @param file if true, an file resource caused the exception, otherwise a folder.
     * @param name the name that caused the exception.
     */
    public IllegalNameException( boolean file, String name )
    {
        // The message key depends on the file flag, so files and sub folders get different texts.
        // The rejected name is passed as the message parameter.
        super( Msg.getMsg( file ? "error.IAE.file.invalide" : "error.IAE.subfolder.invalide", name ) );
        this.file = file;
        this.invalidName = name;
    }

    /**
     * @return true, if this exception was caused by a file, otherwise a folder caused this exception.
     */
    public boolean isFile()
    {
        return file;
    }

    /**
     * Gets the invalid name.
     *
     * @return the name that caused the exception.
     */
    public String getInvalidName()
    {
        return invalidName;
    }

}
