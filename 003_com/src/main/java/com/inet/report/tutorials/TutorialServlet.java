package com.inet.report.tutorials;

import java.io.File;
import java.io.FileFilter;

/**
 * Show tutorials in web browser.
 */
public class TutorialServlet extends TutorialFolderServlet {

    /**
     * Create a new servlet that can show reports in the tutorial folder
     */
    public TutorialServlet()
    {
        // Only the "tutorials" folder is served, without directory listings of sub folders.
        super( "tutorials", false, new FileFilter() {

            @Override
            public boolean accept( File pathname )
            {
                // The extension check ignores case, so ".TUT" is accepted as well.
                return pathname.getName().toLowerCase().endsWith( ".tut" );
            }
        } );
    }
}
