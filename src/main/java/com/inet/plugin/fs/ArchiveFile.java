package com.inet.plugin.fs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Abstraction for a archive file.
 */
public interface ArchiveFile extends Closeable {

    /**
     * @return the name of the archive
     */
    public abstract String getName();

    /**
     * get the entry with the given name
     */
    public abstract ZipEntry getEntry( String groupName ) throws IOException;

    /**
     * get the next entry in the archive
     */
    public abstract ZipEntry getNextEntry() throws IOException;

    /**
     * close this and all other resources
     */
    @Override
    public void close() throws IOException;

    /**
     * @param first the entry to read
     * @return the content of the entry
     * @throws IOException if reading fails
     */
    public abstract InputStream getInputStream( ZipEntry first ) throws IOException;

}
