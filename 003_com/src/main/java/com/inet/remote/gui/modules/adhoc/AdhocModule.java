/*
 * Builds the ad hoc reporting module: createContent assembles a template layout with a help area
 * as header and a content pane holding an AdhocConnector, and the same object serves as help
 * provider, rendering localized HTML documentation into that help area. getURL only packs a help
 * page name into a URL whose path showHelp later resolves against the documentation folder. The
 * help grid is a field shared by createContent and showHelp, so it must exist before the first
 * showHelp call. The content pane intercepts a refresh request and reloads the current page while
 * keeping the user's choices.
 */
package com.inet.remote.gui.modules.adhoc;

import com.inet.adhoc.base.AHHelpProvider;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.io.IRequestHandlerFactory;
import com.inet.editor.HtmlConverter;
import com.inet.lib.util.IOFunctions;
import com.inet.remote.gui.StaticImageReference;
import com.inet.remote.gui.GuiModule;
import com.inet.remote.gui.ModuleAccess;
import com.inet.remote.gui.RemoteApplication;
import com.inet.remote.gui.SessionUtil;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.page.AdhocPage;
import com.inet.remote.gui.template.TemplateLayout;
import com.inet.report.BaseUtils;
import com.inet.report.permissions.PermissionDefinition;

import echopointng.DirectHtml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.ResourceImageReference;

public class AdhocModule implements AHHelpProvider, GuiModule
{

    /**
     * Resource bundle for the ad hoc texts, fixed to the locale seen when the module is
     * constructed.
     */
    private MessageBundle messages;

    private ContentPane contentPane;

    private Grid helpGrid;

    /**
     * Set at the end of createContent; until then a refresh request finds it null and does
     * nothing.
     */
    private AdhocConnector connector;

    /**
     * Create a new instance of the AdhocModule.
     */
    public AdhocModule()
    {
        // Without an active application (construction outside a request) the JVM default locale is
        // used instead.
        ApplicationInstance app = ApplicationInstance.getActive();
        messages = new MessageBundle( app == null ? Locale.getDefault() : app.getLocale(),
                                      "com.inet.adhoc.base.i18n.LanguageResources" );
    }

    @Override
    public ContentPane createContent( ModuleAccess access )
    {
        final RemoteApplication app = (RemoteApplication)ApplicationInstance.getActive();
        IRequestHandlerFactory factory = IRequestHandlerFactory.getStaticInstance();
        contentPane = new ContentPane()
        {
            @Override
            public void processInput( String inputName, Object inputValue )
            {
                // A refresh request is consumed here and never reaches the superclass; any other
                // input is passed on at the end.
                if( "module_refresh_requested".equals( inputName ) )
                {
                    if( ModuleAccess.isBlocked( AdhocModule.this ) )
                    {
                        return;
                    }
                    if( connector != null )
                    {
                        AdHocPanel app = connector.getPanel();
                        if( app != null && app.getCurrentPage() != null )
                        {
                            PageType pageType = app.getCurrentPage().getPageType();
                            // Only DataView, Report and Datasource pages are reloaded; other page
                            // types ignore the refresh.
                            switch( pageType )
                            {
                                case DataView:
                                case Report:
                                case Datasource:
                                    AdhocPage previousPage = app.getCurrentPage();
                                    VO previousChoices = null;
                                    if( previousPage != null )
                                    {
                                        previousChoices = previousPage.getUserChoices();
                                    }

                                    // The choices read above are taken before this call so they
                                    // survive the rebuild of the page.
                                    app.refreshPage( pageType, true );

                                    AdhocPage newPage = app.getCurrentPage();
                                    // Choices are restored only when the refreshed page is still
                                    // of the same type, so a refresh that switches pages does not
                                    // receive foreign choices.
                                    if( previousChoices != null && newPage != null && newPage.getPageType() == pageType )
                                    {
                                        newPage.setUserChoices( previousChoices );
                                        // For Report pages the choices are restored without
                                        // propagating them to the other pages.
                                        if( pageType != PageType.Report )
                                        {
                                            app.propagateChange( previousChoices );
                                        }
                                    }
                                    break;
                            }
                        }
                    }

                    return;
                }
                super.processInput( inputName, inputValue );
            }

            @Override
            public void dispose()
            {
                super.dispose();

                // Removes the render data kept in the HTTP session so it does not outlive this
                // module's content.
                SessionUtil.getSession( ApplicationInstance.getActive() ).removeAttribute( "ahRenderData" );
            }
        };
        TemplateLayout root = app.getMainWindow().createTemplateLayout();
        // The grid must be created before showHelp below, which fills it; a single column holds
        // one DirectHtml block.
        helpGrid = new Grid( 1 );
        helpGrid.setWidth( new Extent( 100, Extent.PERCENT ) );
        helpGrid.setHeight( new Extent( 100, Extent.PERCENT ) );
        // Shows the report help page as the initial header content.
        showHelp( getURL( AHHelpProvider.HelpType.HELP_REPORT ) );
        root.setNavigationVisible( true );
        root.setContent( contentPane );
        root.setHeader( helpGrid );
        root.addModule( getName(), getName(), this );
        connector = new AdhocConnector( factory, this, messages );
        contentPane.add( connector );
        // The connector is added to the content pane before it connects.
        connector.connect();
        return root;
    }

