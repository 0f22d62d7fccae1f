/*
 * Describes the datasources entry of the Angular GUI menu: localized name and description, the
 * "/datasource" path, size-dependent icons, a colour, the required permission, and availability in
 * recovery mode.
 */
package com.inet.report.plugins.datasources;

import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;

import java.net.URL;

/**
 * Defines this module as part of the menu.
 *
 */
public class DatasourcesModule extends AngularModule {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return DatasourcesServerPlugin.MSG.getMsg("datasources.title");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath() {
        // DatasourcesServerPlugin passes this path to the DatasourcesServlet constructor, so the
        // menu entry and the servlet share it.
        return "/datasource";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return DatasourcesServerPlugin.MSG.getMsg("datasources.moduleDescription");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getBigIconUrl(int size) {
        // Picks the smallest icon at least as large as the requested size. For example, 60 yields
        // the 70 image and 300 falls through to the 512 image.
        if (size <= 32) {
            return getClass().getResource("client/images/datasources_32.png");
        }
        if (size <= 48) {
            return getClass().getResource("client/images/datasources_48.png");
        }
        if (size <= 70) {
            return getClass().getResource("client/images/datasources_70.png");
        }
        if (size <= 128) {
            return getClass().getResource("client/images/datasources_128.png");
        }
        if (size <= 256) {
            return getClass().getResource("client/images/datasources_256.png");
        }
        return getClass().getResource("client/images/datasources_512.png");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInternal() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Permission getRequiredPermission() {
        // Only users holding this permission see the module.
        return DatasourcesServerPlugin.PERMISSION_DATASOURCES;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColor() {
        return "#5E2399";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean availableInRecovery() {
        // Returning true keeps the module reachable in recovery mode.
        return true;
    }
}
