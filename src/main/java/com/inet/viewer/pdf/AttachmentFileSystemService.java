/*
 * Plugs "attachment:" paths into the remote GUI file-chooser service so that such paths can be
 * claimed and written to, while offering no browsing. Roots, listings, file and folder lookups,
 * icons, previews and the required permission all return null. Only isResponsible and
 * getOutputStream do real work: the first decides whether this service handles a path, and the
 * second hands out an in-memory stream for saving.
 */
package com.inet.viewer.pdf;

import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.filechooser.FSFile;
import com.inet.remote.gui.angular.filechooser.FSPreview;
import com.inet.remote.gui.angular.filechooser.FileSystemService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * FileSystemService for "attachment:" paths.
 * Only responsible if the helpdesk plugin is loaded.
 */
public class AttachmentFileSystemService implements FileSystemService
{

    @Override
    public @Nonnull String getExtensionName()
    {
        return "attachment";
    }

    @Override
    public @Nullable List<@Nonnull FSFile> getRoots()
    {
        return null;
    }

    @Override
    public byte[] getFileImage( @Nonnull String iconid )
    {
        return null;
    }

    @Override
    public @Nullable List<FSFile> getFileSystemFiles( @Nonnull String folderpath, boolean folder )
    {
        return null;
    }

    @Override
    public @Nullable FSFile getFile( @Nonnull String path )
    {
        return null;
    }

    @Override
    public @Nullable FSFile getParent( @Nonnull String directory )
    {
        return null;
    }

    @Override
    public @Nullable FSFile getFolder( @Nonnull String path )
    {
        return null;
    }

    @Override
    public @Nonnull String normalizePath( @Nullable String baseFolder, @Nonnull String newFolder )
    {
        // Joins the two parts with no separator, so "attachment:" and "report.pdf" give
        // "attachment:report.pdf".
        return baseFolder + newFolder;
    }

    @Override
    public boolean isResponsible( @Nonnull String path )
    {
        // Both conditions must hold, and the prefix check is case-sensitive. Because &&
        // short-circuits, the path is only examined when the helpdesk plugin is loaded.
        return ServerPluginManager.getInstance().isPluginLoaded( "helpdesk" ) && path.startsWith( "attachment:" );
    }

    @Override
    public @Nullable Permission getRequiredPermission()
    {
        return null;
    }

    @Override
    public @Nonnull OutputStream getOutputStream( URL saveTarget ) throws IOException, AccessDeniedException, IllegalArgumentException
    {
        // The target URL is not used; each call returns a new byte buffer held in memory.
        return new FastByteArrayOutputStream();
    }

    @Override
    public @Nullable FSPreview getPreviewData( @Nonnull String path )
    {
        return null;
    }

}
