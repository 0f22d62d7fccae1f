package com.inet.pdfc.config;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.i18n.Msg;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.RandomAccessRead;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * PDF file received by the Persistence class
 */
@JsonData
@InternalApi
public class PersistencePdfSource extends PdfSource
{
    /**
     * A PersistenceEntry containing a pdf document
     */
    private transient PersistenceEntry pdfFile;

    /**
     * Create a pdf document wrapper to define as comparable pdf component
     *
     * @param pdfFile a persistence pdf file
     */
    public PersistencePdfSource( PersistenceEntry pdfFile )
    {
        // The metadata is read from the entry before the existence check, so a missing entry still
        // throws a localized IllegalArgumentException afterwards.
        super( pdfFile.getName(), pdfFile.getPath(), pdfFile.lastModified(), pdfFile.size() );
        if( !pdfFile.exists() )
        {
            throw new IllegalArgumentException( Msg.getMsg( "Error.DoesNotExist", pdfFile.getName() ) );
        }
        this.pdfFile = pdfFile;
    }

    /**
     * Create a pdf document wrapper to define as comparable pdf component
     *
     * @param pdfFile a persistence pdf file
     * @param explicitName an explicit name for different compares of the same file
     */
    public PersistencePdfSource( PersistenceEntry pdfFile, String explicitName )
    {
        this( pdfFile );
        // Overrides only the display name; the path and content still come from the same entry.
        getMetaProperties().put( KEY_NAME, explicitName );
    }

    /**
     * Create a pdf document wrapper to define as comparable pdf component
     *
     * @param pdfFile a persistence pdf file
     * @param explicitName an explicit name for different compare of the same file
     * @param setNoMetaPath for display name
     */
    public PersistencePdfSource( PersistenceEntry pdfFile, String explicitName, boolean setNoMetaPath )
    {
        this( pdfFile, explicitName );
        if( setNoMetaPath )
        {
            // Without a stored path, getPath still falls back to the entry's own path, so only the
            // metadata loses it.
            getMetaProperties().remove( KEY_PATH );
        }
    }

    @Override
    public long getLastModified()
    {
        // Read live from the entry instead of from the values stored at construction, so changes
        // to the file are seen.
        return pdfFile.lastModified();
    }

    @Override
    public long getSize()
    {
        return pdfFile.size();
    }

    @Override
    public String getPath()
    {
        String path = super.getPath();
        if( path == null )
        {
            path = pdfFile.getPath();
        }
        return path;
    }

    /**
     * Writes the default fields followed by the path of the persistence entry.
     */
    private void writeObject( ObjectOutputStream out ) throws IOException
    {
        out.defaultWriteObject();
        // The entry is transient, so only its path is written, and it is resolved again on
        // deserialization.
        out.writeObject( pdfFile.getPath() );
    }

    /**
     * Reads the default fields and resolves the persistence entry from the stored path.
     */
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        // The read order must match writeObject: default fields first, then the path string.
        in.defaultReadObject();
        String path = (String)in.readObject();
        // Resolution happens in whatever persistence instance is current when the object is
        // deserialized.
        pdfFile = Persistence.getInstance().resolve( path );
    }

    @Override
    public RandomAccessRead getContent() throws IOException
    {
        return pdfFile.getRandomAccessRead();
    }

}
