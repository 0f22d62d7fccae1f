package com.inet.pdfc.results;

/**
 * Handle for differences in a report.
 * <p>
 * This handler is called each time a page, a report or a exception is detected.
 * </p>
 * <p>
 * The handler must not do any further computation on this pages because this can
 * block the thread other threads that waits for enqueuing new report pair for comparison.
 * </p>
 *
 */
@Deprecated
public interface IResultHandler {

    /**
     * Adds the result of a report.
     *
     * @param result the result that holds the page results of a report.
     */
    public void addResult(IReportResult result);

    /**
     * Is called if the comparison process has been finished and no more calls of {@link #addResult(IReportResult)} will follow.
     */
    public void finish();

    /**
     * Notifies that a page has been comparison-processed. This method may be called before a {@link #addResult(IReportResult)} call is done.
     *
     * @param pageResult The {@link IPageResult} of the page.
     */
    public void notifyPageResultDone(IPageResult pageResult);

    /**
     * Is called if an exception while handling a PDF has been occurred.
     *
     * @param pdfResourceName the name of the PDF file (or words) that cause the exception.
     * @param ex              the exception.
     */
    public void notifyException(String pdfResourceName, Throwable ex);


}
