package com.inet.pdfc.config;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.persistence.RandomAccessRead;
import com.inet.persistence.StorageEntry;

import java.io.IOException;
import java.net.URL;

/**
 * {@link PdfSource} that use for bigger concrete input a {@link StorageEntry}
 * 
 * @see StorageEntry#getRandomAccessRead()
 * @see PdfSource
 */
@JsonData
@InternalApi
public class StorageEntryPdfSource extends PdfSource
{

    /**
     * Transient, so a deserialized instance has no entry, and the methods below that read it would
     * fail.
     */
    private transient StorageEntry entry;

    /**
     * Create a source from the entry
     * 
     * @param entry to create the source from
     * @param location location of the entry
     */
    public StorageEntryPdfSource( StorageEntry entry, URL location )
    {
        // The size and modification time are snapshots for the parent. The getters below read the
        // entry live.
        super( entry.getName(), entry.getPath(), entry.lastModified(), entry.size() );
        this.entry = entry;
    }
    
    /**
     * Create a source from the entry custom name and store that inside the meta properties.
     * 
     * @param entry to create the source from
     * @param location location of the entry
     * @param explicitName custom name for the source
     */
    public StorageEntryPdfSource( StorageEntry entry, URL location, String explicitName )
    {
        this( entry, location );
        // Sets the name in the meta properties after the basic constructor has run.
        getMetaProperties().put( "NAME", explicitName );
    }
    
    /**
     * Create a source from the entry custom name and maybe remove path from meta properties.
     * 
     * @param entry to create the source from
     * @param location location of the entry
     * @param explicitName custom name for the source
     * @param setNoMetaPath true if remove path from meta
     * @see #getPath()
     */
    public StorageEntryPdfSource( StorageEntry entry, URL location, String explicitName, boolean setNoMetaPath )
    {
        this( entry, location, explicitName );
        if( setNoMetaPath )
        {
            getMetaProperties().remove( "PATH" );
        }
    }

    @Override
    public long getLastModified()
    {
        return entry.lastModified();
    }

    @Override
    public long getSize()
    {
        return entry.size();
    }
    
    @Override
    public String getPath()
    {
        // Falls back to the entry's path when the parent holds none.
        String oldPath = super.getPath();
        if( oldPath == null )
        {
            oldPath = entry.getPath();
        }
        return oldPath;
    }

    @Override
    public RandomAccessRead getContent() throws IOException
    {
        RandomAccessRead content = entry.getRandomAccessRead();
        if( content == null )
        {
            // An entry without random access support cannot be read, so this fails early with an
            // IOException.
            throw new IOException( entry.getName() + " cannot be read since it's missing the 'RandomAccess' feature." );
        }
        return content;
    }

}
