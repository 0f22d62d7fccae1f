package com.inet.report.util;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.renderer.html.ViewerAssets;
import com.inet.report.renderer.html.viewer.HTMLViewer;
import com.inet.report.renderer.html.viewer.HTMLViewerScriptResource;
import com.inet.report.util.theme.CustomTheme;
import com.inet.report.util.theme.DefaultTheme;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This loads and cached viewer based resources from files.
 *
 */
public class ViewerResources {

    /**
     * Built once on first render and reused, so later changes to the script or HTML resources are
     * not picked up.
     */
    private static String viewerHtml;

    /**
     * The newest modification time seen among the loaded resources, used for HTTP caching.
     */
    private static long lastModified;

    private static final I18nMessages messages =
        new I18nMessages( "com.inet.report.renderer.html.i18n.LanguageResources", ViewerResources.class );

    // The viewer scripts, in the order in which they are combined.
    private static final URL[] scriptUrls = new URL[]{
            HTMLViewer.class.getResource( "stacktrace.js" ),
            HTMLViewer.class.getResource( "helper/events.js" ),
            HTMLViewer.class.getResource( "helper/prototype.array.js" ),
            HTMLViewer.class.getResource( "helper/prototype.element.js" ),
            HTMLViewer.class.getResource( "helper/prototype.string.js" ),
            HTMLViewer.class.getResource( "helper/functions.js" ),
            HTMLViewer.class.getResource( "helper/generator.js" ),
            HTMLViewer.class.getResource( "helper/jstorage.js" ),
            HTMLViewer.class.getResource( "modules/keylistener.js" ),
            HTMLViewer.class.getResource( "modules/print.js" ),
            HTMLViewer.class.getResource( "modules/search.js" ),
            HTMLViewer.class.getResource( "modules/export.js" ),
            HTMLViewer.class.getResource( "modules/grouptree.js" ),
            HTMLViewer.class.getResource( "modules/tapbar.js" ),
            HTMLViewer.class.getResource( "modules/menubar.js" ),
            HTMLViewer.class.getResource( "modules/popup.js" ),
            HTMLViewer.class.getResource( "modules/prompts.js" ),
            HTMLViewer.class.getResource( "modules/pagecount.js" ),
            HTMLViewer.class.getResource( "modules/serverping.js" ),
            HTMLViewer.class.getResource( "script.js" ) };

    /**
     * Both combiners are created lazily under the class lock.
     */
    private static FileCombiner stylesCombiner = null;

    private static FileCombiner scriptCombiner = null;

    /**
     * Get the style file combiner with the name "htmlviewer.styles.css". It is created on first use.
     *
     * @return the {@link FileCombiner} with all registered css files.
     */
    public static synchronized FileCombiner getStylesCombiner()
    {
        if( stylesCombiner == null )
        {
            stylesCombiner = new FileCombiner( "htmlviewer.styles.css" );
        }
        return stylesCombiner;
    }

    /**
     * Get the script file combiner with the name "htmlviewer.js". It is created on first use from the
     * {@link HTMLViewerScriptResource} registered to the {@link ServerPluginManager}.
     *
     * @return the {@link FileCombiner} with the registered script files.
     */
    public static synchronized FileCombiner getScriptCombiner()
    {
        if( scriptCombiner == null )
        {
            scriptCombiner = new FileCombiner( "htmlviewer.js", ServerPluginManager.getInstance().get(
                HTMLViewerScriptResource.class ) );
        }
        return scriptCombiner;
    }

    /**
     * Write a Entry to an output stream: the UTF-8 bytes of the key and the data, each preceded by its length as four
     * little-endian bytes.
     *
     * @param out the Stream to write to
     * @param key The key of the following data
     * @param data The Data that needs to be processed.
     * @throws IOException if writing failed
     */
    public static void writeEntry( OutputStream out, String key, byte[] data ) throws IOException
    {
        // Layout for key "a" and data of 3 bytes: 01 00 00 00, 61, 03 00 00 00, then the 3 data
        // bytes.
        byte[] keyBytes = BaseUtils.getBytesUTF8( key );
        out.write( intToBytes( keyBytes.length ) );
        out.write( keyBytes );
        out.write( intToBytes( data.length ) );
        out.write( data );
    }

    /**
     * Returns the Viewer html page. This page includes all its resources and doesn't need to reference external
     * scripts/css files.
     *
     * @return the Page data.
     * @throws IOException if the page could not be loaded or data could not be converted
     */
    public static byte[] getViewerPage() throws IOException
    {
        return renderViewerPage( null, null );
    }

    public static void registerResources( ServerPluginManager plugin )
    {
        // Script order follows scriptUrls, so helpers load before the modules and script.js.
        HTMLViewerScriptResource resource = HTMLViewerScriptResource.fileDescription( 0, scriptUrls );
        resource.getCombinedFile().addMessages( messages );
        plugin.register( HTMLViewerScriptResource.class, resource );

        plugin.register( CombinedFileDescription.class, new CombinedFileDescription(
            "htmlviewer.styles.css", 100, "htmlviewerdefaulttheme.css", new CombinedFile( "text/css",
                new URL[] { ViewerAssets.class.getResource( "viewer/css/corporatedesign.css" ) } ) ) );
    }

