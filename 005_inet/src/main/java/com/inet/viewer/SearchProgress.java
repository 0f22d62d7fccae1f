package com.inet.viewer;

/**
 * Long-running search task that can be stopped.
 */
public class SearchProgress extends Progress {

    private final SearchTask searchTask;
    private final SearchTarget target;

    /**
     * Creates a progress object for the given task that executes a search request.
     * @param view View that will execute search.
     * @param target Objects that will receive search results including progress updates.
     * @param text Text to search for.
     * @param startPosition Position passed to the search request.
     * @param searchOptions Options passed to the search request.
     */
    public SearchProgress(ReportView view, SearchTarget target, String text, int startPosition,
            int searchOptions) {
        // The search is indeterminate, so its total progress is just 1.
        super(view, 3);
        this.target = target;
        setIndeterminate(true);
        searchTask = new SearchTask(target, text, startPosition, searchOptions);
    }

    @Override
    public void cancel() {
        searchTask.cancel();
        setStatus(3);
        target.finishSearch();
        thread.interrupt();
    }

    @Override
    public String getName() {
        return "Search";
    }

    @Override
    public void run() {
        try {
            setTotalProgress(1);
            try {
                searchTask.run();
            } catch (Throwable e) {
                // A canceled search already called finishSearch in cancel(), so it is not called
                // twice, and the error is not shown.
                if (!searchTask.isCanceled()) {
                    target.showError(e);
                    target.finishSearch();
                }
                setErrorMessage(e.getMessage());
                setStatus(4);
                return;
            }
            if (!searchTask.isCanceled())
                setStatus(2);
        } finally {
            // Runs on every path, including the early return after an error.
            finishProgress();
        }
    }
}
