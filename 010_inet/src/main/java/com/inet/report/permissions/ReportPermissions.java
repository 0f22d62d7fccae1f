package com.inet.report.permissions;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.annotation.Nullable;

/**
 * Class to manage the report permissions, that is a part of the server permissions and provides permissions only valid
 * for a set of reports in a specific url.
 */
@InternalApi
public class ReportPermissions {

    /**
     * No Permission
     */
    public static final int TYPE_NONE = 0;

    /**
     * execute permission
     */
    public static final int TYPE_EXECUTE = 1;

    /**
     * write permission
     */
    public static final int TYPE_WRITE = 2;

    /**
     * read permission (or {@link #TYPE_NONE})
     */
    public static final int TYPE_READ = 4;

    /**
     * any permission (or {@link #TYPE_NONE})
     */
    public static final int TYPE_ALL = 7;

    /**
     * Writes the permissions from a {@link PermissionUrlObject} to an URL as file like {@code reportPermissions.xml}
     *
     * @param uri the URL to the directory where to write
     * @param urlObject the object with the permissions
     * @throws IOException if writing the permissions fails
     * @see #getPermission(URL)
     */
    public static void setPermission( URL uri, PermissionUrlObject urlObject) throws IOException {
        // The file name and layout written here are what getPermission(URL) reads back.
        PermissionXMLUtils.writePermission( urlObject, uri);
    }

    /**
     * Return the {@link PermissionUrlObject} if there is an {@code reportPermissions.xml} in the given directory.
     *
     * @param uri the URL to the directory
     * @return optional permission object, null if the filename does not exists
     * @see #setPermission(URL, PermissionUrlObject)
     */
    public static @Nullable PermissionUrlObject getPermission( URL uri) {
        InputStream inputStream;
        try {
            // The name is resolved relative to uri, so uri must end with '/' to point inside the
            // directory. Without it the last path segment is replaced instead. Any failure to
            // open, including a missing file, yields null.
            inputStream = new URL(uri, "reportPermissions.xml").openStream();
        } catch( Exception e) {
            return null;
        }
        return getPermission( inputStream);
    }

    /**
     * Return the {@link PermissionUrlObject} from an input stream in xml format.
     *
     * @param inputStream the xml with permissions for directory
     * @return permission object , returns null if the stream does not contains permissions for directory
     * @see #setPermission(URL, PermissionUrlObject)
     */
    public static @Nullable PermissionUrlObject getPermission( InputStream inputStream) {
        return PermissionXMLUtils.readPermission( inputStream);
    }

    /**
     * Get a string representation of a permission type.
     *
     * @param permission the permission from which the representation will returned.
     * @see #TYPE_ALL
     * @see #TYPE_EXECUTE
     * @see #TYPE_NONE
     * @see #TYPE_READ
     * @see #TYPE_WRITE
     * @return a string representation that contains on or more names.
     */
    public static String getStringRepresentation( int permission) {
        StringBuilder sb = new StringBuilder();
        if( (permission & TYPE_WRITE) == TYPE_WRITE) {
            sb.append( " Write ");
        }
        if( (permission & TYPE_READ) == TYPE_READ) {
            sb.append( " Read ");
        }
        if( (permission & TYPE_EXECUTE) == TYPE_EXECUTE) {
            sb.append( " Execute ");
        }
        if( sb.length() == 0) {
            sb.append( " None ");
        }
        return sb.toString();
    }

}
