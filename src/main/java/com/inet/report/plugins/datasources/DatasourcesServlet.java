/*
 * Serves the Angular datasources administration page and registers the service handlers that its
 * client calls. The constructor registers all handlers, and handleGet answers page requests with
 * the datasources.html template.
 */
package com.inet.report.plugins.datasources;

import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.report.plugins.datasources.server.handler.ChangeDatasourceDbmsHandler;
import com.inet.report.plugins.datasources.server.handler.CreateDatasourceHandler;
import com.inet.report.plugins.datasources.server.handler.DeleteDatasourceHandler;
import com.inet.report.plugins.datasources.server.handler.ExportDatasourceHandler;
import com.inet.report.plugins.datasources.server.handler.GetCatalogsHandler;
import com.inet.report.plugins.datasources.server.handler.DatasourcesInitHandler;
import com.inet.report.plugins.datasources.server.handler.ImportDatasourceHandler;
import com.inet.report.plugins.datasources.server.handler.LoadDatasourceHandler;
import com.inet.report.plugins.datasources.server.handler.RefreshDatasourcesHandler;
import com.inet.report.plugins.datasources.server.handler.SaveDatasourceHandler;
import com.inet.report.plugins.datasources.server.handler.ValidateDatasourceHandler;
import com.inet.report.plugins.datasources.server.handler.GroupsSearchHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

/**
 * Servlet for the Datasources Administration.
 */
public class DatasourcesServlet extends AngularApplicationServlet {

    /**
     * @param path path of js and images
     */
    public DatasourcesServlet(String path) {
        // The path comes from DatasourcesModule.getPath, so page and service requests share the
        // module's path.
        super(path);
        // Each handler is added as a service method for this servlet; the client calls them for
        // initialization, saving, importing, exporting and the other datasource operations.
        addServiceMethod(new DatasourcesInitHandler());
        addServiceMethod(new GroupsSearchHandler());
        addServiceMethod(new ValidateDatasourceHandler());
        addServiceMethod(new SaveDatasourceHandler());
        addServiceMethod(new DeleteDatasourceHandler());
        addServiceMethod(new ExportDatasourceHandler());
        addServiceMethod(new ImportDatasourceHandler());
        addServiceMethod(new LoadDatasourceHandler());
        addServiceMethod(new CreateDatasourceHandler());
        addServiceMethod(new GetCatalogsHandler());
        addServiceMethod(new RefreshDatasourcesHandler());
        addServiceMethod(new ChangeDatasourceDbmsHandler());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleGet(HttpServletRequest request, HttpServletResponse response, String reqpath, HashMap<String, String> headerMap) throws IOException {

        // Metadata is built from the servlet's path and the datasources.html template loaded
        // relative to this class.
        ModuleMetaData moduleMetaData = new ModuleMetaData(getPath(), getClass().getResource("client/datasources.html"));
        moduleMetaData.setPWAEnabled(true);
        moduleMetaData.setName(DatasourcesServerPlugin.MSG.getMsg("datasources.title"));
        // datasources.js is the combined script that DatasourcesServerPlugin registers for
        // remotegui.
        moduleMetaData.addJsPath("datasources.js");
        AngularContentService.serveTemplate(request, response, null, moduleMetaData);
    }
}
