package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;

import java.util.Map;

/**
 * Request for getting initial properties of a source
 */
@JsonData
public class GetInitialPropertiesForSourceRequest {

    private String source;

    private String type;

    /**
     * The properties the client already knows for this source; the response returns the initial
     * ones.
     */
    private Map<String, String> properties;

    /**
     * Private so only deserialization creates instances.
     */
    private GetInitialPropertiesForSourceRequest() {
        // for deserialization
    }

    /**
     * The name of the source
     *
     * @return the name of the source
     */
    public String getSource() {
        return source;
    }

    /**
     * The type of the source
     *
     * @return the type of the source
     */
    public String getType() {
        return type;
    }

    /**
     * The current properties of the source that are known by the client
     *
     * @return The current properties of the source that are known by the client
     */
    public Map<String, String> getProperties() {
        return properties;
    }
}
