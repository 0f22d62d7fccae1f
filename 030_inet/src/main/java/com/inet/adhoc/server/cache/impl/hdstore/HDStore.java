/*
 * Exposes a directory on disk as a store. The constructor builds one parentless HDFolder for the
 * directory and, only if the directory is readable at that moment, its file URL. getRootFolder
 * checks readability again on each call and returns a placeholder folder while the directory
 * cannot be read.
 */
package com.inet.adhoc.server.cache.impl.hdstore;

import com.inet.adhoc.server.cache.impl.PlaceholderFolder;
import com.inet.adhoc.server.cache.intf.AdHocFolder;
import com.inet.adhoc.server.cache.intf.IStore;
import com.inet.report.BaseUtils;
import com.inet.report.i18n.ReportErrorCode;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * IStore implementation for a Directory on hard disk.
 */
public class HDStore implements IStore {

    private final File root;

    private URL rootURL;

    private AdHocFolder rootFolder;

    private AdHocFolder emptyFolder = new PlaceholderFolder("---");

    /**
     * Set after the first unreadable-directory error, so later calls skip logging.
     */
    private boolean errorReported = false;

    /**
     * @param dir the directory on disk
     */
    public HDStore(final File dir) {
        this.root = dir;
        this.rootFolder = new HDFolder(dir, null);
        try {
            if (dir.canRead()) {
                // If the directory is unreadable at construction, rootURL stays null for the life
                // of the store, even if it later becomes readable.
                this.rootURL = dir.toURI().toURL();
            }
        } catch (MalformedURLException e) {
            if (BaseUtils.isError()) {
                BaseUtils.error(e);
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    public URL getRootURL() {
        return rootURL;
    }

    @Override
    public AdHocFolder getRootFolder() {
        if (!root.canRead()) {
            if (BaseUtils.isError() && !errorReported) { // guard because we don't want to spam the log file
                BaseUtils.error(ReportErrorCode.errorCreatingStoreHD.getMsg());
                errorReported = true;
            }
            return emptyFolder;
        }
        return rootFolder;
    }

}
