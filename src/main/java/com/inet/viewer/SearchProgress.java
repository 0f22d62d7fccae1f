package com.inet.viewer;

/**
 * Implement the Search-Progress-Task for communication with the server.
 */
public class SearchProgress extends Progress
{

    private final SearchLoader searchTask;
    private final SearchView searchView;

    /**
     * Create a search progress object.
     * 
     * @param view the ReportView
     * @param searchView the SearchView
     * @param text the text to search
     * @param matchMode the match mode
     * @param searchMode the search flags
     */
    public SearchProgress( ReportView view, SearchView searchView, String text, int matchMode, int searchMode )
    {
        // The progress is created with type 3 and stays indeterminate because the number of
        // results is unknown in advance.
        super( view, 3 );
        this.searchView = searchView;
        setIndeterminate( true );
        searchTask = new SearchLoader( searchView, text, matchMode, searchMode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel()
    {
        // The loader flag is set first so that the interrupted run treats the resulting exception
        // as a cancel and shows no error.
        searchTask.cancel();
        setStatus( 3 );
        searchView.cancelSearch();
        thread.interrupt();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return "Search";
    }

    /**
     * Runs the search and sets the resulting status.
     */
    public void run()
    {
        try
        {
            setTotalProgress( 1 );
            try
            {
                searchTask.run();
            }
            catch( Throwable e )
            {
                // After a cancel the exception is expected, so no error is shown; status 4 is
                // still set.
                if( !searchTask.isCanceled() )
                {
                    // show server exception
                    searchView.showError( e );
                    // no dialog appears, if the user has canceled
                    searchView.cancelSearch();
                }
                setErrorMessage( e.getMessage() );
                setStatus( 4 );
                return;
            }
            // A canceled search keeps the status set by cancel instead of being marked as
            // finished.
            if( !searchTask.isCanceled() )
            {
                setStatus( 2 );
            }
        }
        finally
        {
            // cleanUp runs on every path, including the early return after an error.
            removeAllListeners();
        }
    }

}
