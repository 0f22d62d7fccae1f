package com.inet.viewer.pdf.api;

import com.inet.annotations.InternalApi;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.logging.LogManager;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * Class used to combine the JavaScript resources of the PDF Viewer.
 */
@InternalApi
public class PDFViewerScriptResource extends CombinedFileDescription {

    /**
     * Shared counter for descriptions created without an explicit priority; each call takes the
     * next value, so registration order decides load order, starting at 5000.
     */
    private static int nextPriority = 5_000;
    
    private PDFViewerScriptResource( FileCombiner.CombinedFile resource, int priority ) {
        // All instances share the same name and output file, so every registered script is
        // combined into one pdfviewer.app.js ordered by priority.
        super( "pdfviewer.app.js", priority, "pdfviewer.app.js", resource );
    }
    
    /**
     * Create a file description config object.
     * 
     * @param clazz the class used to load the resources
     * @param resource single resource to load.
     * @return the new file description 
     */
    public static PDFViewerScriptResource fileDescription( Class<?> clazz, String resource ) {
       return fileDescription(clazz, new String[] { resource });
    }

    /**
     * Create a file description config object.
     * 
     * @param clazz the class used to load the resources
     * @param resources resources to load.
     * @return the new file description 
     */
    public static PDFViewerScriptResource fileDescription( Class<?> clazz, String... resources ) {
        // The increment is not synchronized, so concurrent registrations could receive the same
        // priority.
        return fileDescription( nextPriority++, clazz, resources );
    }

    /**
     * Create a file description config object.
     * 
     * @param priority the resource order sequence needed for loading dependent resources
     * @param clazz the class used to load the resources
     * @param resources resources to load.
     * @return the new file description 
     */
    public static PDFViewerScriptResource fileDescription( int priority, @Nonnull Class<?> clazz, String... resources ) {
        final FileCombiner.CombinedFile file = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" , new URL[0]);
        for( String resourceName : resources) {
            // A null name is logged and skipped rather than failing, so the remaining resources
            // are still combined.
            if(resourceName == null) {
                LogManager.getApplicationLogger().error("Can not load PDF Viewer Javascript resource:" + resourceName);
                continue;
            }
            file.add( clazz, resourceName );
        }
        
        // An empty or all-null resource list still yields a description, just with no content.
        return new PDFViewerScriptResource( file, priority );
    }
}
