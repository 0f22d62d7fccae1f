/*
 * Plugin entry point for the configuration module. registerExtension registers the server
 * ConfigPage unconditionally, and adds the remaining pieces depending on which optional plugins
 * are loaded. Those pieces are the GUI module, the servlet, the combined script, HTML and CSS
 * files for remotegui, and two theme stylesheets. init then fills the servlet with its handlers,
 * which needs the servlet created during registerAngularResources. registerHelp adds a help
 * provider with extra visibility rules and registers ConfigHelpContentProcessor to reorder help
 * pages. MSG serves server-side texts, while MSG_CLIENT is bundled into the client script.
 */
package com.inet.report.plugins.config.server;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.model.ConfigPage;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.PluginServlet;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProvider;
import com.inet.remote.gui.IModule;
import com.inet.theme.server.ThemeResource;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * ServerPlugin implementation for the configuration module.
 */
@PluginInfo(id = "configuration",
        dependencies = "",
        optionalDependencies = "remotegui;help;theme;setupwizard",
        group = "administration",
        version = "26.10.216",
        flags = "designer;core",
        packages = "com.inet.report.plugins.config",
        icon = "com/inet/report/plugins/config/client/images/config_48.png")
public class ConfigServerPlugin implements ServerPlugin
{

    /**
     * Messages of this bundle for server code.
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.report.plugins.config.server.i18n.ConfigMessages",
                                                             ConfigServerPlugin.class );
    /**
     * Messages of this bundle for client code.
     */
    public static final I18nMessages MSG_CLIENT = new I18nMessages( "com.inet.report.plugins.config.i18n.LanguageResources",
                                                                    ConfigServerPlugin.class );

