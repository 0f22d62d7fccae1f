/*
 * Database subclass for Cloudscape; its only override just delegates to the superclass.
 */
package com.inet.report;

/**
 * Datenbankzugriff für Cloudscape.
 */
public class DatabaseCloudscape extends Database {

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
