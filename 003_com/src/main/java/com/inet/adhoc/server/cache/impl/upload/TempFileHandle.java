package com.inet.adhoc.server.cache.impl.upload;

import java.io.File;

/**
 * Helper for file deletion of some uploaded files.
 */
public class TempFileHandle {

    private final File tempFile;

    /**
     * Default constructor
     * 
     * @param tempFile the temp file to delete on finalization
     */
    public TempFileHandle( File tempFile ) {
        this.tempFile = tempFile;
    }

    /**
     * @return the tempFile
     */
    public File getTempFile() {
        return tempFile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // Deletion is tied to garbage collection of the handle, so the file can outlive the
            // session for an unpredictable time.
            tempFile.delete();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // Runs even if the delete failed, since every exception is caught above.
        super.finalize();
    }
}
