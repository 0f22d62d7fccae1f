package com.inet.taskplanner.server.api.result;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A result of the flavor {@link ResultFlavor#FILE}: a named file.
 */
public interface FileResult extends Result
{
    /**
     * {@inheritDoc}
     * @return {@link ResultFlavor#FILE}
     */
    @Override
    default @Nonnull List<ResultFlavor> getFlavors()
    {
        return Collections.singletonList( ResultFlavor.FILE );
    }

    /**
     * @return the file name, may contain "/" for sub folders
     */
    @Nonnull
    String getFileName();

    /**
     * @return the size in bytes
     * @throws Exception if the size can't be determined
     */
    long getFileSize() throws Exception;

    /**
     * @return a new stream with the content; the caller closes it
     * @throws Exception if the content can't be read
     */
    @Nonnull
    InputStream getFileContent() throws Exception;

    /**
     * @return the MIME type or null if unknown
     * @throws Exception if the type can't be determined
     */
    @Nullable
    String getFileContentType() throws Exception;
}
