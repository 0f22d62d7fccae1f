package com.inet.taskplanner.server.api.action;

import javax.annotation.Nonnull;

/**
 * Builds the definition of the result action that writes the result files into a folder.
 */
public class FileSystemResultActionBuilder
{
    /** the extension name of the action */
    public static final String EXTENSION_NAME = "result.file";

    private final String       path;

    private String             fileNameFormat;

    /**
     * @param path the folder to write into
     */
    public FileSystemResultActionBuilder( @Nonnull String path )
    {
        this.path = path;
    }

    /**
     * @param fileNameFormat the pattern of the file names, e.g. "[filename] [date]"
     * @return this
     */
    @Nonnull
    public FileSystemResultActionBuilder withFileNameFormat( String fileNameFormat )
    {
        this.fileNameFormat = fileNameFormat;
        return this;
    }

    /**
     * @return the definition
     */
    @Nonnull
    public ResultActionDefinition create()
    {
        ResultActionDefinition definition = new ResultActionDefinition( EXTENSION_NAME );
        definition.setProperty( "path", path );
        definition.setProperty( "filenameformat", fileNameFormat );
        return definition;
    }
}
