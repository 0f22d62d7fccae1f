package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.output.DocumentOutput;

import java.util.Locale;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * The main interface of a Report Engine.
 * It contains a convenient set of methods suitable to generate a report.
 */
@PublicApi
public interface ReportGenerator {

    /**
     * Sets the output target. The given output object receives the data of the pages.
     * <p>
     * This method must be called before the report is generated via {@link #execute()} to define the output type and destination.
     *
     * @param output the target
     */
    public void setDocumentOutput( DocumentOutput output );

    /**
     * Sets the properties that are passed in from the user e.g. the HttpServletRequest.
     * <p>
     * If multiple reports are to be generated this method must be called before generating each of the report via {@link #execute()}.
     *
     * @param params
     *            user properties from the user
     * @throws ReportException if input is not valid.
     */
    public void setUserProperties( Properties params ) throws ReportException;

    /**
     * Set client locale. This method must be called before the report is generated via {@link #execute()}.
     * <p>
     * If multiple reports are to be generated this method must be called before generating each of the report via {@link #execute()}.
     *
     * @param locale the locale of the client
     * @throws ReportException if the locale can not be set
     */
    public void setClientLocale( @Nonnull Locale locale ) throws ReportException;

    /**
     * Set the page until that the report generation is processed and return after that.
     * <p>
     * Only useful if split of generation into report creation and export is wanted. To process all pages set value to -1.
     *
     * @param maxPage the page to stop the report generation
     */
    public void stopAfterPage( int maxPage );

    /**
     * Set a prompt field value. e.g.:<br>
     * setPrompt("Department", "shipping");<br>
     * setPrompt("Date", "Dec 01, 2000");<br>
     * setPrompt("Number", "1");<br>
     *
     * @param name the name of the prompt field
     * @param value the value of the prompt field (as String)
     * @throws ReportException if the value can not be set
     */
    public void setPrompt( String name, String value ) throws ReportException;

    /**
     * Get a prompt field for read or write access to the value.
     *
     * @param name the name of the prompt field
     * @return the prompt field
     * @throws ReportException if the prompt field can not be returned
     */
    public PromptField getPromptField( String name ) throws ReportException;

    /**
     * Set a prompt field value. e.g.:<br>
     * setPrompt("Number", 1);<br>
     *
     * @param name the name of the prompt field
     * @param value the value of the prompt field (as int)
     * @throws ReportException if the value can not be set
     */
    public void setPrompt( String name, int value ) throws ReportException;

    /**
     * Do the report generation. If no document output is defined (see
     * {@link #setDocumentOutput(DocumentOutput)}), this method throws an
     * exception!
     * <p>
     * If multiple reports are to be generated this method must be called in between calling {@link #setDocumentOutput(DocumentOutput)}
     * and {@link #setUserProperties(Properties)} for each of the report.
     *
     * @throws ReportException if the report generation fails
     */
    public void execute() throws ReportException;

    /**
     * Get the page count of the generated report.
     *
     * @return the page count of the generated report
     * @throws ReportException if a fatal error occurred
     */
    public int getPageCount() throws ReportException;

    /**
     * Get a copy of the data of a page given a page number.
     * Valid page numbers start at 1 going to the page count.
     *
     * @param pageNumber the page number
     * @return a copy of the data of a page given a page number, or null
     * @throws ReportException if a fatal error occurred
     */
    public byte[] getPageData( int pageNumber ) throws ReportException;

    /**
     * Get statistic about report generation. Before call to {@link #execute} the statistics contain default
     * values.
     *
     * @return statistic about report generation
     */
    @Nonnull
    public EngineStatistics getStatistics();

    /**
     * Stop the report generation and stop all used resources (e.g. all Threads) as fast as possible.
     *
     * @param cause cause to stop
     */
    public void stop( String cause );
}
