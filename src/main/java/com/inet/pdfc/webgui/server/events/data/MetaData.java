package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

import java.util.Properties;

/**
 * Delivered Metadata for the client
 */
@JsonData
public class MetaData {

    /**
     * The Properties object is kept by reference, not copied.
     */
    private Properties metaData;

    /**
     * Used only for JSON deserialization.
     */
    @SuppressWarnings("unused")
    private MetaData() {

    }

    /**
     * @param metaData the metaData to set
     */
    public MetaData( Properties metaData ) {
        this.metaData = metaData;
    }

    /**
     * @return the metaData
     */
    public Properties getMetaData() {
        return metaData;
    }

}
