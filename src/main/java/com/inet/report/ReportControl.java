package com.inet.report;

import com.inet.report.list.PagesList;

import java.util.Locale;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * This interface {@code ReportControl} describes the control of a report execution.
 * It contains some methods to set the prompt fields.
 */
public interface ReportControl {

    /**
     * Sets the cache for the pages.
     *
     * @param cachedPages to be stored pages for later use.
     */
    void setCachedPages( PagesList cachedPages );

    /**
     * Sets user properties.
     *
     * @param properties user properties
     * @throws ReportException If the processing has failed.
     */
    void setUserProperties( Properties properties ) throws ReportException;

    /**
     * Sets the reporting client {@link Locale}.
     *
     * @param clientLocale the {@link Locale} to be used for input/output in the reporting client
     * @throws ReportException if a handling exception has occurred.
     */
    void setClientLocale( @Nonnull Locale clientLocale ) throws ReportException;

    /**
     * Sets the pageNumber of the last page to be printed.
     *
     * @param pageNumber for the last page
     */
    void stopAfterPage( int pageNumber );

    /**
     * Sets the prompting value of the report.
     *
     * @param promptName The prompt name of the report
     * @param value the value.
     * @throws ReportException If the processing has failed.
     */
    void setPrompt( String promptName, String value ) throws ReportException;

    /**
     * Gets the prompt field with the given name.
     *
     * @param name the name of the prompt field.
     * @return the prompt field with this name.
     * @throws ReportException If the processing has failed.
     */
    PromptField getPromptField( String name ) throws ReportException;

    /**
     * Sets the value of a prompt field by its index in the value list.
     *
     * @param name the name of the prompt field.
     * @param index the position inside its existing value list.
     * @throws ReportException If the processing has failed.
     * @see #setSproc(String, int)
     * @see #getPromptField(String)
     */
    void setPrompt( String name, int index ) throws ReportException;

    /**
     * Sets the value of a stored procedure parameter by its index in the value list.
     *
     * @param name the name of the prompt field.
     * @param index the position inside its existing value list.
     * @throws ReportException If the processing has failed.
     * @see #setPrompt(String, int)
     * @see #getPromptField(String)
     */
    void setSproc( String name, int index ) throws ReportException;

    /**
     * Executes the report.
     * @throws ReportException if any processing or data retrieving throws an exception.
     */
    void execute() throws ReportException;

    /**
     * Gets the current statistics.
     * @return the statistics of the engine.
     */
    @Nonnull
    EngineStatistics getStatistics();

    /**
     * Stops the report execution
     * @param reasonOfStop reason of which it will be stopped.
     */
    void stop( String reasonOfStop );
}
