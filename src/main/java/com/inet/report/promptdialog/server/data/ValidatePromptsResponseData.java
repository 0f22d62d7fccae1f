package com.inet.report.promptdialog.server.data;

import com.inet.annotations.JsonData;

import java.util.Map;

/**
 * Response data with the validation errors
 */
@JsonData
public class ValidatePromptsResponseData {

    /**
     * the errors
     */
    private Map<String, String> errors;

    /**
     * @param errors the errors
     */
    public ValidatePromptsResponseData(Map<String, String> errors) {
        // Keyed by prompt name; the class has no getter, so this map is only set through the
        // constructor.
        this.errors = errors;
    }
}
