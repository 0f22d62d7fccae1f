package com.inet.report.util;

import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.i18n.Msg;
import com.inet.report.renderer.html.HtmlDocumentWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Misc. utilities to render stuff.
 *
 */
public class RenderDataUtils
{
    /**Template name of the theme if it is used for the html viewer.*/
    public final static String HTMLVIEWER_TEMPLATENAME = "htmlviewer";

    private static String viewerStr;

    private static Object themeEngine;
    private static Method getLastModifiedHash, getLastModified, getCompiledTheme, getAvailableThemes;
    /**
     * Latest lastModified date of all viewer file and css file
     */
    private static long viewerLastModified, compiledThemeLastModifiedHash;

    /**
     * Writes the file name and the file data in a specific format to the stream, so a client could read it
     * from back again. The format has following structure:
     * <ul>
     * <li>4 Byte: Length of fileName string
     * <li>fileName string;
     * <li>4 Byte Data length of data array;
     * <li>byte array data
     * </ul>
     *
     * @param stream the stream to write to
     * @param fileName the name of the file
     * @param data the bytes of the file
     * @throws IOException if an I/O error occurs
     */
    public static void writeFileData( OutputStream stream, String fileName, byte[] data ) throws IOException
    {
        // The length prefix counts UTF-8 bytes, not characters, so a name like "ä" gets a prefix
        // of 2.
        byte[] fileNameBytes = BaseUtils.getBytesUTF8( fileName );
        // Both length prefixes are little-endian, as produced by intToByteArray; a reader must
        // decode them the same way.
        stream.write( intToByteArray( fileNameBytes.length ) );
        stream.write( fileNameBytes );
        stream.write( intToByteArray( data.length ) );
        stream.write( data );
    }

    /**
     * Throws any reflective failure; every caller catches Throwable and logs it.
     */
    private static boolean isThemeAvailable() throws Throwable
    {
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        // The engine is looked up once and then reused. themeEngine stays null until every Method
        // is found, so a failure part way through makes the next call retry the whole lookup
        // instead of invoking a null Method.
        if( themeEngine == null )
        {
            if( !pluginManager.isPluginLoaded( "theme" ) )
            {
                return false;
            }
            // The theme plugin is optional, so its classes are reached only through the plugin's
            // class loader and reflection.
            ClassLoader pluginClassLoader = pluginManager.getPluginDescription( "theme" ).getClassLoader();
            Class<?> themeEngineFactoryClass = pluginClassLoader.loadClass( "com.inet.shared.plugins.theme.server.ThemeEngineFactory" );
            Object themeEngineFactory = ServerPluginManager.getInstance().getSingleInstance( themeEngineFactoryClass );
            Object engine = themeEngineFactoryClass.getMethod( "getThemeEngine", String.class, boolean.class ).invoke(
                themeEngineFactory, HTMLVIEWER_TEMPLATENAME, Boolean.FALSE );
            Class<?> themeEngineClass = engine.getClass();
            getLastModifiedHash = themeEngineClass.getMethod( "getLastModifiedHash" );
            getLastModified = themeEngineClass.getMethod( "getLastModified", String.class );
            getCompiledTheme = themeEngineClass.getMethod( "getCompiledTheme", String.class, boolean.class );
            getAvailableThemes = themeEngineClass.getMethod( "getAvailableThemes" );
            // set the engine only after all methods were resolved
            themeEngine = engine;
        }

        // Checked on every call, so the method returns false again once the viewer theme stops
        // being offered.
        ArrayList<String> availableThemes = (ArrayList<String>)getAvailableThemes.invoke( themeEngine );
        if( !availableThemes.contains( HTMLVIEWER_TEMPLATENAME ) )
        {
            return false;
        }

        return true;
    }

