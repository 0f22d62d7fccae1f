package com.inet.report.promptdialog.server.data;

import com.inet.annotations.JsonData;

import java.util.HashMap;

/**
 * Request data for loading the prompts
 */
@JsonData
public class LoadPromptsRequestData {

    /**
     * Prompt values sent by the client, keyed by prompt name.
     */
    private HashMap<String, String> plainValues;

    /**
     * Engine properties of the report request, as sent by the client.
     */
    private HashMap<String, String> engineProperties;

    /**
     * @return the plainValues
     */
    public HashMap<String, String> getPlainValues() {
        return plainValues;
    }

    /**
     * @param plainValues the plainValues to set
     */
    public void setPlainValues(HashMap<String, String> plainValues) {
        this.plainValues = plainValues;
    }

    /**
     * @return the engineProperties
     */
    public HashMap<String, String> getEngineProperties() {
        return engineProperties;
    }

    /**
     * @param engineProperties the engineProperties to set
     */
    public void setEngineProperties(HashMap<String, String> engineProperties) {
        this.engineProperties = engineProperties;
    }
}
