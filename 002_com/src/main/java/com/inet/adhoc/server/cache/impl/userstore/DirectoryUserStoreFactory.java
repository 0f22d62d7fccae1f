package com.inet.adhoc.server.cache.impl.userstore;

import com.inet.adhoc.server.cache.intf.IUserStore;
import com.inet.adhoc.server.cache.intf.IUserStoreFactory;
import com.inet.report.BaseUtils;
import com.inet.report.permissions.WebUserInfo;

import java.io.File;

/**
 *
 * A simple factory fur creating a store for each user in a specific directory.
 */
public class DirectoryUserStoreFactory implements IUserStoreFactory
{

    private File directory;

    /**
     * Create a new factory for a directory.
     *
     * @param directory the directory where the save files are stored
     */
    public DirectoryUserStoreFactory( File directory )
    {
        this.directory = directory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IUserStore getUserStoreAccess( Object user )
    {
        // Only WebUserInfo users get a store, even though DirectoryUserStore accepts other
        // objects.
        if( operational() && user instanceof WebUserInfo )
        {
            try
            {
                return new DirectoryUserStore( user, directory );
            }
            catch( IllegalArgumentException e )
            {
                // An IllegalArgumentException means an unnamed user who is not an administrator;
                // such a user gets no store.
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Ad Hoc storage disabled for an anonymous user" );
                }
            }
        }
        // This means the user cannot be identified or there is no user store
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean operational()
    {
        // This is checked on each request, so a directory created later turns the factory on
        // without a restart.
        return directory.exists() && directory.canWrite();
    }

}
