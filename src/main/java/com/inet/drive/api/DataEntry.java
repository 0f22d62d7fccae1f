package com.inet.drive.api;

import javax.annotation.Nonnull;

/**
 * The name and the content of a file that is to be created in the {@link Drive}.
 */
public class DataEntry
{
    private final String name;

    private final byte[] data;

    /**
     * Create a description of a new file.
     * @param name the name of the file in its folder
     * @param data the content of the file
     */
    public DataEntry( @Nonnull String name, @Nonnull byte[] data )
    {
        this.name = name;
        this.data = data;
    }

    /**
     * @return the name of the file
     */
    @Nonnull
    String getName()
    {
        return name;
    }

    /**
     * @return the content of the file
     */
    @Nonnull
    byte[] getData()
    {
        return data;
    }
}
