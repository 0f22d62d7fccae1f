/*
 * Describes the Ad-Hoc module to the hosting AngularModule framework: its name and description
 * from the config message bundle, the path "/adhoc", a size-matched icon, a colour and the
 * permission a user needs to see it. Two report permissions are created as static fields, and a
 * static block then also exposes the ad-hoc one under the shared name "interface_adhoc". The
 * module reports itself as not internal.
 */
package com.inet.report.adhoc.webgui;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.permissions.SystemPermissionManager;
import com.inet.remote.gui.AngularModule;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.structure.AdHocConfigPageGeneral;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * The Ad-Hoc module, available to users with the ad-hoc service permission.
 */
public class AdHocWebGuiPermissions extends AngularModule
{
    /**
     * The permission that controls access to ad-hoc service.
     */
    @Nonnull
    public static final Permission adhocServicePermission = SystemPermissionManager.getOrAdd( "adhoc_service",
                                                                                             "reports",
                                                                                             null,
                                                                                             5300, false,
                                                                                             AdHocServerPlugin.class );

    /**
     * The permission that controls access to remote data sources.
     */
    @Nonnull
    public static final Permission remoteDataSourcesPermission = SystemPermissionManager.getOrAdd( "interface_remotedatasources",
                                                                                                  "reports",
                                                                                                  null,
                                                                                                  5400, false,
                                                                                                  AdHocServerPlugin.class );

    /**
     * Registers the ad-hoc service permission as the shared permission interface_adhoc.
     */
    static
    {
        // Static initializers run in textual order, so adhocServicePermission is already assigned
        // when this runs, once, at class initialization; the block depends on staying below that
        // field.
        SystemPermissionChecker.registerSharedPermission( "interface_adhoc", adhocServicePermission );
    }

    @Override
    public String getName()
    {
        return AdHocConfigPageGeneral.messages.getMsg( "plugin.id" );
    }

    @Override
    public String getPath()
    {
        return "/adhoc";
    }

    @Override
    public String getDescription()
    {
        return AdHocConfigPageGeneral.messages.getMsg( "plugin.description" );
    }

    @Override
    public URL getBigIconUrl(int size)
    {
        // Rounds the requested size up to the next available icon size: 40 gives 48, 100 gives
        // 128, anything up to 32 (zero and negative included) gives 32, and anything above 256
        // gives 512.
        if (size <= 32)
            size = 32;
        else if (size <= 48)
            size = 48;
        else if (size <= 128)
            size = 128;
        else if (size <= 256)
            size = 256;
        else
            size = 512;
        // The path is absolute on the classpath, so size 48 loads
        // /com/inet/report/adhoc/server/images/adhoc_48.png; Class.getResource returns null if
        // that image is not present.
        return this.getClass().getResource( "/com/inet/report/adhoc/server/images/adhoc_" + size + ".png" );
    }

    @Override
    public boolean isInternal()
    {
        return false;
    }

    @Override
    public Permission getRequiredPermission()
    {
        // Returns the same Permission object the static block registers, so the module gate and
        // the shared name rely on one permission.
        return adhocServicePermission;
    }

    @Override
    public String getColor()
    {
        return "#238199";
    }

}
