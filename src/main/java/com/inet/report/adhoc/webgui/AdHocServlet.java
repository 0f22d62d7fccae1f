/*
 * Serves the ad hoc Angular application at /adhoc. The constructor registers the service methods
 * the client can call, and a GET answers with the HTML start page. Seventeen handlers are always
 * registered. Nine freedesign handlers are added only when freedesign is not disabled, and three
 * AI handlers only when the ai plugin is loaded. The freedesign setting is read on each
 * construction. The AI flag is a static constant fixed once, when the class initializes.
 */
package com.inet.report.adhoc.webgui;

import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.webgui.handler.AiAssistantHandler;
import com.inet.report.adhoc.webgui.handler.AiChatHandler;
import com.inet.report.adhoc.webgui.handler.AiInputHandler;
import com.inet.report.adhoc.webgui.handler.AdHocInitHandler;
import com.inet.report.adhoc.webgui.handler.ColumnOptionsHandler;
import com.inet.report.adhoc.webgui.handler.CopyHandler;
import com.inet.report.adhoc.webgui.handler.ExportReportHandler;
import com.inet.report.adhoc.webgui.handler.FilterSuggestionsHandler;
import com.inet.report.adhoc.webgui.handler.GetInitialPropertiesForSourceHandler;
import com.inet.report.adhoc.webgui.handler.LoadReportDataMethod;
import com.inet.report.adhoc.webgui.handler.LoadThemeCssMethod;
import com.inet.report.adhoc.webgui.handler.OpenReportHandler;
import com.inet.report.adhoc.webgui.handler.CloseReportHandler;
import com.inet.report.adhoc.webgui.handler.ReportDownloadHandler;
import com.inet.report.adhoc.webgui.handler.PageHeaderLogoMethod;
import com.inet.report.adhoc.webgui.handler.PropertySourceTablesMethod;
import com.inet.report.adhoc.webgui.handler.RenderComponentHandler;
import com.inet.report.adhoc.webgui.handler.SaveFileInDriveMethod;
import com.inet.report.adhoc.webgui.handler.SourceOptionsHandler;
import com.inet.report.adhoc.webgui.handler.UploadFileHandler;
import com.inet.report.adhoc.webgui.handler.freedesign.FreedesignAttachMethod;
import com.inet.report.adhoc.webgui.handler.freedesign.FreedesignConvertMethod;
import com.inet.report.adhoc.webgui.handler.freedesign.FreedesignCreatePictureMethod;
import com.inet.report.adhoc.webgui.handler.freedesign.FreedesignDocumentPropertiesMethod;
import com.inet.report.adhoc.webgui.handler.freedesign.FreedesignExportHandler;
import com.inet.report.adhoc.webgui.handler.freedesign.FreedesignGetRptBytesHandler;
import com.inet.report.adhoc.webgui.handler.freedesign.FreedesignPropertiesHandler;
import com.inet.report.adhoc.webgui.handler.freedesign.FreedesignSaveInDriveService;
import com.inet.report.adhoc.webgui.handler.freedesign.FreedesignTextContentService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

/**
 * AdHoc Servlet<br/>
 * This servlet add all Angular service methods and provide the html start
 */
public class AdHocServlet extends AngularApplicationServlet
{

    /**
     * Evaluated once at class initialization, so the AI handlers reflect whether the ai plugin was
     * loaded at that moment. A plugin loaded later is not seen by this constant.
     */
    public static final boolean aiPluginLoaded = ServerPluginManager.getInstance().isPluginLoaded( "ai" );

    /**
     * Creates a new instance.
     */
    public AdHocServlet()
    {
        // Base path handed to the superclass; it matches the path AdHocModule reports.
        super( "/adhoc" );
        // The seventeen core handlers, registered regardless of configuration.
        addServiceMethod( new AdHocInitHandler() );
        addServiceMethod( new OpenReportHandler() );
        addServiceMethod( new CloseReportHandler() );
        addServiceMethod( new SourceOptionsHandler() );
        addServiceMethod( new PropertySourceTablesMethod() );
        addServiceMethod( new ColumnOptionsHandler() );
        addServiceMethod( new RenderComponentHandler() );
        addServiceMethod( new LoadReportDataMethod() );
        addServiceMethod( new SaveFileInDriveMethod() );
        addServiceMethod( new ReportDownloadHandler() );
        addServiceMethod( new ExportReportHandler() );
        addServiceMethod( new GetInitialPropertiesForSourceHandler() );
        addServiceMethod( new LoadThemeCssMethod() );
        addServiceMethod( new UploadFileHandler() );
        addServiceMethod( new PageHeaderLogoMethod() );
        addServiceMethod( new FilterSuggestionsHandler() );
        addServiceMethod( new CopyHandler() );

        // Checked on each construction. When freedesign is disabled, none of the nine freedesign
        // handlers are registered, so client calls to them have no server method here.
        if( !AdHocServerPlugin.isFreedesignerDisabled() )
        {
            addServiceMethod( new FreedesignConvertMethod() );
            addServiceMethod( new FreedesignCreatePictureMethod() );
            addServiceMethod( new FreedesignAttachMethod() );
            addServiceMethod( new FreedesignDocumentPropertiesMethod() );
            addServiceMethod( new FreedesignExportHandler() );
            addServiceMethod( new FreedesignPropertiesHandler() );
            addServiceMethod( new FreedesignSaveInDriveService() );
            addServiceMethod( new FreedesignGetRptBytesHandler() );
            addServiceMethod( new FreedesignTextContentService() );
        }

        // Reads the class-load snapshot rather than asking the plugin manager again.
        if( aiPluginLoaded )
        {
            addServiceMethod( new AiInputHandler() );
            addServiceMethod( new AiChatHandler() );
            addServiceMethod( new AiAssistantHandler() );
        }
    }

    @Override
    public void handleGet( HttpServletRequest req, HttpServletResponse resp, String path,
                           HashMap<String, String> dictionary ) throws IOException
    {
        // Start page comes from html/adhoc.html, resolved relative to this class's package;
        // getResource yields null if the file is missing.
        ModuleMetaData md = new ModuleMetaData( getPath(), getClass().getResource( "html/adhoc.html" ) );
        // Name and description use the locale bound to the current thread, so the labels follow
        // that locale.
        md.setName( AdHocServerPlugin.CLIENT_MSG.getMsg( ClientLocale.getThreadLocale(), "adhoc.module.id" ) );
        md.setDescription(
                AdHocServerPlugin.CLIENT_MSG.getMsg( ClientLocale.getThreadLocale(), "adhoc.module.description" ) );
        md.addJsPath( "adhoc.js" );
        // Enables installing the app as a progressive web app and asks for the install prompt to
        // be shown.
        md.setPWAEnabled( true );
        md.setShowPwaPrompt( true );
        // The path and dictionary arguments are unused, so every GET under this servlet receives
        // the same start page.
        AngularContentService.serveTemplate( req, resp, null, md );
    }
}
