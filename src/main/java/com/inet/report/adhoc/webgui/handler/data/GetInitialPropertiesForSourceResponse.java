package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;

import java.util.Map;

/**
 * Response on a {@link GetInitialPropertiesForSourceRequest}
 */
@JsonData
public class GetInitialPropertiesForSourceResponse {

    private Map<String, String> properties;

    /**
     * Default constructor
     *
     * @param properties the properties of the source
     */
    public GetInitialPropertiesForSourceResponse(Map<String, String> properties){
        // The map is stored as given, not copied.
        this.properties = properties;
    }

}
