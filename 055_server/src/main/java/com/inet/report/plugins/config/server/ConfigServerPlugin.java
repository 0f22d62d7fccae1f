/*
 * Registers the configuration manager with the plugin server: a root configuration page, a help
 * provider, and, when the optional plugins are present, a browser client and theme stylesheets.
 * The server is expected to call registerExtension before init, because init starts the Angular
 * servlet that registerClientResources creates. The client is served as named combined resources
 * under "remotegui": one script with all renderer directives and translations, an extras script,
 * two HTML pages and a default CSS file. The help provider only shows certain pages depending on
 * the core plugin id and the current configuration mode.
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

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The configuration plugin.
 */
@PluginInfo( id = "configuration", //
             dependencies = "", //
             optionalDependencies = "remotegui;help;theme;setupwizard", //$NON-NLS-1$
             group = "administration", //
             version = "25.10.587", //
             flags = "designer;core", // $NON-NLS-1$
             packages = "com.inet.report.plugins.config", //
             icon = "com/inet/report/plugins/config/client/images/config_48.png" )
public class ConfigServerPlugin implements ServerPlugin
{

    /**
     * Server-side message bundle; ServerConfigPage reads its short and full page titles from it.
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.report.plugins.config.server.i18n.ConfigMessages", ConfigServerPlugin.class );

    /**
     * Client-side message bundle; registerClientResources adds it to configApp.js so the browser
     * code gets its translations.
     */
    public static final I18nMessages MSG_CLIENT = new I18nMessages( "com.inet.report.plugins.config.i18n.LanguageResources", ConfigServerPlugin.class );

