/*
 * Provides the ad hoc reporting module for the Echo2 remote GUI and also serves as its help
 * provider. getContent builds a ContentPane that reloads the current Report, DataView or
 * Datasource page on a refresh input while keeping the user's choices, and clears the
 * "ahRenderData" session attribute on dispose. It then puts that pane and a help grid into the
 * application's content template and connects an AdHocPane controller. showHelp resolves a help
 * path against a documentation folder found from the code location, trying locale folders before
 * falling back, and renders the HTML into the help grid. setLocale must run before getName,
 * getDescription or getContent, because those read the messages field, which starts null.
 */
package com.inet.remote.gui.modules.adhoc;

import com.inet.adhoc.base.AHHelpProvider;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.io.IRequestHandlerFactory;
import com.inet.editor.HtmlConverter;
import com.inet.lib.util.IOFunctions;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.ModuleManager;
import com.inet.remote.gui.StaticImageReference;
import com.inet.remote.gui.SessionHelper;
import com.inet.remote.gui.RemoteApplication;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.page.AdhocPage;
import com.inet.remote.gui.template.ContentTemplate;
import com.inet.report.BaseUtils;
import com.inet.report.permissions.Permission;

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

/**
 * Adhoc module.
 */
public class AdhocModule implements AHHelpProvider, IModule
{

    /**
     * Created by setLocale and null until then; getName, getDescription and the controller all
     * depend on it.
     */
    private MessageBundle messages;

    /**
     * Replaced on each getContent call; its processInput and dispose overrides carry the module's
     * refresh and cleanup logic.
     */
    private ContentPane contentPane;

    /**
     * Single-column grid that fills its area; showHelp clears it and puts the rendered help page
     * into it.
     */
    private Grid helpGrid;

    /**
     * Set by getContent only after contentPane exists, so processInput checks it for null before a
     * refresh.
     */
    private AdHocPane controller;

    @Override
    public TYPE getType()
    {
        return TYPE.ECHO;
    }

