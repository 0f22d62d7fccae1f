package com.inet.report.renderer.api;

import com.inet.plugin.ServerPluginManager;
import com.inet.report.ReportException;
import com.inet.report.Utils;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Chooses the {@link RendererFactory} for an export format: a factory that a plugin registered with the
 * {@link ServerPluginManager} under the name of the format, otherwise the renderer of the engine's own formats.
 */
public class RendererFactoryManager {

    private static final RendererFactoryManager INSTANCE = new RendererFactoryManager();

    /** The engine formats that are sent as one whole document. */
    private static final Set<String> DOCUMENT_FORMATS = new HashSet<>( Arrays.asList( "pdf", "rtf", "xls", "xlsx", "ods", "xml", "txt", "csv",
                    "data", "ps", "ps2", "ps3", "jra", "jar", "htm.zip" ) );

    private RendererFactoryManager() {
        // use getInstance()
    }

    /**
     * @return the single instance of the manager
     */
    @Nonnull
    public static RendererFactoryManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the renderer of an export format.
     *
     * @param exportFormat the export format, e.g. "pdf" or the name of a plugin's format
     * @return the factory registered for the format, otherwise the renderer of the engine
     */
    @Nonnull
    public RendererFactory getDocumentRenderer( @Nonnull String exportFormat ) {
        RendererFactory factory = findFactory( exportFormat );
        return factory != null ? factory : new EngineRenderer( toEngineFormat( exportFormat ) );
    }

    /**
     * Returns the command that sends the data of a request command or export format to the client.
     *
     * @param command the command, e.g. "pdf" or "html.zip"
     * @return the command, null if the command is unknown
     */
    @Nullable
    public ToClientCmd getToClientHandlerByCommand( @Nonnull String command ) {
        RendererFactory factory = findFactory( command );
        if( factory != null ) {
            return factory.getToClientCmd( command );
        }
        String format = toEngineFormat( command );
        return DOCUMENT_FORMATS.contains( format ) ? new EngineRenderer( format ) : null;
    }

    /**
     * Searches the factory that a plugin registered for the format.
     *
     * @param exportFormat the format
     * @return the factory or null
     */
    @Nullable
    private static RendererFactory findFactory( @Nonnull String exportFormat ) {
        for( RendererFactory factory : ServerPluginManager.getInstance().get( RendererFactory.class ) ) {
            if( factory.getExtensionName().equalsIgnoreCase( exportFormat ) ) {
                return factory;
            }
        }
        return null;
    }

    /**
     * The engine names the HTML formats "htm" and "htm.zip".
     *
     * @param exportFormat the requested format
     * @return the name of the format for the engine, lower case
     */
    @Nonnull
    private static String toEngineFormat( @Nonnull String exportFormat ) {
        String format = exportFormat.toLowerCase( Locale.ROOT );
        return format.startsWith( "html" ) ? "htm" + format.substring( 4 ) : format;
    }

    /**
     * The renderer of a format that the engine writes itself; it sends the whole document.
     */
    private static class EngineRenderer extends ExportAllCmd implements RendererFactory {

        private final String format;

        /**
         * @param format the engine format
         */
        EngineRenderer( @Nonnull String format ) {
            this.format = format;
        }

        @Override
        @Nonnull
        public String getExtensionName() {
            return format;
        }

        @Override
        @Nullable
        public String getDisplayName() {
            return null;
        }

        @Override
        @Nonnull
        public String getMimeType() {
            Properties props = new Properties();
            props.put( "export_fmt", format );
            try {
                Utils.decodeContentTypeAndFormat( props );
            } catch( ReportException e ) {
                return "application/octet-stream";
            }
            return props.getProperty( "content" );
        }

        @Override
        @Nullable
        public DocumentWriter getDocumentWriter( @Nonnull String exportFormat ) {
            // the engine creates its writer from the export format
            return null;
        }

        @Override
        @Nonnull
        public String getEngineExportFormat( @Nonnull String exportFormat ) {
            return toEngineFormat( exportFormat );
        }
    }
}
