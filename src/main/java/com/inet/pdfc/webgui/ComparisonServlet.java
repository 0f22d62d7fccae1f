/*
 * Serves the comparison web application under "/comparison" and registers its client request
 * handlers. The constructor adds every handler once. It shares one PollingConnectionManager with
 * the handlers for disconnecting, unpublishing and deleting, and adds the drive export handlers
 * only if the "drive" plugin is loaded at that moment. On GET, paths under "images/" or ending in
 * ".html" are served as static resources. Any other request is first checked against the trial
 * license client limit, then answered with the application template, with localized metadata and
 * script paths built for that request.
 */
package com.inet.pdfc.webgui;

import com.inet.http.servlet.ClientLocale;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.server.TrialLicenseClientLimitChecker;
import com.inet.pdfc.webgui.server.handler.ClearDocumentHandler;
import com.inet.pdfc.webgui.server.handler.DeleteMethod;
import com.inet.pdfc.webgui.server.handler.DeleteProfileMethod;
import com.inet.pdfc.webgui.server.handler.DisconnectMethod;
import com.inet.pdfc.webgui.server.handler.DuplicateProfileMethod;
import com.inet.pdfc.webgui.server.handler.ExecuteMethod;
import com.inet.pdfc.webgui.server.handler.ExportConfigHandler;
import com.inet.pdfc.webgui.server.handler.ExportMethod;
import com.inet.pdfc.webgui.server.handler.ExportToDrive;
import com.inet.pdfc.webgui.server.handler.IdleHandler;
import com.inet.pdfc.webgui.server.handler.ImportConfigHandler;
import com.inet.pdfc.webgui.server.handler.LoadTextSelectionHandler;
import com.inet.pdfc.webgui.server.handler.LoadVisibilitySettingsMethod;
import com.inet.pdfc.webgui.server.handler.PageImageMethod;
import com.inet.pdfc.webgui.server.handler.PreviewMethod;
import com.inet.pdfc.webgui.server.handler.ProfileDriveExportHandler;
import com.inet.pdfc.webgui.server.handler.PublishConfigMethod;
import com.inet.pdfc.webgui.server.handler.PublishDialogGroupsHandler;
import com.inet.pdfc.webgui.server.handler.PublishMethod;
import com.inet.pdfc.webgui.server.handler.PublishProfileDialogGroupsHandler;
import com.inet.pdfc.webgui.server.handler.ReportHandler;
import com.inet.pdfc.webgui.server.handler.ReportToDrive;
import com.inet.pdfc.webgui.server.handler.SaveVisibilitySettingsHandler;
import com.inet.pdfc.webgui.server.handler.SearchSuggestionsHandler;
import com.inet.pdfc.webgui.server.handler.SearchTextSuggestionsHandler;
import com.inet.pdfc.webgui.server.handler.SetPasswordHandler;
import com.inet.pdfc.webgui.server.handler.StopHandler;
import com.inet.pdfc.webgui.server.handler.UnpublishHandler;
import com.inet.pdfc.webgui.server.handler.UpdateContingentHandler;
import com.inet.pdfc.webgui.server.handler.UploadDocumentMethod;
import com.inet.pdfc.webgui.server.handler.UserImageHandler;
import com.inet.pdfc.webgui.server.handler.ViewOptionsMethod;
import com.inet.pdfc.webgui.server.websocket.PollingConnectionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.report.plugins.config.server.ConfigAngularApplicationServlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Servlet of the comparison web GUI which registers all service methods.
 */
public class ComparisonServlet extends ConfigAngularApplicationServlet {

