package com.inet.report.adhoc.webgui.configuration.templates;

import com.inet.annotations.JsonData;

/**
 * Returns the id of the saved template. Only the two-argument form sets validateError, which
 * otherwise stays null.
 */
@JsonData
public class SaveTemplateResponse {

    private String templateId;

    private String validateError;

    public SaveTemplateResponse(String templateId) {
        this.templateId = templateId;
    }

    public SaveTemplateResponse(String templateId, String validateError) {
        this.templateId = templateId;
        this.validateError = validateError;
    }

}
