/*
 * Describes the remote printing module to the GUI: its title from the plugin messages, its path
 * from the plugin, and the servlet's print permission as the permission it requires. It also
 * chooses a bundled icon by the size the caller can show.
 */
package com.inet.report.remoteprinting;

import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;

import java.net.URL;

/**
 * Static implementation for the remote printing module.
 */
public class RemotePrintingModule extends AngularModule
{
    /**
     * {@inheritDoc}
     *
     * @see com.inet.remote.gui.IModule#getBigIconUrl(int)
     */
    @Override
    public URL getBigIconUrl( int maxSize )
    {
        // Picks the smallest icon that fills the requested size, so 20 gives the 32 image, 40
        // gives the 48 image, and 64 or more gives the 128 image.
        if (maxSize <= 32)
        {
            return getClass().getResource("/com/inet/report/remoteprinting/resources/img/remoteprinting_32.png");
        }
        else if (maxSize <= 48)
        {
            return getClass().getResource("/com/inet/report/remoteprinting/resources/img/remoteprinting_48.png");
        }
        return getClass().getResource("/com/inet/report/remoteprinting/resources/img/remoteprinting_128.png");
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.remote.gui.IModule#getColor()
     */
    @Override
    public String getColor()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.remote.gui.IModule#getDescription()
     */
    @Override
    public String getDescription()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.remote.gui.IModule#getIconUrl()
     */
    @Override
    public String getIconUrl()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.remote.gui.IModule#getName()
     */
    @Override
    public String getName()
    {
        return RemotePrintingPlugin.messages.getMsg("remoteprinting.title");
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.remote.gui.IModule#getPath()
     */
    @Override
    public String getPath()
    {
        return RemotePrintingPlugin.MODULE_PATH;
    }

    /**
     * Ties the module to the same permission the servlet registers, so both rely on one permission
     * object.
     */
    @Override
    public Permission getRequiredPermission()
    {
        return RemotePrintingServlet.PRINT_PERMISSION;
    }

    /**
     * Returns always true
     *
     * {@inheritDoc}
     *
     * @see com.inet.remote.gui.IModule#isInternal()
     */
    @Override
    public boolean isInternal()
    {
        return true;
    }

}
