/*
 * Describes the remote printing application to the remote GUI. It is flagged internal, served
 * under the plugin's module path, titled from the plugin's message bundle and gated by the
 * servlet's printing permission, and it picks a bundled icon by the requested size.
 */
package com.inet.report.remoteprinting;

import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;

import java.net.URL;

/**
 * Remote printing application module
 */
public class RemotePrintingModule extends AngularModule {


    /**
     * {@inheritDoc}
     * @see com.inet.remote.gui.IModule#isInternal()
     */
    @Override
    public boolean isInternal()
    {
        return true;
    }

    @Override
    public URL getBigIconUrl( int sizeInPx )
    {
        // Returns the smallest bundled icon that is at least as large as the request. For example,
        // 40 px fails the 32 px check and gets the 48 px image, and anything above 48 px gets the
        // 128 px image.
        if( sizeInPx <= 32 )
        {
            return getClass().getResource( "/com/inet/report/remoteprinting/resources/img/remoteprinting_32.png" );
        }
        if( sizeInPx <= 48 )
        {
            return getClass().getResource( "/com/inet/report/remoteprinting/resources/img/remoteprinting_48.png" );
        }
        return getClass().getResource( "/com/inet/report/remoteprinting/resources/img/remoteprinting_128.png" );
    }

    @Override
    public String getColor()
    {
        return null;
    }

    @Override
    public String getDescription()
    {
        return null;
    }

    @Override
    public String getIconUrl()
    {
        return null;
    }

    @Override
    public String getName()
    {
        return RemotePrintingPlugin.MSG.getMsg( "remoteprinting.title" );
    }

    @Override
    public String getPath()
    {
        return RemotePrintingPlugin.MODULE_PATH;
    }

    @Override
    public Permission getRequiredPermission()
    {
        return RemotePrintingServlet.printingPermission;
    }

}
