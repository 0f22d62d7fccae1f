package com.inet.pdfc.server;

import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.pdfc.server.persistence.FileComparePersistenceFactory;
import com.inet.pdfc.server.persistence.FileUserPersistenceManager;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * The comparison server: the permissions to run and to publish comparisons and the quotas of the users
 * ({@link ContingentManager}), the store of the comparisons ({@link FileComparePersistenceFactory}) and the comparisons of the users ({@link FileUserPersistenceManager}). The web GUI, the comparison API and the RPC plugins build on it.
 */
@PluginInfo( id = "pdfcserver", dependencies = "pdfc", group = "comparisons", version = "25.10.198" )
public class PDFCServerPlugin implements ServerPlugin
{
    /**
     * The permission to run comparisons and to see the own comparisons.
     */
    public static final Permission PERMISSION_OWN_COMPARISONS =
                    SystemPermissionManager.add( "owncomparisons", "comparison", null, 4000, false, PDFCServerPlugin.class );

    /**
     * The permission to publish comparisons and profiles to other users and groups.
     */
    public static final Permission PERMISSION_PUBLISH =
                    SystemPermissionManager.add( "publishcomparisons", "comparison", null, 4200, false, PDFCServerPlugin.class );

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        spm.register( ContingentManager.class, new ContingentManager() );
        FileComparePersistenceFactory factory = new FileComparePersistenceFactory();
        spm.register( PersistenceFactory.class, factory );
        spm.register( UserPersistenceManager.class, new FileUserPersistenceManager( factory ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        ((FileUserPersistenceManager)spm.getSingleInstance( UserPersistenceManager.class )).observeProfiles( spm.getSingleInstance( ProfilePersistenceManager.class ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // nothing to do
    }
}
