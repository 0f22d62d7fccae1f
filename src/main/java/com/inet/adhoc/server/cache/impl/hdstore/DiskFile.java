/*
 * Represents one disk file as a FileResource2, passing name, time and URI on to the wrapped File
 * and keeping the Folder that created it.
 */
package com.inet.adhoc.server.cache.impl.hdstore;

import com.inet.adhoc.server.cache.intf.FileResource2;
import com.inet.adhoc.server.cache.intf.Folder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;

/**
 * A file on the disk.
 */
public class DiskFile implements FileResource2 {

    private Folder parent;
    private File file;

    /**
     * @param parent the folder of the file
     * @param file the file on the disk
     */
    public DiskFile( Folder parent, File file ) {
        this.parent = parent;
        this.file = file;
    }

    @Override
    public Folder getFolder() {
        return parent;
    }

    @Override
    public InputStream getContent() {
        try {
            // Returns null when the file cannot be opened, for example if it was deleted after
            // listing; the caller must close the returned stream.
            return new FileInputStream( file );
        } catch( FileNotFoundException e ) {
            return null;
        }
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public long lastModified() {
        return file.lastModified();
    }

    @Override
    public URI toURI() {
        return file.toURI();
    }

    @Override
    public boolean isHidden() {
        // A name starting with a dot counts as hidden even where the platform's own hidden flag is
        // false.
        return file.getName().startsWith( "." ) || file.isHidden();
    }

}
