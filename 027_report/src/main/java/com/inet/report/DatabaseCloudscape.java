/*
 * Database type adding no behaviour; finalize only calls the inherited finalizer.
 */
package com.inet.report;

public class DatabaseCloudscape extends Database {
    @Override
    protected void finalize() throws java.lang.Throwable {
        super.finalize();
    }

}
