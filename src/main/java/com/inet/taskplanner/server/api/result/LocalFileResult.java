package com.inet.taskplanner.server.api.result;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A file result of a file in the local file system.
 */
public class LocalFileResult implements FileResult
{
    private final File    file;

    private final boolean deleteOnCleanup;

    /**
     * @param file the file
     * @param deleteOnCleanup true if the file is a temporary file that is deleted in {@link #cleanup()}
     */
    public LocalFileResult( @Nonnull File file, boolean deleteOnCleanup )
    {
        this.file = file;
        this.deleteOnCleanup = deleteOnCleanup;
    }

    @Override
    public @Nonnull List<ResultFlavor> getFlavors()
    {
        return Collections.singletonList( ResultFlavor.FILE );
    }

    @Override
    public @Nonnull String getFileName()
    {
        return file.getName();
    }

    @Override
    public long getFileSize()
    {
        return file.length();
    }

    @Override
    public @Nonnull InputStream getFileContent() throws IOException
    {
        return Files.newInputStream( file.toPath() );
    }

    @Override
    public @Nullable String getFileContentType()
    {
        return URLConnection.guessContentTypeFromName( getFileName() );
    }

    @Override
    public void cleanup() throws IOException
    {
        if( deleteOnCleanup )
        {
            Files.deleteIfExists( file.toPath() );
        }
    }
}