  /**
   * The connection manager is the single instance handed to the disconnect, unpublish and delete
   * handlers, so they act on the same set of polling connections.
   */
  public ComparisonServlet( PollingConnectionManager connectionManager ) {
    super( "/comparison" );
    // Runs the inherited initialization before any service method is registered.
    init();

    addServiceMethod( new UserImageHandler() );
    addServiceMethod( new DisconnectMethod( connectionManager ) );
    addServiceMethod( new IdleHandler() );
    addServiceMethod( new PublishMethod() );
    addServiceMethod( new UnpublishHandler( connectionManager ) );
    addServiceMethod( new UploadDocumentMethod() );
    addServiceMethod( new ClearDocumentHandler() );
    addServiceMethod( new SetPasswordHandler() );
    addServiceMethod( new PreviewMethod() );
    addServiceMethod( new DeleteMethod( connectionManager ) );
    addServiceMethod( new ExecuteMethod() );
    addServiceMethod( new ExportMethod() );
    addServiceMethod( new ReportHandler() );
    addServiceMethod( new StopHandler() );
    addServiceMethod( new PageImageMethod() );
    addServiceMethod( new ViewOptionsMethod() );
    addServiceMethod( new UpdateContingentHandler() );
    addServiceMethod( new DeleteProfileMethod() );
    addServiceMethod( new PublishConfigMethod() );
    addServiceMethod( new DuplicateProfileMethod() );
    addServiceMethod( new ImportConfigHandler() );
    addServiceMethod( new ExportConfigHandler() );
    addServiceMethod( new ProfileDriveExportHandler() );
    addServiceMethod( new LoadVisibilitySettingsMethod() );
    addServiceMethod( new SaveVisibilitySettingsHandler() );
    addServiceMethod( new LoadTextSelectionHandler() );
    addServiceMethod( new SearchSuggestionsHandler() );
    addServiceMethod( new SearchTextSuggestionsHandler() );
    addServiceMethod( new PublishDialogGroupsHandler() );
    addServiceMethod( new PublishProfileDialogGroupsHandler() );
    // The plugin check runs only once, at construction, so the two drive handlers stay absent for
    // the servlet's lifetime if the "drive" plugin was not loaded then.
    if ( ServerPluginManager.getInstance().isPluginLoaded( "drive" ) ) {
      addServiceMethod( new ExportToDrive() );
      addServiceMethod( new ReportToDrive() );
    }
  }

  @Override
  public String getPathSpec() {
    return "/comparison";
  }

  @Override
  public void handleGet( HttpServletRequest request, HttpServletResponse response, String pathInfo, HashMap<String, String> replaceMap ) throws IOException {
    // A null pathInfo skips this branch and gets the template. Matching uses the trimmed value,
    // and the resource is resolved relative to this class under "client/". For example,
    // "images/logo.png" is served from client/images/logo.png.
    if( pathInfo != null && (pathInfo.trim().startsWith( "images/" ) || pathInfo.trim().endsWith( ".html" )) ) {
      AngularContentService.serveStaticContent( request, response, getClass().getResource( "client/" + pathInfo ), replaceMap, getPath(), false );
    } else {

      try {
        // The remote address counts against the trial license client limit. If the limit is
        // exceeded, an error response is sent and the method returns before any template is built.
        TrialLicenseClientLimitChecker.throwIfExceedsClientLimit(request.getRemoteAddr());
      } catch (PdfcException e) {
        AngularContentService.handleError( request, response, pathInfo, getPath(), null, e );
        return;
      }

      // The metadata is built fresh for each request, so the module name follows the requesting
      // thread's client locale, resolved from the pdfc i18n bundle.
      ModuleMetaData metaData = new ModuleMetaData( getPath(), getClass().getResource( "client/pdfc.html" ) );
      ResourceBundle resourceBundle = ResourceBundle.getBundle( "com.inet.pdfc.webgui.i18n.pdfc", ClientLocale.getThreadLocale() );
      metaData.setName( resourceBundle.getString( "pdfcModuleName" ) );
      metaData.setPWAEnabled( true );
      metaData.setShowPwaPrompt( true );
      metaData.addJsPath( "pdfc.app.js" );

      // Unlike the drive check in the constructor, this one runs on every request, so the
      // configuration scripts appear as soon as that plugin is loaded.
      if ( ServerPluginManager.getInstance().isPluginLoaded( "configuration" ) ) {
        metaData.addJsPath( "configApp.js" );
        metaData.addJsPath( "configAppExtras.js" );
      }
      AngularContentService.serveTemplate( request, response, null, metaData );
    }
  }

}
