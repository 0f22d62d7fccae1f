package com.inet.report;

/**
 * <p>
 * DatabaseCloudscape is the database driver for Cloudscape databases.
 * </p>
 */
public class DatabaseCloudscape extends Database {

    private static final long serialVersionUID = 7477211661715633371L;

    /**
     * Delegates to the finalizer of the super class.
     * 
     * @see com.inet.report.Database#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        // This only delegates to the superclass finalizer, because the class declares no state of
        // its own.
        super.finalize();
    }
}
