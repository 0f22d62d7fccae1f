package com.inet.report.adhoc.server.api.renderer;

import com.inet.lib.io.StringBuilderWriter;
import com.inet.report.ReportException;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Receives the errors, output and progress of a rendering.
 */
public interface RenderListener {
    /**
     * Called when the rendering fails.
     *
     * @param throwable The throwable that triggered the error.
     */
    void onError( @Nonnull Throwable throwable );

    /**
     * Delivers the output as string.
     *
     * @param result   The string result.
     * @param warnings True if there were warnings.
     */
    void onOutput( @Nonnull String result, boolean warnings );

    /**
     * @param progress The progress for the current renderer.
     */
    void onProgress( double progress );

    /**
     * Adds all results to a buffer and delivers that.
     *
     * @param renderResults A list of all rendering results.
     * @throws IOException Thrown if there is an IO issue.
     * @throws ReportException Thrown if writing a report engine result encounters issues.
     */
    default void deliverAll( @Nonnull List<RenderResult> renderResults ) throws IOException, ReportException {
        // The results are joined in list order into one string, and a single onOutput call
        // delivers it.
        StringBuilderWriter result = new StringBuilderWriter();
        boolean warnings = false;
        for( RenderResult renderResult : renderResults ) {
            // If any result fails to write, an exception is thrown before onOutput and nothing is
            // delivered.
            renderResult.writeTo( result );
            // Warnings are combined, so one result with warnings marks the whole output.
            warnings |= renderResult.hasWarnings();
        }
        onOutput( result.toString(), warnings );
    }
}
