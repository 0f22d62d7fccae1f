package com.inet.viewer;

import java.util.Properties;

/**
 * The source of the data that the viewer shows: pages, fonts, the group tree, search results and export data of one
 * report. The data comes in the binary format of the report renderer. Implementations fetch it from a report server
 * over HTTP, render it with a local engine, or read it from a cache or an archive.
 */
public interface RenderData {

    /**
     * Sets the location of the report. For a location with a query part the parameters become report properties.
     *
     * @param url the report location, for example the URL that delivers the report pages
     */
    public void setReportLocation( String url );

    /**
     * Returns the location of the report as set with {@link #setReportLocation(String)}.
     *
     * @return the report location
     */
    public String getReportLocation();

    /**
     * Gets the data of one page. This can take a while because the report may need to be rendered first.
     *
     * @param page the requested page. The first page has the number 1, the highest number is the page count.
     * @return the data of the page
     * @throws ViewerException if the backend reports an error
     */
    public byte[] getPageData( int page ) throws ViewerException;

    /**
     * Renders the report again with new data and returns the data of one page.
     *
     * @param page the requested page, starting with 1
     * @return the data of the page
     * @throws ViewerException if the backend reports an error
     */
    public byte[] refreshPageData( int page ) throws ViewerException;

    /**
     * Gets the count of pages. This waits until the report is rendered completely.
     *
     * @return the count of pages
     * @throws ViewerException if the backend reports an error
     */
    public int getPageCount() throws ViewerException;

    /**
     * Checks if the report has more pages than the page limit allows; the pages after the limit are then missing. A
     * source that knows no page limit returns false.
     *
     * @return true if the page limit has been exceeded
     * @throws ViewerException if the backend reports an error
     */
    public default boolean isPageLimitExceeded() throws ViewerException {
        return false;
    }

    /**
     * Starts an export and returns the count of data chunks. The chunks are fetched with {@link #getNextExportChunk()}
     * afterwards.
     *
     * @param props the export properties, for example the export format
     * @return the count of chunks, 0 if unknown
     * @throws ViewerException if the backend reports an error
     */
    public int getExportChunkCount( Properties props ) throws ViewerException;

    /**
     * Gets the next chunk of the export data. This is called until it returns null. {@link #getExportChunkCount(Properties)}
     * must be called first.
     *
     * @return the next chunk, or null if all chunks were delivered
     * @throws ViewerException if the backend reports an error
     */
    public byte[] getNextExportChunk() throws ViewerException;

    /**
     * Gets the group tree of the report.
     *
     * @return the data of the group tree
     * @throws ViewerException if the backend reports an error
     */
    public byte[] getGroupTree() throws ViewerException;

    /**
     * Sets the title that the viewer shows for the report, for example on its tab.
     *
     * @param title the title
     */
    public void setReportTitle( String title );

    /**
     * Returns the title of the report.
     *
     * @return the title or null if none is set
     */
    public String getReportTitle();

    /**
     * Sets a report property, for example a prompt value or the export format. The key is not case sensitive. The
     * properties are used with the next request.
     *
     * @param key the name of the property
     * @param value the value; null removes the property
     */
    public void setReportProperty( String key, String value );

    /**
     * Gets a report property.
     *
     * @param key the name of the property
     * @return the value or null if not set
     */
    public String getReportProperty( String key );

    /**
     * Returns the report properties themselves, not a copy.
     *
     * @return the properties
     */
    public Properties getProperties();

    /**
     * Sets whether refreshing the report asks if the data should come from the cache or from the database.
     *
     * @param prompt true to ask
     */
    public void setPromptOnRefresh( boolean prompt );

    /**
     * Returns whether refreshing the report asks if the data should come from the cache or from the database.
     *
     * @return true to ask
     */
    public boolean isPromptOnRefresh();

    /**
     * Creates a copy with the same report location and properties, for example to open a subreport or a drill down
     * in a new view.
     *
     * @return the copy
     */
    public RenderData getCopy();

    /**
     * Cancels pending requests. This can be called from another thread while a page is requested.
     */
    public void stop();

    /**
     * Searches a text in the report.
     *
     * @param phrase the text to search for
     * @param startPage the page where the search starts, starting with 1
     * @param flags the search flags, for example case sensitive or whole words
     * @return the data of the search result
     */
    public byte[] search( String phrase, int startPage, int flags );

    /**
     * Gets the data of a font that the pages use.
     *
     * @param fontID the ID of the font
     * @return the font data
     */
    public byte[] getFontData( int fontID );

    /**
     * Resets the timeout after which the rendered report is removed from the cache of the backend, so that it stays
     * available while it is shown.
     */
    public void resetServerCacheTimeout();
}
