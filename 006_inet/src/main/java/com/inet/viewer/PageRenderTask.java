package com.inet.viewer;

/**
 * Render a page to a (page) component. Page loading will only happen if no errors appeared during the request fetch.
 *
 */
public class PageRenderTask implements Runnable
{
    SwingPageView component;

    ReportFetchTask loader;

    PageRenderTask( ReportFetchTask loader, SwingPageView component )
    {
        this.loader = loader;
        this.component = component;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        // If the fetch failed, the page is never loaded and the component is left unchanged.
        if( !loader.hasError() )
        {
            component.loadPage( false );
        }
    }
}
