package com.inet.report.plugins.config.server;

import com.inet.annotations.InternalApi;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.report.plugins.config.server.handler.CreateConfigurationHandler;
import com.inet.report.plugins.config.server.handler.ConfigPageIconHandler;
import com.inet.report.plugins.config.server.handler.DeleteConfigurationHandler;
import com.inet.report.plugins.config.server.handler.DuplicateConfigurationHandler;
import com.inet.report.plugins.config.server.handler.ConfigHandlerF;
import com.inet.report.plugins.config.server.handler.ExecuteActionOkHandler;
import com.inet.report.plugins.config.server.handler.ExportConfigurationHandler;
import com.inet.report.plugins.config.server.handler.AsyncValueHandler;
import com.inet.report.plugins.config.server.handler.ConfigHandlerJ;
import com.inet.report.plugins.config.server.handler.CategoryImageHandler;
import com.inet.report.plugins.config.server.handler.ConfigHandlerL;
import com.inet.report.plugins.config.server.handler.PluginImageHandler;
import com.inet.report.plugins.config.server.handler.SuggestionsHandler;
import com.inet.report.plugins.config.server.handler.ImportConfigMethod;
import com.inet.report.plugins.config.server.handler.InitConfigMethod;
import com.inet.report.plugins.config.server.handler.InitPagesMethod;
import com.inet.report.plugins.config.server.handler.LicenseSupportInfoMethod;
import com.inet.report.plugins.config.server.handler.RenameConfigMethod;
import com.inet.report.plugins.config.server.handler.ConfigHandlerT;
import com.inet.report.plugins.config.server.handler.SaveViewConfigMethod;
import com.inet.report.plugins.config.server.handler.ConfigHandlerV;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet of the configuration manager angular application.
 */
@InternalApi
public class ConfigAngularApplicationServlet extends AngularApplicationServlet {

    /**
     * @param path public service path
     */
    public ConfigAngularApplicationServlet(String path) {
        super(path);
    }

    /**
     * Registers every service method of the configuration manager client with this servlet. It is
     * called from the plugin's init, only when the remote GUI plugin is loaded, after the servlet
     * was created during extension registration.
     */
    public void init() {
        addServiceMethod(new InitConfigMethod());
        addServiceMethod(new InitPagesMethod());
        // Handlers named by a letter are registered like the named ones; their behaviour is not
        // described here.
        addServiceMethod(new ConfigHandlerL());
        addServiceMethod(new ConfigHandlerV());
        addServiceMethod(new ConfigHandlerT());
        addServiceMethod(new ConfigHandlerJ());
        addServiceMethod(new CategoryImageHandler());
        addServiceMethod(new PluginImageHandler());
        addServiceMethod(new SaveViewConfigMethod());
        addServiceMethod(new CreateConfigurationHandler());
        addServiceMethod(new RenameConfigMethod());
        addServiceMethod(new DuplicateConfigurationHandler());
        addServiceMethod(new DeleteConfigurationHandler());
        addServiceMethod(new ImportConfigMethod());
        addServiceMethod(new ConfigHandlerF());
        addServiceMethod(new ExecuteActionOkHandler());
        addServiceMethod(new AsyncValueHandler());
        addServiceMethod(new ExportConfigurationHandler());
        addServiceMethod(new LicenseSupportInfoMethod());
        addServiceMethod(new ConfigPageIconHandler());
        addServiceMethod(new SuggestionsHandler());
    }

    /**
     * Every GET request answers with the same application page, whatever the path info or
     * replacement map holds; routing inside the application happens on the client.
     */
    @Override
    public void handleGet(HttpServletRequest request, HttpServletResponse response, String pathInfo,
            HashMap<String, String> replace) throws IOException {
        // The module metadata is built anew for each request, so changes to the script list take
        // effect without keeping state in the servlet.
        AngularContentService.serveTemplate(request, response, null, createModuleMetaData());
    }

    /**
     * Set the constant parameter of the angular content service.
     * 
     * @return ModuleMetaData for this module
     */
    protected ModuleMetaData createModuleMetaData() {
        // The page template is loaded as a class path resource relative to this class, and the
        // servlet path becomes the module's base path.
        ModuleMetaData md = new ModuleMetaData(getPath(), getClass().getResource("/com/inet/report/plugins/config/client/index.html"));
        md.setPWAEnabled(true);
        // These names must match the combined files the plugin registers under "remotegui" as
        // "configApp.js" and "configAppExtras.js", or the page loads without its scripts.
        md.addJsPath("configApp.js");
        md.addJsPath("configAppExtras.js");
        return md;
    }

}
