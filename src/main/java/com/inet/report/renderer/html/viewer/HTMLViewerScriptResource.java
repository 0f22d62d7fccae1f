package com.inet.report.renderer.html.viewer;

import com.inet.annotations.PublicApi;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.logging.LogManager;

import java.net.URL;

/**
 * The html viewer scripts implementation.
 * <p>
 * This file descriptor is used to register all html-viewer relevant scripts. Be sure to
 * add this descriptor only to the {@value HTMLViewer#HTMLVIEWER_SCRIPTS} config key.
 *
 * @see CombinedFileDescription
 */
@PublicApi
public class HTMLViewerScriptResource extends CombinedFileDescription {

    /**
     * Shared by all callers; each descriptor created without an explicit priority takes the next
     * value, so such scripts load in creation order.
     */
    private static int nextPriority = 5000;
    /**
     * Create the descriptor for the combined resources.
     * @param resource the combined script resources.
     * @param priority the priority of the script.
     */
    private HTMLViewerScriptResource(FileCombiner.CombinedFile resource, int priority)
    {
        super( HTMLViewer.HTMLVIEWER_SCRIPTS, priority, HTMLViewer.HTMLVIEWER_SCRIPTS, resource );
    }

    /**
     * Combine the given resources in the order as them listed.
     * @param resource the script resource to combine.
     * @return The created descriptor.
     */
    public static HTMLViewerScriptResource fileDescription( URL resource )
    {
        // Wrapped into an array so the single URL takes the varargs path and gets an automatic
        // priority.
        return fileDescription( new URL[]{ resource } );
    }

    /**
     * Combine the given resources in the order as them listed.
     * @param resource the script resources to combine.
     * @return The created descriptor.
     */
    public static HTMLViewerScriptResource fileDescription( URL... resource )
    {
        // Post-increment: the first such call uses 5000, the next 5001, and so on.
        return fileDescription( nextPriority++, resource );
    }

    /**
     * Combine the given resources in the order as them listed. Use this method if you can control the priority in
     * witch scripts are loaded. A lower priority is loaded prior the higher.
     * @param priority the priority of the script.
     * @param resources the script resources to combine.
     * @return The created descriptor.
     */
    public static HTMLViewerScriptResource fileDescription( int priority, URL... resources )
    {
        // Starts with no URLs; resources are added one by one so that null entries can be skipped.
        FileCombiner.CombinedFile file = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8", new URL[0]);
        for( URL r : resources )
        {
            // A null entry is logged and skipped instead of failing; the descriptor is still
            // created, possibly with no resources at all.
            if( r == null )
            {
                LogManager.getApplicationLogger().error( "Can not load HTML Viewer Javascript resource:" + r );
            } else {
                file.add( r );
            }
        }

        return new HTMLViewerScriptResource( file, priority );
    }
}
