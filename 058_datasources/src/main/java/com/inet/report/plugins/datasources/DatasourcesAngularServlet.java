/*
 * Serves the single-page client for configuring datasources and registers the server-side request
 * handlers that this client calls. The constructor hands one instance of each handler to the
 * inherited registry, so the set of actions the page can invoke is fixed when the servlet is
 * built. A GET request returns the HTML template with its script and title, whatever extra path or
 * access flags are passed in.
 */
package com.inet.report.plugins.datasources;

import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.report.plugins.datasources.server.handler.DatasourceListHandler;
import com.inet.report.plugins.datasources.server.handler.DuplicateDatasourceHandler;
import com.inet.report.plugins.datasources.server.handler.ExportDatasourcesHandler;
import com.inet.report.plugins.datasources.server.handler.GetCatalogsHandler;
import com.inet.report.plugins.datasources.server.handler.GetDatabaseClassesHandler;
import com.inet.report.plugins.datasources.server.handler.GetDatasourceHandler;
import com.inet.report.plugins.datasources.server.handler.GetDatasourcePermissionsHandler;
import com.inet.report.plugins.datasources.server.handler.GetDriversHandler;
import com.inet.report.plugins.datasources.server.handler.ImportDatasourcesHandler;
import com.inet.report.plugins.datasources.server.handler.RemoveDatasourcesHandler;
import com.inet.report.plugins.datasources.server.handler.SaveDatasourceHandler;
import com.inet.report.plugins.datasources.server.handler.ValidateDatasourceHandler;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * AngularServlet implementation for the datasource configuration.
 */
public class DatasourcesAngularServlet extends AngularApplicationServlet
{

    /**
     * Create an new instance.
     * 
     * @param path the servlet path
     */
    public DatasourcesAngularServlet( String path )
    {
        super( path );
        // Each handler is created once here and then serves every request that reaches this
        // servlet, so a handler cannot keep per-request state in its fields.
        addServiceMethod( new GetDatasourceHandler() );
        addServiceMethod( new DatasourceListHandler() );
        addServiceMethod( new SaveDatasourceHandler() );
        addServiceMethod( new RemoveDatasourcesHandler() );
        addServiceMethod( new ValidateDatasourceHandler() );
        addServiceMethod( new GetCatalogsHandler() );
        addServiceMethod( new GetDriversHandler() );
        addServiceMethod( new GetDatasourcePermissionsHandler() );
        addServiceMethod( new ImportDatasourcesHandler() );
        addServiceMethod( new ExportDatasourcesHandler() );
        addServiceMethod( new DuplicateDatasourceHandler() );
        addServiceMethod( new GetDatabaseClassesHandler() );
    }

    @Override
    public void handleGet( HttpServletRequest request, HttpServletResponse response, String extraPath, HashMap<String, String> accessFlags )
            throws IOException
    {
        // The metadata ties the servlet path to the HTML page found relative to this class's
        // package, so the client folder must sit beside the compiled class; getResource returns
        // null if it is not there.
        ModuleMetaData moduleMetaData = new ModuleMetaData(getPath(), getClass().getResource("client/datasources.html"));
        // The page is marked as installable as a progressive web app, and its title is localized
        // text from the plugin's message bundle.
        moduleMetaData.setPWAEnabled(true);
        moduleMetaData.setName(DatasourcesServerPlugin.MSG.getMsg("datasources.title"));
        moduleMetaData.addJsPath( "datasources.js" );
        AngularContentService.serveTemplate(request, response, null, moduleMetaData);
    }
}