    @Override
    public String getDescription()
    {
        return messages.getMsg( "Application.description" );
    }

    @Override
    public String getIconPath()
    {
        return "/com/inet/remote/gui/template/images/mod_adhoc.gif";
    }

    @Override
    public String getName()
    {
        return messages.getMsg( "Application.name" );
    }

    @Override
    public String getPath()
    {
        return "/adhoc";
    }

    @Override
    public PermissionDefinition getPermission()
    {
        return PermissionDefinition.MODULE_ADHOC;
    }

    @Override
    public boolean isInternal()
    {
        IRequestHandlerFactory factory = IRequestHandlerFactory.getStaticInstance();
        // The module counts as internal when no request handler factory exists or its service is
        // disabled.
        return factory == null || !factory.isServiceEnabled();
    }

    /**
     * Get a reference to an image.
     * 
     * @param name the name of the resource to load
     * @return the image reference. This will never return null.
     */
    public static ResourceImageReference getImageReference( String name )
    {
        return new StaticImageReference( "/com/inet/adhoc/base/images/" + name );
    }

    @Override
    public URL getURL( HelpType type )
    {
        try
        {
            // The host is a placeholder; showHelp only reads the path of this URL, e.g. the page
            // name of the given help type.
            return new URL( "http://localhost/" + type.getPage() );
        }
        catch( IOException e )
        {
            BaseUtils.printStackTrace( e );
        }
        return null;
    }

