/*
 * Reads and writes one repository resource stored as an entry under its folder's URI, addressed by
 * its name encoded as URL-safe Base64 without padding. Names starting with a dot, except ".~"
 * names, are used as stored in getEntry, rename, getInputStream and save. Tags live in a separate
 * sibling entry named by a dot plus the encoded name, holding the tags joined by commas in UTF-8.
 * getEntry returns null for a missing entry, which exists and delete build on. Renaming copies the
 * value to a sibling entry and then deletes the old value.
 */
package com.inet.report.repository.persistence;

import com.inet.lib.util.IOFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.abstracts.CCResourceImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * {@link CCResourceImpl} implementation.
 *
 */
public class PersistenceResource implements CCResourceImpl
{

    /**
     * The plain, undecoded name; every store lookup derives the stored name from it, and rename
     * replaces it.
     */
    private String resourceName;

    /**
     * Parent folder URI; resolve replaces its last segment when it lacks a trailing slash, and
     * only getResourceUri appends one itself.
     */
    private final URI folderUri;

    /**
     * @param folderUri URI of the parent folder
     * @param resourceName name of the resource
     */
    PersistenceResource( URI folderUri, String resourceName )
    {
        this.folderUri = folderUri;
        this.resourceName = resourceName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean rename( String newName )
    {
        PersistenceEntry from = PersistenceRepository.getEntry( getResourceUri().toString() );

        PersistenceEntry parent = from.getParent();
        String finalName = newName;
        // Same naming rule as getEntry: a ".~" name is encoded and any other dot name is kept as
        // is; for example "a" becomes "YQ".
        if( !finalName.startsWith( "." ) || finalName.startsWith( ".~" ) )
        {
            finalName = Base64.getUrlEncoder().withoutPadding().encodeToString( finalName.getBytes() );
        }

        PersistenceEntry dest = parent.resolve( finalName );
        // An existing entry under the new name aborts the rename with a warning, so nothing is
        // overwritten.
        if( dest.exists() )
        {
            RepositoryServerPlugin.LOGGER.warn( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.cclog.file.rename.exists", from.getPath(), dest.getPath() ) );
            return false;
        }
        // The name changes before the copy, so it already holds newName if the copy fails.
        resourceName = newName;
        boolean result = false;
        try (InputStream inputStream = from.getInputStream())
        {
            // A null input or output stream leaves result false, so the source is not deleted.
            if( inputStream != null )
            {
                try (OutputStream outputStream = dest.getOutputStream())
                {
                    if( outputStream != null )
                    {
                        IOFunctions.copyData( inputStream, outputStream );
                        result = true;
                    }
                }
                catch( Exception e )
                {
                    RepositoryServerPlugin.LOGGER.error( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.cclog.file.copy.write", dest.getPath() ) );
                    return false;
                }
            }
        }
        catch( IOException e )
        {
            RepositoryServerPlugin.LOGGER.error( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.cclog.folder.ioerror", from.getPath() ) );
            return false;
        }

        // Only the source's value is removed, and only after a complete copy.
        if( result )
            from.deleteValue();
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean delete()
    {

        // getEntry returns null when nothing exists, so a resource that is already missing is not
        // deleted again.
        PersistenceEntry entry = getEntry();
        if( entry != null )
        {
            entry.deleteTree();
        }

        // Looks the entry up again to confirm deleteTree removed it; a resource that was already
        // missing also counts as deleted.
        if( getEntry() == null )
        {
            return true;
        }
        RepositoryServerPlugin.LOGGER.warn( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.cclog.rpt.delete.resource", getName() ) );
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists()
    {
        PersistenceEntry entry = getEntry();
        // getEntry already returns null for a missing entry; the exists call repeats that check on
        // the returned entry.
        return (entry != null) && entry.exists();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLastModified()
    {
        // No separate modification time is kept; both getters report the entry's lastModified.
        return getCreationTime();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getCreationTime()
    {
        // Encodes the name unconditionally, without the dot exception that getEntry applies.
        String encodedresourcename = Base64.getUrlEncoder().withoutPadding().encodeToString( resourceName.getBytes() );
        return PersistenceRepository.getEntry( folderUri.resolve( encodedresourcename ).toString() ).lastModified();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLastModified(final long date)
    {
        // no support
    }

    /**
     * @return the URI of this resource with its encoded name
     */
    public URI getResourceUri()
    {
        // Adds a slash when missing so the encoded name becomes a child instead of replacing the
        // folder's last segment.
        String folderUrl = folderUri.toString();
        if( !folderUrl.endsWith( "/" ) )
        {
            folderUrl += "/";
        }
        String encodedresourcename = Base64.getUrlEncoder().withoutPadding().encodeToString( resourceName.getBytes() );
        return URI.create( folderUrl + encodedresourcename );
    }

    /**
     * @return the entry
     */
    protected PersistenceEntry getEntry()
    {
        String encodedresourcename = resourceName;
        if( !encodedresourcename.startsWith( "." ) || encodedresourcename.startsWith( ".~" ) )
        {
            encodedresourcename = Base64.getUrlEncoder().withoutPadding().encodeToString( resourceName.getBytes() );
        }
        PersistenceEntry resourceEntry = PersistenceRepository.getEntry( folderUri.resolve( encodedresourcename ).toString() );

        // Returns null instead of a non-existent entry, which exists and delete rely on.
        if( !resourceEntry.exists() )
        {
            return null;
        }
        return resourceEntry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getInputStream()
    {
        String name = resourceName;
        // Same name encoding as getEntry, but the stream comes straight from the store without an
        // existence check.
        if( !name.startsWith( "." ) || name.startsWith( ".~" ) )
        {
            name = Base64.getUrlEncoder().withoutPadding().encodeToString( name.getBytes() );
        }
        return PersistenceRepository.getEntry( folderUri.resolve( name ).toString() ).getInputStream();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setTags( List<String> tags )
    {
        // Dot names carry no tags: setTags refuses them and getTags returns an empty list.
        if( resourceName.startsWith( "." ) )
        {
            //hidden marker entry
            return false;
        }
        String encodedresourcename = Base64.getUrlEncoder().withoutPadding().encodeToString( resourceName.getBytes() );
        // Tags sit in a sibling entry named by a dot plus the encoded name, for example ".YQ" for
        // a resource named "a"; the leading dot keeps it out of the folder's resource listing.
        PersistenceEntry tagsEntry = PersistenceRepository.getEntry( folderUri.resolve( "." + encodedresourcename ).toString() );
        // A null or empty list removes the tags entry and still reports success.
        if( tags == null || tags.size() == 0 )
        {
            if( tagsEntry.exists() )
            {
                tagsEntry.deleteValue();
            }
            return true;
        }
        StringBuilder tagString = new StringBuilder();
        int count = tags.size();
        // Joins the tags with commas, so ["x", "y"] is stored as "x,y".
        for( int i = 0; i < count; i++ )
        {
            tagString.append( tags.get( i ) );
            if( i != count - 1 )
            {
                tagString.append( "," );
            }
        }
        byte[] stringBuffer = null;
        try
        {
            // Java always supports UTF-8, so the default-charset fallback is not reached in
            // practice.
            stringBuffer = tagString.toString().getBytes( "UTF-8" );
        }
        catch( UnsupportedEncodingException ex )
        {
            stringBuffer = tagString.toString().getBytes();
        }
        tagsEntry.setBytes( stringBuffer );
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getTags()
    {

        List<String> tagslist = new ArrayList<>();

        if( resourceName.startsWith( "." ) )
        {
            //hidden marker entry
            return tagslist;
        }
        String encodedresourcename = Base64.getUrlEncoder().withoutPadding().encodeToString( resourceName.getBytes() );
        PersistenceEntry tagsEntry = PersistenceRepository.getEntry( folderUri.resolve( "." + encodedresourcename ).toString() );
        byte[] tagData = tagsEntry.getBytes();
        String data = "";
        if( tagData != null )
        {
            try
            {
                data = new String( tagData, "UTF-8" );
            }
            catch( UnsupportedEncodingException ex )
            {
                data = new String( tagData );
            }
            // Splitting an empty string yields one empty element, so stored empty data reads back
            // as a single empty tag.
            String[] datasplit = data.split( "," );
            if( datasplit.length > 0 )
            {
                tagslist.addAll( Arrays.asList( datasplit ) );
            }
        }
        return tagslist;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean save( InputStream stream ) throws IOException
    {
        String name = resourceName;
        if( !name.startsWith( "." ) || name.startsWith( ".~" ) )
        {
            name = Base64.getUrlEncoder().withoutPadding().encodeToString( name.getBytes() );
        }
        // Both streams, including the caller's input stream, are closed here after the copy.
        OutputStream result = PersistenceRepository.getEntry( folderUri.resolve( name ).toString() ).getOutputStream();
        long size = IOFunctions.copyData( stream, result );
        stream.close();
        result.flush();
        result.close();
        // Reports true only when at least one byte was copied, so saving an empty stream returns
        // false.
        return size > 0 ? true : false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSize()
    {
        // Like getCreationTime, encodes the name unconditionally.
        String name = Base64.getUrlEncoder().withoutPadding().encodeToString( resourceName.getBytes() );
        PersistenceEntry entry = PersistenceRepository.getEntry( folderUri.resolve( name ).toString() );
        return entry.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return resourceName;
    }
}
