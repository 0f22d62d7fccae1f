package com.inet.adhoc.server.cache.intf;

/**
 * Interface to get a {@link FileSystem} instance
 */
public interface FileSystemProvider {

    /**
     * @return filesystem to read or write files for Ad Hoc
     */
    FileSystem getFileSystem();
}