    @Override
    public void showHelp( URL help )
    {
        // A null URL or path leaves the current help content unchanged.
        if( help == null || help.getPath() == null )
        {
            return;
        }
        URL manualLocation = null;
        // Locates the class file of AHHelpProvider to find where the application is installed.
        String file = '/' + AHHelpProvider.class.getName().replace( '.', '/' ) + ".class";
        manualLocation = AHHelpProvider.class.getResource( file );
        try
        {
            // Inside a jar the jar file's URL is used, e.g. a jar under /app/lib/ resolves "../"
            // to /app/; under WEB-INF/lib "../../" reaches the web application root. Outside a jar
            // the working directory is used.
            if( "jar".equals( manualLocation.getProtocol() ) )
            {
                // If the url points into a jar, start from the directory of the jar file
                JarURLConnection conn = (JarURLConnection)manualLocation.openConnection();
                manualLocation = conn.getJarFileURL();

                // if we're on a server deploy, we have to go up one dir more
                if( manualLocation.toString().contains( "/WEB-INF/lib/" ) )
                {
                    manualLocation = new URL( manualLocation, "../../" );
                }
                else
                {
                    manualLocation = new URL( manualLocation, "../" );
                }
            }
            else
            {
                manualLocation = IOFunctions.getFileURL( new File( "" ).getAbsoluteFile() );
            }
            manualLocation = new URL( manualLocation, "client/documentation/adhoc/" );
        }
        catch( IOException e )
        {
            BaseUtils.printStackTrace( e );
        }

        if( manualLocation == null )
        {
            return;
        }
        Locale adhocLocale = ApplicationInstance.getActive().getLocale();
        String languageCode = adhocLocale.getLanguage();
        String countryCode = adhocLocale.getCountry();
        InputStream in = null;
        URL inURL = null;
        // A leading slash is stripped so the path resolves relative to the documentation folder
        // instead of the server root.
        String localePath = help.getPath();
        if( localePath.startsWith( "/" ) )
        {
            localePath = localePath.substring( 1 );
        }

        // look if we have a documentation for the full locale eg: en_US -> documentation/adhoc/en_US/Home.html
        try
        {
            // Lookup order for locale de_DE and path Home.html: de_DE/Home.html, de/Home.html,
            // en/Home.html, then Home.html, each under client/documentation/adhoc/; the first
            // stream that opens wins.
            inURL = new URL( manualLocation, languageCode + '_' + countryCode + '/' + localePath );
            in = inURL.openStream();
        }
        catch( IOException e )
        {
            // try the next location
        }

        // look if we have a documentation for the language eg: en -> documentation/adhoc/en/Home.html
        if( in == null )
        {
            try
            {
                inURL = new URL( manualLocation, languageCode + '/' + localePath );
                in = inURL.openStream();
            }
            catch( IOException e )
            {
                // try the next location
            }
        }

        // look if we have a documentation for the language part before an underscore
        try
        {
            // Extra attempt used only if the language code itself contains an underscore.
            if( in == null && languageCode.indexOf( '_' ) != -1 )
            {
                String language = languageCode.substring( 0, languageCode.indexOf( '_' ) );
                inURL = new URL( manualLocation, language + '/' + localePath );
                in = inURL.openStream();
            }
        }
        catch( IOException e )
        {
            // try the next location
        }

        // fall back to the english documentation
        if( in == null )
        {
            try
            {
                inURL = new URL( manualLocation, "en/" + localePath );
                in = inURL.openStream();
            }
            catch( IOException e )
            {
                // try the next location
            }
        }

        // fall back to the documentation without a language folder
        if( in == null )
        {
            try
            {
                inURL = new URL( manualLocation, localePath );
                in = inURL.openStream();
            }
            catch( IOException e )
            {
                // no documentation found
            }
        }

        // If no location opens, html stays empty and inURL keeps the last URL tried.
        String html = "";
        if( in != null )
        {
            try
            {
                html = IOFunctions.readAsciiString( in );
                in.close();
            }
            catch( IOException e )
            {
                BaseUtils.printStackTrace( e );
            }
        }
        html = html.replaceAll( "<a\\s+href=\"(http://.*?)>", "<a href=\"$1 target=\"_blank\">" );

        // Resolve relative paths against the folder of the documentation file,
        // add a base tag if that folder is no valid URL
        URL baseURL = null;
        if( inURL != null )
        {
            String urlStr = inURL.toString();
            // Cuts the URL after its last slash, e.g. .../adhoc/en/Home.html gives .../adhoc/en/,
            // the base for relative links and images.
            urlStr = urlStr.substring( 0, urlStr.lastIndexOf( '/' ) + 1 );
            try
            {
                baseURL = new URL( urlStr );
            }
            catch( MalformedURLException e )
            {
                // If that folder is no valid URL, a base tag in the HTML head carries it instead
                // and baseURL stays null.
                html = html.replace( "<head>", "<head><base href=\"" + urlStr + "\" />" );
            }
        }

        html = HtmlConverter.html2inlinedHtml( html, true, baseURL );

        DirectHtml directHtml = new DirectHtml( html );

        helpGrid.removeAll();
        helpGrid.add( directHtml );

        Component contentPanel = helpGrid.getParent();
        // Scrolls the enclosing content pane back to the top when new help is shown.
        if( contentPanel instanceof ContentPane )
        {
            ( (ContentPane)contentPanel ).setVerticalScroll( new Extent( 0 ) );
        }
    }

    @Override
    public void hideHelp()
    {
    }

    @Override
    public void setContent( URL contentURL )
    {
    }

}
