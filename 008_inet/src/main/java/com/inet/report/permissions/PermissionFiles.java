package com.inet.report.permissions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Class for saving and restoring permission files in a report directory.
 * 
 */
public class PermissionFiles {

    /**
     * Saves a set of permissions in the report directory
     * 
     * @param reportDirectory the directory to store the permissions file in
     * @param permissions the permissions to save
     * @throws IOException if the permissions cannot be stored for some reason.
     */
    public static void savePermissions( URL reportDirectory, PermissionSet permissions ) throws IOException {
        PermissionConfigXml.write( permissions, reportDirectory );
    }

    /**
     * Loads a set of permissions from the report directory
     * 
     * @param reportDirectory the directory to load the permissions file from
     * @return the loades permissions or null if there are no permissions
     * @throws IOException if the permissions cannot be loaded for some other reason.
     */
    public static PermissionSet loadFromUrl( URL reportDirectory ) throws IOException {
        InputStream is = null;
        try {
            is = new URL( reportDirectory, "reportPermissions.xml" ).openStream();
        } catch( Exception e ) {
            // ignore, no permissions file
        }
        return loadFromStream( is );
    }

    /**
     * Loads a set of permissions from a stream
     * 
     * @param is the inputStream to load the permissions file from
     * @return the loades permissions or null if there are no permissions
     * @throws IOException if the permissions cannot be loaded for some other reason.
     */
    public static PermissionSet loadFromStream( InputStream is ) throws IOException {
        return PermissionConfigXml.read( is );
    }
}
