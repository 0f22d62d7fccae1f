package com.inet.taskplanner.server.api.result;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A file result whose content is produced only when it is read.
 */
public class LazyInputStreamFileResult implements FileResult
{
    /**
     * Produces the content of the file.
     */
    @FunctionalInterface
    public interface InputStreamSupplier
    {
        /**
         * @return a new stream with the content
         * @throws Exception if the content can't be produced
         */
        InputStream get() throws Exception;
    }

    private final String              fileName;

    private final InputStreamSupplier supplier;

    private long                      size = -1;

    /**
     * @param fileName the file name
     * @param supplier produces the content on each read
     */
    public LazyInputStreamFileResult( @Nonnull String fileName, @Nonnull InputStreamSupplier supplier )
    {
        this.fileName = fileName;
        this.supplier = supplier;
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

    /**
     * The size is known only after the content was produced once; it is counted on the first call.
     */
    @Override
    public long getFileSize() throws Exception
    {
        if( size < 0 )
        {
            try( InputStream in = supplier.get() )
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo( out );
                size = out.size();
            }
        }
        return size;
    }

    @Override
    public @Nonnull InputStream getFileContent() throws Exception
    {
        return supplier.get();
    }

    @Override
    public @Nullable String getFileContentType()
    {
        return URLConnection.guessContentTypeFromName( fileName );
    }
}
