package com.inet.report.renderer.api;

import com.inet.plugin.NamedExtension;
import com.inet.report.ReportException;
import com.inet.report.RuntimeUtilities;
import com.inet.report.renderer.doc.DocumentWriter;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An output format of the reports, registered by a plugin with the ServerPluginManager. The extension name is the
 * export format (the "init" or "export_fmt" of a request) that the factory answers.
 */
public interface RendererFactory extends NamedExtension {

    /**
     * @return the name of the format for the user, null if the format is not offered to the user
     */
    @Nullable
    String getDisplayName();

    /**
     * @return the content type of the data of this format
     */
    @Nonnull
    String getMimeType();

    /**
     * Returns the writer that renders the report in the format.
     *
     * @param exportFormat the requested export format
     * @return the writer, null if the engine writes the format itself
     */
    @Nullable
    DocumentWriter getDocumentWriter( @Nonnull String exportFormat );

    /**
     * Whether the format is shown in the browser (a viewer) instead of downloaded.
     *
     * @param exportFormat the requested export format
     * @return true for a viewer
     */
    default boolean isViewer( @Nonnull String exportFormat ) {
        return false;
    }

    /**
     * Returns the "init" format for a requested file extension, e.g. a report requested as "report.ext".
     *
     * @param exportFormat the extension of the request
     * @return the init format, null if the extension does not select this format
     */
    @Nullable
    default String getInitFormat( @Nonnull String exportFormat ) {
        return null;
    }

    /**
     * Returns the export format that the engine renders for the requested format.
     *
     * @param exportFormat the requested export format
     * @return the export format of the engine
     */
    @Nonnull
    default String getEngineExportFormat( @Nonnull String exportFormat ) {
        return exportFormat;
    }

    /**
     * Sets the "export_fmt" and the "content" type of a request for this format.
     *
     * @param exportFormat the requested export format
     * @param props the request properties
     * @throws ReportException if the format can not be rendered
     */
    default void decodeContentTypeAndFormat( @Nonnull String exportFormat, @Nonnull Properties props ) throws ReportException {
        props.put( "export_fmt", getEngineExportFormat( exportFormat ) );
        props.put( "content", getMimeType() );
    }

    /**
     * Returns the command that sends the rendered data of the format to the client.
     *
     * @param exportFormat the requested export format
     * @return the command, null if there is none
     */
    @Nullable
    default ToClientCmd getToClientCmd( @Nonnull String exportFormat ) {
        return this instanceof ToClientCmd ? (ToClientCmd)this : null;
    }

    /**
     * Returns the answer to a request that failed.
     *
     * @param th the cause
     * @param params the request properties
     * @return the error data for the client
     */
    default byte[] getErrorData( Throwable th, Properties params ) {
        return RuntimeUtilities.getErrorData( th, params );
    }
}
