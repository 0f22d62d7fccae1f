package com.inet.report.permissions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class PermissionFiles {

    /**
     * No permissions are set
     */
    public static final int TYPE_NONE = 0;

    /**
     * The report can be executed
     */
    public static final int TYPE_EXECUTE = 1;

    /**
     * The report can be modified
     */
    public static final int TYPE_WRITE = 2;

    /**
     * The report can be read
     */
    public static final int TYPE_READ = 4;

    /**
     * The report has full permissions
     */
    public static final int TYPE_ALL = 7;

    /**
     * Save a report permission.
     *
     * @param remoteUrl the url to a directory.
     * @param permissions the report permissions.
     * @throws IOException if an I/O error occurs writing to or creating the stream to the file.
     */
    public static void save( URL remoteUrl, PermissionUrlObject permissions ) throws IOException {
        ReportPermissionsXml.saveToUrl( permissions, remoteUrl );
    }

    /**
     * Loading a report permission.
     *
     * @param remoteUrl the url to a directory.
     * @return the report permissions.
     * @throws IOException if an I/O error occurs
     */
    public static PermissionUrlObject load( URL remoteUrl ) throws IOException {
        InputStream in = null;
        try {
            in = new URL( remoteUrl, ReportPermissionsXml.REPORT_PERMISSIONS_NAME ).openStream();
        } catch( Exception ignore ) {
            // ignore
        }
        return loadStream( in );
    }

    /**
     * @param in the stream to the <i>remotePermissions.xml</i> or <i>reportPermissions.xml</i> file.
     * @return the report permissions.
     * @throws IOException if an I/O error occurs reading the file.
     */
    public static PermissionUrlObject loadStream( InputStream in ) throws IOException {
        return ReportPermissionsXml.readPermissions( in );
    }

    /**
     * Turns a permission int into a human readable string.
     *
     * @param type the permission int.
     * @return the permission as string.
     */
    public static String toDisplayString( int type ) {
        final StringBuilder builder = new StringBuilder();
        if( ( type & TYPE_WRITE ) == TYPE_WRITE ) {
            builder.append( " Write " );
        }
        if( ( type & TYPE_READ ) == TYPE_READ ) {
            builder.append( " Read " );
        }
        if( ( type & TYPE_EXECUTE ) == TYPE_EXECUTE ) {
            builder.append( " Execute " );
        }
        if( builder.length() == 0 ) {
            builder.append( " None " );
        }
        return builder.toString();
    }
}
