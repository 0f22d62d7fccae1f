/*
 * Describes the remote printing module to the angular UI: its title comes from the client messages
 * and its path from MODULE_PATH, and it is marked internal and needs the remote printing
 * permission.
 */
package com.inet.report.remoteprinting;

import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;

import java.net.URL;

/**
 * Definition of the print module in angular-ui
 */
public class PrintingModule extends AngularModule {
    @Override
    public String getName() {
        return RemotePrintingPlugin.CLIENT_MSG.getMsg("remoteprinting.title");
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getPath() {
        return RemotePrintingPlugin.MODULE_PATH;
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    /**
     * Picks the smallest bundled icon that is at least the requested size, capped at 128: a
     * request for 40 gives the 48 pixel image, and a request for 200 gives the 128 one.
     */
    @Override
    public URL getBigIconUrl(int size) {
        if (size <= 32) {
            return getClass().getResource("/com/inet/report/remoteprinting/resources/img/remoteprinting_32.png");
        }
        if (size <= 48) {
            return getClass().getResource("/com/inet/report/remoteprinting/resources/img/remoteprinting_48.png");
        }
        return getClass().getResource("/com/inet/report/remoteprinting/resources/img/remoteprinting_128.png");
    }

    @Override
    public String getColor() {
        return null;
    }

    @Override
    public boolean isInternal() {
        return true;
    }

    @Override
    public Permission getRequiredPermission() {
        return RemotePrintingPermissions.PERMISSION;
    }
}
