package com.inet.drive.api.feature;

import com.inet.drive.api.DriveOperationConflictException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The content of a file in the drive. Folders have no content.
 */
public interface Content
{
    /**
     * @return the size of the content in bytes
     */
    long getSize();

    /**
     * Read the content.
     * @return a new stream, the caller closes it
     * @throws IOException if the content can not be read
     */
    @Nonnull
    InputStream getInputStream() throws IOException;

    /**
     * Write a new content. The content is replaced when the stream is closed.
     * @return a new stream, the caller closes it
     * @throws IOException if the content can not be written
     */
    @Nonnull
    OutputStream getOutputStream() throws IOException;

    /**
     * Replace the content with the data of the stream. The stream is read to its end and closed.
     * @param stream the new content
     * @param expectedLastModified the modification time the caller has read from the entry, or null to replace the
     *            content whatever changed in between
     * @throws DriveOperationConflictException if the entry was modified after the expected time
     * @throws IOException if the content can not be written
     */
    void setInputStream( @Nonnull InputStream stream, @Nullable Long expectedLastModified ) throws IOException;
}
