package com.inet.report.exportwebui.api.data;

import com.inet.annotations.JsonData;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * The answer to a started export: the name and format of the export and the properties with which the client fetches
 * the export from the report cache.
 */
@JsonData
public class ExportReportResponse {

    private String name;

    private String format;

    private Map<String, String> properties;

    /**
     * for serialization
     */
    @SuppressWarnings( "unused" )
    private ExportReportResponse() {
    }

    /**
     * Creates the response of a started export.
     *
     * @param name the name of the exported report
     * @param format the engine export format
     * @param props the properties of the report in the cache
     * @return the response
     */
    @Nonnull
    public static ExportReportResponse create( @Nonnull String name, @Nonnull String format, @Nonnull Properties props ) {
        ExportReportResponse response = new ExportReportResponse();
        response.name = name;
        response.format = format;
        response.properties = new HashMap<>();
        for( String key : props.stringPropertyNames() ) {
            response.properties.put( key, props.getProperty( key ) );
        }
        return response;
    }

    /**
     * @return the name of the exported report
     */
    public String getName() {
        return name;
    }

    /**
     * @return the engine export format
     */
    public String getFormat() {
        return format;
    }

    /**
     * @return the properties of the report in the cache
     */
    public Map<String, String> getProperties() {
        return properties;
    }
}
