package com.inet.drive.api;

import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.image.PreviewGenerator;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A plugin extension that knows a type of files in the {@link Drive}: it names the type, reads meta data and the
 * text for the search from the content and creates preview images. Register it with
 * {@code ServerPluginManager.register( DriveFileTypeHandler.class, handler )}.
 */
public interface DriveFileTypeHandler extends NamedExtension
{
    /**
     * The parts of a file that a handler can deliver.
     */
    enum FEATURE
    {
        /** The display name of the file type. */
        filetype,
        /** The meta data and the text for the search. */
        metaData,
        /** The preview image. */
        thumbnail
    }

    /**
     * The meta data and the search text of one file, read from its content.
     */
    interface FileTypeDriveEntryHandler
    {
        /**
         * @return the text of the content for the search, or null
         */
        @Nullable
        String getTextForSearch();

        /**
         * @return the meta data of the content, or null
         */
        @Nullable
        Map<MetaKey<?>, Object> getMetaData();
    }

    /**
     * Check if this handler knows the type of the file.
     * @param entry the file
     * @return true if the handler is responsible for the file
     */
    boolean acceptFileTyp( @Nonnull DriveEntry entry );

    /**
     * Check if this handler delivers a part for a file it accepts.
     * @param entry the file
     * @param feature the part
     * @return true if delivered; all parts by default
     */
    default boolean acceptFileTyp( @Nonnull DriveEntry entry, FEATURE feature )
    {
        return true;
    }

    /**
     * @param entry the file
     * @return the display name of the type of the file, or null if the handler has none and the extension of the
     *         file names its type
     */
    @Nullable
    default String getFileTypeName( DriveEntry entry )
    {
        return null;
    }

    /**
     * Create the reader for the meta data and the search text of a file.
     * @param contentEntry the persistence entry with the content of the file
     * @param entry the file
     * @return the reader
     */
    FileTypeDriveEntryHandler getFileTypeHandler( @Nonnull PersistenceEntry contentEntry, @Nonnull DriveEntry entry );

    /**
     * Create a preview image of a file.
     * @param entry the file
     * @param size the requested size
     * @param exactSize true if the image must have exactly the requested size
     * @return the image or null
     * @throws IOException if the content can not be read
     */
    @Nullable
    PreviewGenerator.ImagePreview getThumbnail( @Nonnull DriveEntry entry, Thumbnail.Size size, boolean exactSize ) throws IOException;

    /**
     * Describe the differences between two versions of a file.
     * @param previous the older version
     * @param current the newer version
     * @return a description of the differences, or null
     */
    @Nullable
    Object getFileSpecificDiff( @Nonnull DriveEntry previous, @Nonnull DriveEntry current );

    /**
     * Get the file extension of an entry.
     * @param entry the entry
     * @return the text after the last dot of the name in its case, empty if none
     */
    @Nonnull
    static String getSuffix( @Nonnull DriveEntry entry )
    {
        return getSuffix( entry.getName() );
    }

    /**
     * Get the file extension of a name.
     * @param name the name of a file
     * @return the text after the last dot in its case, empty if none
     */
    @Nonnull
    static String getSuffix( @Nonnull String name )
    {
        int idx = name.lastIndexOf( '.' );
        return idx < 0 ? "" : name.substring( idx + 1 );
    }
}
