/*
 * Sets up the datasources web API extension: the constructor registers three request handlers plus
 * a generic request handler, and the overrides supply its name, required permission, help key,
 * icon and localized display texts.
 */
package com.inet.report.plugins.datasources.server.webapi;

import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Web API extension for the datasources.
 */
public class DatasourcesWebAPIExtension extends WebAPIExtension {

    /**
     * Create a new instance.
     */
    public DatasourcesWebAPIExtension() {
        registerRequestHandler(new c());
        registerRequestHandler(new b());
        registerRequestHandler(new a());

        setGenericRequestHandler(new com.inet.report.plugins.datasources.server.webapi.guid.a());
    }

    @Nonnull
    @Override
    public String getExtensionName() {
        return "datasources";
    }

    @Override
    public Permission getRequiredPermission( @Nullable HttpServletRequest request, @Nullable List<String> pathTokens ) {
        return DatasourcesServerPlugin.PERMISSION_DATASOURCES;
    }

    @Override
    public String getHelpPageKey() {
        return "datasources.api";
    }

    @Override
    public java.net.URL getIconURL() {
        // With no leading slash, the path resolves relative to the package of
        // DatasourcesServerPlugin.
        return DatasourcesServerPlugin.class.getResource("client/images/datasources_48.png");
    }

    @Override
    public String extensionDisplayName() {
        // The plugin description is looked up under the id "datasource", not the extension name,
        // and the text follows the calling thread's client locale.
        return ServerPluginManager.getInstance().getPluginDescription("datasource").getDisplayName("id", ClientLocale.getThreadLocale());
    }

    @Override
    public String extensionDescription() {
        return ServerPluginManager.getInstance().getPluginDescription("datasource").getDescription(ClientLocale.getThreadLocale());
    }
}
