package com.inet.report.util;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.html.viewer.HTMLViewer;
import com.inet.report.renderer.html.viewer.HTMLViewerScriptResource;
import com.inet.report.util.theme.DefaultThemeCss;
import com.inet.report.util.theme.ThemeCssProvider;
import com.inet.shared.servlet.ServletUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class provide some functions for the preview and web in general.
 *
 */
public class RenderDataUtils {

    private static final I18nMessages messages = new I18nMessages( "com.inet.report.renderer.html.i18n.LanguageResources", RenderDataUtils.class );
    
    private static String cachedViewerHtml;

    private static long   lastModified;

    /**
     * List of external script files used in the viewer.
     * -> this is array is used to build the 
     * com.inet.report.renderer.html.viewer.HTMLViewerScriptResource
     */
    private static final URL[]            viewerScriptUrls = new URL[]{
        HTMLViewer.class.getResource("stacktrace.js"),
        HTMLViewer.class.getResource("helper/events.js"),
        HTMLViewer.class.getResource("helper/prototype.array.js"),
        HTMLViewer.class.getResource("helper/prototype.element.js"),
        HTMLViewer.class.getResource("helper/prototype.string.js"),
        HTMLViewer.class.getResource("helper/functions.js"),
        HTMLViewer.class.getResource("helper/generator.js"),
        HTMLViewer.class.getResource("helper/jstorage.js"),
        HTMLViewer.class.getResource("modules/keylistener.js"),
        HTMLViewer.class.getResource("modules/print.js"),
        HTMLViewer.class.getResource("modules/search.js"),
        HTMLViewer.class.getResource("modules/export.js"),
        HTMLViewer.class.getResource("modules/grouptree.js"),
        HTMLViewer.class.getResource("modules/tapbar.js"),
        HTMLViewer.class.getResource("modules/menubar.js"),
        HTMLViewer.class.getResource("modules/popup.js"),
        HTMLViewer.class.getResource("modules/prompts.js"),
        HTMLViewer.class.getResource("modules/pagecount.js"),
        HTMLViewer.class.getResource("modules/serverping.js"),
        HTMLViewer.class.getResource("script.js")
    };

    private static FileCombiner                      themeFileCombiner;

    private static FileCombiner                      scriptFileCombiner;

    /**
     * Provide access to the theme FileCombiner
     * 
     * @return FileCombiner
     */
    public static synchronized FileCombiner getFileCombinerTheme() {
        // Created lazily under the class lock so only one combiner exists.
        if( themeFileCombiner == null ) {
            themeFileCombiner = new FileCombiner( "htmlviewer.styles.css" );
        }
        return themeFileCombiner;
    }

    /**
     * Provide access to the script FileCombiner
     * 
     * @return FileCombiner
     */
    public static synchronized FileCombiner getFileCombinerScripts() {
        if( scriptFileCombiner == null ) {
            // The combiner needs the plugin manager's registered script resources.
            scriptFileCombiner = new FileCombiner( "htmlviewer.js", ServerPluginManager.getInstance().get( HTMLViewerScriptResource.class ) );
        }
        return scriptFileCombiner;
    }

    /**
     * Writes the file path and the file content, each preceded by its length
     * 
     * @param out the stream to write to
     * @param filePath the path of the file
     * @param content the byteArray of the file
     * @throws IOException if writing fails
     */
    public static void writeFileData( OutputStream out, String filePath, byte[] content ) throws IOException {
        byte[] path = BaseUtils.getBytesUTF8( filePath );

        // Each length prefix is 4 bytes, little-endian, as intToByteArray writes them.
        out.write( intToByteArray( path.length ) ); // writes the length of the filepath
        out.write( path ); // write the filepath

        out.write( intToByteArray( content.length ) ); // writes the length of the file
        out.write( content ); // writes the byte array of the file
    }

    /**
     * Gets the HTML viewer data
     * 
     * @return the viewer data
     * @throws IOException if a resource can not be read
     */
    public static byte[] getHtmlViewerData() throws IOException {
        return getHtmlViewerData( null, null );
    }

    /**
     * Registers the CSS and JavaScript resource of the HTML viewer as plugin extension.
     * @param spm The ServerPluginManager to use.
     */
    public static void registerViewerScriptExtensions( ServerPluginManager spm ) {
        // The script URLs are combined in the order given; later scripts may depend on earlier
        // helpers.
        final HTMLViewerScriptResource sf = HTMLViewerScriptResource.fileDescription( 0, viewerScriptUrls );

        sf.getCombinedFile().addMessages( messages );
        spm.register( HTMLViewerScriptResource.class, sf );

        CombinedFileDescription defaultTheme = new CombinedFileDescription( "htmlviewer.styles.css", 100, "htmlviewerdefaulttheme.css", new FileCombiner.CombinedFile( "text/css",
            new URL[]{ HtmlDocumentWriter.class.getResource( "viewer/css/corporatedesign.css" ) } ) );
        spm.register( CombinedFileDescription.class, defaultTheme );
    }

