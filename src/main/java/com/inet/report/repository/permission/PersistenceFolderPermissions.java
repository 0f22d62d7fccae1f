/*
 * Keeps a folder's permissions as the JSON text of a ".inet.permissions" entry below the folder's
 * location in PersistenceRepository, instead of a file. getPermissionUrlObject reads and parses
 * that entry on every call. savePermissions writes the entry and drops the cached object.
 */
package com.inet.report.repository.permission;

import com.inet.permissions.url.PermissionJsonUtils;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.persistence.PersistenceFolder;
import com.inet.report.repository.persistence.PersistenceRepository;

public class PersistenceFolderPermissions extends FolderPermissions
{
    private final PersistenceFolder persistenceFolder;

    private PermissionUrlObject cachedPermissions;

    private PersistenceFolderPermissions( CCFolder currentFolder )
    {
        super();
        setFolder( currentFolder );
        this.persistenceFolder = (PersistenceFolder)((AbstractFolder)currentFolder).getCCFolderImpl();
        // Reading at construction fills the cache. The cast above requires a folder whose
        // implementation is a PersistenceFolder.
        this.getPermissionUrlObject();
    }

    public static FolderPermissions create( CCFolder currentFolder )
    {
        return new PersistenceFolderPermissions( currentFolder );
    }

    @Override
    public PermissionUrlObject getPermissionUrlObject()
    {
        if(virtualFolder)
        {
            cachedPermissions = getVirtualHomePermission();
        }
        else
        {
            String permissionString = PersistenceRepository
                .getEntry( persistenceFolder.getLocation().toString() )
                .resolve( ".inet.permissions" )
                .getString();

            // Empty text counts as no data. An entry without permissions becomes null, so that the
            // parent's permissions are inherited. When no data is found or parsing fails, the
            // previously cached value is returned.
            if( permissionString != null && permissionString.length() == 0 )
            {
                permissionString = null;
            }
            try
            {
                if( permissionString != null )
                {
                    cachedPermissions = PermissionJsonUtils.read( permissionString );
                    if( cachedPermissions.isEmpty() )
                    {
                        cachedPermissions = null;
                    }
                }
            }
            catch( Exception e )
            {
                RepositoryServerPlugin.LOGGER.error( e );
            }
        }
        return cachedPermissions;
    }

    @Override
    public boolean savePermissions( PermissionUrlObject permission )
    {
        // Unlike the base class, null writes nothing and returns false, so copyTo from a folder
        // without permissions leaves the target unchanged.
        if (permission != null)
        {
            String permString = PermissionJsonUtils.writePermission( permission );
            PersistenceRepository
                .getEntry( persistenceFolder.getLocation().toString() )
                .resolve( ".inet.permissions" )
                .setString( permString );
            cachedPermissions = null;
            return true;
        }
        return false;
    }
}
