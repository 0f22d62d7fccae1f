package com.inet.report.renderer.html.viewer;

import com.inet.annotations.PublicApi;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.logging.LogManager;

import java.net.URL;

/**
 * A JavaScript file description to load the HTML Viewer JavaScript.
 */
@PublicApi
public class HTMLViewerScriptResource extends CombinedFileDescription
{

    /**
     * Shared counter for calls without an explicit priority. The post-increment below gives the
     * first call 5000 and the next 5001, so load order follows call order.
     */
    private static int nextPriority = 5000;

    private HTMLViewerScriptResource( FileCombiner.CombinedFile combinedFiles, int priority )
    {
        super( "htmlviewer.js", priority, "htmlviewer.js", combinedFiles );
    }

    /**
     * Create a HTMLViewerScriptResource from an URL. The priority will be increased for every call of this function, so the insert order
     * of the files matches the call order.
     * 
     * @param url URL of the resource file
     * @return an HTMLViewerScriptResource
     */
    public static HTMLViewerScriptResource fileDescription( URL url )
    {
        return fileDescription( new URL[] {url} );
    }

    /**
     * Create a HTMLViewerScriptResource from some URLs. The priority will be increased for every call of this function, so the insert order
     * of the files matches the call order.
     * 
     * @param urls URLs of the resource files
     * @return an HTMLViewerScriptResource
     */
    public static HTMLViewerScriptResource fileDescription( URL... urls )
    {
        return fileDescription( nextPriority++, urls );
    }

    /**
     * Create a HTMLViewerScriptResource from some URLs with a specified priority.
     * 
     * @param priority priority of this set of files
     * @param urls URLs of the resource file
     * @return an HTMLViewerScriptResource
     */
    public static HTMLViewerScriptResource fileDescription( int priority, URL... urls )
    {
        // Starts empty; URLs are appended in argument order.
        FileCombiner.CombinedFile combinedFiles = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        for( URL url : urls )
        {
            // A null URL is logged and skipped, and the resource is still created, possibly with
            // no files at all.
            if( url == null )
            {
                LogManager.getApplicationLogger().error( "Can not load HTML Viewer Javascript resource:" + url );
            }
            else
            {
                combinedFiles.add( url );
            }
        }
        return new HTMLViewerScriptResource( combinedFiles, priority );
    }
}
