package com.inet.report.adhoc.webgui.configuration.templates;

import com.inet.annotations.JsonData;

import java.util.Map;

/**
 * Properties of a template that should be stored.
 */
@JsonData
public class SaveTemplateRequest {

    /**
     * Kept as a plain string here, unlike the GUID used by the delete and field requests.
     */
    private String templateId;

    private Map<String, String> properties;

    private boolean validateTemplate;

    @SuppressWarnings("unused")
    private SaveTemplateRequest() {
        // for JSON deserialization
    }

    public String getTemplateId() {
        return templateId;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Whether the template should be validated when it is saved.
     */
    public boolean isValidateTemplate() {
        return validateTemplate;
    }

}
