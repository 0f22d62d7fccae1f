package com.inet.report.adhoc.server.api.renderer;

import com.inet.lib.io.StringBuilderWriter;
import com.inet.report.ReportException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.annotation.Nonnull;

/**
 * Wrapper for the result of a {@link Renderer#render} call.
 */
public interface RenderResult {

    /**
     * @return true if the result has warnings
     */
    boolean hasWarnings();

    /**
     * @return the name of the file extension for the result
     */
    @Nonnull
    String getExtensionName();

    /**
     * @return {@code true}, if result is empty
     */
    boolean isEmpty();

    /**
     * Write the result into an {@link OutputStream}.
     * 
     * @param out the {@link OutputStream}
     * @throws IOException if an I/O error occurs
     */
    void writeTo(@Nonnull OutputStream out) throws IOException;

    /**
     * Write the result into an {@link Writer}.
     * 
     * @param writer the {@link Writer}
     * @throws IOException if an I/O error occurs
     * @throws ReportException if an error occurs
     */
    void writeTo(@Nonnull Writer writer) throws IOException, ReportException;


    /**
     * @return this RenderResult as Object
     * @throws IOException in case of an error
     * @throws ReportException in case of an error
     */
    default Object getContent() throws IOException, ReportException {
        // This buffers the whole result in memory as a String. Large results should use writeTo
        // directly.
        StringBuilderWriter writer = new StringBuilderWriter();
        writeTo(writer);
        return writer.toString();
    }
}