    /**
    * Get the compiled theme for viewer.
    * @param forceUpdate true to force a theme update, false to use a cached theme.
    * @return a string with the theme, <code>null</code> if no theme is available or a error
    * happens.
    * @see com.inet.shared.plugins.theme.server.ThemeEngine#getCompiledTheme(String, boolean)
    */
    public static String getCompiledViewerTheme( boolean forceUpdate )
    {
        try
        {
            if( !isThemeAvailable() )
            {
                return null;
            }
            // try-with-resources closes the stream; a null reply skips the close and returns null.
            try( InputStream reply = (InputStream)getCompiledTheme.invoke( themeEngine, HTMLVIEWER_TEMPLATENAME, forceUpdate ) )
            {
                if( reply == null )
                {
                    return null;
                }
                return BaseUtils.getStringUTF8( IOFunctions.readBytes( reply ) );
            }

        }
        catch( Throwable t )
        {
            LogManager.getConfigLogger().error( t );
        }
        return null;
    }

    /**
     * Reports whether the cached viewer page must be rebuilt. Errors are logged and count as "no
     * change".
     */
    private static boolean getCompiledThemeHasChanges()
    {
        boolean themeHasChanges = false;
        try
        {
            if( !isThemeAvailable() )
            {
                // The theme disappeared after it had been used. Both stamps are reset so that one
                // rebuild happens and the page falls back to the default CSS. With a stamp of 0,
                // nothing is reported.
                if( compiledThemeLastModifiedHash != 0 )
                {
                    compiledThemeLastModifiedHash = 0;
                    viewerLastModified = 0;
                    themeHasChanges = true;
                }
            }
            else
            {
                long hash = (long)getLastModifiedHash.invoke( themeEngine );
                // A different hash counts as a change and is stored, so the same hash does not
                // trigger a second rebuild.
                if( compiledThemeLastModifiedHash != hash )
                {
                    compiledThemeLastModifiedHash = hash;
                    themeHasChanges = true;
                }
                else if( getCompiledThemeLastModified() > viewerLastModified )
                {
                    themeHasChanges = true;
                }
            }
        }
        catch( Throwable t )
        {
            LogManager.getConfigLogger().error( t );
        }
        return themeHasChanges;
    }

    /**
     * Returns -1 when there is no theme or on error. The Math.max in getViewerLastModified then
     * ignores that value.
     */
    private static long getCompiledThemeLastModified()
    {
        try
        {
            if( !isThemeAvailable() )
            {
                return -1;
            }
            return (long)getLastModified.invoke( themeEngine, HTMLVIEWER_TEMPLATENAME );
        }
        catch( Throwable t )
        {
            LogManager.getConfigLogger().error( t );
        }
        return -1;
    }

    /**
     * Gets the modification for the viewer. The returned value is defined as a maximum of
     * the <code>viewerLastModified</code>  variable, updated through the
     * {@link #getViewerResource(String)} return, and {@link #getCompiledThemeLastModified()}.
     * @return a date in milliseconds from Unix epoch. 
     */
    private static long getViewerLastModified()
    {
        return Math.max( viewerLastModified, getCompiledThemeLastModified() );
    }

    /**
     * Returns the html viewer source.
     *
     * @return the html viewer source
     * @throws IOException I/O error
     */
    public static byte[] getHtmlViewerData() throws IOException
    {
        return getHtmlViewerData( null, null );
    }

    /**
     * Get the prompt values of the request as a script that sets PROMPT.
     *
     * @param request the request with the prompt parameters, can be null
     * @return the script
     */
    public static String getViewerPrompt( HttpServletRequest request )
    {
        String promptstring = "var PROMPT = ";
        Properties promptProperties = null;
        if( request != null )
        {
            promptProperties = WebUtils.getPostParameters( request );
        }
        if( promptProperties != null )
        {
            promptstring += WebUtils.promptsToJson( promptProperties );
        }
        else
        {
            // Without a request, PROMPT becomes an empty JavaScript array instead of a JSON
            // object.
            promptstring += "new Array();";
        }
        return promptstring;
    }

