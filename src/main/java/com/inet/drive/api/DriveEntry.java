package com.inet.drive.api;

import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.RandomAccess;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.RandomAccessRead;
import com.inet.plugin.image.PreviewGenerator;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A folder or a file of the {@link Drive}. An entry is a handle on its id: it sees the current state of the drive,
 * and {@link #exists()} turns false once the entry is deleted. What an entry can do is asked with
 * {@link #hasFeature(Class)} and {@link #getFeature(Class)}: files have the features {@link Content} and
 * {@link RandomAccess}, and {@link Thumbnail} if a file type handler creates previews of them; folders have none.
 */
public class DriveEntry
{
    private final Drive drive;

    private final String id;

    /**
     * Create a handle.
     * @param drive the drive
     * @param id the id of the entry
     */
    DriveEntry( @Nonnull Drive drive, @Nonnull String id )
    {
        this.drive = drive;
        this.id = id;
    }

    /**
     * @return the id; it stays the same for the life of the entry
     */
    @Nonnull
    public String getID()
    {
        return id;
    }

    /**
     * @return the name in its folder, empty for the root
     */
    @Nonnull
    public String getName()
    {
        return drive.getName( id );
    }

    /**
     * @return the path from the root, e.g. "/reports/sales.rpt"
     */
    @Nonnull
    public String getPath()
    {
        return drive.getPath( id );
    }

    /**
     * @return the last modification time in milliseconds: of the content of a file, of the list of a folder
     */
    public long getLastModified()
    {
        return drive.getLastModified( id );
    }

    /**
     * @return true if the entry exists, false after it was deleted
     */
    public boolean exists()
    {
        return drive.exists( id );
    }

    /**
     * @param feature the feature, e.g. {@link Content}
     * @return true if the entry has the feature
     */
    public boolean hasFeature( @Nonnull Class<?> feature )
    {
        return getFeature( feature ) != null;
    }

    /**
     * Get a feature of the entry.
     * @param feature the feature, e.g. {@link Content}
     * @param <T> the type of the feature
     * @return the feature or null if the entry does not have it
     */
    @Nullable
    public <T> T getFeature( @Nonnull Class<T> feature )
    {
        if( !exists() || drive.isFolder( id ) )
        {
            return null;
        }
        if( feature == Content.class )
        {
            return feature.cast( new ContentFeature() );
        }
        if( feature == RandomAccess.class )
        {
            return feature.cast( (RandomAccess)() -> {
                RandomAccessRead read = contentNode().getRandomAccessRead();
                if( read == null )
                {
                    throw new DriveIOException( "No content: " + getPath() );
                }
                return read;
            } );
        }
        if( feature == Thumbnail.class )
        {
            for( DriveFileTypeHandler handler : Drive.getFileTypeHandlers() )
            {
                if( handler.acceptFileTyp( this ) && handler.acceptFileTyp( this, DriveFileTypeHandler.FEATURE.thumbnail ) )
                {
                    return feature.cast( new ThumbnailFeature() );
                }
            }
        }
        return null;
    }

    /**
     * Get a meta data value of a file, read from its content by the file type handler of the file.
     * @param key the key, e.g. {@link com.inet.drive.api.feature.MetaData#TITLE}
     * @param <T> the type of the value
     * @return the value or null if the file has none or the entry is a folder
     */
    @Nullable
    public <T> T getMetaData( @Nonnull MetaKey<T> key )
    {
        return drive.getMetaData( this, key );
    }

    /**
     * Delete the entry; a folder with all its entries.
     * @param expectedLastModified the modification time the caller has read from the entry, or null to delete it
     *            whatever changed in between
     * @throws DriveOperationConflictException if the entry is the root or was changed after the expected time
     */
    public void delete( @Nullable Long expectedLastModified ) throws DriveOperationConflictException
    {
        drive.delete( id, expectedLastModified );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof DriveEntry && ((DriveEntry)obj).id.equals( id );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    /**
     * @return the path
     */
    @Override
    public String toString()
    {
        return getPath();
    }

    private PersistenceEntry contentNode()
    {
        return drive.node( id ).resolve( "content" );
    }

    /**
     * The content of this file.
     */
    private class ContentFeature implements Content
    {
        @Override
        public long getSize()
        {
            return contentNode().size();
        }

        @Override
        public InputStream getInputStream() throws IOException
        {
            InputStream stream = contentNode().getInputStream();
            if( stream == null )
            {
                throw new DriveIOException( "No content: " + getPath() );
            }
            return stream;
        }

        @Override
        public OutputStream getOutputStream() throws IOException
        {
            OutputStream out;
            try
            {
                out = contentNode().getOutputStream();
            }
            catch( RuntimeException ex )
            {
                throw new DriveIOException( "Can not write the content of " + getPath(), ex );
            }
            return new FilterOutputStream( out )
            {
                private boolean closed;

                @Override
                public void write( byte[] b, int off, int len ) throws IOException
                {
                    out.write( b, off, len );
                }

                @Override
                public void close() throws IOException
                {
                    if( !closed )
                    {
                        closed = true;
                        super.close();
                        drive.contentWritten( id );
                    }
                }
            };
        }

        @Override
        public void setInputStream( InputStream stream, Long expectedLastModified ) throws IOException
        {
            try( InputStream in = stream )
            {
                drive.writeContent( id, in, expectedLastModified );
            }
        }
    }

    /**
     * The preview of this file from the first file type handler that creates one.
     */
    private class ThumbnailFeature implements Thumbnail
    {
        @Override
        public PreviewGenerator.ImagePreview getThumbnail( Size size, boolean exactSize ) throws IOException
        {
            for( DriveFileTypeHandler handler : Drive.getFileTypeHandlers() )
            {
                if( handler.acceptFileTyp( DriveEntry.this ) && handler.acceptFileTyp( DriveEntry.this, DriveFileTypeHandler.FEATURE.thumbnail ) )
                {
                    PreviewGenerator.ImagePreview preview = handler.getThumbnail( DriveEntry.this, size, exactSize );
                    if( preview != null )
                    {
                        return preview;
                    }
                }
            }
            return null;
        }
    }
}
