package com.inet.adhoc.server.cache.impl.hdstore;

import com.inet.adhoc.server.cache.impl.PlaceholderFolder;
import com.inet.adhoc.server.cache.intf.FileSystem;
import com.inet.adhoc.server.cache.intf.Folder;

import java.io.File;

/**
 * File system with a root directory on the disk.
 */
public class DiskRoot implements FileSystem {

    private final File root;
    private Folder folder;
    private Folder fallbackFolder = new PlaceholderFolder( "---" );

    /**
     * @param rootFile the File for the root directory
     */
    public DiskRoot( File rootFile ) {
        this.root = rootFile;
        // The root folder has no parent.
        folder = new DiskFolder( rootFile, null );
    }

    @Override
    public Folder getRootFolder() {
        // Readability is checked on every call, so the real root comes back once it can be read
        // again.
        if( !root.canRead() ) {
            //return placeholder if the root is not readable
            return fallbackFolder;
        }
        return folder;
    }

}