    /**
     * Assigned only in registerAngularResources, which runs when remotegui is loaded; it stays
     * null otherwise.
     */
    private ConfigAngularApplicationServlet angularServlet;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager manager )
    {
        // Init only if server servlet is available.
        if( ServerPluginManager.IS_SERVLET_API && manager.isPluginLoaded( "remotegui" ) )
        {
            // This call sits behind the same remotegui check that decides whether
            // registerExtension created the servlet, plus a check that the servlet API is present.
            angularServlet.init();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer helpProvider )
    {
        // Help provider for the configuration key, restricted to the CONFIGURATION permission,
        // with page visibility overridden below.
        helpProvider.add( new ConfigHelpProvider( "configuration", 9900, new Permission[]{Permission.CONFIGURATION} )
        {
            // Core plugin IDs under which the manage-configurations page may be shown.
            private final List<String> corePluginIds = Arrays.asList( "reporting", "designer" );

            @Override
            public boolean isVisible( @Nonnull HelpPage helpPage )
            {
                HelpProvider.ConfigMode configMode = HelpProvider.ConfigMode.getCurrent();
                String key = helpPage.getKey();
                // manage-configurations is hidden outright when the core plugin is neither
                // reporting nor designer, before the mode check below is reached.
                if( "manage-configurations".equals( key ) )
                {
                    if( !corePluginIds.contains( ServerPluginManager.getInstance().getCorePluginId() ) )
                    {
                        return false;
                    }
                }
                if( "manage-configurations".equals( key ) || "option:plus".equals( key ) || "option:advanced".equals( key ) )
                {
                    // These three pages depend only on the config mode. They appear when the
                    // current mode's enum position is at or after Normal, and the superclass rule
                    // is skipped for them.
                    return configMode.ordinal() >= HelpProvider.ConfigMode.Normal.ordinal();
                }
                return super.isVisible( helpPage );
            }
        } );
        // The content processor is registered together with this provider, so configuration help
        // pages get their sections reordered.
        ConfigHelpContentProcessor.register();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public void registerExtension( ServerPluginManager manager )
    {
        // Registered regardless of optional plugins; ConfigModule.isAccessAllowed consults these
        // ConfigPage extensions.
        manager.register( ConfigPage.class, new ServerConfigPage() );

        if( manager.isPluginLoaded( "remotegui" ) )
        {
            // The GUI resources are set up only with remotegui loaded, which also decides whether
            // init finds a servlet to fill.
            registerAngularResources( manager );
        }
        if( manager.isPluginLoaded( "theme" ) )
        {
            registerThemeResources( manager );
        }
    }

    private void registerAngularResources( ServerPluginManager manager )
    {
        manager.register( IModule.class, new ConfigModule() );

        // The path must equal ConfigModule.getPath so that the module's link reaches this servlet.
        angularServlet = new ConfigAngularApplicationServlet( "/configmanager" );
        // Registered both as a plugin servlet and under its own class, which makes the same
        // instance retrievable by its own type.
        manager.register( PluginServlet.class, angularServlet );
        manager.register( ConfigAngularApplicationServlet.class, angularServlet );

        Class<?> pluginClass = getClass();
        // Collects the client scripts into the combined file served as configApp.js. The data
        // factory and controller are added before the renderer directives.
        FileCombiner.CombinedFile configAppJs = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/datafactory.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/controller.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/renderer.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/boolean.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/booleanButton.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/colorInput.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/inlinerenderer.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/keyLabelText.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/labelLink.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/labelText.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/multiLineText.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/multiLineCode.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/multiLingualTextRenderer.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/passwordText.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/selectEditText.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/selectFilteredText.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/selectLanguageChooserRenderer.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/selectSimpleText.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/simpleSlider.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/simpleText.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/simpleDate.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/tableRenderer.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/treeRenderer.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/repoDbRenderer.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/repoFsRenderer.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/repositoryItemRenderer.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/repositoryRenderer.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/filesystemInputButton.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/filesystemInputDirectory.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/filesystemFileInputOrUpload.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/filesystemInputFile.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/fileUploadRenderer.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/iconDropRenderer.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/reloadSelectInputsTrigger.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/reloadCategoryTrigger.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/listItemRenderer.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/licenseKeyRenderer.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/licenseKeyItemRenderer.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/authenticationRenderer.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/authenticationItemRenderer.directive.js" );
        configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/logopreview.directive.js" );
        // The user and group selector directive is included only when the usersandgroupsmanager
        // plugin is loaded.
        if( manager.isPluginLoaded( "usersandgroupsmanager" ) )
        {
            configAppJs.add( pluginClass, "/com/inet/report/plugins/config/client/js/renderer/usersandgroupsselect.directive.js" );
        }

        // The client message bundle is added to the same combined script.
        configAppJs.addMessages( MSG_CLIENT );
        // configApp.js is the name that ConfigAngularApplicationServlet lists in its module
        // metadata.
        manager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "configApp.js", configAppJs ) );

        // configAppExtras.js, the other script the metadata lists, is registered with no sources
        // added to it here.
        FileCombiner.CombinedFile configAppExtrasJs = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        manager.register( CombinedFileDescription.class,
                          new CombinedFileDescription( "remotegui", "configAppExtras.js", configAppExtrasJs ) );

        // index.html is also exposed to remotegui as configPanel.html, and editconfig.html as
        // configEdit.html.
        FileCombiner.CombinedFile configAppHtml = new FileCombiner.CombinedFile( "text/html", new URL[0] );
        configAppHtml.add( pluginClass, "/com/inet/report/plugins/config/client/index.html" );
        manager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "configPanel.html", configAppHtml ) );

        FileCombiner.CombinedFile configEdit = new FileCombiner.CombinedFile( "text/html", new URL[0] );
        configEdit.add( pluginClass, "/com/inet/report/plugins/config/client/editconfig.html" );
        manager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "configEdit.html", configEdit ) );

        // The stylesheet description is registered with 100 as its extra argument before its
        // source file is added to the same combined file object.
        FileCombiner.CombinedFile css = new FileCombiner.CombinedFile( "text/css; charset=utf-8", new URL[0] );
        manager.register( CombinedFileDescription.class,
                          new CombinedFileDescription( "remotegui", 100, "defaulttheme.css", css ) );
        css.add( pluginClass, "/com/inet/report/plugins/config/client/css/defaulttheme.css" );

    }

    /**
     * Adds two LESS stylesheets for remotegui themes. They are looked up through the class loader,
     * so their paths carry no leading slash, unlike the Class.getResource paths above.
     */
    private void registerThemeResources( ServerPluginManager manager )
    {
        manager.register( ThemeResource.class,
                          new ThemeResource( 100, "remotegui", getClass().getClassLoader()
                                                                                     .getResource( "com/inet/report/plugins/config/client/css/config-sprites.less" ) ) );
        manager.register( ThemeResource.class, new ThemeResource( 100, "remotegui",
                                                                  getClass().getClassLoader()
                                                                            .getResource( "com/inet/report/plugins/config/client/css/crconfig.less" ) ) );
    }

}
