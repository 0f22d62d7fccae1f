/*
 * Adapts a ResourceFile, such as an entry of a zip file, to the file result contract. Name, size
 * and content are taken straight from the resource on each call, with nothing cached here. The
 * MIME type is guessed from the name's extension.
 */
package com.inet.taskplanner.server.api.result;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.plugin.fs.ResourceFile;

/**
 * A file result of a {@link ResourceFile}, e.g. an entry of a zip file.
 */
public class ResourceFileResult implements FileResult
{
    private final ResourceFile file;

    /**
     * @param file the file
     */
    public ResourceFileResult( @Nonnull ResourceFile file )
    {
        this.file = file;
    }

    @Override
    public @Nonnull List<ResultFlavor> getFlavors()
    {
        return Collections.singletonList( ResultFlavor.FILE );
    }

    @Override
    public @Nonnull String getFileName()
    {
        // The name is whatever the resource reports.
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
        return file.getInputStream();
    }

    @Override
    public @Nullable String getFileContentType()
    {
        // Going through getFileName means the guess uses the same name the result reports, and
        // gives null when the extension is unknown.
        return URLConnection.guessContentTypeFromName( getFileName() );
    }
}
