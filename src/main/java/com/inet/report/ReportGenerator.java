package com.inet.report;

import com.inet.report.list.PagesList;

import java.util.Locale;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * ReportGenerator generates a report
 */
public interface ReportGenerator {

    /**
     * set cached pages. If pages are set as cached, then a report generation will not generate that pages again. This
     * can only be unsed if the report generation is stopped ( using {@link #stop(String)}). Else the transfered pages
     * are ignored.
     * 
     * @param pages the cached pages.
     */
    void setCachedPages( PagesList pages );

    /**
     * The properties in this object are hints. The properties maybe be null, in this case the report should use there
     * own defaults. The following values can be set in this object, but they hints: <lu>
     * <li>PROP_TEST_EXPORTSIZE -> is a Dimension with the width and height of viewer component. We could use this size
     * to implement the getLazyPageCount(), we could pressure on page numbers which are near the viewer screen.</li>
     * <li>PROP_USER_TIMEZONE -> the TimeZone of the report generator should use as GMT offset, If not set the Timezone
     * of the JVM is used.</li>
     * </lu>
     * 
     * @param properties the client properties. The parameter cannot be <code>null</code>
     * @throws ReportException if any error occurred
     */
    void setUserProperties( Properties properties ) throws ReportException;

    /**
     * Sets the preferred client {@link Locale}. If the client locale is null, the report locale ist used. If the
     * current viewer is stopped, the new value will not affect the current viewer. This value is used in several
     * formatting methods.
     * 
     * @param locale the client {@link Locale}
     * 
     * @throws ReportException if report is not open
     */
    void setClientLocale( @Nonnull Locale locale ) throws ReportException;

    /**
     * Stop generating the report at page.
     * 
     * @param pageStop the number of the page, starting from 1.
     */
    void stopAfterPage( int pageStop );

    // prompting ==============================================================

    /**
     * @param name the name of the prompt in the report
     * @param value the value for the prompt
     * @throws ReportException if the prompt is not known
     */
    void setPrompt( String name, String value ) throws ReportException;

    /**
     * @param name get a prompt filed
     * @return the prompt field
     * @throws ReportException if the prompt is not known
     */
    PromptField getPromptField( String name ) throws ReportException;

    /**
     * @param name the name of the prompt in the report
     * @param selectedIndex the selected value for the prompt, starting as 0 for the first value.
     * @throws ReportException if the prompt is not known
     */
    void setPrompt( String name, int selectedIndex ) throws ReportException;

    /**
     * Set one of the current stored procedure to a new value
     * 
     * @param name the name of the sproc.
     * @param valuenumber the number of the value to choose
     * @throws com.inet.report.ReportException in case of illegal sproc invocations
     */
    void setSproc( String name, int valuenumber ) throws ReportException;

    /**
     * Generates the report.
     * 
     * @throws ReportException if the report to generate is not open.
     * @see ReportException
     */
    void execute() throws ReportException;

    /**
     * Returns the number of pages generated in this report.
     * 
     * @return the number of ready generated pages
     * @throws ReportException if the report to generate is not open.
     */
    int getPageCount() throws ReportException;

    /**
     * Gets the data of a generated page as a byte array which starts with the webserver data protocol. The format of
     * this data are <lu>
     * <li>One byte with the following values (VERSION, PAGECOUNT ERROR or ESTIMATEDPAGES)</li>
     * Depending on them an additional number of pages is transfered in any case<br>
     * if VERSION value then <lu>
     * <li>2. one short value which shows the version number of the protocol - startsoftn with 1</li>
     * <li>3. the bytes of the renderer version</li>
     * </lu>
     * else if PAGECOUNT value then <lu>
     * <li>two int values for the (number of pages -currently generated max- and the maximum page index that is stored
     * in this dataset -page which are delivered with the following byte field)).</li>
     * </lu>
     * else if ERROR value then <lu>
     * <li>two int values for the (number of pages and the error-number)</li>
     * <li>a serialized ReportClientMessage, for the page which has the error</li>
     * </lu>
     * else if ESTIMATEDPAGES value then <lu>
     * <li>two int values for the (number of pages estimated and the maximum page index that is stored in this
     * dataset)</li>
     * </lu>
     * </lu> For format specification see ImageDataInfo
     * 
     * @param page the index starting with 0
     * @throws ReportException if the index is out of bounds
     * @return the page as a byte stream, with inet header ( the document ).
     */
    byte[] getPageData( int page ) throws ReportException;

    /**
     * @return Returns the generatingDocument stats.
     */
    @Nonnull
    EngineStatistics getStatistics();

    /**
     * Stops the Generator and the generating report with the given error message.
     * 
     * @param errMsg the error message
     */
    void stop( String errMsg );
}
