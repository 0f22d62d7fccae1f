package com.inet.adhoc.server.cache.impl.userstore;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.server.cache.intf.IUserStore;
import com.inet.adhoc.server.cache.intf.IUserStoredSettings;

import java.io.IOException;
import java.util.List;

/**
 *
 * The base implementation for IUserStore.
 * The complete handling of the stored files are implemented in an implementation of AbstractUserStoredSettings.
 */
public abstract class AbstractUserStore implements IUserStore
{

    /**
     * Loaded lazily by getStoredFiles(). Code that uses it directly must call getStoredFiles()
     * first, or it may still be null.
     */
    private List<AbstractUserStoredSettings> storedFiles;

    /**
     * Load the stored files. In the simplest case the files where just loaded from a directory.
     *
     * @return the stored files.
     */
    protected abstract List<AbstractUserStoredSettings> loadStoredFiles();

    /**
     * Creates a new stored file.
     *
     * @return a new stored file that is not saved yet.
     */
    protected abstract AbstractUserStoredSettings createStoredFile();

    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends IUserStoredSettings> getStoredFiles()
    {
        if( storedFiles == null )
        {
            storedFiles = loadStoredFiles();
        }
        return storedFiles;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IUserStoredSettings add( String name, String layoutTarget, List<Page> pages ) throws UserStoreException
    {
        // A null name stores nothing and returns null instead of throwing.
        if( name != null )
        {
            AbstractUserStoredSettings store = createStoredFile();
            try
            {
                store.save( name, layoutTarget, pages );
            }
            catch( IOException e )
            {
                // The IOException message becomes the single parameter of the general error code.
                throw new UserStoreException( ErrorCodes.errorUserStoreGeneralError, e, e.getMessage() );
            }
            // Forces the lazy load before adding, so the new store is not lost when the list is
            // loaded later.
            getStoredFiles();
            storedFiles.add( store );
            return store;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove( IUserStoredSettings fileInfo )
    {
        if( fileInfo == null )
        {
            return;
        }
        // The entry stays in the list when delete() fails, so the list keeps matching the backing
        // storage.
        if( fileInfo.delete() )
        {
            for( IUserStoredSettings file : getStoredFiles() )
            {
                // Entries are matched by name and not by identity, so an equal-named settings
                // object from another list still removes the cached entry.
                if( file.getName().equals( fileInfo.getName() ) )
                {
                    storedFiles.remove( file );
                    break;
                }
            }
        }
    }
}
