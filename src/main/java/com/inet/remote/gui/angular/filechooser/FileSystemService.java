package com.inet.remote.gui.angular.filechooser;

import com.inet.annotations.InternalApi;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A file system that the web modules offer in their file chooser, to open files from and to save files to. A plugin
 * registers it as extension {@link FileSystemService}. The paths of a file system start with its extension name and a
 * colon, for example "repo:/reports/".
 */
@InternalApi
public interface FileSystemService
{
    /**
     * The name of the file system, also the prefix of its paths.
     *
     * @return the name
     */
    @Nonnull
    String getExtensionName();

    /**
     * The top folders.
     *
     * @return the folders, null if the user can't use this file system
     */
    @Nullable
    List<FSFile> getRoots();

    /**
     * The icon of a file.
     *
     * @param iconId the key of the icon, see {@link FSFile#getIconId()}
     * @return the image data, null or empty if unknown
     */
    byte[] getFileImage( @Nonnull String iconId );

    /**
     * The content of a folder.
     *
     * @param folderPath the path of the folder
     * @param onlyFolders true to list only the sub folders
     * @return the entries, null if the folder can't be read
     */
    @Nullable
    List<FSFile> getFileSystemFiles( @Nonnull String folderPath, boolean onlyFolders );

    /**
     * A file or folder.
     *
     * @param path the path
     * @return the entry, null if it doesn't exist
     */
    @Nullable
    FSFile getFile( @Nonnull String path );

    /**
     * The parent folder.
     *
     * @param path the path of a file or folder
     * @return the parent, null for a top folder
     */
    @Nullable
    FSFile getParent( @Nonnull String path );

    /**
     * The folder of a path: the folder itself, or the folder that holds the file.
     *
     * @param path the path
     * @return the folder, null if it doesn't exist
     */
    @Nullable
    FSFile getFolder( @Nonnull String path );

    /**
     * Joins a folder and a path relative to it.
     *
     * @param baseFolder the folder
     * @param newFolder the relative path
     * @return the joined path
     */
    @Nonnull
    String normalizePath( @Nullable String baseFolder, @Nonnull String newFolder );

    /**
     * Whether a path belongs to this file system.
     *
     * @param path the path
     * @return true if this file system handles it
     */
    boolean isResponsible( @Nonnull String path );

    /**
     * The permission that a user needs to use this file system.
     *
     * @return the permission, null if none is needed
     */
    @Nullable
    default Permission getRequiredPermission()
    {
        return null;
    }

    /**
     * Opens a file of this file system to save to it.
     *
     * @param saveTarget the file
     * @return the stream; closing it completes the file
     * @throws IOException if the file can't be written
     * @throws AccessDeniedException if the user may not write it
     * @throws IllegalArgumentException if the file doesn't belong to this file system
     */
    @Nonnull
    default OutputStream getOutputStream( URL saveTarget ) throws IOException, AccessDeniedException, IllegalArgumentException
    {
        throw new IOException( getExtensionName() + ": saving is not supported" );
    }

    /**
     * The preview of a file.
     *
     * @param path the path
     * @return the preview, null if there is none
     */
    @Nullable
    default FSPreview getPreviewData( @Nonnull String path )
    {
        return null;
    }
}
