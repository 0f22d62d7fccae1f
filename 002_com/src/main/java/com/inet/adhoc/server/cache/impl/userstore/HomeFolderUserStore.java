/*
 * Keeps a user's saved ad hoc settings as resources in the ".adhoc" folder of the repository home
 * folder. Each resource becomes a ResourceStoredSettings that shares this store's factory for
 * later folder lookups. Loading lists the folder's resources, and a null folder or a failed lookup
 * yields an empty list instead of an error. New entries are named from the current time in
 * milliseconds.
 */
package com.inet.adhoc.server.cache.impl.userstore;

import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * The user store implementation for the home folder.
 */
public class HomeFolderUserStore extends AbstractUserStore
{

    /**
     * Handed on to every settings object, so reads and writes resolve the same folder through the
     * same lookup.
     */
    private final HomeFolderUserStoreFactory factory;

    /**
     * The HomeFolderUserStore
     * 
     * @param factory the factory that created this user store.
     */
    public HomeFolderUserStore( HomeFolderUserStoreFactory factory )
    {
        this.factory = factory;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    @Override
    protected List<AbstractUserStoredSettings> loadStoredFiles()
    {
        ArrayList<AbstractUserStoredSettings> storedFiles = new ArrayList<AbstractUserStoredSettings>();
        try
        {
            CCFolder folder = factory.getAdhocFolder();
            if( folder == null )
            {
                return storedFiles;
            }

            // The raw list is cast to CCResource elements below, which is why the unchecked
            // warnings are suppressed.
            List resources = folder.getResources();
            if( resources != null )
            {
                for( CCResource next : ( List<CCResource> )resources )
                {
                    storedFiles.add( new ResourceStoredSettings( next.getName(), factory ) );
                }
            }
        }
        catch( UserStoreException e )
        {
            // Folder cannot be determined, there are no stored files
        }
        return storedFiles;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AbstractUserStoredSettings createStoredFile()
    {
        // The name is the millisecond clock plus ".xml"; at 12345 ms it is "12345.xml". The
        // resource itself is only created by the first save.
        return new ResourceStoredSettings( Long.toString( System.currentTimeMillis() ) + ".xml", factory );
    }

}
