/*
 * Wraps one SearchLoader in a Progress task. run executes the search and sets the final status.
 * cancel flags the loader, tells the view and interrupts the thread.
 */
package com.inet.viewer;

public class SearchProgress extends Progress
{
    private final SearchLoader searchLoader;

    private final SearchView searchView;

    /**
     * @param view
     * @param searchView
     * @param query
     * @param startPage
     * @param flags
     */
    public SearchProgress( ReportView view, SearchView searchView, String query, int startPage, int flags )
    {
        super( view, 3 );
        this.searchView = searchView;
        setIndeterminate( true );
        searchLoader = new SearchLoader( searchView, query, startPage, flags );
    }

    @Override
    public void cancel()
    {
        // The loader is flagged before the thread is interrupted. A failure caused by the
        // interrupt is then seen as canceled in run and is not shown as an error.
        searchLoader.cancel();
        setStatus( 3 );
        searchView.cancelSearch();
        thread.interrupt();
    }

    @Override
    public String getName()
    {
        return "Search";
    }

    @Override
    public void run()
    {
        try
        {
            setTotalProgress( 1 );
            try
            {
                searchLoader.run();
            }
            catch( Throwable e )
            {
                // Errors are shown only for searches that were not canceled; status 4 and the
                // error message are set either way.
                if( !searchLoader.isCanceled() )
                {
                    searchView.showError( e );
                    searchView.cancelSearch();
                }
                setErrorMessage( e.getMessage() );
                setStatus( 4 );
                return;
            }
            if( !searchLoader.isCanceled() )
            {
                setStatus( 2 );
            }
        }
        finally
        {
            // cleanUp runs on every path, including the early return after an error.
            cleanUp();
        }
    }

}
