package com.inet.adhoc.server.cache.impl.hdstore;

import com.inet.adhoc.server.cache.intf.AdHocFile;
import com.inet.adhoc.server.cache.intf.AdHocFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * IFile implementation for a File on hard disk.
 */
public class HDFile implements AdHocFile {

    private AdHocFolder parent;

    private File file;

    /**
     * @param parent the parent folder
     * @param hdRef the file on disk
     */
    public HDFile(AdHocFolder parent, File hdRef) {
        this.parent = parent;
        this.file = hdRef;
    }

    /**
     * {@inheritDoc}
     */
    public AdHocFolder getParent() {
        return parent;
    }

    /**
     * {@inheritDoc}
     */
    public InputStream getContent() {
        try {
            // Each call opens a new stream that the caller must close; null means the file could
            // not be opened.
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // problems may occur if the file was deleted in the recent past
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return file.getName();
    }

    /**
     * {@inheritDoc}
     */
    public long lastModified() {
        return file.lastModified();
    }

    /**
     * {@inheritDoc}
     */
    public URL toURL() throws MalformedURLException {
        // Going through toURI yields a file: URL with spaces and special characters escaped.
        return file.toURI().toURL();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isHidden() {
        // A leading dot counts as hidden on every platform; File.isHidden alone only covers that
        // convention on Unix-like systems.
        return file.getName().startsWith(".") || file.isHidden();
    }
}
