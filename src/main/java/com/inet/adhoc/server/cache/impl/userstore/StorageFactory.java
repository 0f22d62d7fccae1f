package com.inet.adhoc.server.cache.impl.userstore;

import com.inet.adhoc.server.cache.intf.UserStore;
import com.inet.adhoc.server.cache.intf.UserStoreProvider;
import com.inet.report.BaseUtils;
import com.inet.report.permissions.WebUserInfo;

import java.io.File;

/**
 * Provides a file based user store for each user.
 */
public class StorageFactory implements UserStoreProvider {

    private File directory;

    /**
     * Creates a new factory.
     * 
     * @param directory the directory for the store files
     */
    public StorageFactory( File directory ) {
        this.directory = directory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserStore getStorage( Object user ) {
        // A null result means the caller has no store; this covers a missing or read-only
        // directory and any user that is not a WebUserInfo.
        if( !isAvailable() || !( user instanceof WebUserInfo ) ) {
            //user store requires a WebUserInfo object
            return null;
        }
        try {
            return new UserStorage( user, directory );
        } catch( IllegalArgumentException e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Ad Hoc storage disabled for an anonymous user" );
            }
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable() {
        // Checked on every getStorage call, so a directory created or made writable later enables
        // the store without a new factory.
        return directory.exists() && directory.canWrite();
    }

}
