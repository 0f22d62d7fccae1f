package com.inet.report.adhoc.webgui;

import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.webgui.handler.AdHocInitHandler;
import com.inet.report.adhoc.webgui.handler.AiGetHistoryHandler;
import com.inet.report.adhoc.webgui.handler.AiInputHandler;
import com.inet.report.adhoc.webgui.handler.AiResetInputHandler;
import com.inet.report.adhoc.webgui.handler.ComponentListHandler;
import com.inet.report.adhoc.webgui.handler.CopyHandler;
import com.inet.report.adhoc.webgui.handler.DataSourceHandler;
import com.inet.report.adhoc.webgui.handler.FieldHandler;
import com.inet.report.adhoc.webgui.handler.LoadReportDataMethod;
import com.inet.report.adhoc.webgui.handler.LoadThemeCssMethod;
import com.inet.report.adhoc.webgui.handler.PageHeaderLogoMethod;
import com.inet.report.adhoc.webgui.handler.RenderComponentHandler;
import com.inet.report.adhoc.webgui.handler.ReportSaveHandler;
import com.inet.report.adhoc.webgui.handler.SaveFileInDriveMethod;
import com.inet.report.adhoc.webgui.handler.SaveUserSettingsMethod;
import com.inet.report.adhoc.webgui.handler.TablesSelectionMethod;
import com.inet.report.adhoc.webgui.handler.ThemeListHandler;
import com.inet.report.adhoc.webgui.handler.UpdateComponentSettingsMethod;
import com.inet.report.adhoc.webgui.handler.UploadFileHandler;
import com.inet.report.adhoc.webgui.handler.UserSettingsLoadHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

/**
 * The AdHoc web application servlet
 */
public class AdHocPluginServlet extends AngularApplicationServlet
{

    /**
     * Evaluated once when the class loads, so a plugin loaded later does not turn on the AI
     * handlers.
     */
    public static final boolean aiPluginLoaded = ServerPluginManager.getInstance().isPluginLoaded( "ai" );

    /**
     * Create a ServiceMethods to React to Requests
     */
    public AdHocPluginServlet()
    {
        // The same path as AdHocWebGuiPermissions.getPath, which ties the module entry to this
        // servlet.
        super( "/adhoc" );
        addServiceMethod( new AdHocInitHandler() ); // init ad-hoc model
        addServiceMethod( new SaveUserSettingsMethod() ); // save configurations
        addServiceMethod( new UpdateComponentSettingsMethod() ); // turn report-model in components
        addServiceMethod( new FieldHandler() ); // return field list
        addServiceMethod( new TablesSelectionMethod() ); // return tables for database
        addServiceMethod( new DataSourceHandler() ); // handle setting selected data
        addServiceMethod( new RenderComponentHandler() ); // handle result of AdHoc model
        addServiceMethod( new LoadReportDataMethod() ); // handle reports for preview
        addServiceMethod( new SaveFileInDriveMethod() ); // save report to drive
        addServiceMethod( new ThemeListHandler() ); // handle theme selection
        addServiceMethod( new UserSettingsLoadHandler() ); // handle loading of user settings
        addServiceMethod( new ComponentListHandler() ); // handle the list of components
        addServiceMethod( new LoadThemeCssMethod() ); // loads the report designs css into preview
        addServiceMethod( new UploadFileHandler() ); // handles the file upload
        addServiceMethod( new PageHeaderLogoMethod() ); // Load the PageHeaderLogo properly
        addServiceMethod( new ReportSaveHandler() ); // Handles report saves
        addServiceMethod( new CopyHandler() ); // Handles copying
        // Without the ai plugin these three handlers are never registered, so AI requests from the
        // client find no matching service method.
        if( aiPluginLoaded )
        {
            addServiceMethod( new AiInputHandler() ); // Handle AI inputs
            addServiceMethod( new AiResetInputHandler() ); //Reset AI history
            addServiceMethod( new AiGetHistoryHandler() ); // handle loading of previous messages
        }
    }

    @Override
    public void handleGet( HttpServletRequest req, HttpServletResponse response, String path, HashMap<String, String> contentVariables )
            throws IOException
    {
        // Built on every GET, so name and description follow the locale of the current request
        // thread.
        ModuleMetaData metaData = new ModuleMetaData( getPath(), this.getClass().getResource( "html/adhoc.html" ) );
        metaData.setName( AdHocServerPlugin.CLIENT_MSG.getMsg(ClientLocale.getThreadLocale(), "adhoc.module.id" ) );
        metaData.setDescription( AdHocServerPlugin.CLIENT_MSG.getMsg(ClientLocale.getThreadLocale(), "adhoc.module.description" ) );
        // Script loaded by the page built from html/adhoc.html.
        metaData.addJsPath( "adhoc.js" );
        //progressive web app
        metaData.setPWAEnabled( true );
        metaData.setShowPwaPrompt( true );
        AngularContentService.serveTemplate( req, response, null, metaData );
    }
}
