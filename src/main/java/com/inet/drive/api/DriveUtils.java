package com.inet.drive.api;

import com.inet.config.ConfigKeyParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Helpers for the use of the {@link Drive}.
 */
public class DriveUtils
{
    private DriveUtils()
    {
        // static helpers only
    }

    /**
     * Check if the license key allows the use of the drive.
     * @return true if the current license holds the feature "drive"
     */
    public static boolean hasValidLicense()
    {
        return ConfigKeyParser.hasValidLicenseFor( "drive" );
    }

    /**
     * Get a file of a folder or create it with the given content. Missing folders of the path are created.
     * @param drive the drive
     * @param folderPath the path of the folder, e.g. "/reports"
     * @param child the name of the file and the content for a new file
     * @return the existing or the new file
     * @throws IOException if the file can not be created, e.g. the path holds a file where a folder is expected
     */
    @Nonnull
    public static DriveEntry getOrCreateChild( @Nonnull Drive drive, @Nonnull String folderPath, @Nonnull DataEntry child ) throws IOException
    {
        String path = folderPath.endsWith( "/" ) ? folderPath + child.getName() : folderPath + '/' + child.getName();
        if( !path.startsWith( "/" ) )
        {
            path = '/' + path;
        }
        DriveEntry entry = drive.resolve( path );
        if( entry != null && entry.exists() )
        {
            return entry;
        }
        return drive.createOrReplace( path, new ByteArrayInputStream( child.getData() ) );
    }
}
