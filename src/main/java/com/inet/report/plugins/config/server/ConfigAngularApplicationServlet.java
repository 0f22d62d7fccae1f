/*
 * Serves the configuration manager's Angular single-page application. A GET request always returns
 * the index.html template together with module metadata, and the metadata links the combined
 * scripts configApp.js and configAppExtras.js. Construction only stores the public path. The
 * service handlers the client calls are added by init, which ConfigServerPlugin calls from its own
 * init when remotegui is loaded.
 */
package com.inet.report.plugins.config.server;

import com.inet.annotations.InternalApi;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.report.plugins.config.server.handler.CreateConfigurationMethod;
import com.inet.report.plugins.config.server.handler.ConfigPageIconHandler;
import com.inet.report.plugins.config.server.handler.DeleteConfigurationMethod;
import com.inet.report.plugins.config.server.handler.DuplicateConfigurationMethod;
import com.inet.report.plugins.config.server.handler.ExecuteActionMethod;
import com.inet.report.plugins.config.server.handler.ExecuteActionOkMethod;
import com.inet.report.plugins.config.server.handler.ConfigExportHandler;
import com.inet.report.plugins.config.server.handler.GetAsyncValueMethod;
import com.inet.report.plugins.config.server.handler.GetCategoryMethod;
import com.inet.report.plugins.config.server.handler.CategoryImageMethod;
import com.inet.report.plugins.config.server.handler.GetGroupsMethod;
import com.inet.report.plugins.config.server.handler.PluginImageMethod;
import com.inet.report.plugins.config.server.handler.SuggestionsHandler;
import com.inet.report.plugins.config.server.handler.ImportConfigurationMethod;
import com.inet.report.plugins.config.server.handler.InitHandler;
import com.inet.report.plugins.config.server.handler.InitPagesHandler;
import com.inet.report.plugins.config.server.handler.SupportInfoHandler;
import com.inet.report.plugins.config.server.handler.RenameConfigurationHandler;
import com.inet.report.plugins.config.server.handler.SavePropertiesHandler;
import com.inet.report.plugins.config.server.handler.SaveViewConfigHandler;
import com.inet.report.plugins.config.server.handler.ValidatePropertiesHandler;

import java.io.IOException;
import java.util.HashMap;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Servlet of the configuration manager angular application.
 */
@InternalApi
public class ConfigAngularApplicationServlet extends AngularApplicationServlet {

    /**
     * @param path public service path
     */
    public ConfigAngularApplicationServlet(String path) {
        // The plugin passes "/configmanager" here, and getPath() later returns this value for the
        // metadata.
        super(path);
    }

    /**
     * Adds the twenty-one handlers the client application calls. It is not called from the
     * constructor, so the handlers exist only after the plugin's init has run.
     */
    public void init() {
        addServiceMethod(new InitHandler());
        addServiceMethod(new InitPagesHandler());
        addServiceMethod(new GetGroupsMethod());
        addServiceMethod(new ValidatePropertiesHandler());
        addServiceMethod(new SavePropertiesHandler());
        addServiceMethod(new GetCategoryMethod());
        addServiceMethod(new CategoryImageMethod());
        addServiceMethod(new PluginImageMethod());
        addServiceMethod(new SaveViewConfigHandler());
        addServiceMethod(new CreateConfigurationMethod());
        addServiceMethod(new RenameConfigurationHandler());
        addServiceMethod(new DuplicateConfigurationMethod());
        addServiceMethod(new DeleteConfigurationMethod());
        addServiceMethod(new ImportConfigurationMethod());
        addServiceMethod(new ExecuteActionMethod());
        addServiceMethod(new ExecuteActionOkMethod());
        addServiceMethod(new GetAsyncValueMethod());
        addServiceMethod(new ConfigExportHandler());
        addServiceMethod(new SupportInfoHandler());
        addServiceMethod(new ConfigPageIconHandler());
        addServiceMethod(new SuggestionsHandler());
    }

    /**
     * Ignores pathInfo and replace, so every GET below this servlet's path gets the same template.
     */
    @Override
    public void handleGet(HttpServletRequest request, HttpServletResponse response, String pathInfo,
            HashMap<String, String> replace) throws IOException {
        // Passes null as the third argument and builds fresh metadata on each request.
        AngularContentService.serveTemplate(request, response, null, createModuleMetaData());
    }

    /**
     * Set the constant parameter of the angular content service.
     * 
     * @return ModuleMetaData for this module
     */
    protected ModuleMetaData createModuleMetaData() {
        // The template is the index.html resource, which ConfigServerPlugin also bundles as
        // configPanel.html.
        ModuleMetaData md = new ModuleMetaData(getPath(), getClass().getResource("/com/inet/report/plugins/config/client/index.html"));
        md.setPWAEnabled(true);
        // These names match the CombinedFileDescription names that ConfigServerPlugin registers
        // for remotegui.
        md.addJsPath("configApp.js");
        md.addJsPath("configAppExtras.js");
        return md;
    }

}
