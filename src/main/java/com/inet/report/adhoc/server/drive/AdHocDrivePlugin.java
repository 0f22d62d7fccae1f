/*
 * Registers the AdHoc drive extensions with the plugin manager, and only when the "remotegui"
 * plugin is loaded. It registers a combined client script with messages, two context menu
 * extensions, the file type handler and a CSS sprite sheet, plus a theme resource once the "theme"
 * plugin runs. registerExtension must run before init, because init attaches runtime data only
 * when combinedFile was created. That runtime data is a generated script: renderadhocextension.js
 * with its 'AVAILABLE_FORMATS' placeholder replaced by a quoted JSON object of export formats, the
 * configured default first.
 */
package com.inet.report.adhoc.server.drive;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.exportwebui.api.ExportReportHandlerBase;
import com.inet.report.exportwebui.data.ExportFormatDescription;
import com.inet.report.plugins.drive.ReplaceOutputStream;
import com.inet.theme.server.ThemeResource;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The class that started the extension
 *
 */
public class AdHocDrivePlugin
{
  public final static I18nMessages i18nMessages = new I18nMessages(
                                                                   "com.inet.report.adhoc.server.drive.client.i18n.LanguageResources",
                                                                   AdHocServerPlugin.class );

  /**
   * Read each time the runtime data is produced, so a changed default rendering format is used by
   * the next request without re-registration.
   */
  private final static ConfigValue<String> defaultRenderingFormat = new ConfigValue<>( ConfigKey.DEFAULT_RENDERING_FORMAT );

  /**
   * Stays null unless registerExtension ran while remotegui was loaded; init relies on this to
   * decide whether to attach the format data.
   */
  private FileCombiner.CombinedFile combinedFile;

  /**
   * Here every extension of this plugin can be registered. So the client will check if there are registered
   * extensions and load it.
   * 
   * @param pluginManager
   *          to register
   */
  public void registerExtension( ServerPluginManager pluginManager )
  {
    if( pluginManager.isPluginLoaded( "remotegui" ) )
    {

      // The script and its messages are served as one JavaScript resource, registered below as
      // drive.js for remotegui.
      combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );

      combinedFile.add( AdHocOpenMenuExtension.class, "client/js/openadhocextension.js" ); //$NON-NLS-1$
      combinedFile.addMessages( new I18nMessages( "com.inet.report.adhoc.server.drive.client.i18n.LanguageResources", //$NON-NLS-1$
                                                  AdHocDrivePlugin.class ) );
      pluginManager.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", "drive.js", combinedFile ) ); //$NON-NLS-1$ //$NON-NLS-2$

      pluginManager.register( ContextMenuExtension.class, new AdHocRenderMenuExtension() );

      pluginManager.register( DriveFileTypeHandler.class, new AdHocFileTypeHandler() );

      pluginManager.register( ContextMenuExtension.class, new AdHocOpenMenuExtension() );

      // icons for context ments, ...
      FileCombiner.CombinedFile cssAdHocFile = new FileCombiner.CombinedFile( "text/css" );
      // The sprite sheet is resolved relative to this class's loader with an absolute path.
      cssAdHocFile.add( getClass(), "/com/inet/report/adhoc/server/drive/client/css/cr-drive-plugin-sprites.css" );
      pluginManager.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", 108, "defaulttheme.css",
                                                           cssAdHocFile ) );

      // The less variant is registered only if the theme plugin is loaded, which lets the theme
      // system process the same sprites.
      pluginManager.runIfPluginLoaded( "theme", () -> new Executable()
      {
        @Override
        public void execute()
        {
          pluginManager.register( ThemeResource.class,
                                  new ThemeResource( "remotegui",
                                                     getClass().getResource(
                                                                             "/com/inet/report/adhoc/server/drive/client/css/cr-drive-plugin-sprites.less" ) ) );
        }
      } );
    }
  }

  /**
   * if the remotegui plugin is present on runtime current available formats are added
   * 
   * @param pluginManager
   *          to register
   */
  public void init( ServerPluginManager pluginManager )
  {
    if( combinedFile != null )
    {
      combinedFile.addRuntimeData( new FileCombiner.RuntimeData()
      {

        /**
         * return a list of all available formats on server. The default format will be the first
         */
        @Override
        public InputStream getDataStream()
        {
          // May be null or not match any format; in that case the formats keep the order given by
          // collectExportFormats.
          String prefered = defaultRenderingFormat.get();
          Map<String, String> destinations = new LinkedHashMap<>();
          List<ExportFormatDescription> descriptions = ExportReportHandlerBase.collectExportFormats();
          for( ExportFormatDescription description : descriptions )
          {
            // Formats with an empty key are skipped, so they never appear in the client menu.
            if( description.getKey().length() > 0 )
            {
              destinations.put( description.getKey(), description.getDisplayName() );
            }
          }
          // sorted map of available formats, the default format first
          Map<String, String> avalibaleFormatsMap = new LinkedHashMap<>();
          // Removing and re-adding moves the default to the front. For example, with pdf, html,
          // xlsx and default xlsx, the result is xlsx, pdf, html.
          if( destinations.containsKey( prefered ) )
          {
            avalibaleFormatsMap.put( prefered, destinations.remove( prefered ) );
          }
          avalibaleFormatsMap.putAll( destinations );

          // sending the sorted map to JS
          String formatsString = "'" + new Json().toJson( avalibaleFormatsMap ).replace( "'", "\\'" ) + "'";
          Map<String, String> map = new TreeMap<>();
          // The key includes the quotes, so the whole quoted token 'AVAILABLE_FORMATS' in the
          // script is replaced by the quoted JSON.
          map.put( "'AVAILABLE_FORMATS'", formatsString );

          try( InputStream inputDriveRendererStream = AdHocDrivePlugin.class.getResourceAsStream( "client/js/renderadhocextension.js" ) )
          {
            // A missing script resource yields null instead of an empty stream.
            if( inputDriveRendererStream == null )
            {
              return null;
            }
            FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
            ReplaceOutputStream replaceOutputStream = new ReplaceOutputStream( baos, map );
            IOFunctions.copyData( inputDriveRendererStream, replaceOutputStream );
            // Closed before the bytes are taken, so that any output the replacing stream may still
            // hold reaches baos.
            replaceOutputStream.close();
            return new FastByteArrayInputStream( baos.toByteArray() );
          }
          catch( IOException e )
          {
            // Read failures are logged and produce null rather than propagating to the file
            // combiner.
            LogManager.getApplicationLogger().error( e );
            return null;
          }
        }
      } );
    }
  }
}
