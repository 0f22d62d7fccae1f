package com.inet.report.exportwebui.api;

import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.Engine;
import com.inet.report.exportwebui.api.data.ExportReportRequest;
import com.inet.report.exportwebui.api.data.ExportReportResponse;
import com.inet.report.exportwebui.data.ExportFormatDescription;
import com.inet.report.renderer.api.RendererFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base of the service methods that export a report for a web client.
 *
 * @param <REQUEST> the type of the export request
 */
public abstract class ExportReportHandlerBase<REQUEST extends ExportReportRequest<?>> extends ServiceMethod<REQUEST, ExportReportResponse> {

    /**
     * The engine formats that can be offered for an export: key, label and file suffix.
     */
    private static final String[][] ENGINE_FORMATS = { { Engine.EXPORT_PDF, "PDF", "pdf" }, { "xlsx", "Excel (XLSX)", "xlsx" },
                    { Engine.EXPORT_XLS, "Excel (XLS)", "xls" }, { Engine.EXPORT_ODS, "OpenDocument Spreadsheet", "ods" },
                    { Engine.EXPORT_RTF, "Rich Text Format", "rtf" }, { Engine.EXPORT_HTML_ZIP, "HTML (ZIP)", "zip" },
                    { Engine.EXPORT_CSV, "CSV", "csv" }, { Engine.EXPORT_TXT, "Text", "txt" }, { Engine.EXPORT_XML, "XML", "xml" },
                    { Engine.EXPORT_SVG, "SVG", "svg" }, { Engine.EXPORT_PNG, "PNG", "png" } };

    /**
     * Collects the export formats that can be offered: the formats of the report engine and the formats of the
     * renderers that plugins registered.
     *
     * @return a new, modifiable list of the formats
     */
    @Nonnull
    public static List<ExportFormatDescription> collectExportFormats() {
        List<ExportFormatDescription> formats = new ArrayList<>();
        for( String[] format : ENGINE_FORMATS ) {
            formats.add( new ExportFormatDescription( format[0], format[1], true, Set.of( "*." + format[2] ), null, null, format[0] ) );
        }
        for( RendererFactory factory : ServerPluginManager.getInstance().get( RendererFactory.class ) ) {
            String name = factory.getExtensionName();
            if( formats.stream().noneMatch( f -> f.getKey().equalsIgnoreCase( name ) ) ) {
                formats.add( new ExportFormatDescription( name, name, true, Set.of(), null, null, name ) );
            }
        }
        return formats;
    }

    /**
     * Determines the engine format of an export format and adds the format and the option values to the properties
     * that identify the export in the report cache.
     *
     * @param format the key of the export format
     * @param values the option values the user set, can be null
     * @param props the properties of the export in the cache
     * @return the engine format that writes the export
     */
    @Nonnull
    protected String convertProperties( @Nonnull String format, @Nullable Map<String, Object> values, @Nonnull Properties props ) {
        String engineFormat = format.toLowerCase( Locale.ROOT );
        for( ExportFormatDescription description : collectExportFormats() ) {
            if( description.getKey().equalsIgnoreCase( format ) ) {
                engineFormat = description.getFormat();
                break;
            }
        }
        props.put( "export_fmt", engineFormat );
        if( values != null ) {
            for( Map.Entry<String, Object> entry : values.entrySet() ) {
                if( entry.getValue() != null ) {
                    props.put( entry.getKey(), String.valueOf( entry.getValue() ) );
                }
            }
        }
        return engineFormat;
    }
}
