package com.inet.report.adhoc.server.api.renderer;

import com.inet.lib.io.StringBuilderWriter;
import com.inet.report.ReportException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.annotation.Nonnull;

/**
 * This is returned by the render methods of {@link AdHocRenderer}. You use this to access the result of
 * your rendering.
 */
public interface RenderResult {

    /**
     * Check if your rendering produced any warnings.
     *
     * @return True if your rendering had any warnings and false otherwise.
     */
    boolean hasWarnings();

    /**
     * @return The extension name of your renderer.
     */
    @Nonnull
    String getExtensionName();

    /**
     * @return Is true if your rendering has no content.
     */
    boolean isEmpty();

    /**
     * @param out The OutputStream to write to.
     * @throws IOException Thrown if there is an IO issue.
     */
    void writeTo( @Nonnull OutputStream out ) throws IOException;

    /**
     * Writes the result as text to the given writer. This is used by {@link #asText()}.
     *
     * @param out The writer to write to.
     * @throws IOException     Thrown if there is an IO issue.
     * @throws ReportException Thrown if the underlaying content is a report engine result and it encounters issues.
     */
    void writeTo( @Nonnull Writer out ) throws IOException, ReportException;

    /**
     * Returns the result as text, written via {@link #writeTo(Writer)}.
     *
     * @return A string representation of the rendering result.
     * @throws IOException     Thrown if there is an IO issue.
     * @throws ReportException Thrown if the underlaying content is a report engine result and it encounters issues.
     */
    default Object asText() throws IOException, ReportException {
        // The result is built in memory, so large results are held completely as a string.
        StringBuilderWriter out = new StringBuilderWriter();
        writeTo( out );
        return out.toString();
    }

}
