package com.inet.pdfc.server;

import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.pdfc.server.persistence.FileComparePersistenceFactory;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * The comparison server: the permissions to run and to publish comparisons and the quotas of the users
 * ({@link ContingentManager}) and the store of the comparisons ({@link FileComparePersistenceFactory}). The web GUI, the comparison API and the RPC plugins build on it.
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
        spm.register( PersistenceFactory.class, new FileComparePersistenceFactory() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        // nothing to do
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
