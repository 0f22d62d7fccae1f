/*
 * Keeps one user's saved designer selections as files in a shared directory, telling users apart
 * by a file name prefix built from the cleaned user name. The constructor works out that name,
 * then scans the directory through the filter and wraps each matching file in a StoredFile. add
 * writes a new file and appends it to the same in-memory list that remove deletes from. That list
 * is only rebuilt at construction, so files written for the same user by another instance show up
 * only in a new instance.
 */
package com.inet.adhoc.server.cache.impl.userstore;

import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.server.cache.intf.UserStore;
import com.inet.adhoc.server.cache.intf.StoredItem;
import com.inet.report.permissions.WebUserInfo;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * UserStore implementation.
 *
 * @see UserStore
 */
public class UserStorage implements UserStore {

    private static final String STORE_PREFIX = "adhoc_";

    private static final String STORE_SUFFIX = ".store";

    private String userName;

    /**
     * Handed out directly by getStorages, so callers see later add and remove changes.
     */
    private List<StoredFile> storages = new ArrayList<StoredFile>();

    private final File directory;

    private StoreFileFilter fileFilter;

    /**
     * 
     * @param user the user
     * @param directory the directory
     */
    public UserStorage( final Object user, final File directory ) {
        this.directory = directory;
        // A WebUserInfo without a name is accepted only for a system administrator, who gets a
        // fixed name; anyone else causes IllegalArgumentException, which StorageFactory turns into
        // a null store.
        if( user instanceof WebUserInfo ) {
            userName = ( (WebUserInfo)user ).getWebUserName();
            if( userName == null ) {
                if( !( (WebUserInfo)user ).isSystemAdministrator() ) {
                    throw new IllegalArgumentException( "Cannot create a storage for an unknown user" );
                }
                userName = "administrator";
            }
        } else if( user != null ) {
            userName = user.toString();
        } else {
            throw new IllegalArgumentException( "Cannot create a storage for an unknown user" );
        }
        if( userName != null ) {
            // Strips characters not allowed in file names, e.g. "a/b:c" becomes "abc", so
            // different names can end up sharing one prefix.
            userName = userName.replaceAll( "[/\\\\:*?\"<>|]", "" );
        }
        fileFilter = new StoreFileFilter();
        reloadStorages();
    }

    /**
     * Reads the store files of the current user from the directory.
     */
    private void reloadStorages() {
        storages.clear();
        File[] fileArray = directory.listFiles( fileFilter );
        if( fileArray != null ) {
            for( File file : fileArray ) {
                storages.add( new StoredFile( file ) );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends StoredItem> getStorages() {
        return storages;
    }

    /**
     * 
     * @return the file name prefix of the store files of the current user
     */
    private String getPrefix() {
        return STORE_PREFIX + userName + "_";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StoredItem add( String layout, String layoutClass, List<Page> pages ) throws StorageException {
        StoredFile storedFile = null;
        // A null layout writes nothing and returns null.
        if( layout != null ) {
            // The millisecond timestamp supplies the digits the filter expects, e.g. user "bob" at
            // 1000 gives "adhoc_bob_1000.store".
            File file = new File( directory, getPrefix() + System.currentTimeMillis() + STORE_SUFFIX );
            storedFile = new StoredFile( file );
            try {
                storedFile.save( layout, layoutClass, pages );
            } catch( IOException e ) {
                throw new StorageException( e.getMessage(), e );
            }
            // Listed only after the file was written, since a failed save throws before this line.
            storages.add( storedFile );
        }

        return storedFile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove( final StoredItem item ) {
        if( item == null ) {
            return;
        }
        StoredFile toDelete = null;
        // Items of another type are matched by name and layout name against the loaded files, and
        // the first match is taken.
        if( item instanceof StoredFile == false ) {
            for( StoredFile storedFile : storages ) {
                if( storedFile.getName().equals( item.getName() )
                    && storedFile.getLayoutName().equals( item.getLayoutName() ) ) {
                    toDelete = storedFile;
                    break;
                }
            }
            if( toDelete == null ) {
                return;
            }
        } else {
            toDelete = ( (StoredFile)item );
        }
        // The entry stays listed if the file could not be deleted.
        if( toDelete.delete() ) {
            storages.remove( toDelete );
        }
    }

    /**
     * Filter only the files for the current user.
     */
    private class StoreFileFilter implements FileFilter {

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean accept( File pathname ) {
            String name = pathname.getName();
            String prefix = getPrefix();
            // The middle must be digits only, so for user "bob" the file "adhoc_bob_x_12.store" of
            // user "bob_x" is rejected. The length check guarantees a non-empty middle and valid
            // substring bounds.
            if( name.startsWith( prefix ) && name.endsWith( STORE_SUFFIX )
                && name.length() > prefix.length() + STORE_SUFFIX.length()
                && name.substring( prefix.length(), name.length() - STORE_SUFFIX.length() ).matches( "\\d+" ) ) {
                return true;
            }
            return false;
        }

    }
}
