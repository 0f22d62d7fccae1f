package com.inet.adhoc.server.cache.impl.userstore;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.server.cache.intf.IUserStore;
import com.inet.adhoc.server.cache.intf.IUserStoreFactory;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.abstracts.AbstractFolder;

/**
 * 
 * The factory that create HomeFolderUserStore.
 */
public class HomeFolderUserStoreFactory implements IUserStoreFactory
{

    /**
     * {@inheritDoc}
     */
    @Override
    public IUserStore getUserStoreAccess( Object userObject )
    {
        Repository repository = RepositoryManager.getInstance().getActiveRepository();
        if( repository == null )
        {
            return null;
        }

        // This is an identity check: a store is handed out only for the exact object that is the
        // current repository user.
        if( repository.getPermissionsInfo().getCurrentWebUserInfo() != userObject )
        {
            // The user does not fit to the current user. Cancel the creation of a user store here
            return null;
        }

        if( !repository.hasHomeFolder() )
        {
            return null;
        }

        return new HomeFolderUserStore( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean operational()
    {
        return true;
    }

    /**
     * Get the folder ".adhoc" in the home folder of the current user. The folder is created if it does not exist yet.
     *
     * @return the target folder
     * @throws UserStoreException if the home directory does not exist, cannot be created or is not writable.
     */
    public CCFolder getAdhocFolder() throws UserStoreException
    {
        Repository repository = RepositoryManager.getInstance().getActiveRepository();
        if( repository == null )
        {
            throw new UserStoreException( ErrorCodes.errorUserStoreNoRepo, true );
        }

        WebUserInfo webUserInfo = repository.getPermissionsInfo().getCurrentWebUserInfo();
        // This fallback name is only used as an error-code parameter.
        String username = "unauthenticated user";
        if( webUserInfo != null && webUserInfo.getWebUserName() != null )
        {
            username = webUserInfo.getWebUserName();
        }

        if( !repository.hasHomeFolder() )
        {
            throw new UserStoreException( ErrorCodes.errorUserStoreHomeInactive, true, username );
        }

        CCFolder homeFolder = repository.getHomeFolder();
        if( homeFolder == null )
        {
            throw new UserStoreException( ErrorCodes.errorUserStoreHomeCouldNotBeCreated, true, username );
        }
        CCFolder adhocFolder = homeFolder.getFolder( ".adhoc" );
        if( adhocFolder == null )
        {
            if( !homeFolder.isWritable() )
            {
                throw new UserStoreException( ErrorCodes.errorUserStoreHomeNotWritable, true, username );
            }
            // Creates the subfolder through the implementation class; a null result means creation
            // failed.
            if( ( ( AbstractFolder )homeFolder ).getCCFolderImpl().fC( ".adhoc" ) == null )
            {
                throw new UserStoreException( ErrorCodes.errorUserStoreCouldNotCreateSubfolder, true, username );
            }
            // The folder is looked up again after creation, and the check below handles the case
            // where it still cannot be found.
            adhocFolder = homeFolder.getFolder( ".adhoc" );
        }
        if( adhocFolder == null )
        {
            throw new UserStoreException( ErrorCodes.errorUserStoreHomeNotWritable, true, username );
        }
        return adhocFolder;
    }
}