    @Override
    public ContentPane getContent( ModuleManager moduleManager )
    {
        // The cast requires the active application to be a RemoteApplication, otherwise a
        // ClassCastException is thrown.
        RemoteApplication app = (RemoteApplication)ApplicationInstance.getActive();
        IRequestHandlerFactory factory = IRequestHandlerFactory.getStaticInstance();

        contentPane = new ContentPane()
        {

            @Override
            public void processInput( String inputName, Object inputValue )
            {
                // Only the refresh input is handled here; every other input goes to the superclass
                // in the else branch.
                if( "module_refresh_requested".equals( inputName ) )
                {
                    if( ModuleManager.checkForRedirectToAccessDenied( AdhocModule.this ) )
                    {
                        // the resource is not accessible
                        return;
                    }
                    if( controller != null )
                    {
                        AdhocWorkspace viewer = controller.getViewer();
                        if( viewer != null && viewer.getCurrentPage() != null )
                        {
                            // getCurrentPage() is checked above, so it can be dereferenced here.
                            final PageType type = viewer.getCurrentPage().getPageType();
                            // Only these three page types are reloaded; any other page type leaves
                            // the switch without doing anything.
                            switch( type )
                            {
                                case Report:
                                case DataView:
                                case Datasource:
                                    final AdhocPage currentPage = viewer.getCurrentPage();
                                    // The choices are read before showPage because the current
                                    // page is fetched again afterwards and may then be a different
                                    // object.
                                    VO chosen = null;
                                    if( currentPage != null )
                                    {
                                        chosen = currentPage.getUserChoices();
                                    }
                                    viewer.showPage( type, true );
                                    final AdhocPage page = viewer.getCurrentPage();
                                    // Choices are restored only when the viewer ends up on a page
                                    // of the same type; otherwise they are dropped.
                                    if( chosen != null && page != null && page.getPageType() == type )
                                    {
                                        page.setUserChoices( chosen );
                                        // Report choices stay on the page, while DataView and
                                        // Datasource choices are also passed to the viewer.
                                        if( type != PageType.Report )
                                        {
                                            viewer.propagateUserChoices( chosen );
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                }
                else
                {
                    super.processInput( inputName, inputValue );
                }
            }

            /*
             * (non-Javadoc)
             *
             * @see nextapp.echo2.app.Component#dispose()
             */
            @Override
            public void dispose()
            {
                super.dispose();
                // Removes the render data from the active session so that it does not outlive this
                // pane.
                SessionHelper.getSession( ApplicationInstance.getActive() ).removeAttribute( "ahRenderData" );
            }

        };

        ContentTemplate contentTemplate = app.getTemplateState().getContentTemplate();
        helpGrid = new Grid( 1 );
        helpGrid.setWidth( new Extent( 100, Extent.PERCENT ) );
        helpGrid.setHeight( new Extent( 100, Extent.PERCENT ) );
        // The grid is filled with the report help page before it becomes the template's help
        // component.
        showHelp( getURL( HelpType.HELP_REPORT ) );
        contentTemplate.setHelpEnabled( true );
        contentTemplate.setMainContent( contentPane );
        contentTemplate.setHelpComponent( helpGrid );
        contentTemplate.setModuleInfo( getName(), getName(), this );
        // The controller receives this module and the messages bundle, and connect is called only
        // after it has been added to the pane.
        controller = new AdHocPane( factory, this, messages );
        contentPane.add( controller );
        controller.connect();
        return contentTemplate;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.remote.gui.IModule#getDescription()
     */
    @Override
    public String getDescription()
    {
        // Throws NullPointerException if setLocale has not run yet; getName at 182 behaves the
        // same way.
        return messages.getMsg( "Application.description" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIconUrl()
    {
        return "/com/inet/remote/gui/template/images/mod_adhoc.png";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getBigIconUrl()
    {
        return "angular/lib/inet/img/adhoc_128.png";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.remote.gui.IModule#getName()
     */
    @Override
    public String getName()
    {
        return messages.getMsg( "Application.name" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath()
    {
        return "/adhoc";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.remote.gui.IModule#getRequiredPermission()
     */
    @Override
    public Permission getRequiredPermission()
    {
        return Permission.MODULE_ADHOC;
    }

    /**
     * Internal if no request handler factory is present or its service is disabled.
     *
     * @see com.inet.remote.gui.IModule#isInternal()
     */
    @Override
    public boolean isInternal()
    {
        IRequestHandlerFactory factory = IRequestHandlerFactory.getStaticInstance();
        return factory == null || !factory.isServiceEnabled();
    }

    /**
     * Loads an image for the GUI. The images are located here:
     * <code>com.inet.adhoc.base.images</code>.
     *
     * @param name name of the imagefile e.g. "warning.gif"
     * @return {@link ResourceImageReference}
     */
    static public ResourceImageReference loadImage( String name )
    {
        // The name is appended as given, so "warning.gif" becomes
        // "/com/inet/adhoc/base/images/warning.gif".
        return new StaticImageReference( "/com/inet/adhoc/base/images/" + name );
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.adhoc.base.AHHelpProvider#getURL(com.inet.adhoc.base.AHHelpProvider.HelpType)
     */
    @Override
    public URL getURL( HelpType helpType )
    {
        try
        {
            // showHelp uses only the path of this URL and never contacts the host; for example, a
            // page of "report.html" yields the path "/report.html".
            return new URL( "http://localhost/" + helpType.getPage() );
        }
        catch( IOException e )
        {
            // MalformedURLException is an IOException, so a bad page is only logged, and the null
            // result makes showHelp return at once.
            BaseUtils.printStackTrace( e );
        }
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.adhoc.base.AHHelpProvider#showHelp(java.net.URL)
     */
    @Override
    public void showHelp( URL url )
    {
        // A null URL or a URL without a path shows nothing and leaves the grid unchanged.
        if( url == null || url.getPath() == null )
        {
            return;
        }
        URL location = AHHelpProvider.class.getProtectionDomain().getCodeSource().getLocation();
        URL clientDocURL = null;
        try
        {
            // Inside a jar, the base is derived from the jar file; "/app/WEB-INF/lib/x.jar"
            // resolved with "../../" gives "/app/", and any other location goes one level above
            // the folder that holds the jar.
            if( "jar".equals( location.getProtocol() ) )
            {
                // CHECKSTYLE:OFF
                URL inetreportJarURL = ( (JarURLConnection)location.openConnection() ).getJarFileURL();
                if( inetreportJarURL.toString().contains( "/WEB-INF/lib/" ) )
                {
                    clientDocURL = new URL( inetreportJarURL, "../../" );
                }
                else
                {
                    clientDocURL = new URL( inetreportJarURL, "../" );
                }
                // CHECKSTYLE:ON
            }
            else
            {
                // Outside a jar, documentation is looked up relative to the current working
                // directory.
                File basePath = new File( "" ).getAbsoluteFile();
                URL prodResDir = IOFunctions.getFileURL( basePath );
                clientDocURL = prodResDir;
            }
            URL languageResource = new URL( clientDocURL, "client/documentation/adhoc/" );
            Locale locale = ApplicationInstance.getActive().getLocale();
            String language = locale.getLanguage();
            InputStream inputStream = null;
            URL helpURL = null;
            String path = url.getPath();
            // Stripping the leading slash matters, because resolving "/x.html" against
            // languageResource would replace its whole path.
            if( path.startsWith( "/" ) )
            {
                path = path.substring( 1 );
            }
            try
            {
                // Lookup order for locale de_AT and path report.html is de_AT/, then de/, then
                // en/, then the folder root. With an empty country the first try is
                // "de_/report.html".
                helpURL = new URL( languageResource, language + "_" + locale.getCountry() + "/" + path );
                inputStream = helpURL.openStream();
            }
            catch( IOException ignore )
            {
            }
            // Each try catches its own IOException and leaves inputStream null, so the next
            // candidate is tried.
            if( inputStream == null )
            {
                try
                {
                    helpURL = new URL( languageResource, language + "/" + path );
                    inputStream = helpURL.openStream();
                }
                catch( IOException ignore )
                {
                }
            }
            try
            {
                // Runs only when the language code itself contains an underscore, which
                // Locale.getLanguage normally does not return.
                if( inputStream == null && language.indexOf( '_' ) != -1 )
                {
                    helpURL = new URL( languageResource, language.substring( 0, language.indexOf( '_' ) ) + "/" + path );
                    inputStream = helpURL.openStream();
                }
            }
            catch( IOException ignore )
            {
            }
            if( inputStream == null )
            {
                try
                {
                    // The English fallback updates helpURL, so the base for relative links is
                    // the English folder.
                    helpURL = new URL( languageResource, "en/" + path );
                    inputStream = helpURL.openStream();
                }
                catch( IOException ignore )
                {
                }
            }
            // helpURL is reassigned before each open, so when every try fails it points to this
            // root-level candidate.
            if( inputStream == null )
            {
                try
                {
                    helpURL = new URL( languageResource, path );
                    inputStream = helpURL.openStream();
                }
                catch( IOException ignore )
                {
                }
            }
            // When no file is found, the empty document is still converted and shown, which clears
            // the old help.
            String document = "";
            if( inputStream != null )
            {
                try
                {
                    document = IOFunctions.readAsciiString( inputStream );
                    inputStream.close();
                }
                catch( IOException ex )
                {
                    BaseUtils.printStackTrace( ex );
                }
            }
            // open external links in a new window
            document = document.replaceAll( "<a\\s+href=\"(http://.*?)>", "<a href=\"$1 target=\"_blank\">" );
            // docBase is the folder of the page that was found; ".../en/report.html" yields
            // ".../en/".
            URL docBase = null;
            if( helpURL != null )
            {
                String doc = helpURL.toString();
                doc = doc.substring( 0, doc.lastIndexOf( '/' ) + 1 );
                try
                {
                    docBase = new URL( doc );
                }
                catch( MalformedURLException e )
                {
                    // just assume we cant use a doc base
                    document = document.replace( "<head>", "<head><base href=\"" + doc + "\" />" );
                }
            }
            document = HtmlConverter.html2inlinedHtml( document, true, docBase );
            DirectHtml directHtml = new DirectHtml( document );
            // Removing the old content first keeps exactly one DirectHtml in the grid.
            helpGrid.removeAll();
            helpGrid.add( directHtml );
            nextapp.echo2.app.Component parent = helpGrid.getParent();
            // Resets the enclosing pane's vertical scroll to 0 so the new page starts at its top.
            if( parent instanceof ContentPane )
            {
                ( (ContentPane)parent ).setVerticalScroll( new Extent( 0 ) );
            }
        }
        catch( Throwable t )
        {
            // Any failure is only logged; if it occurs before removeAll, the grid keeps its
            // previous help page.
            BaseUtils.printStackTrace( t );
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.adhoc.base.AHHelpProvider#hideHelp()
     */
    @Override
    public void hideHelp()
    {
        // not usable here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContent( URL url )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLocale( Locale locale )
    {
        // A null locale falls back to the JVM default, and each call replaces the whole bundle.
        messages = new MessageBundle( locale == null ? Locale.getDefault() : locale, "com.inet.adhoc.base.i18n.LanguageResources" );
    }

}
