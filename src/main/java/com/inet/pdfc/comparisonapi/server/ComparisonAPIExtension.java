/*
 * Hooks the comparison commands into the web API framework. The constructor sets a generic
 * GUID-based command handler and registers six named command handlers. The overrides supply a
 * fixed extension name, help key, icon and permission. They also supply a display name and
 * description, both localized per request from the "comparison.api" plugin description.
 */
package com.inet.pdfc.comparisonapi.server;

import com.inet.http.servlet.ClientLocale;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.command.CompareCommand;
import com.inet.pdfc.comparisonapi.command.DeleteAllCommand;
import com.inet.pdfc.comparisonapi.command.InfoCommand;
import com.inet.pdfc.comparisonapi.command.ListCommand;
import com.inet.pdfc.comparisonapi.command.ProfilesCommand;
import com.inet.pdfc.comparisonapi.command.SettingsCommand;
import com.inet.pdfc.comparisonapi.command.guid.CommandRequestHandler;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.WebAPIExtension;

import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link WebAPIExtension} implementation for the ComparisonAPI.
 */
@Tag(name = "PDF Comparison", description = "Operations for comparing PDF documents and managing comparison results")
public class ComparisonAPIExtension extends WebAPIExtension
{
  /**
   * Creates a new extension instance and registers all command handlers.
   */
  public ComparisonAPIExtension()
  {
    setGenericRequestHandler(new CommandRequestHandler());
    registerRequestHandler(new DeleteAllCommand());
    registerRequestHandler(new CompareCommand());
    registerRequestHandler(new ListCommand());
    registerRequestHandler(new ProfilesCommand());
    registerRequestHandler(new InfoCommand());
    registerRequestHandler(new SettingsCommand());
  }

  @Override
  @Nonnull
  public String getExtensionName()
  {
    // A fixed identifier, unlike the display name below, which changes with the client's locale.
    return "comparison";
  }

  @Override
  public Permission getRequiredPermission( @Nullable HttpServletRequest request, @Nullable List<String> pathToken )
  {
    // The same permission is returned for every request and path token, so both arguments may be
    // null.
    return PDFCServerPlugin.PERMISSION_OWN_COMPARISONS;
  }

  @Override
  public String getHelpPageKey()
  {
    return "comparisonapi";
  }

  @Override
  public URL getIconURL()
  {
    // The path is resolved relative to the package of ComparisonAPIPlugin, and getResource returns
    // null if the image is absent there.
    return ComparisonAPIPlugin.class.getResource( "structure/rest_api_48.png" );
  }

  /**
   * @return the name for this PlugIn as described in the plugin description.
   */
  @Override
  public String extensionDisplayName()
  {
    // The locale comes from the current thread's client. The plugin description is dereferenced
    // without a null check, so it must be registered.
    return ServerPluginManager.getInstance().getPluginDescription( "comparison.api" ).getDisplayName( "id", ClientLocale.getThreadLocale() );
  }

  /**
   * @return the description for this PlugIn as described in the plugin description.
   */
  @Override
  public String extensionDescription() {
    // Looks up the same description as the display name, but the description text takes only a
    // locale and no id key.
    return ServerPluginManager.getInstance().getPluginDescription( "comparison.api" ).getDescription( ClientLocale.getThreadLocale() );
  }

}
