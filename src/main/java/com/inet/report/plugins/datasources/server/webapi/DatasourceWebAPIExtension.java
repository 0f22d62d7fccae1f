/*
 * Bundles the datasource endpoints into one web API extension named "datasources". The constructor
 * registers the list, import and export handlers, and sets the GUID handler as the generic
 * handler. Every request is checked against the same datasources permission. Display name and
 * description come from the "datasource" plugin description in the current thread's client locale.
 */
package com.inet.report.plugins.datasources.server.webapi;

import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.report.plugins.datasources.server.webapi.guid.DatasourceGuidHandler;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Web API for datasources.
 */
public class DatasourceWebAPIExtension extends WebAPIExtension {

    /**
     * Constructor
     */
    public DatasourceWebAPIExtension() {
        // Named handlers are registered once, at construction, so an extension instance always
        // carries this fixed set.
        registerRequestHandler(new DatasourceListHandler());
        registerRequestHandler(new DatasourceImportHandler());
        registerRequestHandler(new DatasourceExportHandler());
        // The GUID handler is set as the generic handler rather than registered by name, and it
        // brings its own validate sub-handler.
        setGenericRequestHandler(new DatasourceGuidHandler());
    }

    @Override
    public @Nonnull String getExtensionName() {
        return "datasources";
    }

    @Override
    public Permission getRequiredPermission(@Nullable HttpServletRequest request, @Nullable List<String> pathTokens) {
        // Request and path tokens are ignored, so import, export, list and GUID requests all need
        // the same permission.
        return DatasourcesServerPlugin.PERMISSION_DATASOURCES;
    }

    @Override
    public String getHelpPageKey() {
        return "datasources.api";
    }

    @Override
    public URL getIconURL() {
        // The path is resolved relative to the package of DatasourcesServerPlugin.
        return DatasourcesServerPlugin.class
                .getResource("client/images/datasources_48.png");
    }

    @Override
    public String extensionDisplayName() {
        // Uses the locale stored for the current thread, so the text follows the calling client.
        return ServerPluginManager.getInstance().getPluginDescription("datasource")
                .getDisplayName("id", ClientLocale.getThreadLocale());
    }

    @Override
    public String extensionDescription() {
        return ServerPluginManager.getInstance().getPluginDescription("datasource")
                .getDescription(ClientLocale.getThreadLocale());
    }

}
