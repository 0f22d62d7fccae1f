package com.inet.report.adhoc.server.api.renderer;

import com.inet.lib.io.StringBuilderWriter;
import com.inet.report.ReportException;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Listener for render results.
 */
public interface RenderListener {

    /**
     * Called with the rendered content.
     *
     * @param content
     *            the content. Can be empty
     * @param warnings
     *            if true then the content contains a warning.
     */
    void onResult(@Nonnull String content, boolean warnings);

    /**
     * Called with the progress status of the job.
     * 
     * @param jobStatus the status of job
     */
    void onProgress(double jobStatus);

    /**
     * Called if the rendering fails.
     *
     * @param e
     *            the Exception
     */
    void onError(@Nonnull Throwable e);

    /**
     * Write all parts of the list and pass the combined content to {@link #onResult(String, boolean)}.
     *
     * @param pagesList
     *            the list with {@link RenderResult}s
     * @throws IOException
     *             on error. Happens on the OutputStream or Writer.
     * @throws ReportException
     *             if the reading the pages fails
     */
    default void renderAll(@Nonnull List<@Nonnull RenderResult> pagesList) throws IOException, ReportException {
        // The flag is OR-ed over all parts, so one part with warnings marks the whole combined
        // result.
        boolean warnings = false;
        StringBuilderWriter writer = new StringBuilderWriter();
        // Parts are written in list order into a single buffer with no separator. An empty list
        // gives empty content with no warnings.
        for (RenderResult subResult : pagesList) {
            subResult.writeTo(writer);
            warnings |= subResult.hasWarnings();
        }
        String content = writer.toString();
        // The listener is called once, and only after every part has been written. An exception
        // from any part skips it completely.
        onResult(content, warnings);
    }
}
