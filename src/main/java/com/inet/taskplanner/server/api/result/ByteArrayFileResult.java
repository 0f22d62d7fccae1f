/*
 * Serves a file result from a byte array held in memory. The size is the array length, and the
 * MIME type is guessed from the extension of the file name. Each read wraps the same array in a
 * new stream, so the content can be read any number of times.
 */
package com.inet.taskplanner.server.api.result;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A file result held in memory.
 */
public class ByteArrayFileResult implements FileResult
{
    private final String fileName;

    /**
     * The array is stored as passed in, with no copy, so later changes by the caller show in the
     * size and content.
     */
    private final byte[] data;

    /**
     * @param fileName the file name
     * @param data the content
     */
    public ByteArrayFileResult( @Nonnull String fileName, @Nonnull byte[] data )
    {
        this.fileName = fileName;
        this.data = data;
    }

    @Override
    public @Nonnull List<ResultFlavor> getFlavors()
    {
        return Collections.singletonList( ResultFlavor.FILE );
    }

    @Override
    public @Nonnull String getFileName()
    {
        return fileName;
    }

    @Override
    public long getFileSize()
    {
        return data.length;
    }

    @Override
    public @Nonnull InputStream getFileContent()
    {
        // A fresh stream on each call starts at byte zero and needs no real closing.
        return new ByteArrayInputStream( data );
    }

    @Override
    public @Nullable String getFileContentType()
    {
        // Gives null for an unknown extension, which the nullable contract allows.
        return URLConnection.guessContentTypeFromName( fileName );
    }
}