    public static byte[] renderViewerPage( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        // This lazy build is not synchronized, so two first requests may both build the page. The
        // results are equal and the last one wins.
        if( viewerHtml == null )
        {
            String script = loadResourceText( "htmlviewer.js" );
            String viewer = loadResourceText( "viewer/viewer.html" );
            viewerHtml = viewer.replace( "$SCRIPT", script );
        }
        // The theme CSS is inserted per request, because the theme may depend on the request and
        // response.
        String html = viewerHtml.replace( "$CSS", getThemeCss( request, response ) );

        if( response != null )
        {
            boolean customThemePlugin = ServerPluginManager.getInstance().isPluginLoaded( "theme" );
            long cacheMod = Math.max( lastModified, customThemePlugin ? CustomTheme.getLastModified() : 0L );
            // The modification check runs after the page text is built. A null return means the
            // client's cached copy is current and nothing should be written.
            if( com.inet.shared.servlet.ServletUtils.checkLastModified( request, response, cacheMod ) )
            {
                return null;
            }
        }
        // Prompt data is inserted last and never cached, since it comes from the request
        // parameters.
        return BaseUtils.getBytesUTF8( html.replace( "$PROMPT", buildPromptScript( request ) ) );
    }

    /**
     * @param request the Request, can be null
     * @return the java script that defines the 'PROMPT' object.
     */
    public static String buildPromptScript( HttpServletRequest request )
    {
        final Properties props = request == null ? null : WebUtils.getRequestProperties( request );

        if( props != null )
        {
            final PropertiesChecker checker = Cache.getPropertiesChecker();
            if( checker != null )
            {
                try
                {
                    checker.checkHtmlPageProperties( props );
                }
                catch( ReportException e )
                {
                    BaseUtils.error( e );
                    // If the property check fails, the error is logged and an empty prompt object
                    // is returned, so no request values reach the page.
                    return "var PROMPT = new Array();";
                }
            }

            // init is not passed into the client-side prompt object.
            props.remove( "init" );
            return "var PROMPT = " + WebUtils.toJavaScript( props );
        }

        return "var PROMPT = new Array();";
    }

    /**
     * Get Theme Css
     *
     * @param request the Request
     * @param response the Response
     * @return the css of the custom theme if the theme plugin is loaded and a response is given, else the default css
     * @throws IOException if the css could not be loaded
     */
    public static String getThemeCss( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        boolean customThemePlugin = ServerPluginManager.getInstance().isPluginLoaded( "theme" );
        if( response != null && customThemePlugin )
        {
            String css = CustomTheme.getCss( request, response );

            return css;
        }

        return DefaultTheme.getCss();
    }

    /**
     * Load the contents of a resource as UTF-8 String. This will use the styles and scripts file combiner.
     *
     * @see {@link #getScriptCombiner()} and {@link #getStylesCombiner()}
     * @param fileName the resource name
     * @return the String with the resource data
     * @throws IOException if the resource could not be loaded.
     * @throws FileNotFoundException if the resource could not be found.
     */
    public static String loadResourceText( String fileName ) throws IOException, FileNotFoundException
    {
        //look for style combiner entry
        CombinedFile file = getStylesCombiner().getCombinedFile( fileName );
        // Lookup order is style combiner, then script combiner, then classpath. The first match
        // wins, and each hit raises lastModified.
        if( file != null )
        {
            lastModified = Math.max( lastModified, file.getLastModified() );
            return BaseUtils.getStringUTF8( file.getData() );
        }

        //look for script combiner entry
        file = getScriptCombiner().getCombinedFile( fileName );
        if( file != null )
        {
            lastModified = Math.max( lastModified, file.getLastModified() );
            return BaseUtils.getStringUTF8( file.getData() );
        }

        //fallback look for classloader resource
        URL resource = ViewerAssets.class.getResource( fileName );
        if( resource == null )
        {
            throw new FileNotFoundException( fileName );
        }

        // Opening a connection only to read its modification time. A value of 0 leaves
        // lastModified unchanged.
        lastModified = Math.max( lastModified, resource.openConnection().getLastModified() );
        return BaseUtils.getStringUTF8( IOFunctions.getFileBuffer( resource ) );
    }

    /**
     * Convert an int to a byte array.
     *
     * @param value the int
     * @return the Byte array
     */
    public static byte[] intToBytes( int value )
    {
        byte[] result = new byte[4];
        // Little-endian order, lowest byte first: 0x01020304 becomes 04 03 02 01.
        result[3] = (byte)( value >> 24 );
        result[2] = (byte)( value >> 16 );
        result[1] = (byte)( value >> 8 );
        result[0] = (byte)( value >> 0 );
        return result;
    }

}
