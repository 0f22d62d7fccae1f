package com.inet.drive.api.feature;

import com.inet.persistence.RandomAccessRead;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Read the content of a file at any position, e.g. for documents with a table of contents at their end.
 */
public interface RandomAccess
{
    /**
     * Open the content for reading at any position.
     * @return the content, the caller closes it
     * @throws IOException if the content can not be read
     */
    @Nonnull
    RandomAccessRead getRandomAccess() throws IOException;
}
