package com.inet.report.promptdialog.server.data;

import com.inet.annotations.JsonData;

import java.util.HashMap;

/**
 * Request data for validating the prompt values
 */
@JsonData
public class ValidatePromptsRequestData {

    /**
     * Both maps are filled only by deserialization; this class has no setters.
     */
    private HashMap<String, String> engineProperties;
    /**
     * Values to validate, keyed by prompt name.
     */
    private HashMap<String, String> promptValues;

    /**
     * Constructor for deserialized request
     */
    private ValidatePromptsRequestData() {
        // will be deserialized
    }

    /**
     * @return the engineProperties
     */
    public HashMap<String, String> getEngineProperties() {
        return engineProperties;
    }

    /**
     * @return the promptValues
     */
    public HashMap<String, String> getPromptValues() {
        return promptValues;
    }
}
