package com.inet.adhoc.server.cache.impl.hdstore;

import com.inet.adhoc.server.cache.intf.AdHocFile;
import com.inet.adhoc.server.cache.intf.AdHocFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;

/**
 * Implementation of AdHocFile reading the file from the hard disc
 */
public class HDFile implements AdHocFile {

    private AdHocFolder parent;

    private File file;

    /**
     * @param parent the parent folder of this file.
     * @param file the file which this object represents.
     */
    public HDFile( AdHocFolder parent, File file ) {
        this.parent = parent;
        this.file = file;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AdHocFolder getParent() {
        return parent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getContent() {
        try {
            // A missing or unreadable file yields null instead of an exception; the caller owns
            // and must close the returned stream.
            return new FileInputStream( file );
        } catch( FileNotFoundException e ) {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return file.getName();
    }

    /**
     * {@inheritDoc}
     */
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
        // Names starting with a dot count as hidden on every platform, besides what the file
        // system reports.
        return file.getName().startsWith( "." ) || file.isHidden();
    }
}
