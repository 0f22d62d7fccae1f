package com.inet.report.adhoc.webgui.configuration.templates;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Request the deletion of a template.
 */
@JsonData
public class DeleteTemplateRequest {

    /**
     * Template to delete. A null id makes the delete method do nothing instead of failing.
     */
    private GUID templateId;

    @SuppressWarnings("unused")
    private DeleteTemplateRequest() {
        // for JSON deserialization
    }

    public GUID getTemplateId() {
        return templateId;
    }
}