    /**
     * Set only by registerClientResources, which runs only when "remotegui" is loaded; it stays
     * null otherwise.
     */
    private ConfigAngularApplicationServlet angularServlet;

    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        // Uses the same "remotegui" check that decided whether angularServlet was created, so the
        // servlet is only started when registerExtension has already built it.
        if (serverPluginManager.isPluginLoaded( "remotegui" ))
        {
            angularServlet.init();
        }
    }

    @Override
    public void restart()
    {
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void registerHelp( HelpProviderContainer helpProviderContainer )
    {
        // The provider is keyed "configuration" and requires the CONFIGURATION permission;
        // isVisible below narrows which of its pages are shown.
        helpProviderContainer.add( new ConfigHelpProvider( "configuration", 9900, new Permission[]
        {
                Permission.CONFIGURATION
        } )
        {

            // Core plugin ids for which the "manage-configurations" help page may be shown.
            private final List<String> allowedGroups = Arrays.asList( "reporting", "designer" );

            @Override
            public boolean isVisible( @Nonnull HelpPage page )
            {
                HelpProvider.ConfigMode configMode = HelpProvider.ConfigMode.getCurrent();
                final String pageKey = page.getKey();
                // For example, if the core plugin id is neither "reporting" nor "designer",
                // "manage-configurations" is hidden whatever the configuration mode.
                if ( "manage-configurations".equals( pageKey ) && !allowedGroups.contains( ServerPluginManager.getInstance().getCorePluginId() ) )
                {
                    return false;
                }

                // These three pages depend only on the configuration mode and skip the superclass
                // visibility check.
                if ( "manage-configurations".equals( pageKey ) || "option:plus".equals( pageKey ) || "option:advanced".equals( pageKey ) )
                {
                    // Compares enum positions, so Normal and every mode declared after it show the
                    // pages; modes declared before Normal hide them.
                    return configMode.ordinal() >= HelpProvider.ConfigMode.Normal.ordinal();
                }
                else
                {
                    // Every other help page keeps the default visibility of ConfigHelpProvider.
                    return super.isVisible( page );
                }
            }
        } );
        // Registered after the provider has been added to the container.
        HelpContentRegistrar.register();
    }

    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // The root server page is registered whatever optional plugins are loaded, so its group
        // tree exists even without the browser client.
        serverPluginManager.register( ConfigPage.class, new ServerConfigPage() );

        // All client files, the module and the servlet depend on the remote GUI plugin; without it
        // none of them are registered.
        if( serverPluginManager.isPluginLoaded( "remotegui" ) )
        {
            registerClientResources( serverPluginManager );
        }

        // Theme stylesheets are registered separately, so they are added only when the theme
        // plugin is loaded, independent of the remote GUI check.
        if ( serverPluginManager.isPluginLoaded( "theme" ) )
        {
            registerThemeResources( serverPluginManager );
        }
    }

    /**
     * Register the angular based client application for the configuration manager
     * 
     * @param spm the plugin manager
     */
    private void registerClientResources( ServerPluginManager spm )
    {
        // module class
        spm.register( IModule.class, new ConfigRemoteModule() );

        // angular servlet
        angularServlet = new ConfigAngularApplicationServlet( "/configmanager" );
        // The same servlet instance is registered under two extension types and kept in
        // angularServlet for init.
        spm.register( PluginServlet.class, angularServlet );
        spm.register( ConfigAngularApplicationServlet.class, angularServlet );

        // combined JS
        Class<?> basis = this.getClass();
        // All client scripts are bundled into one JavaScript resource in UTF-8, published below as
        // configApp.js.
        FileCombiner.CombinedFile jsCombined = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" ); //$NON-NLS-1$
        // The data factory and controller are added first, ahead of the renderer directives.
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/datafactory.js" ); //$NON-NLS-1$

        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/controller.js" );

        // renderer
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/renderer.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/boolean.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/booleanButton.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/colorInput.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/inlinerenderer.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/keyLabelText.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/labelLink.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/labelText.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/multiLineText.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/multiLineCode.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/multiLingualTextRenderer.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/passwordText.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/selectEditText.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/selectFilteredText.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/selectLanguageChooserRenderer.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/selectSimpleText.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/simpleSlider.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/simpleText.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/simpleDate.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/tableRenderer.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/treeRenderer.directive.js" );

        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/repoDbRenderer.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/repoFsRenderer.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/repositoryItemRenderer.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/repositoryRenderer.directive.js" );

        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/filesystemInputButton.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/filesystemInputDirectory.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/filesystemFileInputOrUpload.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/filesystemInputFile.directive.js" );

        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/fileUploadRenderer.directive.js" );

        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/iconDropRenderer.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/reloadSelectInputsTrigger.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/listItemRenderer.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/licenseKeyRenderer.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/licenseKeyItemRenderer.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/authenticationRenderer.directive.js" );
        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/authenticationItemRenderer.directive.js" );

        jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/logopreview.directive.js" );

        //user
        if ( spm.isPluginLoaded( "usersandgroupsmanager" ) )
        {
            // Added only when the users-and-groups manager plugin is loaded, so the contents of
            // configApp.js depend on which plugins are present when this runs.
            jsCombined.add( basis, "/com/inet/report/plugins/config/client/js/renderer/usersandgroupsselect.directive.js" );
        }

        //Translations
        jsCombined.addMessages( MSG_CLIENT );

        // Registered after the translations are added, so the description is built from the
        // complete bundle.
        spm.register( CombinedFileDescription.class, //
                      new CombinedFileDescription( "remotegui", "configApp.js", jsCombined ) );

        //Configuration extras
        FileCombiner.CombinedFile jsConfigExtras = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" ); //$NON-NLS-1$

        spm.register( CombinedFileDescription.class,
                      new CombinedFileDescription( "remotegui", "configAppExtras.js", jsConfigExtras ) );

        // combined html
        FileCombiner.CombinedFile htmlCombined = new FileCombiner.CombinedFile( "text/html" ); //$NON-NLS-1$
        // index.html is served as configPanel.html, the main panel of the client.
        htmlCombined.add( basis, "/com/inet/report/plugins/config/client/index.html" );

        spm.register( CombinedFileDescription.class, //
                      new CombinedFileDescription( "remotegui", "configPanel.html", htmlCombined ) );

        // edit configuration page
        FileCombiner.CombinedFile editConfigCombined = new FileCombiner.CombinedFile( "text/html" ); //$NON-NLS-1$
        // editconfig.html is served as configEdit.html, the page for editing a configuration.
        editConfigCombined.add( basis, "/com/inet/report/plugins/config/client/editconfig.html" );

        spm.register( CombinedFileDescription.class, //
                      new CombinedFileDescription( "remotegui", "configEdit.html", editConfigCombined ) );

        // theme CSS
        FileCombiner.CombinedFile cssCombined = new FileCombiner.CombinedFile( "text/css; charset=utf-8" ); //$NON-NLS-1$

        // Unlike the other descriptions, this one passes an extra numeric argument before the file
        // name.
        spm.register( CombinedFileDescription.class, //
                      new CombinedFileDescription( "remotegui", 100, "defaulttheme.css", cssCombined ) );

        cssCombined.add( basis, "/com/inet/report/plugins/config/client/css/defaulttheme.css"); //$NON-NLS-1$
    }

    /**
     * Registers two LESS stylesheets for the "remotegui" theme, each with the argument 100.
     */
    private void registerThemeResources( ServerPluginManager spm )
    {
        // ClassLoader.getResource takes a path without a leading slash and returns null if the
        // file is not on the classpath.
        spm.register( ThemeResource.class, //
                      new ThemeResource( 100, "remotegui", this.getClass().getClassLoader().getResource( "com/inet/report/plugins/config/client/css/config-sprites.less" ) ) );
        
        spm.register( ThemeResource.class, //
                new ThemeResource( 100, "remotegui", this.getClass().getClassLoader().getResource( "com/inet/report/plugins/config/client/css/crconfig.less" ) ) );
    }
}