    /**
     * Gets the HTML viewer data
     * 
     * @param request optional HTTP request which may be used to determine caching.
     * @param response optional HTTP response which is to use for writing the data. Pass <code>null</code> to not be anyway used.
     * @return the viewer data, or <code>null</code> if the client data is not modified
     * @throws IOException if a resource can not be read
     */
    public static byte[] getHtmlViewerData( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        // The template with the inlined script is built once per JVM and reused; this is not
        // synchronized, so concurrent first calls may each build it.
        if( cachedViewerHtml == null ) {
            String sScript = getViewerResource( "htmlviewer.js" );
            cachedViewerHtml = getViewerResource( "viewer/viewer.html" ).replace( "$SCRIPT", sScript ); // load HTML viewer template
        }
        // CSS is substituted on every call because a theme plugin may give a different one per
        // request.
        String sHtml = cachedViewerHtml.replace( "$CSS", getViewerCSS( request, response ) );

        if( response != null ) {
            boolean isThemePluginLoaded = ServerPluginManager.getInstance().isPluginLoaded( "theme" );
            // When the client copy is current, null is returned and nothing is written.
            if( ServletUtils.checkLastModified( request, response, Math.max( lastModified, isThemePluginLoaded ? ThemeCssProvider.getLastModified() : 0L ) ) ) {
                return null;
            }
        }
        // $PROMPT is filled last so request parameters never end up in the cached template.
        return BaseUtils.getBytesUTF8( sHtml.replace( "$PROMPT", getViewerPrompt( request ) ) );
    }

    /**
     * Get the prompt data as a js array.
     * 
     * @param request an optional http request, which is used to get the URL parameter
     * @return the serialised prompt data as a JS array
     */
    public static String getViewerPrompt( HttpServletRequest request ) {
        // Without a request, no prompt properties exist and an empty array is sent.
        Properties prompt = request != null ? WebUtils.getRequestProperties( request ) : null;
        if( prompt != null ) {
            PropertiesChecker epc = Cache.getPropertiesChecker();
            if( epc != null ) {
                try {
                    // Rejected properties give an empty prompt array instead of failing the page.
                    epc.checkHtmlPageProperties( prompt );
                } catch( ReportException e ) {
                    BaseUtils.error( e );
                    return "var PROMPT = new Array();";
                }
            }
            // the init entry is not passed to the client
            prompt.remove( "init" );
            return "var PROMPT = " + WebUtils.toScriptValue( prompt );
        }
        return "var PROMPT = new Array();";
    }

    /**
     * Get the CSS for the stylesheets.
     * 
     * @param request an optional http request
     * @param response an optional http response, the theme CSS is only used if given
     * @return the framework CSS
     * @throws IOException if the CSS can not be read
     */
    public static String getViewerCSS( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        boolean isThemePluginLoaded = ServerPluginManager.getInstance().isPluginLoaded( "theme" );
        // The theme CSS is used only with a response, since the theme provider writes through it.
        if( response != null && isThemePluginLoaded ) {
            return ThemeCssProvider.getThemeCss( request, response );
        }

        return DefaultThemeCss.getDefaultCss();
    }

    /**
     * Get the viewer resource as a string.
     * 
     * @param filePath the path to the script file.
     * @return the script file code
     * @throws IOException if the resource can not be read
     * @throws FileNotFoundException if the resource does not exist
     */
    public static String getViewerResource( String filePath ) throws IOException, FileNotFoundException {
        // Lookup order is theme combiner, then script combiner, then a class resource next to
        // HtmlDocumentWriter.
        final FileCombiner.CombinedFile file = getFileCombinerTheme().getCombinedFile( filePath );
        if( file != null ) {
            // lastModified only grows, so it tracks the newest resource ever read; it is not
            // synchronized.
            lastModified = Math.max( lastModified, file.getLastModified() );
            return BaseUtils.getStringUTF8( file.getData() );
        }

        final FileCombiner.CombinedFile scriptFile = getFileCombinerScripts().getCombinedFile( filePath );
        if( scriptFile != null ) {
            lastModified = Math.max( lastModified, scriptFile.getLastModified() );
            return BaseUtils.getStringUTF8( scriptFile.getData() );
        }

        java.net.URL url = HtmlDocumentWriter.class.getResource( filePath );
        if( url == null ) {
            throw new FileNotFoundException( filePath );
        }
        java.net.URLConnection urlConnection = url.openConnection();
        lastModified = Math.max( lastModified, urlConnection.getLastModified() );
        byte[] htmlData = IOFunctions.getFileBuffer( url );
        return BaseUtils.getStringUTF8( htmlData );
    }

    /**
     * Returns lastModified of all resources.
     * 
     * @return lastModifed of all resources.
     */

    public static long getLastModified() {
        return lastModified;
    }

    /**
     * converts an integer to bytes.
     * 
     * @param value the integer value to convert to bytes
     * @return the byte representation of the given value.
     */
    public static byte[] intToByteArray( int value ) {
        // Little-endian order, lowest byte first: 0x01020304 gives 04 03 02 01.
        byte[] data = new byte[4];
        data[3] = (byte)( value >> 24 );
        data[2] = (byte)( value >> 16 );
        data[1] = (byte)( value >> 8 );
        data[0] = (byte)( value );

        return data;
    }
}
