package com.inet.permissions.url;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogManager;
import com.inet.permissions.url.legacy.OldPermissionUrlObject;
import com.inet.permissions.url.legacy.OldPermissionXMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * This class contains a set of static functions for the permissions
 * used to set up or read out permissions for the java part.
 */
@InternalApi
public class FilePermissions
{

    /**
     * There are no rights.
     */
    public static final int TYPE_NONE = 0;

    /**
     * There are execute rights set.
     */
    public static final int TYPE_EXECUTE = 1;

    /**
     * There are write rights set.
     */
    public static final int TYPE_WRITE = 2;

    /**
     * There are read rights set.
     */
    public static final int TYPE_READ = 4;

    /**
     * There are all rights set.
     */
    public static final int TYPE_ALL = TYPE_EXECUTE | TYPE_READ | TYPE_WRITE;

    /**
     * Sets the permissions of the given URL.<BR>
     *
     * @param url The URL to write the permissions to.
     * @param perm The new permissions.
     *
     * @throws IOException Thrown in case of an IO error.
     */
    public static void setPermission( URL url, PermissionUrlObject perm ) throws IOException
    {
        PermissionJsonUtils.writePermission( perm, url );
    }

    /**
     * Returns the permissions for the given URL.<BR>
     *
     * @param url The URL to read the permissions of.
     * @return The permissions of the given URL, or null if no permissions file was found.
     */
    @Nullable
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Caller must check that only save URLs are used" )
    public static PermissionUrlObject getPermission( URL url )
    {
        // The json file is preferred; only when it cannot be opened is the legacy xml file looked
        // at, and any open failure just means this file is not used.
        InputStream in = null;
        // first try json
        try
        {
            in = new URL( url, PermissionJsonUtils.INET_PERMISSIONS_NAME ).openStream();
        }
        catch( Exception ex )
        {
        }
        if (in != null) // we got it!
        {
            // The stream is read fully before it is closed; a parse failure yields an empty object
            // rather than null.
            PermissionUrlObject permUrl = getPermission( in );
            try
            {
                in.close();
            }
            catch( IOException neglect )
            {
            }
            return permUrl;
        }

        // then check the legacy xml version
        OldPermissionUrlObject oldPermission = null;
        try
        {
           in = new URL( url, "reportPermissions.xml" ).openStream();
        }
        catch( Exception ex )
        {
        }
        if( in != null ) // we got it!
        {
            // The legacy file is read and closed before the migration writes the json file and
            // deletes this xml file.
            oldPermission = readOldPermission( in );
            try
            {
                in.close();
            }
            catch( IOException neglect )
            {
            }
            // Reading legacy permissions has a side effect: it writes the json file next to the
            // url and may delete the xml file, so later reads take the json path.
            return migrateOldPermission( oldPermission, url );
        }

        // Null means neither file could be opened, which is different from an empty permission
        // set.
        return null;
    }

    /**
     * Converts the legacy permissions, writes them in the json format and deletes the legacy file on success.
     *
     * @param oldPermission the legacy permissions
     * @param url the URL the permissions belong to
     * @return the converted permissions
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Caller must check it" )
    private static PermissionUrlObject migrateOldPermission( OldPermissionUrlObject oldPermission, URL url )
    {
        PermissionUrlObject newPermission = PermissionJsonUtils.convertOldPermission( oldPermission );
        boolean writePermissions = true;
        try
        {
            // deleteEmptyPermissions is false so that an empty migration result still produces a
            // json file instead of deleting it.
            PermissionJsonUtils.writePermission( newPermission, new URL( url, PermissionJsonUtils.INET_PERMISSIONS_NAME ), false);
        }
        catch( IOException e )
        {
            writePermissions = false;
            if( LogManager.getApplicationLogger().isError() )
            {
                LogManager.getApplicationLogger().error( e );
            }
        }
        // The xml file is removed only after the json was written, so a failed write leaves the
        // legacy file in place for the next read.
        if( writePermissions )
        {
            try
            {
                // File.delete only works for file urls; its result is not checked, and any other
                // scheme makes toURI or the File constructor fail.
                new File( new URL( url, "reportPermissions.xml" ).toURI() ).delete();
            }
            catch( MalformedURLException ex )
            {
                if( LogManager.getApplicationLogger().isDebug() )
                {
                    LogManager.getApplicationLogger().debug( ex.getMessage() );
                }
            }
            catch( URISyntaxException ex )
            {
                if( LogManager.getApplicationLogger().isDebug() )
                {
                    LogManager.getApplicationLogger().debug( ex.getMessage() );
                }
            }
        }
        return newPermission;
    }

    /**
     * Returns the permissions from the given stream.<BR>
     *
     * @param in The stream to read the permissions from
     * @return The permissions read from the stream, or null if the stream is null.
     */
    @Nullable
    public static PermissionUrlObject getPermission( InputStream in)
    {
        if( in == null )
        {
            return null;
        }

        return PermissionJsonUtils.read( in );
    }

    /**
     * Reads the old permissions from the stream.<BR>
     *
     * @param in The stream to read the permissions from.
     * @return The legacy permission object.
     */
    private static OldPermissionUrlObject readOldPermission( InputStream in )
    {
        return OldPermissionXMLUtils.readPermission( in );
    }

    /**
     * Returns the permissions as a String.<BR>
     *
     * @param mask The TYPE constants or-ed with each other
     * @return A String which represents the permissions.
     */
    public static String getStringRepresentation( int mask )
    {
        StringBuilder result = new StringBuilder();

        // Bits are tested in the order write, read, execute; mask 6 gives " Write  Read " with
        // padded words.
        if( ( mask & TYPE_WRITE ) == TYPE_WRITE )
        {
            result.append( " Write " );
        }

        if( ( mask & TYPE_READ ) == TYPE_READ )
        {
            result.append( " Read " );
        }

        if( ( mask & TYPE_EXECUTE ) == TYPE_EXECUTE )
        {
            result.append( " Execute " );
        }
        // TYPE_NONE and masks with none of the three bits both print " None ".
        if( result.length() == 0 )
        {
            result.append( " None " );
        }

        return result.toString();
    }

}
