package com.inet.report.promptdialog.server.data;

import com.inet.annotations.JsonData;

import java.util.HashMap;

/**
 * Request data for loading the default values of a prompt
 */
@JsonData
public class LoadDefaultValuesRequestData {

    /**
     * Engine properties of the report request, as sent by the client.
     */
    private HashMap<String, String> engineProperties;

    /**
     * Current prompt values, keyed by prompt name.
     */
    private HashMap<String, String> promptValues;

    /**
     * Name of the prompt whose default values are loaded.
     */
    private String promptName;

    /**
     * Filter text sent by the client with the request.
     */
    private String filter;

    /**
     * With toIndex, this names a range of the default values to load; no bound or order is checked
     * in this class.
     */
    private int fromIndex;

    /**
     * Upper end of the requested range; it is not checked against fromIndex here.
     */
    private int toIndex;

    /**
     * @return Returns the engineProperties.
     */
    public HashMap<String, String> getEngineProperties() {
        return engineProperties;
    }

    /**
     * @param engineProperties The engineProperties to set.
     */
    public void setEngineProperties(HashMap<String, String> engineProperties) {
        this.engineProperties = engineProperties;
    }

    /**
     * @return Returns the promptValues.
     */
    public HashMap<String, String> getPromptValues() {
        return promptValues;
    }

    /**
     * @param promptValues The promptValues to set.
     */
    public void setPromptValues(HashMap<String, String> promptValues) {
        this.promptValues = promptValues;
    }

    /**
     * @return Returns the promptName.
     */
    public String getPromptName() {
        return promptName;
    }

    /**
     * @param promptName The promptName to set.
     */
    public void setPromptName(String promptName) {
        this.promptName = promptName;
    }

    /**
     * @return Returns the filter.
     */
    public String getFilter() {
        return filter;
    }

    /**
     * @param filter The filter to set.
     */
    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * @return Returns the fromIndex.
     */
    public int getFromIndex() {
        return fromIndex;
    }

    /**
     * @param fromIndex The fromIndex to set.
     */
    public void setFromIndex(int fromIndex) {
        this.fromIndex = fromIndex;
    }

    /**
     * @return Returns the toIndex.
     */
    public int getToIndex() {
        return toIndex;
    }

    /**
     * @param toIndex The toIndex to set.
     */
    public void setToIndex(int toIndex) {
        this.toIndex = toIndex;
    }

}