    /**
     * Returns the html viewer source.
     *
     * @param request the request
     * @param response the response
     * @return the html viewer source
     * @throws IOException I/O error
     */
    static byte[] getHtmlViewerData( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        // The page template with CSS and scripts is built once and cached in viewerStr. It is
        // rebuilt only on the first call or after a theme change.
        if( getCompiledThemeHasChanges() || viewerStr == null )
        {
            String htmlPage = getViewerResource( "viewer/viewer.html" );
            String css = getCompiledViewerTheme( false );
            if( css == null )
            {
                css = getViewerResource( "viewer/css/corporatedesign.css" );
            }
            else
            {
                // Merges the theme's timestamp. The getViewerResource calls below may raise
                // viewerLastModified further.
                viewerLastModified = getViewerLastModified();
            }

            String sEvent = getViewerResource( "viewer/events.js" );
            String sFunctions = getViewerResource( "viewer/functions.js" );
            String sPrint = getViewerResource( "viewer/print.js" );
            String sSearch = getViewerResource( "viewer/search.js" );
            String sExport = getViewerResource( "viewer/export.js" );
            String sGrouptree = getViewerResource( "viewer/grouptree.js" );
            String sTapbar = getViewerResource( "viewer/tapbar.js" );
            String sMenubar = getViewerResource( "viewer/menubar.js" );
            String sPrompts = getViewerResource( "viewer/prompts.js" );
            String sScript = getViewerResource( "viewer/script.js" );

            // The order of this concatenation, not the read order, decides the order of the
            // scripts in the page.
            String sAll = sEvent + sFunctions + sGrouptree + sSearch + sExport + sMenubar + sPrompts + sTapbar + sPrint + sScript;

            // Only request-independent placeholders go into the cache. $PROMPT and $LANG are
            // replaced per call below.
            viewerStr = htmlPage.replace( "$CSS", css ).replace( "$SCRIPT", sAll );
        }
        // With a response, a client whose copy is current gets null instead of a body. The
        // no-argument overload passes null and therefore always gets the page.
        if( response != null )
        {
            if( com.inet.shared.servlet.ServletUtils.checkLastModified( request, response, viewerLastModified ) )
            {
                return null;
            }
        }
        String html = viewerStr;
        html = html.replace( "$PROMPT", getViewerPrompt( request ) );

        Properties langProps = Msg.getBundleProperties( "com.inet.report.renderer.html.i18n.LanguageResources" );
        Json langJson = new Json();
        StringWriter langWriter = new StringWriter();
        String langStr = null;
        langJson.toJson( langProps, langWriter );
        langStr = "var i18n = " + langWriter.toString() + ";";
        html = html.replace( "$LANG", langStr );

        return BaseUtils.getBytesUTF8( html );
    }

    /**
     * Reads a resource of the HTML viewer with the IOFunctions and updates the last modified date of the viewer.
     *
     * @param name the resource name relative to the HtmlDocumentWriter class
     * @return content
     * @throws IOException if the resource can not be read
     */
    private static String getViewerResource( String name ) throws IOException, FileNotFoundException
    {
        URL res = HtmlDocumentWriter.class.getResource( name );
        if( res == null )
        {
            throw new FileNotFoundException( name );
        }
        // URLConnection reports 0 when the time is unknown, which leaves the maximum unchanged.
        viewerLastModified = Math.max( viewerLastModified, res.openConnection().getLastModified() );
        return BaseUtils.getStringUTF8( IOFunctions.getFileBuffer( res ) );
    }

    /**
     * Converts an integer into a byte array.
     * @param value the value to convert.
     * @return the byte array.
     */
    public static byte[] intToByteArray( int value )
    {
        // Little-endian: 258 gives {2, 1, 0, 0}, and -1 gives four bytes of -1.
        byte[] b = new byte[4];
        b[3] = (byte)( value >> 24 );
        b[2] = (byte)( value >> 16 );
        b[1] = (byte)( value >> 8 );
        b[0] = (byte)value;
        return b;
    }

}
